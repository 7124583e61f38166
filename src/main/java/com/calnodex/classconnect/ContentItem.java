/*
 * Holds one content entry's code, title, note, URL, rank and two status flags as a plain mutable
 * bean, with empty-string and zero defaults, so getters return null only if a setter was given
 * null.
 */
package com.calnodex.classconnect;

import android.graphics.Bitmap;

public class ContentItem 
{

	private String code = "";
	private String title = "";
	private String note = "";
	private String url = "";
	/**
	 * Only markActive changes this, setting it to 1; nothing here sets it back to 0.
	 */
	private int status = 0;
	/**
	 * Set only by markDone; no method here clears it.
	 */
	private boolean done = false;
	private int rank = 0;

	public int getRank() {
		return rank;
	}
	public void setRank(int rank) {
		this.rank = rank;
	}
	public void setPhoto(Bitmap bmp) 
	{
		
	}
	public void setUrl(String url) 
	{
		this.url = url;
		
	}
	public void setTitle(String title) 
	{
		this.title = title;
		
	}
	public boolean isDone() 
	{
		return done;
	}
	
	public String getUrl() {
		return url;
	}	
	
	public void setCode(String code) 
	{
		this.code = code;
		
	}
	public int getStatus() 
	{
		return status;
	}
	public void setNote(String note) 
	{
		this.note = note;
		
	}
	
	public String getTitle() 
	{	
		return title;
	}
	public String getCode() 
	{
		return code;
	}
	public String getNote() 
	{
		return note;
	}
	public void markDone() 
	{
		done = true;
		
	}
	public void markActive() 
	{
		status = 1;
		
	}
	


}
