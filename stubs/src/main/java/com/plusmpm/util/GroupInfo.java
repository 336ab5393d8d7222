// Stand-in for the host program's user service (the host can't be had here).
package com.plusmpm.util;

/**
 * A group of the host's users.
 */
public class GroupInfo {
	private String m_sGroupName;

	public GroupInfo(String groupName) {
		this.m_sGroupName = groupName;
	}

	public String getM_sGroupName() {
		return m_sGroupName;
	}

	public void setM_sGroupName(String groupName) {
		this.m_sGroupName = groupName;
	}
}
