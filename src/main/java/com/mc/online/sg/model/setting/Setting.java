/*
 * Getter-only setting model with an enabled flag and a folder id and name; its protected
 * constructor gives BaseModel a null uuid and name.
 */
package com.mc.online.sg.model.setting;

import com.mc.online.sg.BaseModel;

public class Setting extends BaseModel{
	private boolean enabled;
	private String folderId;
	private String folderName;
	
	public boolean getEnabled() {
		return enabled;
	}

	public String getFolderId() {
		return folderId;
	}

	public String getFolderName() {
		return folderName;
	}
	
	protected Setting() {
		super(null, null);
	}
}
