/*
 * Holds one group's code and name, both starting empty; GroupAdapter shows the name and publishes
 * both when the group is selected.
 */
package com.calnodex.classconnect;

/**
 * One row of the group list.
 */
public class GroupItem2 {

    private String code = "";
    private String name = "";
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
