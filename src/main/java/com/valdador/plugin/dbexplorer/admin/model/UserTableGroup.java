/*
 * Plain bean for one assignment of a user name to a named table group, with an int access value
 * and a database id, plus its own id.
 */
package com.valdador.plugin.dbexplorer.admin.model;

public class UserTableGroup {
	private Long userTableGroupId;
	private String uzytkownik;
	private int access;
	private String tableGroupName;
	private Long dbId;

	public Long getUserTableGroupId() {
		return userTableGroupId;
	}

	public void setUserTableGroupId(Long userTableGroupId) {
		this.userTableGroupId = userTableGroupId;
	}

	public String getUzytkownik() {
		return uzytkownik;
	}

	public void setUzytkownik(String uzytkownik) {
		this.uzytkownik = uzytkownik;
	}

	public int getAccess() {
		return access;
	}

	public void setAccess(int access) {
		this.access = access;
	}

	public String getTableGroupName() {
		return tableGroupName;
	}

	public void setTableGroupName(String tableGroupName) {
		this.tableGroupName = tableGroupName;
	}

	public Long getDbId() {
		return dbId;
	}

	public void setDbId(Long dbId) {
		this.dbId = dbId;
	}

	/**
	 * Constructor for userTableGroup table.
	 * @param uzytkownik - user name
	 * @param access - access for selected group
	 * @param tableGroupName - tableGroupName name
	 * @param dbId - dbId
	 */
	public UserTableGroup(
			String uzytkownik, int access, String tableGroupName, Long dbId) {

		// userTableGroupId stays null, so a new object has no id until one is set.
		this.uzytkownik = uzytkownik;
		this.access = access;
		this.tableGroupName = tableGroupName;
		this.dbId = dbId;

	}

	/**
	 * Leaves every field at its default: null for the objects and 0 for access.
	 */
	public UserTableGroup() {

	}

}
