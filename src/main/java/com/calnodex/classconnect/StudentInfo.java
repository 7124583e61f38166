/*
 * Plain holder for a student's name, id, email and phone, each an empty string until set;
 * StudentSelectAdapter shows the name and id and copies all four on selection.
 */
package com.calnodex.classconnect;

public class StudentInfo 
{
	private String name = "";
	private String id = "";
	private String email = "";
	private String phone = "";
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
}
