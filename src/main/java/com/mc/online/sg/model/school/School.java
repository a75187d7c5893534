/*
 * Model for a school: uuid and name are held by BaseModel, plus a full name and a code, all set
 * once in the constructor.
 */
package com.mc.online.sg.model.school;

import com.mc.online.sg.BaseModel;

public class School extends BaseModel {
	private String fullName;
    private String code;

    public School(String uuid, String name, String fullName, String code) {
    	super(uuid, name);
        this.fullName = fullName;
        this.code = code;
    }

    public String getFullName() {
        return fullName;
    }

    public String getCode() {
        return code;
    }
}
