package com.calnodex.classconnect;

/**
 * Id and name of a selectable group. Both start empty and are copied to CC_Tch_Group_Select when
 * picked.
 */
public class GroupItem {
	private String groupName = "";
	private String groupId = "";
	/**
	 * @return the groupId
	 */
	public String getGroupId() {
		return groupId;
	}
	/**
	 * @param groupId the groupId to set
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	/**
	 * @return the groupName
	 */
	public String getGroupName() {
		return groupName;
	}
	/**
	 * @param groupName the groupName to set
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

}
