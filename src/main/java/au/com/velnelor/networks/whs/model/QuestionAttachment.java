/*
 * Holds one photo attachment for an inspection question: local and server-side ids, the file paths
 * of a low- and a high-resolution image, and a send status. It lets the object pass between
 * Android components as a Parcel. writeToParcel and readFromParcel move the same eight fields in
 * the same order. CREATOR rebuilds an instance through the private constructor, which calls
 * readFromParcel.
 */
package au.com.velnelor.networks.whs.model;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestionAttachment  implements Parcelable {

	public static int STATUS_NOT_SENT = 0;			// created on client, not yet sent to server
	public static int STATUS_WAITING_TO_BE_SENT = 1;// waiting to send to server
	public static int STATUS_SENT = 2;				// successfully sent to server

	private long _id;

	private long _inspection_id;					// Parent inspection ID
	private long _question_id;						// Parent question ID
	private long question_id;						// Parent question ID on server - in case we need to send it
	private String lowResolutionUri;				// Location of low-resolution photo in filesystem
	private String highResolutionUri;				// Location of high-resolution photo in filesystem
	private int sendStatus;
	
	/**
	 * The local id, the inspection id and the field behind getQuestionId start at -1. _question_id
	 * and questionIdOnServer keep Java's default of 0, and sendStatus starts at 0, the same value
	 * as STATUS_NOT_SENT.
	 */
	public QuestionAttachment() {
		_id = -1;
		_inspection_id = -1;
		question_id = -1;
	}
	
	/**
	 * Reached only through CREATOR; every field is filled from the parcel.
	 */
	private QuestionAttachment(Parcel in) {
		readFromParcel(in);
	}
	
	public long get_id() {
		return _id;
	}
	public void set_id(long _id) {
		this._id = _id;
	}
	public long getInspection_id() {
		return _inspection_id;
	}
	public void setInspection_id(long inspection_id) {
		this._inspection_id = inspection_id;
	}
	/**
	 * Returns _question_id, while getQuestionId below returns question_id, so the two accessor
	 * pairs read different fields and cannot be swapped.
	 */
	public long getQuestion_id() {
		return _question_id;
	}
	public void setQuestion_id(long question_id) {
		this._question_id = question_id;
	}
	public long getQuestionId() {
		return question_id;
	}
	
	public void setQuestionId(long question_id) {
		this.question_id = question_id;
	}

	// Needs to be set in the parcelable below
	private long questionIdOnServer;
	public long getQuestionIdOnServer() {
		return this.questionIdOnServer;
	}
	public void setQuestionIdOnServer(long questionIdOnServer) {
		this.questionIdOnServer = questionIdOnServer;
	}
	
	
	
	
	
	public String getLowResolutionUri() {
		return lowResolutionUri;
	}
	public void setLowResolutionUri(String lowResolutionUri) {
		this.lowResolutionUri = lowResolutionUri;
	}
	public String getHighResolutionUri() {
		return highResolutionUri;
	}
	public void setHighResolutionUri(String highResolutionUri) {
		this.highResolutionUri = highResolutionUri;
	}
	public int getSendStatus() {
		return sendStatus;
	}
	/**
	 * Expected to hold one of the STATUS_ values, though any int is stored as given.
	 */
	public void setSendStatus(int sendStatus) {
		this.sendStatus = sendStatus;
	}

	@Override
	public int describeContents() {
		// Zero tells Android that the parcel carries no file descriptors.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match readFromParcel exactly, because a Parcel is read back
		// sequentially; changing the order on one side only shifts every later value into the
		// wrong field.
		dest.writeLong(_id);
		dest.writeLong(_inspection_id);
		dest.writeLong(_question_id);
		dest.writeLong(question_id);
		dest.writeLong(questionIdOnServer);
		// writeString accepts null, so a path that was never set comes back as null.
		dest.writeString(lowResolutionUri);
		dest.writeString(highResolutionUri);
		dest.writeInt(sendStatus);
	}

	private void readFromParcel(Parcel in) {
		_id = in.readLong();
		_inspection_id = in.readLong();
		_question_id = in.readLong();
		question_id = in.readLong();
		questionIdOnServer = in.readLong();
		lowResolutionUri = in.readString();
		highResolutionUri = in.readString();
		sendStatus = in.readInt();
	}
	
	public static final Parcelable.Creator<QuestionAttachment> CREATOR
			= new Parcelable.Creator<QuestionAttachment>() {
		public QuestionAttachment createFromParcel(Parcel in) {
			return new QuestionAttachment(in);
		}

		// Parcelable.Creator requires this to allocate arrays; every element starts as null.
		public QuestionAttachment[] newArray(int size) {
			return new QuestionAttachment[size];
		}
	};


}
