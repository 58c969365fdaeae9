/*
 * Collects the details of a job and returns them to the calling activity as a result. The user
 * picks an order type from a radio group, types an order reference, then taps one of four
 * work-type buttons that are built in code. That tap packs the values into the result and closes
 * the screen. The fields orderType, workTypeID and workType are shared between the listeners and
 * returnWorkDetails, so an order type is only included if it is chosen before a button is tapped.
 */
package au.com.velnelor.networks.jtrac.splices;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;

import com.actionbarsherlock.view.MenuItem;

public class JTracWorkDetails extends VelnelorSherlockActivity {
	
	private EditText l_OrderReference;
	
	/**
	 * Stays empty until a radio button is chosen, so the returned reference is then just the typed
	 * text.
	 */
	private String orderType = "";
	private int workTypeID = 0;
	private String workType = "";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.work_details);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		l_OrderReference = (EditText) findViewById(R.id.orderReference);
		// Enter on the reference field only hides the keyboard and is consumed.
		l_OrderReference.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
			            && (keyCode == KeyEvent.KEYCODE_ENTER)){
					closeKeyboard();
					return true;
				}else{
					return false;
				}
				
			}
		});

		LinearLayout listWorkType = (LinearLayout) this.findViewById(R.id.jtracWorkDetails);
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The buttons below are given ids 1 to 4, so the view id doubles as the work type
				// number and the tag as its name.
				workTypeID = v.getId();
				workType = (String) v.getTag();
				returnWorkDetails();
			}
		};
		Button button1 = new Button(this);
		button1.setText("Survey");
		button1.setTag("Survey");
		button1.setId(1);
		button1.setOnClickListener(ocl);
		listWorkType.addView(button1);
		Button button2 = new Button(this);
		button2.setText("Civil Works");
		button2.setTag("Civil Works");
		button2.setId(2);
		button2.setOnClickListener(ocl);
		listWorkType.addView(button2);
		Button button3 = new Button(this);
		button3.setText("Splicing");
		button3.setTag("Splicing");
		button3.setId(3);
		button3.setOnClickListener(ocl);
		listWorkType.addView(button3);
		Button button4 = new Button(this);
		button4.setText("Fault");
		button4.setTag("Fault");
		button4.setId(4);
		button4.setOnClickListener(ocl);
		listWorkType.addView(button4);

		RadioGroup rg = (RadioGroup) findViewById(R.id.orderType);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {

				// arg1 is the id of the checked button, and its label text becomes the prefix of
				// the reference.
				RadioButton rb = (RadioButton) findViewById(arg1);
				orderType = rb.getText().toString();
				
				// Moves the user straight to the reference field once an order type is chosen.
				l_OrderReference.requestFocus();
				l_OrderReference.performClick();
				openKeyboard();
			}

		});

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home: {
	    		// Leaves without calling setResult here, unlike returnWorkDetails.
	    		onBackPressed();
	            return true;
	        }
            default:
        		return super.onOptionsItemSelected(item);
	    }
	}
	
	private void returnWorkDetails() {

		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		// The prefix and the text are joined with no separator, so order type "A" and text "123"
		// give "A123".
		bundle.putString("orderReference", orderType + l_OrderReference.getText());
		bundle.putInt("workTypeID", workTypeID);
		bundle.putString("workType", workType);
		
		intent.putExtras(bundle);

		setResult(RESULT_OK, intent);

		// Finishing delivers the RESULT_OK intent to the activity that started this one.
		finish();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // Enter pressed
		
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
            && (keyCode == KeyEvent.KEYCODE_ENTER)){
			closeKeyboard();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		imm.hideSoftInputFromWindow(l_OrderReference.getWindowToken(), 0);
	}
	
	private void openKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		// Asks for the keyboard on the reference field after focus has been moved there.
		imm.showSoftInput(l_OrderReference, InputMethodManager.SHOW_IMPLICIT);
	}

}
