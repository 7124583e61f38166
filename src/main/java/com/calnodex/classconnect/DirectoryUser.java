/*
 * Immutable holder for the five directory columns; getId and getUserId return the same id.
 */
package com.calnodex.classconnect;

/**
 * One row of tbl_u_dir: a user listed in a group's directory.
 */
public class DirectoryUser {
	private String id;
	private String firstName;
	private String lastName;
	private String groupId;
	private String schoolId;

	/**
	 * Arguments follow the field order: the id, the first and last name, then the group and school
	 * the listing belongs to.
	 */
	public DirectoryUser(String id, String firstName, String lastName, String groupId,
			String schoolId) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.groupId = groupId;
		this.schoolId = schoolId;
	}
	public String getId() {
		return id;
	}
	public String getUserId() {
		return id;
	}
	public String getFirstName() {
		return firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public String getGroupId() {
		return groupId;
	}
	public String getSchoolId() {
		return schoolId;
	}
}
