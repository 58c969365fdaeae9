package au.com.velnelor.networks.whs.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoUtil {

	private static final String TAG = "PhotoUtil";

	public static String bm2base64(Bitmap bm, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * @return the photo at path, scaled down so that neither side is longer than maxSize pixels
	 */
	public static Bitmap decodeFile(String path, int maxSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int longest = Math.max(options.outWidth, options.outHeight);
		if (longest <= 0) {
			throw new IOException("Can't read photo " + path);
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (longest / (options.inSampleSize * 2) >= maxSize) {
			options.inSampleSize *= 2;
		}
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		if (bm == null) {
			throw new IOException("Can't decode photo " + path);
		}
		longest = Math.max(bm.getWidth(), bm.getHeight());
		if (longest > maxSize) {
			bm = Bitmap.createScaledBitmap(bm, bm.getWidth() * maxSize / longest, bm.getHeight() * maxSize / longest, true);
		}
		return bm;
	}

	/**
	 * Rewrites the photo file as a smaller JPEG until it holds no more than maxBytes.
	 */
	public static void shrinkFileToSize(File file, int maxBytes) {
		if (file == null || file.length() <= maxBytes) {
			return;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			byte[] data;
			do {
				Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				if (bm == null) {
					throw new IOException("Can't decode photo " + file);
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
				bm.recycle();
				data = out.toByteArray();
				options.inSampleSize *= 2;
			} while (data.length > maxBytes && options.inSampleSize <= 64);
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			Log.w(TAG, e);
		}
	}
}
