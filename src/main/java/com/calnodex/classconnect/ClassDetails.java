/*
 * Holds one class's name, code, teacher, room and schedule, each starting as an empty string, plus
 * an index and two flags. The flags only move one way: markDone turns done on and markActive moves
 * status from 0 to 1, and no method here turns either back.
 */
package com.calnodex.classconnect;

import android.graphics.Bitmap;

public class ClassDetails {
    private String name = "",code = "";
    private String teacher = "";
    private String room = "";
    private String schedule = "";
    private boolean done=false;
    /**
     * Starts at 0 and changes only through setIndex; nothing here checks its range.
     */
    private int index = 0;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
    public void setImage(Bitmap b) {
    }


    public void setName(String n) {
        this.name = n;
    }

    public void setCode(String n) {
        this.code = n;
    }

    public boolean isDone() {
        return done;
    }

    private int status = 0;
    public int getStatus()
    {
        return status;
    }

    public void setSchedule(String n) {
        this.schedule = n;
    }

    public String getName() {
        return this.name;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    public String getCode() {
        return this.code;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getSchedule() {

        return this.schedule;
    }

    public String getTeacher() {
        return this.teacher;
    }

    public String getRoom() {
        return this.room;
    }

    public void markDone() {
        this.done = true;
    }

    public void markActive() {
        this.status = 1;
    }

}
