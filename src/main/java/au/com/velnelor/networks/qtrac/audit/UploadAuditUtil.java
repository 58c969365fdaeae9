/*
 * Decodes a photo file into a bitmap, halving its resolution after each out-of-memory failure,
 * then base64-encodes it and sends it with the site id and comment through
 * ServiceAdapter.saveImage. Returns false without uploading when the file cannot be decoded, and
 * appends a degradation note to the comment when downsampling was needed.
 */
package au.com.velnelor.networks.qtrac.audit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;
import au.com.velnelor.networks.whs.model.PhotoUtil;

public class UploadAuditUtil {

	public static boolean decodeAndUploadImage(String siteId, String comment, String filename) throws ServiceException {
		boolean success = false;
		boolean retryDecode = true;
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;

		// Attempt to decode image from file on phone
		while (retryDecode) {
			try {
				bitmap = BitmapFactory.decodeFile(filename, options);
				retryDecode = false;

			} catch (OutOfMemoryError e) {
				Log.e("QTrac",
						"Not enough memory to decode image, will try again at lower quality...");
				// Doubling inSampleSize makes the decoder keep one pixel in every N per side (1,
				// 2, 4, ...), so each retry needs roughly a quarter of the previous memory.
				options.inSampleSize = options.inSampleSize * 2;

				Log.d("QTrac",
						"Retrying BitmapFactory.Options.inSampleSize = "
								+ options.inSampleSize);
			}
		}
		if (bitmap == null) {
			Log.e("QTrac", "Image file couldn't be decoded!!!");
		} else {
			String imageDataString = PhotoUtil.bm2base64(bitmap, 15);

			if (options.inSampleSize == 1) {
				ServiceAdapter.saveImage(siteId, comment, imageDataString);
			} else {
				ServiceAdapter.saveImage(siteId, comment
						+ "NOTE: IMAGE WAS DEGRADED DURING SUBMISSION, x "
						+ options.inSampleSize, imageDataString);
			}

			success = true;
		}

		return success;
	}
}
