package com.calnodex.classconnect;

// data item being handled in the group list in management activity 
public class GroupItem3 {
	// returned by getGroupId
	private String name =""; 
	// returned by getName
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
		return groupId;
	}
	
	// the name accessors work on the groupId field and vice versa
	public void setName(String name) {
		this.groupId = name;
	}
	
	public String getGroupId(){
		return name;
	}
	
	public void setGroupId(String groupId){
		this.name = groupId;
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
