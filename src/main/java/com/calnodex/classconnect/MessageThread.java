package com.calnodex.classconnect;

import android.graphics.Bitmap;

// an item/row in the message list 
public class MessageThread {
	// name of the message thread
	private String name = "";
	// first line in message row 
	private String subject = "";
	// second line in message row
	private String owner = ""; 
	// photo URL of the owner for the thread
	private String photoUrl = "";
	// unread message count for the thread
	private int count = 0;
	// is the message hidden?
	private boolean hidden = false;
	// no. of pages in individual message 
	private int pages = 0;
	
	public int getPages() {
		return pages;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	// the bitmap is not kept
	public void setBitmap(Bitmap bitmap) {
	}
	public void setPhotoUrl(String photo){
		this.photoUrl = photo;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isHidden() {
		return hidden;
	}
	public String getPhotoUrl(){
		return photoUrl;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public int getCount(){
		return count;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getName() {
		return name;
	}

	public String getSubject() {
		return subject;
	}

	public String getOwner() {
		return owner;
	}

	// mark the thread as hidden
	public void hide() {
		hidden = true;
	}

	public void markOne() {
		count = 1;
		
	}
}
