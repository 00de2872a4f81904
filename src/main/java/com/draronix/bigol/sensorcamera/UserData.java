/*
 * Reads and writes a whole settings file as one UTF-8 string in the app's private storage; callers
 * split and join the comma-separated fields themselves, so each write replaces everything the file
 * held.
 */
package com.draronix.bigol.sensorcamera;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Settings records (camsettings.dat, picsizes.dat, sensorsettings.dat) kept as one line of text
 * each in the application's private files.
 */
public class UserData {

	public boolean CheckUserFileExist(Context context, String fileName) {
		return context.getFileStreamPath(fileName).exists();
	}

	// Whole file as text, or an empty string when it cannot be read
	public String ReadSettings(Context context, String fileName) {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try {
			FileInputStream inStream = context.openFileInput(fileName);
			byte[] buffer = new byte[1024];
			int count;
			// Reads in 1 KB chunks until read returns 0 or -1, collecting bytes before decoding so
			// a multi-byte character split across chunks stays intact.
			while ((count = inStream.read(buffer)) > 0)
				text.write(buffer, 0, count);
			inStream.close();
			return text.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	// Replaces the file with the given text
	public void WriteSettings(Context context, String fileName, String data) {
		try {
			// MODE_PRIVATE truncates any existing file, so a shorter record leaves no old tail
			// behind.
			FileOutputStream outStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			outStream.write(data.getBytes("UTF-8"));
			outStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
