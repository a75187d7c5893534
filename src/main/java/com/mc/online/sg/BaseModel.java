package com.mc.online.sg;

/**
 * Holds the uuid and name shared by the app's models.
 */
public class BaseModel {
	private String uuid;
	private String name;

	public BaseModel(String uuid, String name) {
		this.uuid = uuid;
		this.name = name;
	}

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}
}
