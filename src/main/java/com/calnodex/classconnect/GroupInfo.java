/*
 * Plain holder for a group's name and id, both empty strings until set; GroupSelectAdapter2 lists
 * these.
 */
package com.calnodex.classconnect;

public class GroupInfo 
{
	private String name = "";
	private String id = "";


	public String getId() 
	{
		return id;
	}

	public void setId(String id) 
	{
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
