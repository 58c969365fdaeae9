/*
 * A task parsed from a server JSON reply and passed between Android components as a Parcelable.
 * parseResponse accepts only a reply whose status is "success" and parses its response object.
 * parse reads each field by its key constant, treats requestor as optional, and parses every notes
 * entry with TaskNote.parse. writeToParcel and the Parcel constructor must handle the same fields
 * in the same order; notes and the four name-value sections are not parcelled. The sections are
 * set separately and only feed toString, which prints each non-null one as a titled, underlined
 * block.
 */
package au.com.velnelor.networks.ticket.atom.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Task implements Parcelable{
	/**
	 * These constants are the JSON keys that parse reads.
	 */
	public static final String ID="id";
	public static final String PRODUCT_NAME="productName";
	public static final String TASK_TYPE_NAME="taskTypeName";
	public static final String TASK_FUNCTION="taskFunction";
	public static final String EO_OR_CO="eoOrCo";
	public static final String ORDER="order";
	public static final String PRIORITY="priority";
	public static final String BORIS_ORDER_STATUS="borisOrderStatus";
	public static final String STATUS="status";
	public static final String BORIS_RCRD="borisRcrd";
	public static final String BORIS_CRD="borisCrd";
	public static final String MS_REV_DATE="msRevDate";
	public static final String OWNER="owner";
	public static final String ATOPTION_NAME="atoptionName";
	public static final String REVIST_DATE="revisitDate";
	public static final String ACTION_NAME="actionName";
	public static final String TASK_ID="taskId";
	public static final String CUSTOMER_NAME="customerName";
	public static final String CANDO_DATE="candoDate";
	public static final String DAYS_PAST_DUE="daysPastDue";
	public static final String DAYS_CANDO="daysCando";
	public static final String A_END_SITE_CODE="aEndSiteCode";
	public static final String A_END_SITE_ADDRESS="aEndSiteAddress";
	public static final String A_END_SITE_POST_CODE="aEndSitePostCode";
	public static final String B_END_SITE_CODE="bEndSiteCode";
	public static final String B_END_SITE_ADDRESS="bEndSiteAddress";
	public static final String B_END_SITE_POST_CODE="bEndSitePostCode";
	public static final String JEOP="jeop";
	public static final String STATE="state";
	public static final String NOTES="notes";

	/**
	 * REQUEST_STATUS and STATUS share the key "status": parseResponse reads it from the outer
	 * reply, and parse reads it from the task object.
	 */
	public static final String REQUEST_RESPONSE="response";
	public static final String REQUEST_STATUS="status";

	public static final String REQUESTOR="requestor";

	// Core Ticket Order Details
	private long id;
	private String productName;
	private String taskTypeName;
	private String taskFunction;
	private String eoOrCo;
	private long order;
	private String priority;
	private String borisOrderStatus;
	private String status; // SES = overStatus
	private String borisRcrd; // SES = RCRD
	private String borisCrd; // SES = CRD
	private String msRevDate; // SES = Revised CRD
	private String owner;
	private String atoptionName; // SES = Appointment Type
	private String revisitDate; // SES = Revisit Status
	private String actionName;
	private String taskId;
	private String customerName;
	private String candoDate;
	private int daysPastDue;
	private int daysCando;
	private String aEndSiteCode;
	private String aEndSiteAddress;
	private String aEndSitePostCode;
	private String bEndSiteCode;
	private String bEndSiteAddress;
	private String bEndSitePostCode;
	private String jeop;
	private String state;
	/**
	 * Defaults to empty, so a reply without a requestor leaves it empty, and fullname2email then
	 * falls back to its default address because the empty name splits into a single word.
	 */
	private String requestor="";

	// Notes
	private List<TaskNote> notes;

	/**
	 * Filled only through the setters below and read only by toString; parse does not set them and
	 * the Parcel methods skip them.
	 */
	private List<BasicNameValuePair> mOrder=null;
	private List<BasicNameValuePair> mDates=null;
	private List<BasicNameValuePair> mEndAB=null;
	private List<BasicNameValuePair> mOther=null;



	public Task() {
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later value. A null string written by writeString comes back as null.
	 * notes and the sections stay null in the rebuilt object.
	 */
	protected Task(Parcel in) {
		id = in.readLong();
		productName = in.readString();
		taskTypeName = in.readString();
		taskFunction = in.readString();
		eoOrCo = in.readString();
		order = in.readLong();
		priority = in.readString();
		borisOrderStatus = in.readString();
		status = in.readString();
		borisRcrd = in.readString();
		borisCrd = in.readString();
		msRevDate = in.readString();
		owner = in.readString();
		atoptionName = in.readString();
		revisitDate = in.readString();
		actionName = in.readString();
		taskId = in.readString();
		customerName = in.readString();
		candoDate = in.readString();
		daysPastDue = in.readInt();
		daysCando = in.readInt();
		aEndSiteCode = in.readString();
		aEndSiteAddress = in.readString();
		aEndSitePostCode = in.readString();
		bEndSiteCode = in.readString();
		bEndSiteAddress = in.readString();
		bEndSitePostCode = in.readString();
		jeop = in.readString();
		state = in.readString();
		requestor = in.readString();
	}

	/**
	 * Lets Android rebuild a Task, or an array of them, from a Parcel through the constructor
	 * above.
	 */
	public static final Creator<Task> CREATOR = new Creator<Task>() {
		@Override
		public Task createFromParcel(Parcel in) {
			return new Task(in);
		}

		@Override
		public Task[] newArray(int size) {
			return new Task[size];
		}
	};

	/**
	 * Returns null when the text is not valid JSON, the status key is missing, the status is not
	 * "success", or the task object fails to parse; only the JSON errors are logged.
	 */
	public static Task parseResponse(String jsonString) {
		Task rc = null;
		try
		{
			JSONObject jsonResponseData = new JSONObject(jsonString);

			// Get status of request from server
			String status = jsonResponseData.getString(REQUEST_STATUS);
			// Any status other than exactly "success" leaves rc null and logs nothing.
			if ("success".equals(status))
			{
				rc = Task.parse(jsonResponseData.getJSONObject(Task.REQUEST_RESPONSE));
			}
		}
		catch (JSONException e)
		{
			Log.w("QTrac", e);
		}
		return rc;
	}

	/**
	 * Parses a bare task object rather than a wrapped reply; any JSON error is logged and gives
	 * null.
	 */
	public static Task parse(String jsonString) {
		Task task = null;
		try
		{
			JSONObject jsonItem = new JSONObject(jsonString);
			task = Task.parse(jsonItem);
		}
		catch (JSONException e)
		{
			Log.w("QTrac", e);
		}
		return task;
	}


	/**
	 * Every key except requestor is required: a missing key or a value that cannot be converted
	 * throws JSONException to the caller, and no partly filled Task is returned.
	 */
	public static Task parse(JSONObject jsonItem) throws JSONException {
		Task rc;
		rc = new Task();

		rc.id = jsonItem.getLong(Task.ID);
		rc.productName = jsonItem.getString(Task.PRODUCT_NAME);
		rc.taskTypeName = jsonItem.getString(Task.TASK_TYPE_NAME);
		rc.taskFunction = jsonItem.getString(Task.TASK_FUNCTION);
		// EmailHelper and CommentAndPhotosModel write eoOrCo directly followed by the order number
		// read next, such as EO42.
		rc.eoOrCo = jsonItem.getString(Task.EO_OR_CO);
		rc.order = jsonItem.getLong(Task.ORDER);
		rc.priority = jsonItem.getString(Task.PRIORITY);
		// Read from the task object with the same "status" key that parseResponse reads from the
		// outer reply.
		rc.status = jsonItem.getString(Task.STATUS);

		rc.revisitDate = jsonItem.getString(Task.REVIST_DATE);
		rc.jeop = jsonItem.getString(Task.JEOP);

		// General
		rc.actionName = jsonItem.getString(Task.ACTION_NAME);
		rc.taskId = jsonItem.getString(Task.TASK_ID);

		// SES Tag 'Order'
		rc.atoptionName = jsonItem.getString(Task.ATOPTION_NAME);
		rc.borisRcrd = jsonItem.getString(Task.BORIS_RCRD);
		rc.borisCrd = jsonItem.getString(Task.BORIS_CRD);
		rc.msRevDate = jsonItem.getString(Task.MS_REV_DATE);
		rc.borisOrderStatus = jsonItem.getString(Task.BORIS_ORDER_STATUS);
		rc.owner = jsonItem.getString(Task.OWNER);

		// SES Tag 'Dates'
		rc.customerName = jsonItem.getString(Task.CUSTOMER_NAME);
		rc.candoDate = jsonItem.getString(Task.CANDO_DATE);
		rc.daysCando = jsonItem.getInt(Task.DAYS_CANDO);
		rc.daysPastDue = jsonItem.getInt(Task.DAYS_PAST_DUE);

		// SES Tag 'Site AB' and SITE specifics
		rc.aEndSiteCode = jsonItem.getString(Task.A_END_SITE_CODE);
		rc.aEndSiteAddress = jsonItem.getString(Task.A_END_SITE_ADDRESS);
		rc.aEndSitePostCode = jsonItem.getString(Task.A_END_SITE_POST_CODE);
		rc.bEndSiteCode = jsonItem.getString(Task.B_END_SITE_CODE);
		rc.bEndSiteAddress = jsonItem.getString(Task.B_END_SITE_ADDRESS);
		rc.bEndSitePostCode = jsonItem.getString(Task.B_END_SITE_POST_CODE);
		rc.state = jsonItem.getString(Task.STATE);

		// A missing requestor keeps the default empty string instead of failing the whole parse.
		try
		{
			rc.requestor = jsonItem.getString(Task.REQUESTOR);
		}
		catch (JSONException e)
		{
			// Requestor is optional
		}

		// notes is required; an empty array gives an empty list, and one bad entry makes the whole
		// task fail.
		rc.notes = new ArrayList<TaskNote>();
		JSONArray notesItems = jsonItem.getJSONArray(Task.NOTES);
		for (int i = 0; i < notesItems.length(); i++)
		{
			JSONObject noteItem = notesItems.getJSONObject(i);
			TaskNote n;
			n = TaskNote.parse (noteItem);
			rc.notes.add (n);
		}
		return rc;
	}

	public long getId() {
		return id;
	}

	public String getProductName() {
		return productName;
	}

	public String getTaskTypeName() {
		return taskTypeName;
	}

	public String getTaskFunction() {
		return taskFunction;
	}

	public long getOrder() {
		return order;
	}

	public String getPriority() {
		return priority;
	}

	public String getBorisOrderStatus() {
		return borisOrderStatus;
	}

	public String getStatus() {
		return status;
	}

	public String getBorisRcrd() {
		return borisRcrd;
	}

	public String getBorisCrd() {
		return borisCrd;
	}

	public String getMsRevDate() {
		return msRevDate;
	}

	public String getOwner() {
		return owner;
	}

	public String getAtoptionName() {
		return atoptionName;
	}

	public String getRevisitDate() {
		return revisitDate;
	}

	public String getActionName() {
		return actionName;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public String getCandoDate() {
		return candoDate;
	}

	public int getDaysPastDue() {
		return daysPastDue;
	}

	public int getDaysCando() {
		return daysCando;
	}

	public String getaEndSiteCode() {
		return aEndSiteCode;
	}

	public String getaEndSiteAddress() {
		return aEndSiteAddress;
	}

	public String getaEndSitePostCode() {
		return aEndSitePostCode;
	}

	public String getbEndSiteCode() {
		return bEndSiteCode;
	}

	public String getbEndSiteAddress() {
		return bEndSiteAddress;
	}

	public String getbEndSitePostCode() {
		return bEndSitePostCode;
	}

	public String getJeop() {
		return jeop;
	}

	public String getState() {
		return state;
	}

	public String getRequestor() {
		return requestor;
	}

	public List<TaskNote> getNotes() {
		return notes;
	}


	/**
	 * Gets the EO or CO prefix of the order number
	 * 
	 * @return String EO or CO
	 */
	public String getEoOrCo() {
		return eoOrCo;
	}


	/**
	 * Gets the site code for this task ticket. Currently always returns an empty string.
	 * 
	 * @return String site code
	 */
	public String getSiteCode() {
		String rc="";
		if (taskTypeName.length() > 0) {
		}
		return rc;
	}


	/**
	 * ---------------------------------------------------------------------------------------------
	 * HELPERS
	 * ---------------------------------------------------------------------------------------------
	 */

	public void setOrder(List<BasicNameValuePair> order) {
		this.mOrder = order;
	}

	public void setDates(List<BasicNameValuePair> dates) {
		this.mDates = dates;
	}

	public void setEndAB(List<BasicNameValuePair> endAB) {
		this.mEndAB = endAB;
	}

	public void setOther(List<BasicNameValuePair> other) {
		this.mOther = other;
	}


	/**
	 * Uses only the section lists, not the parsed fields, so a Task with no sections set prints as
	 * an empty string. Sections always appear in the order Order, Dates, End AB, Other.
	 */
	public String toString() {
		StringBuilder rc=new StringBuilder();
		if (mOrder != null) {
			rc.append(sectionToString("Order", mOrder));
		}
		if (mDates != null) {
			rc.append(sectionToString("Dates", mDates));
		}
		if (mEndAB != null) {
			rc.append(sectionToString("End AB", mEndAB));
		}
		if (mOther != null) {
			rc.append(sectionToString("Other", mOther));
		}
		return rc.toString();
	}


	/**
	 * The underline has one "=" per title character, so title "Dates" with the single pair (due,
	 * 5) gives "\nDates\n=====\ndue: 5\n".
	 */
	private StringBuilder sectionToString(String title, List<BasicNameValuePair> section) {
		StringBuilder rc=new StringBuilder();
		rc.append("\n").append(title).append("\n");
		for (int i=0; i < title.length(); i++) { rc.append("="); }
		rc.append("\n");
		for (BasicNameValuePair aNv : section) {
			rc.append(aNv.getName()).append(": ").append(aNv.getValue()).append("\n");
		}
		return rc;
	}


	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	/**
	 * The field order must match the Parcel constructor; the flags argument is not used.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeLong(id);
		parcel.writeString(productName);
		parcel.writeString(taskTypeName);
		parcel.writeString(taskFunction);
		parcel.writeString(eoOrCo);
		parcel.writeLong(order);
		parcel.writeString(priority);
		parcel.writeString(borisOrderStatus);
		parcel.writeString(status);
		parcel.writeString(borisRcrd);
		parcel.writeString(borisCrd);
		parcel.writeString(msRevDate);
		parcel.writeString(owner);
		parcel.writeString(atoptionName);
		parcel.writeString(revisitDate);
		parcel.writeString(actionName);
		parcel.writeString(taskId);
		parcel.writeString(customerName);
		parcel.writeString(candoDate);
		parcel.writeInt(daysPastDue);
		parcel.writeInt(daysCando);
		parcel.writeString(aEndSiteCode);
		parcel.writeString(aEndSiteAddress);
		parcel.writeString(aEndSitePostCode);
		parcel.writeString(bEndSiteCode);
		parcel.writeString(bEndSiteAddress);
		parcel.writeString(bEndSitePostCode);
		parcel.writeString(jeop);
		parcel.writeString(state);
		parcel.writeString(requestor);
	}
}
