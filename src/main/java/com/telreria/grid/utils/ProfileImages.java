package com.telreria.grid.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.telreria.grid.globals.Globals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves pictures as JPEG files in the app's folder Globals.DIR_NAME.
 */
public class ProfileImages {

	private final File dir;

	private ProfileImages(Context context) {
		dir = new File(context.getFilesDir(), Globals.DIR_NAME);
	}

	public static ProfileImages getInstance(Context context) {
		return new ProfileImages(context);
	}

	/**
	 * @return the saved file's path, or null when it could not be written
	 */
	public String saveImage(Bitmap bitmap, String name) {
		dir.mkdirs();
		File file = new File(dir, name + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
