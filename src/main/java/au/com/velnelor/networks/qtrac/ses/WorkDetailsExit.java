/*
 * Collects the details for leaving a site and returns them to the caller as a result bundle.
 * onCreate prefills the reference from the cached PTW number and ticks the end-outage box from the
 * lastWRwasPTW extra. When arePRsAtSite is true, it also reveals the PR comment field and calls
 * PhoneNumberHelper.promptForPhoneNumberIfMissing. buttonClick returns straight away through
 * returnWorkDetails, with no validation.
 */
package au.com.velnelor.networks.qtrac.ses;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.PhoneNumberHelper;
import au.com.velnelor.networks.qtrac.util.GeneralCache;
import au.com.velnelor.networks.qtrac.util.VelnelorStringUtils;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class WorkDetailsExit extends SherlockActivity {
    /**
     * Result extra keys read by the caller; ARE_PRS_AT_SITE_EXTRA is instead an input that turns
     * on the comment field.
     */
    public static String ORDER_REFERENCE_EXTRA = "orderReference";
    public static String EXIT_SITE_EXTRA = "exitSite";
    public static String END_OUTAGE_EXTRA = "endOutage";
    public static String COMMENTS_EXTRA = "comments";
    public static String ARE_PRS_AT_SITE_EXTRA = "arePRsAtSite";

    private EditText l_OrderReference;
    /**
     * Fixed prefix for the returned reference; nothing in this activity changes it.
     */
    private String orderType = "CHG";
    private EditText mCommentsEt;
    /**
     * mCommentsEt is assigned only when this flag is true, and returnWorkDetails reads it only
     * under the same flag.
     */
    private boolean mPromptForPrComment = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ses_work_details_exit);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle b = getIntent().getExtras();

        // Missing extras default to false, which leaves the end-outage box unticked and skips the
        // comment field setup.
        boolean lastWRwasPTW = b.getBoolean("lastWRwasPTW");
        mPromptForPrComment = b.getBoolean(ARE_PRS_AT_SITE_EXTRA);

        l_OrderReference = (EditText) findViewById(R.id.orderReference);
        l_OrderReference.setText(GeneralCache.getPTW(this));
        CheckBox endPoCb = (CheckBox) findViewById(R.id.endPoSiteCheckbox);
        endPoCb.setChecked(lastWRwasPTW);

        l_OrderReference = (EditText) findViewById(R.id.orderReference);
        // Enter in the reference field hides the keyboard and is consumed.
        l_OrderReference.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    closeKeyboard();
                    result = true;
                }
                return result;
            }
        });

        if (mPromptForPrComment) {
            mCommentsEt = (EditText) findViewById(R.id.prComments);

            View llayout = findViewById(R.id.prCommentLayout);
            llayout.setVisibility(View.VISIBLE);

            PhoneNumberHelper.promptForPhoneNumberIfMissing(this);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The typed number is saved back as the cached PTW reference, which the next onCreate here and
     * WorkDetails' PTW option both load.
     */
    private void returnWorkDetails() {

        Intent i = new Intent();
        Bundle b = new Bundle();

        String lastPTW = l_OrderReference.getText().toString();
        GeneralCache.savePTW(this, lastPTW);

        // The reference is sent with the "CHG" prefix after going through
        // VelnelorStringUtils.leftPad with a seven-zero template.
        b.putString(ORDER_REFERENCE_EXTRA, orderType + VelnelorStringUtils.leftPad(l_OrderReference.getText().toString(), "0000000"));

        // The exit flag is read from the checkbox with id enterSiteCheckbox in this layout.
        CheckBox exitCb = (CheckBox) findViewById(R.id.enterSiteCheckbox);
        boolean exitSite = exitCb.isChecked();

        CheckBox endPoCb = (CheckBox) findViewById(R.id.endPoSiteCheckbox);
        boolean endOutage = endPoCb.isChecked();

        b.putBoolean(EXIT_SITE_EXTRA, exitSite);
        b.putBoolean(END_OUTAGE_EXTRA, endOutage);

        // The comments extra is present only when the PR prompt was shown; otherwise the caller
        // gets no such key.
        if (mPromptForPrComment) {
            b.putString(COMMENTS_EXTRA, mCommentsEt.getText().toString());
        }

        i.putExtras(b);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Enter anywhere hides the keyboard and is consumed; other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            closeKeyboard();
            result = true;
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(l_OrderReference.getWindowToken(), 0);
    }

    /**
     * Submits without any validation of the reference or checkboxes.
     */
    public void buttonClick(View v) {
        returnWorkDetails();
    }
}
