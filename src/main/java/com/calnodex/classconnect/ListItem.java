/*
 * Holds the display text and progress markers for one row of a message list. The alias methods at
 * the end read and write the same fields as the primary accessors. getKey and getMessageId return
 * the same value, setBody replaces the caption, setResponseText and setUnreadText fill the
 * response counts, and setAdId writes the flag. The two markers only move forward: markComplete or
 * markLoaded sets the load state to 1, and markDownloaded sets downloaded to true.
 */
package com.calnodex.classconnect;

import android.graphics.Bitmap;

/**
 * One list row. Ad rows use the literal "ads" as their message id.
 */
public class ListItem {
    private String messageId="";
    private String caption="";
    private String totalResponses="";
    private String unreadResponses="";
    private String timestamp="";
    /**
     * Starts at 0, and markComplete sets it to 1. MessageAdapter's click handler treats 0 on an
     * image row as "not shown yet" and loads or fetches the picture.
     */
    private int downloadState=0;
    /**
     * Set by markDownloaded when the row's document file is found on the device. The click handler
     * skips the document download once this is true.
     */
    private boolean downloaded = false;
    /**
     * For ad rows, MessageAdapter stores the bound ad's id here while drawing the row. Its click
     * handler reads it back with getFlag to look the ad up again.
     */
    private int flag=0;

    public int getFlag() {
        return flag;
    }
    public void setFlag(int flag) {
        this.flag = flag;
    }
    public void setImage(Bitmap bmap) {
    }
    public void setCaption(String caption) {
        this.caption = caption;
    }
    public boolean isDownloaded() {
        return downloaded;
    }

    public int getDownloadState() {
        return downloadState;
    }
    public void setTimestamp(String timestr) {
        this.timestamp = timestr;
    }
    public String getCaption() {
        return caption;
    }
    public void setTotalResponses(String totalResponses) {
        this.totalResponses = totalResponses;
    }
    public void setUnreadResponses(String unreadResponses) {
        this.unreadResponses = unreadResponses;
    }
    public String getTimestamp() {
        return timestamp;
    }
    public String getTotalResponses() {
        return totalResponses;
    }
    public String getUnreadResponses() {
        return unreadResponses;
    }
    public void markDownloaded() {
        downloaded = true;
    }
    public void markComplete() {
        downloadState=1;
    }

    /*
     * The thread list (CC_Msg_List and ThreadAdapter) uses these names for the same fields.
     */
    public String getKey() {
        return messageId;
    }
    public String getMessageId() {
        return messageId;
    }
    public void setMessageId(String s) {
        messageId = s;
    }
    public String getTitle() {
        return caption;
    }
    public void setBody(String body) {
        this.caption = body;
    }
    public void setResponseText(String text) {
        this.totalResponses = text;
    }
    public void setUnreadText(String text) {
        this.unreadResponses = text;
    }
    public String getTime() {
        return timestamp;
    }
    public void setTime(String timestr) {
        this.timestamp = timestr;
    }
    /**
     * Reads the same field as getFlag, so an ad id and the flag can never hold different values.
     */
    public int getAdId() {
        return flag;
    }
    public void setAdId(int adId) {
        this.flag = adId;
    }
    public void setBitmap(Bitmap bmap) {
        setImage(bmap);
    }
    /**
     * Same effect as markComplete, so getImageCount and getDownloadState both turn 1 afterwards.
     */
    public void markLoaded() {
        markComplete();
    }
    /**
     * Not 0 once the row's image has been loaded (markLoaded).
     */
    public int getImageCount() {
        return downloadState;
    }
    /**
     * True once the row's document is on the device (markDownloaded).
     */
    public boolean hasDocument() {
        return downloaded;
    }
}
