package com.calnodex.classconnect;

// data item being handled in the group list in management activity 
public class GroupItem3 {
	private String name =""; 
	private String groupId =""; 
	// a group's total in long form as String 
	private String totalCount = ""; 
	// a group's unread count in long form as String  
	private String unreadCount = "";
	// tag of the item
	public String tag = "";
	
	public GroupItem3(){
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getGroupId(){
		return groupId;
	}
	
	public void setGroupId(String groupId){
		this.groupId = groupId;
	}

	public String getTotalCount() {
		return totalCount; 
	}

	public void setTotalCount(String total) {
		this.totalCount = total; 
	}

	public String getUnreadCount() {
		return unreadCount; 
	}

	public void setUnreadCount(String unread) {
		this.unreadCount = unread; 
	}
}
