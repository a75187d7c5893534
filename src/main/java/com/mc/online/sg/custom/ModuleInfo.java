package com.mc.online.sg.custom;

/**
 * One module of the session: its title, page url, list and grid icons and column count.
 */
public class ModuleInfo {
	private String id;
	private String title;
	private String url;
	private int iconId;
	private int largeIconId;
	private int columns;

	public ModuleInfo(String id, String title, String url, int iconId, int largeIconId, int columns) {
		this.id = id;
		this.title = title;
		this.url = url;
		this.iconId = iconId;
		this.largeIconId = largeIconId;
		this.columns = columns;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public int getListImage() {
		return iconId;
	}

	public int getGridImage() {
		return largeIconId;
	}

	public int getColumns() {
		return columns;
	}
}
