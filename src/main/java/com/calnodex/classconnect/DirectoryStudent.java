/*
 * Immutable holder: the constructor sets every field, and the getters only read them.
 */
package com.calnodex.classconnect;

/**
 * One row of tbl_dir: a student of a group with the ids of up to two parents.
 */
public class DirectoryStudent {
	private String id;
	private String firstName;
	private String lastName;
	private String groupId;
	private String schoolId;
	private String parent1;
	private String parent2;

	public DirectoryStudent(String id, String firstName, String lastName, String groupId,
			String schoolId, String parent1, String parent2) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.groupId = groupId;
		this.schoolId = schoolId;
		this.parent1 = parent1;
		this.parent2 = parent2;
	}
	public String getId() {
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
	public String getParent1() {
		return parent1;
	}
	public String getParent2() {
		return parent2;
	}
	/**
	 * Returns parent1, the first parent's id, not a stored e-mail address; this is the same value
	 * as getParent1.
	 */
	public String getEmail() {
		return parent1;
	}
	/**
	 * Likewise returns parent2, the second parent's id, the same value as getParent2.
	 */
	public String getPhone() {
		return parent2;
	}
}
