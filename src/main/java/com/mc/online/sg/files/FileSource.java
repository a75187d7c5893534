package com.mc.online.sg.files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A file to upload, given as a local file or as a content Uri.
 */
public class FileSource {
	private Context context;
	private File file;
	private Uri uri;

	public FileSource(Context context, File file) {
		this.context = context;
		this.file = file;
	}

	public FileSource(Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
	}

	/**
	 * The file's name, or the provider's display name for a content Uri.
	 */
	public String getName() {
		if (file != null) {
			return file.getName();
		}
		String name = uri.getLastPathSegment();
		Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		return name;
	}

	/**
	 * A new stream at each call, or null when the source cannot be opened.
	 */
	public InputStream openStream() {
		try {
			if (file != null) {
				return new FileInputStream(file);
			}
			return context.getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
