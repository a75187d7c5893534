package com.mc.online.sg.files;

import com.mc.online.sg.model.setting.Setting;

/**
 * The files of one upload and the setting they go to.
 */
public class FileSelection {
	private FileSource[] files;
	private Setting target;

	public FileSelection(FileSource[] files, Setting target) {
		this.files = files;
		this.target = target;
	}

	public FileSource[] getFiles() {
		return files;
	}

	public Setting getTarget() {
		return target;
	}
}
