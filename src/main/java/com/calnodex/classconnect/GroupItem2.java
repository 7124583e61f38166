package com.calnodex.classconnect;

/**
 * One row of the group list; each getter returns what its matching setter stored.
 */
public class GroupItem2 {

    private String code = "";
    private String name = "";
    public String getName() {
        return code;
    }
    public void setName(String name) {
        this.code = name;
    }

    public String getCode() {
        return name;
    }

    public void setCode(String code) {
        this.name = code;
    }
}
