/*
 * Holds one list row's data: the kind, which the adapter treats either as "ads" or as a message
 * record key, the display texts, and two markers. The adapter sets the read state and the
 * downloaded marker and checks them to choose between fetching an attachment and opening the item.
 */
package com.calnodex.classconnect;

import android.graphics.Bitmap;

public class MessageItem {
	
	private String kind = "";
	private String title="";
	private String text="";
	private String fileName="";
	private String time="";
	private int readState=0;
	private boolean downloaded = false;
	/**
	 * For ad rows, the adapter stores the ad's key here during binding and reads it back on tap.
	 */
	private int priority = 0;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}


	public void setImage(Bitmap bitmap) {
	}
	
	
	public void setTitle(String Title){
		title=Title;
	}
	public String getTitle(){
		return title;
	}

	public void setKind(String Key){
		kind=Key;
	}

	public boolean isDownloaded() {
		return this.downloaded; 
	}
	
	public void setTime(String caldate){
		time=caldate;
	}


	public int getReadState(){


		return readState;
	}
	public void setText(String Text){
		text=Text;
	}
	public String getKind() {
		return kind;
	}

	public void setFileName(String fname){
		fileName=fname;
	}
	public String getTime(){

		return time;
	}
	public String getText() {
		return text;
	}

	public String getFileName() {
		return fileName;
	}	
	
	/**
	 * No method resets either marker, so once set they stay set for this item.
	 */
	public void markDownloaded() {
		downloaded = true;
	}
	
	public void markRead() {
		readState=1; 
	}


}
