/*
 * Date picker for a question's answer. setQuestion must run before the dialog is shown. The dialog
 * starts on the stored answer read as dd/MM/yyyy, or on today, and a chosen date is written to the
 * question and shown on the button as the question's formatted answer.
 */
package au.com.velnelor.networks.whs.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.DatePicker;

import au.com.velnelor.networks.whs.model.Question;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AnswerDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private InspectionActivity mActivity;
	private Question mQuestion;
	private Button mDateButton;

	/**
	 * The framework needs a no-argument constructor to recreate the fragment. After recreation the
	 * setQuestion fields are null, so the dialog opens on today and a chosen date is ignored.
	 */
	public AnswerDatePicker() {
	}

	public void setQuestion(InspectionActivity activity, Question question, Button dateButton) {
		mActivity = activity;
		mQuestion = question;
		mDateButton = dateButton;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		String answer = mQuestion == null ? null : mQuestion.getAnswer();
		if (answer != null && answer.length() > 0) {
			try {
				c.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(answer));
			} catch (ParseException e) {
				// not a date yet: start from today
			}
		}
		return new DatePickerDialog(mActivity != null ? mActivity : getActivity(), this,
				c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		if (mQuestion == null) {
			return;
		}
		Calendar c = Calendar.getInstance();
		// The month is zero-based, as the picker delivers it; the time of day stays at now.
		c.set(year, monthOfYear, dayOfMonth);
		mQuestion.setAnswer(c.getTime());
		mDateButton.setText(mQuestion.getAnswer());
	}
}
