/*
 * Gives each installation a random UUID that is created once, stored in a file named INSTALLATION
 * in the app's files directory, and cached in a static field for the rest of the process.
 * getInstallationId is synchronized so concurrent first calls cannot both write the file. Any read
 * or write failure is rethrown as a RuntimeException.
 */
package com.mc.online.sg.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {

	private static String installationId = null;
	
	public synchronized static String getInstallationId(Context context) {
		if (installationId == null) {
			File installation = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!installation.exists()) {
					writeInstallationFile(installation);
				}
				installationId = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return installationId;
	}
	
	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}
	
	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}

}
