package com.valdador.plugin.dbexplorer.admin.model;

import java.util.HashSet;
import java.util.Set;

/**
 * Stored connection settings for one target database together with its table groups.
 */
public class DBExplorerCfgTable
{

	private Long dbId;
	private String dbName;
	private String dbRealName;
	private String dbUrl;
	/**
	 * The port is kept as text and concatenated into the JDBC URL unchanged.
	 */
	private String dbPort;
	private String dbUser;
	private String dbPassword;
	/**
	 * Test accepts "PostgreSQL", "MSSQL" or "OracleDB" here; other values build a configuration
	 * without dialect, driver or URL.
	 */
	private String dbType;

	private Set<TableGroup> tableGroups;

	/**
	 * Constructor for db table info.
	 * 
	 * @param dbName
	 * @param dbRealName
	 * @param dbUrl
	 * @param dbPort
	 * @param dbUser
	 * @param dbPassword
	 * @param dbType
	 */
	public DBExplorerCfgTable(String dbName, String dbRealName, String dbUrl, String dbPort,
			String dbUser, String dbPassword, String dbType) {
		// Unlike the no-argument constructor, this leaves tableGroups null.
		this.dbName = dbName;
		this.dbRealName = dbRealName;
		this.dbPort = dbPort;
		this.dbUrl = dbUrl;
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
		this.dbType = dbType;
	}

	public String getDbRealName() {
		return dbRealName;
	}

	public void setDbRealName(String dbRealName) {
		this.dbRealName = dbRealName;
	}

	public String getDbPort() {
		return dbPort;
	}

	public void setDbPort(String dbPort) {
		this.dbPort = dbPort;
	}

	/**
	 * The only constructor that starts with an empty group set; every other one leaves it null
	 * unless a set is passed in.
	 */
	public DBExplorerCfgTable() {
		tableGroups = new HashSet<>(0);
	}

	/**
	 * Construktor just for dbName.
	 * 
	 * @param dbName
	 */
	public DBExplorerCfgTable(String dbName) {
		// All other fields, the group set included, stay null.
		this.dbName = dbName;
	}

	/**
	 * Construktor for dbTable.
	 * 
	 * @param dbName
	 * @param dbUrl
	 * @param dbUser
	 * @param dbPassword
	 * @param dbType
	 */
	public DBExplorerCfgTable(String dbName, String dbUrl, String dbUser, String dbPassword,
			String dbType) {
		// dbRealName and dbPort stay null, so a URL built from this entry contains the text
		// "null".
		this.dbName = dbName;
		this.dbUrl = dbUrl;
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
		this.dbType = dbType;
	}

	/**
	 * Construktor for dbTable with TableGoupNames.
	 * 
	 * @param dbName
	 * @param dbUrl
	 * @param dbUser
	 * @param dbPassword
	 * @param dbType
	 * @param tableGroups
	 */
	public DBExplorerCfgTable(String dbName, String dbUrl, String dbUser, String dbPassword,
			String dbType, Set<TableGroup> tableGroups) {
		this.dbName = dbName;
		this.dbUrl = dbUrl;
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
		this.dbType = dbType;
		this.tableGroups = tableGroups;
	}

	public Long getDbId() {
		return this.dbId;
	}

	public void setDbId(Long dbId) {
		this.dbId = dbId;
	}

	public Set<TableGroup> getTableGroups() {
		return tableGroups;
	}

	public void setTableGroups(Set<TableGroup> tableGroups) {
		this.tableGroups = tableGroups;
	}

	public String getDbName() {
		return this.dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getDbUrl() {
		return this.dbUrl;
	}

	public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}

	public String getDbUser() {
		return this.dbUser;
	}

	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}

	public String getDbPassword() {
		return this.dbPassword;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public String getDbType() {
		return this.dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

}
