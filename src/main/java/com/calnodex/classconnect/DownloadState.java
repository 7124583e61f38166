/*
 * Holds what is known about one file download: its URL, local path, file name, thumbnail name and
 * byte size, plus two progress markers. Both markers only move forward. markReady sets the state
 * from 0 to 1. markFinished sets finished to true. Nothing here resets either one.
 */
package com.calnodex.classconnect;

import android.graphics.Bitmap;

public class DownloadState {
    private String url="";
    private String path="";
    private String filename="";
    private String thumbnail="";
    /**
     * Starts at 0, and markReady is the only code here that changes it, to 1.
     */
    private int state=0;
    private boolean finished=false;
    private int size=0;
    public int getSize() {
        return size;
    }
    public void setSize(int size) {
        this.size = size;
    }
    public void setImage(Bitmap bmap) {
    }
    public void setThumbnail(String thumb) {
        thumbnail=thumb;
    }
    public void setUrl(String s)  {
        url=s;
    }
    public boolean isFinished() {
        return finished;
    }
    public String getThumbnail() {
        return thumbnail;
    }
    public void setPath(String s) {
        path=s;
    }
    public int getState() {
        return state;
    }
    public void setFilename(String s) {
        filename=s;
    }
    public String getUrl() {
        return url;
    }
    public String getPath() {
        return path;
    }
    public String getFilename() {
        return filename;
    }
    public void markFinished() {
        finished=true;
    }
    public void markReady() {
        state=1;
    }
}
