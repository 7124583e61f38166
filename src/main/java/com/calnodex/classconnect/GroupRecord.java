package com.calnodex.classconnect;

/**
 * One row of tbl_group (or tbl_group_list, which fills only the first five columns and the flag).
 * The constructor takes the columns in table order; new_count is set afterwards. flags is
 * group_flag (0x4000 marks a stale group). The table has no owner e-mail column: getOwnerName and
 * getOwnerEmail give the owner's first and last name.
 */
public class GroupRecord {
	public String groupId;
	public String groupName;
	public String groupDesc;
	public String parentGid;
	public String schoolId;
	private String passcode;
	public String owner;
	private String ownerFirstName;
	private String ownerLastName;
	public int threadCount;
	public int unreadCount;
	public int flags;
	public int newCount;

	public GroupRecord(String groupId, String groupName, String groupDesc, String parentGid,
			String schoolId, String passcode, String owner, String ownerFirstName,
			String ownerLastName, int threadCount, int unreadCount, int flags) {
		this.groupId = groupId;
		this.groupName = groupName;
		this.groupDesc = groupDesc;
		this.parentGid = parentGid;
		this.schoolId = schoolId;
		this.passcode = passcode;
		this.owner = owner;
		this.ownerFirstName = ownerFirstName;
		this.ownerLastName = ownerLastName;
		this.threadCount = threadCount;
		this.unreadCount = unreadCount;
		this.flags = flags;
	}
	public String getId() {
		return groupId;
	}
	public String getGroupId() {
		return groupId;
	}
	public String getCode() {
		return groupId;
	}
	public String getName() {
		return groupName;
	}
	public String getGroupName() {
		return groupName;
	}
	public String getTitle() {
		return groupName;
	}
	public String getSid() {
		return schoolId;
	}
	public String getPasscode() {
		return passcode;
	}
	public String getOwner() {
		return owner;
	}
	public String getSenderId() {
		return schoolId;
	}
	public String getOwnerFirstName() {
		return ownerFirstName;
	}
	public String getOwnerLastName() {
		return ownerLastName;
	}
	public String getOwnerName() {
		return ownerFirstName;
	}
	public String getOwnerEmail() {
		return ownerLastName;
	}
	public int getGroupFlag() {
		return flags;
	}
	public int getFlags() {
		return flags;
	}
}
