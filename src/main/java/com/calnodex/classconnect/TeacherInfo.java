/*
 * Plain holder for a teacher's name and id, each an empty string until set; TeacherSelectAdapter
 * lists them.
 */
package com.calnodex.classconnect;

public class TeacherInfo 
{
	private String name = "";
	private String id = "";
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
}
