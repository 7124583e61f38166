/*
 * Holds a sync item's title, subtitle, summary, image URL and count, plus two flags that only move
 * forward: markCompleted sets completed to true and markSynced sets syncState to 1, and no method
 * resets either one.
 */
package com.calnodex.classconnect;

import android.graphics.Bitmap;

public class SyncState {

	private String title = "";
	private String subtitle = "";
	private String summary = "";
	private String imageUrl = "";
	/**
	 * Stays 0 until markSynced sets it to 1.
	 */
	private int syncState = 0;

	private boolean completed = false;
	
	private int count = 0;

	public SyncState() {

	}
	
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * The bitmap is discarded; nothing is stored for getImageUrl or any other getter.
	 */
	public void setThumbnail(Bitmap thumbnail) {
		// thumbnails are not kept
	}

	public void setImageUrl(String url) {
		this.imageUrl = url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isCompleted() {
		return completed;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public int getSyncState() {
		return this.syncState;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getSummary() {
		return summary;
	}

	public void markCompleted() {
		completed = true;

	}
	
	public void markSynced() {
		syncState = 1;

	}
}
