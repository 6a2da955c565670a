package com.qualanor.android.activity.tasks;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.qualanor.android.WODApplication;
import com.qualanor.android.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Rotates a cached image upright from its EXIF orientation, halves its resolution, and rewrites it
 * as PNG under the same name. Returns that file, or null on failure.
 */
public class WODProfileImageLoadingTask extends AsyncTask<String, String, File> {

	@Override
	protected File doInBackground(String... params) {
		File f = new File(Utils.getCacheDirectory(WODApplication.getContext()), params[0]);
		// A missing file returns null without decoding anything.
		if(!f.exists())
			return null;
		
		ExifInterface exif;
		try {
			exif = new ExifInterface(f.getPath());

			// The normal orientation is the default, used when the tag is absent.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int rotate = 0;

			switch (orientation)
			{
				case (ExifInterface.ORIENTATION_ROTATE_90):
					rotate = 90;
					break;
				case (ExifInterface.ORIENTATION_ROTATE_180):
					rotate = 180;
					break;
				case (ExifInterface.ORIENTATION_ROTATE_270):
					rotate = 270;
					break;
				// Mirrored and transposed orientations fall through here and are left unrotated.
				default:
					rotate = 0;
					break;
			}

			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);

			BitmapFactory.Options options=new BitmapFactory.Options();
			// Decodes at half width and half height, a quarter of the pixels: 4000x3000 becomes
			// 2000x1500.
			options.inSampleSize=2 ;
			FileInputStream in = new FileInputStream(f);
			Bitmap decoded = BitmapFactory.decodeStream(in,null,options);
			in.close();
			// A file that does not decode (empty or not an image) gives no file, as a missing one.
			if (decoded == null)
				return null;

			Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);

			// Overwrite the cached file with the rotated image.
			File destination = null;
			try {
				destination = new File(Utils.getCacheDirectory(WODApplication.getContext()), params[0]);
				try {
					destination.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				FileOutputStream fo = new FileOutputStream(destination);

				// The written PNG carries no EXIF orientation, so the rotation is baked into the
				// pixels.
				rotated.compress(CompressFormat.PNG, 100, fo);
				fo.flush();
				fo.close();

			} catch (Exception e) {
				e.printStackTrace();
				// A failed write gives no file, so a partly written one is not uploaded.
				destination = null;
			}

			return destination;


		} catch (IOException e) {
			Log.w("TAG", "-- Error in setting image");
		} catch(OutOfMemoryError oom) {
			Log.w("TAG", "-- OOM Error in setting image");
		}
		return null;
	}

}
