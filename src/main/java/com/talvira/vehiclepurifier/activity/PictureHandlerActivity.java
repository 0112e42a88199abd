package com.talvira.vehiclepurifier.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.talvira.lib.util.CDLogger;
import com.talvira.vehiclepurifier.manager.BaseActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Screen that lets the user pick a photo from the gallery or take one with the camera, optionally
 * crops it to a square, and hands the resulting file path to {@link #resultPhotoPath}. The working
 * files live in {@link #getCameraAbsolutePath()} under fixed names, so a screen recreated while
 * the camera was open still finds its photo.
 */
public abstract class PictureHandlerActivity extends BaseActivity {
	private static final int REQUEST_ALBUM = 0x3A1;
	private static final int REQUEST_CAMERA = 0x3A2;
	private static final int REQUEST_CROP = 0x3A3;
	private static final int CROP_SIZE = 300;

	private ImageView target;
	private String cropSource;

	/** Whether a picked photo is cropped before it is delivered. */
	public static class Crop {
		private boolean crop;

		public Crop setCrop(boolean crop) {
			this.crop = crop;
			return this;
		}

		public boolean isCrop() {
			return crop;
		}
	}

	/** Crop settings for the next photo; null means no crop. */
	protected abstract Crop getCrop();

	/** Directory that holds the camera, copied and cropped files. */
	protected abstract String getCameraAbsolutePath();

	/** Receives the final photo file; image is the view given to startAlbum/startCamera. */
	protected abstract void resultPhotoPath(ImageView image, String photoPath);

	/** Opens the gallery to pick an image. */
	protected void startAlbum(ImageView image) {
		target = image;
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		launch(intent, REQUEST_ALBUM);
	}

	/** Opens the camera, which writes the photo into getCameraAbsolutePath(). */
	protected void startCamera(ImageView image) {
		target = image;
		File file = workFile("camera.jpg");
		file.delete();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		launch(intent, REQUEST_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_ALBUM:
			String picked = data == null ? null : toFile(data.getData());
			if (picked != null) {
				handlePhoto(picked);
			}
			break;
		case REQUEST_CAMERA:
			File photo = workFile("camera.jpg");
			if (photo.length() > 0) {
				handlePhoto(photo.getPath());
			}
			break;
		case REQUEST_CROP:
			File cropped = workFile("crop.jpg");
			String result = cropped.length() > 0 ? cropped.getPath() : cropSource;
			if (result != null) {
				resultPhotoPath(target, result);
			}
			break;
		}
	}

	private void handlePhoto(String path) {
		Crop crop = getCrop();
		if (crop == null || !crop.isCrop()) {
			resultPhotoPath(target, path);
			return;
		}
		cropSource = path;
		File output = workFile("crop.jpg");
		output.delete();
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP_SIZE);
		intent.putExtra("outputY", CROP_SIZE);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
		launch(intent, REQUEST_CROP);
	}

	private void launch(Intent intent, int requestCode) {
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			CDLogger.e(this, "no activity for " + intent.getAction());
		}
	}

	/** A file path for the picked Uri; content is copied into getCameraAbsolutePath() first. */
	private String toFile(Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		File file = workFile("album.jpg");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return file.getPath();
		} catch (IOException e) {
			CDLogger.e(this, "cannot copy " + uri + ": " + e);
			return null;
		} finally {
			close(in);
			close(out);
		}
	}

	private File workFile(String name) {
		File dir = new File(getCameraAbsolutePath());
		dir.mkdirs();
		return new File(dir, "picture_" + name);
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
