package com.talvira.vehiclepurifier.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a picked photo file into what the profile screen needs: a Bitmap to show and the file's
 * bytes as a hex string for the avatar upload.
 */
public class UploadFileTools {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** Decodes the image file; null when it cannot be read or is no image. */
	public static Bitmap Bytes2Bimap(String photoPath) {
		byte[] bytes = readFile(photoPath);
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** The file's bytes as lower-case hex, two digits a byte; "" when it cannot be read. */
	public static String byte2hex(String photoPath) {
		byte[] bytes = readFile(photoPath);
		if (bytes == null) {
			return "";
		}
		char[] text = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			text[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
			text[2 * i + 1] = HEX[bytes[i] & 0x0F];
		}
		return new String(text);
	}

	private static byte[] readFile(String path) {
		if (path == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
