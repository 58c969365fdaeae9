package au.com.velnelor.networks.ticket.atom.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object that represents the summary of a task.
 *
 */
public class TaskSummary {

	/**
	 * JSON element that contains the list of tasks.
	 */
	public static final String REQUEST_RESPONSE = "tasks";

	public static final String ID = "id";

	public static final String REQUEST_STATUS = "status";

	public static final String TASK_NAME = "taskTypeName";

	public static final String CUSTOMER_NAME = "customerName";

	public static final String ORDER = "order";

	public static final String STATUS = "status";

	public static final String EO_OR_CO = "eoOrCo";

	public static final String DAYS_CAN_DO = "daysCando";

	public static final String BORIS_CCD = "borisCcd";

	/**
	 * Fallback key for the order completion date when no Boris CCD is given.
	 */
	public static final String ORDER_DATE = "orderDate";

	public static final String PRIORITY = "priority";

	public static final String PRODUCT_NAME = "productName";

	public static final String REVISIT_DATE = "revisitDate";

	public static final String BORIS_CRD = "borisCrd";

	public static final String SITE_CODE_A = "siteCodeA";

	public static final String SITE_CODE_B = "siteCodeB";

	public static final String SITE_ADDRESS_A = "siteAddressA";

	public static final String SITE_ADDRESS_B = "siteAddressB";

	private long id;

	private long order;

	private String status;

	private String taskName;

	private String productName;

	private String customerName;

	private String eoOrCo;

	private int priority;

	private int daysCanDo;

	private String borisCcdDate;

	private String borisCrdDate;

	private String revisitDate;

	private String siteCodeA;

	private String siteCodeB;

	private String siteAddressA;

	private String siteAddressB;


	/**
	 * Parse a JSON response into a List of TaskSummary.
	 *
	 * @param json
	 *            the response JSON string
	 * @return the List of TaskSummary found in the response
	 */
	public static List<TaskSummary> parseResponse(final String json) {

		ArrayList<TaskSummary> tasks = new ArrayList<TaskSummary>();

		try {
			JSONObject jsonItem = new JSONObject(json);
			final String status = jsonItem.getString(REQUEST_STATUS);

			// only a successful response carries tasks
			if ("success".equals(status)) {
				final JSONArray taskItems = jsonItem.getJSONArray(REQUEST_RESPONSE);

				for (int i = 0; i < taskItems.length(); i++) {
					final JSONObject taskItem = taskItems.getJSONObject(i);
					final TaskSummary t = TaskSummary.parse(taskItem);
					tasks.add(t);
				}
			}
		} catch (JSONException e) {
			Log.w("QTrac", e);
		}

		return tasks;
	}


	/**
	 * Parse a JSON task object to create a new task.
	 *
	 * @param jsonItem
	 *            The JSON object to parse into a task.
	 * @return A new task from given object
	 * @throws JSONException
	 */
	public static TaskSummary parse(final JSONObject jsonItem) throws JSONException {

		TaskSummary t = new TaskSummary();

		// parse all fields of the ticket
		t.id = jsonItem.getLong(ID);
		t.order = jsonItem.getLong(ORDER);
		t.status = jsonItem.getString(STATUS);
		t.productName = jsonItem.getString(PRODUCT_NAME);
		t.customerName = jsonItem.getString(CUSTOMER_NAME);
		t.eoOrCo = jsonItem.getString(EO_OR_CO);
		t.taskName = jsonItem.getString(TASK_NAME);
		t.daysCanDo = jsonItem.getInt(DAYS_CAN_DO);
		t.revisitDate = jsonItem.getString(REVISIT_DATE);

		try {
			String priorityStr = jsonItem.getString(PRIORITY);
			t.priority = Integer.parseInt(priorityStr);
		} catch (NumberFormatException e) {
			t.priority = 9999; // lowest, ie, considered "go later"
		}

		try {
			t.borisCcdDate = jsonItem.getString(BORIS_CCD);
		} catch (JSONException e) {
			// try again to find a value
			try {
				t.borisCcdDate = jsonItem.getString(ORDER_DATE);
			} catch (JSONException f) {
			}
		}

		t.siteCodeA = jsonItem.optString(SITE_CODE_A,"");
		t.siteCodeB = jsonItem.optString(SITE_CODE_B,"");
		t.siteAddressA = jsonItem.optString(SITE_ADDRESS_A,"");
		t.siteAddressB = jsonItem.optString(SITE_ADDRESS_B,"");

		return t;
	}

	public long getId() {
		return id;
	}

	public long getOrder() {
		return order;
	}


	public String getBorisCcdDate() {
		return borisCcdDate;
	}

	public String getStatus() {
		return status;
	}

	public String getProductName() {
		return productName;
	}

	public String getCustomerName() {
		return customerName;
	}

	public String getEoOrCo() {
		return eoOrCo;
	}

	public int getPriority() {
		return priority;
	}

	public int getDaysCanDo() {
		return daysCanDo;
	}

	public String getTaskName() {
		return taskName;
	}

	public String getRevisitDate() {
		return revisitDate;
	}

	public String getSiteCodeA() {
		return siteCodeA;
	}

	public String getSiteCodeB() {
		return siteCodeB;
	}

	public String getSiteAddressA() {
		return siteAddressA;
	}

	public String getSiteAddressB() {
		return siteAddressB;
	}


}
