package com.valdador.plugin.dbexplorer.admin.model;

/**
 * One table of a table group, kept by its name in the target database.
 */
public class Table {
	/**
	 * This class never assigns tableId, so it stays null on an instance made with new.
	 */
	private Long tableId;
	private String tableName;

	public Table(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * For Hibernate.
	 */
	protected Table() {
	}

	public Long getTableId() {
		return tableId;
	}

	public String getTableName() {
		return tableName;
	}
}
