package com.valdador.plugin.dbexplorer.admin.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A named group of tables; each table in tableName belongs to this group.
 */
public class TableGroup
{
	private Long tableGroupId;
	private String tableGroupName;

	/**
	 * Holds the group's tables despite the singular name.
	 */
	private Set<Table> tableName;

	public Set<Table> getTableName() {
		return tableName;
	}

	public void setTableName(Set<Table> tableName) {
		this.tableName = tableName;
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
	 * @param tableName
	 */
	public TableGroup(String tableGroupName, Set<Table> tableName) {
		this.tableGroupName = tableGroupName;
		this.tableName = tableName;
	}

	/**
	 * The only constructor that guarantees a non-null name and table set.
	 */
	public TableGroup() {
		this.tableGroupName = "";
		tableName = new HashSet<>(0);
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
