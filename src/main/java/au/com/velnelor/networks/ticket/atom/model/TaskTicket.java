package au.com.velnelor.networks.ticket.atom.model;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.ticket.ifms.model.Ticket;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Ticket Class that represents an ATOM Task. To be used for UI rendering so
 * that we can have a mixed ticket list.
 *
 *
 */
public class TaskTicket extends Ticket implements Comparable<Ticket> {

	private long mCcDate = 0;

	/** Raw task priority. */
	private int mPriority = 999;

	/**
	 * Revisit date in milliseconds.
	 */
	private long mRevisitDate = 0;

	private String mCustomerName;

	private String mProductName;

	private int mDaysCanDo;

	private String mId;

	/**
	 * Raw order number.
	 */
	private long mOrder;

	/**
	 * Priority for sorting.
	 * <p>
	 * 0 : Pink task, revisit date has lapsed<br/>
	 * 10-90 : urgent<br/>
	 * 101-109 : priority 1-9<br/>
	 * 9999 and up : lowest priority<br/>
	 * -1 : ranking has yet to be decided<br/>
	 * <br />
	 */
	private int mPriorityForSorting;

	private boolean mIsRecoveryTask;

	private static int thisYear;

	/** Format of the raw dd/MM/yyyy date strings */
	private static SimpleDateFormat mDateFormatNasty;

	/** Small helper to display readable Date from Long */
	private static SimpleDateFormat mDateFormatNice;

	private String siteCodeA = "";
	private String siteCodeB = "";
	private String siteDistanceA = "";
	private String siteDistanceB = "";


	public TaskTicket(final TaskSummary t) {
		super();

		mDateFormatNasty = new SimpleDateFormat("dd/MM/yyyy");
		mDateFormatNice = new SimpleDateFormat("dd MMM yyyy");
		thisYear = Calendar.getInstance().get(Calendar.YEAR);

		mId = "" + t.getId();
		mCcDate = date2long(t.getBorisCcdDate());
		mProductName = t.getProductName();
		mCustomerName = t.getCustomerName();
		mOrder = t.getOrder();
		topLeft = t.getEoOrCo() + " " + t.getOrder();
		topMiddle = t.getTaskName();
		topRight = date2display(mCcDate);
		middle = t.getProductName();
		bottom = t.getCustomerName();

		mDaysCanDo = t.getDaysCanDo();

		// Priority code implementation
		mPriority = t.getPriority();
		mPriorityForSorting = -1;
		String revisitDateStr = t.getRevisitDate();
		mIsRecoveryTask = t.getTaskName().startsWith("REC");

		if (mPriority >= 10 && mPriority <= 90) {
			// needs attention ASAP
			mPriorityForSorting = mPriority;
			iconColor = R.color.tile_red;
		} else if (mPriority >= 1 && mPriority <= 9) {
			// 1 - 9 are always low priority
			mPriorityForSorting = mPriority + 100;
			iconColor = R.color.tile_yellow;
		} else if (mPriority == 0 && mPriorityForSorting == -1) {
			// Blank means lowest priority
			mPriorityForSorting = 9999;
			iconColor = R.color.tile_blue;
		} else if (mPriority >= 9999) {
			// lowest priority
			mPriorityForSorting = mPriority;
			iconColor = R.color.tile_blue;
		} else if (mPriorityForSorting == 0) {
			// will be PINK
			iconColor = R.color.tile_red;
		} else {
			mPriorityForSorting = 9999;
			iconColor = R.color.tile_blue;
		}

		// tile text shows the number of days the task can be done in
		if (mDaysCanDo < 100) {
			iconText = "" + mDaysCanDo;
		} else {
			// far enough away that the exact number doesn't matter
			iconText = "-$";
		}

		if (revisitDateStr != null && revisitDateStr.length() > 0) {
			// task has a revisit date, check whether it has lapsed
			Calendar midnight = new GregorianCalendar();
			midnight.set(Calendar.HOUR_OF_DAY, 23);
			midnight.set(Calendar.MINUTE, 59);
			midnight.set(Calendar.SECOND, 59);
			midnight.set(Calendar.MILLISECOND, 0);

			mRevisitDate = date2long(revisitDateStr);

			if (mRevisitDate < midnight.getTime().getTime()) {
				// revisit date has lapsed, display the task as pink
				backgroundColor = R.color.pink;
				mPriorityForSorting = 0;
			}
		}
	}

