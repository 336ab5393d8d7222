package com.valdador.plugin.dbexplorer.admin.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A named group of tables; each table in tables belongs to this group.
 */
public class TableGroup
{
	private Long tableGroupId;
	private String tableGroupName;

	private Set<Table> tables;

	public Set<Table> getTables() {
		return tables;
	}

	public void setTables(Set<Table> tables) {
		this.tables = tables;
	}

	/**
	 * Construktor for TableGroup name.
	 * 
	 * @param tableGroupName
	 */
	public TableGroup(String tableGroupName) {
		this.tableGroupName = tableGroupName;
	}

	/**
	 * Construktor for table group.
	 * 
	 * @param tableGroupName
	 * @param tables
	 */
	public TableGroup(String tableGroupName, Set<Table> tables) {
		this.tableGroupName = tableGroupName;
		this.tables = tables;
	}

	/**
	 * The only constructor that guarantees a non-null name and table set.
	 */
	public TableGroup() {
		this.tableGroupName = "";
		tables = new HashSet<>(0);
	}

	public Long getTableGroupId() {
		return this.tableGroupId;
	}

	public void setTableGroupId(Long tableGroupId) {
		this.tableGroupId = tableGroupId;
	}

	public String getTableGroupName() {
		return this.tableGroupName;
	}

	public void setTableGroupName(String tableGroupName) {
		this.tableGroupName = tableGroupName;
	}
}
