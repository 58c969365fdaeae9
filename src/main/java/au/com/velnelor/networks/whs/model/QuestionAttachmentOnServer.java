/*
 * Builds the upload form of a question photo. setValues takes the server question id and the two
 * image file paths from a QuestionAttachment, and decodes each file through PhotoUtil at a size
 * cap. It then stores each image as base64 text. toJson writes the four exposed fields into a JSON
 * string. Decode and JSON errors are logged and do not stop the call.
 */
package au.com.velnelor.networks.whs.model;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionAttachmentOnServer  {

	/**
	 * The size caps go to PhotoUtil.decodeFile and the quality values go to bm2base64; both
	 * quality values are 100.
	 */
	private static int HIGH_RES_MAX_IMAGE_SIZE = 1000;
	private static int LOW_RES_MAX_IMAGE_SIZE = 200;
	private static int HIGH_RES_QUALITY_REDUCTION_PERCENTAGE = 100;
	private static int LOW_RES_QUALITY_REDUCTION_PERCENTAGE = 100;
	
	
	public QuestionAttachmentOnServer() {}

	@Expose
	private long questionId;
	@Expose
	private String contentType;
	@Expose
	private String contentData;
	@Expose
	private String hiResContentData;

	/**
	 * Not exposed; these hold only the source paths the content was read from.
	 */
	private String lowResFilename;
	private String highResFilename;
	

	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentData() {
		return contentData;
	}
	public void setContentData(String contentData) {
		this.contentData = contentData;
	}
	
	public String getHiResContentData() {
		return hiResContentData;
	}
	public void setHiResContentData(String hiResContentData) {
		this.hiResContentData = hiResContentData;
	}

	public void setValues(QuestionAttachment attachment) {
		questionId = attachment.getQuestionIdOnServer();
		// The content type is fixed to JPEG whatever the file holds.
		contentType = "image/jpeg";
		lowResFilename = attachment.getLowResolutionUri();
		highResFilename = attachment.getHighResolutionUri();
		// The low-resolution image is loaded before the high-resolution one. A failure in either
		// is logged and leaves that field unchanged, so one field may be null while the other is
		// set.
		setLowResContent(lowResFilename);
		setHighResContent(highResFilename);
	}
	
	public void setLowResContent(Bitmap bm) {
		// Uses a fixed 10 rather than LOW_RES_QUALITY_REDUCTION_PERCENTAGE.
		contentData = PhotoUtil.bm2base64(bm,10);		// very low quality
	}
	
	public void setLowResContent(String lowFilename) {
		try {
			Bitmap bm = PhotoUtil.decodeFile(lowFilename, LOW_RES_MAX_IMAGE_SIZE);
			contentData = PhotoUtil.bm2base64(bm, LOW_RES_QUALITY_REDUCTION_PERCENTAGE);
		} catch (IOException e) {
			Log.w("QTrac", e);
		}
		
	}
	
	public void setHighResContent(Bitmap bm) {
		hiResContentData = PhotoUtil.bm2base64(bm, HIGH_RES_QUALITY_REDUCTION_PERCENTAGE);
	}

	public void setHighResContent(String highFilename) {
		try {
			Bitmap bm = PhotoUtil.decodeFile(highFilename, HIGH_RES_MAX_IMAGE_SIZE);
			hiResContentData = PhotoUtil.bm2base64(bm, HIGH_RES_QUALITY_REDUCTION_PERCENTAGE);
		} catch (IOException e) {
			Log.w("QTrac", e);
		}
	}
	
	public String toJson() {
		JSONObject object = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key, so a field left null by a failed
			// decode is missing from the output.
			object.put("questionId",questionId);
			object.put("contentType", contentType);
			object.put("contentData", contentData);
			object.put("hiResContentData", hiResContentData);
		} catch (JSONException e) {
			Log.w("QTrac", e);
		}

		return object.toString();
	}
}
