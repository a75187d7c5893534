/*
 * Carries a status code, a message and an item list; code 0 comes with items or none, while the
 * message-only constructor sets code 1.
 */
package com.mc.online.sg.custom;

import java.util.List;

public class Result<T> {
	private int code;
	private String message;
	private List<T> items;
	
	public Result() {
		code = 0;
	}
	
	public Result(int code, String message) {
		this.code = code;
		this.message = message;
	}
	
	public Result(String message) {
		this(1, message);
	}

	public Result(List<T> items) {
		this.items = items;
		code = 0;
	}

	public List<T> getItems() {
		return items;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