	public String getSiteCodeA() {
		return siteCodeA;
	}

	public void setSiteCodeA(String siteCodeA) {
		this.siteCodeA = siteCodeA;
	}

	public String getSiteCodeB() {
		return siteCodeB;
	}

	public void setSiteCodeB(String siteCodeB) {
		this.siteCodeB = siteCodeB;
	}

	public String getSiteDistanceA() {
		return siteDistanceA;
	}

	public void setSiteDistanceA(String siteDistanceA) {
		this.siteDistanceA = siteDistanceA;
	}

	public String getSiteDistanceB() {
		return siteDistanceB;
	}

	public void setSiteDistanceB(String siteDistanceB) {
		this.siteDistanceB = siteDistanceB;
	}


	@Override
	public int compareTo(Ticket another) {
		final TaskTicket anotherTicket = (TaskTicket) another;
		int rc;

		if (mPriorityForSorting == 0 || anotherTicket.mPriorityForSorting == 0) {
			// ok so one or two pink tasks are involved, pink's WIN!
			if (mPriorityForSorting < anotherTicket.mPriorityForSorting) {
				rc = -1;
			} else if (mPriorityForSorting > anotherTicket.mPriorityForSorting) {
				rc = 1;
			} else {
				// same priority, so we check on revisit date
				if (mRevisitDate < anotherTicket.mRevisitDate) {
					rc = -1;
				} else if (mRevisitDate > anotherTicket.mRevisitDate) {
					rc = 1;
				} else {
					// same revisit date, treat as equal
					rc = 0;
				}
			}
		} else {
			// no pink, so we proceed as usual
			if (mIsRecoveryTask && !anotherTicket.mIsRecoveryTask) {
				// recovery tasks sort after all other tasks
				rc = 1;
			} else if (!mIsRecoveryTask && anotherTicket.mIsRecoveryTask) {
				// recovery tasks sort after all other tasks
				rc = -1;
			} else if (mCcDate < anotherTicket.mCcDate) {
				rc = -1;
			} else if (mCcDate > anotherTicket.mCcDate) {
				rc = 1;
			} else if (mPriorityForSorting < anotherTicket.mPriorityForSorting) {
				rc = -1;
			} else if (mPriorityForSorting > anotherTicket.mPriorityForSorting) {
				rc = 1;
			} else {
				rc = 0;
			}
		}

		return rc;
	}

	@Override
	public boolean equals(Object other) {
		boolean r = false;

		if (other != null) {
			if (this == other) {
				r = true;
			} else if (!(other instanceof TaskTicket)) {
				r = false;
			} else {
				TaskTicket otherTicket = (TaskTicket) other;

				if (mDaysCanDo == otherTicket.mDaysCanDo
						&& mCcDate == otherTicket.mCcDate
						&& mPriority == otherTicket.mPriority
						&& mProductName.equals(otherTicket.mProductName)
						&& mCustomerName.equals(otherTicket.mCustomerName)
						&& mOrder == otherTicket.mOrder) {
					r = true;
				}
			}
		}
		return r;
	}

	/**
	 * Very basic hashcode implementation.
	 *
	 * @return the hashcode for this object.
	 */
	@Override
	public int hashCode() {
		int r = 0;

		// hashcode = 31 * hashcode + field.hashCode();
		r = r * 31 + mDaysCanDo;
		r = r * 31
				+ (this.mProductName != null ? this.mProductName.hashCode()
						: 0);
		r = r * 31
				+ (this.mCustomerName != null ? this.mCustomerName.hashCode()
						: 0);
		r = r * 31 + mPriority;
		r = r * 31 + Long.valueOf(this.mCcDate).hashCode();
		r = r * 31 + Long.valueOf(this.mOrder).hashCode();

		return r;
	}

	@Override
	public String getId() {
		return mId;
	}

	/**
	 * Convert string dd/MM/yyyy into long value. For easier sorting and
	 * storage.
	 *
	 * @param dateStr
	 *            dd/MM/yyyy date string
	 * @return long value
	 */
	private static long date2long(String dateStr) {
		long l = 0;

		try {
			Date d = mDateFormatNasty.parse(dateStr);
			l = d.getTime();
		} catch (ParseException e) {
		}

		return l;
	}

	private static String date2display(long date) {
		String rc = mDateFormatNice.format(date);

		if (rc.endsWith("" + thisYear)) {
			rc = rc.substring(0, rc.length() - 5);
		}

		return rc;
	}

}
