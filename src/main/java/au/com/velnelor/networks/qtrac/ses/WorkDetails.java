/*
 * Collects the work reference and work type for a site visit and returns them to the calling
 * activity as a result bundle. onCreate shows any PRs-at-site text passed in the intent, then
 * restores the last reference type, reference number and work type from GeneralCache by matching
 * radio button labels. The radio handlers keep the mutable fields (orderType, workTypeID, the
 * sub-type IDs and labels) and the panel visibility in step with the checked buttons, and the
 * duration buttons build up m_outageTimeInMinutes. buttonClick validates those fields and only
 * then calls returnWorkDetails, which caches the choices, builds the extras and finishes with
 * RESULT_OK.
 */
package au.com.velnelor.networks.qtrac.ses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.AppPreferenceManager;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.GeneralCache;
import au.com.velnelor.networks.qtrac.util.VelnelorStringUtils;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class WorkDetails extends SherlockActivity {
    private EditText mlOrderReference;
    /**
     * Label text of the checked reference-type button, set by the order-type group listener; it is
     * prefixed to the returned reference and, with mEnablePO, rewritten to "CHG" for PTW on work
     * type 4.
     */
    private String orderType = "";
    /**
     * 1 to 7 for buttons rb0601 to rb0607, and 0 until one is picked; the St2 and Et handlers also
     * force it to 7.
     */
    private int workTypeID = 0;
    private String workType = "";
    /**
     * Sub-selections (1 to 6 here, 1 to 3 for Et) that are sent only when workTypeID is 7; they
     * stay 0 and empty if never picked.
     */
    private int workTypeSt2ID = 0;
    private String workTypeSt2 = "";
    private int workTypeEtID = 0;
    private String workTypeEt = "";
    private View mS2Group;
    private View mEtGroup;
    private View mS2txt;
    private View mEttxt;
    /**
     * Read once in onCreate from AppPreferenceManager.useNewPTW; it gates the padded reference
     * format, the enterSite extra, the outage validation and the PO panel for rb0604.
     */
    private boolean mEnablePO;
    private View m_po2layout;
    /**
     * Estimated outage length, built up in 15, 30 and 60 minute steps and sent as poEstimate when
     * workTypeID is 4.
     */
    private int m_outageTimeInMinutes = 0;
    private TextView m_timeText;
    private static String NO_DURATION = "not set yet";
    private CheckBox mStartingOutageNowCB;

    /**
     * Intent extra key for the PRs-at-site text; an empty or absent value hides the whole warning
     * block.
     */
    public static String PRS_AT_SITE_EXTRA = "prsAtSite";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ses_work_details4);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle b = getIntent().getExtras();
        String prsAtSite = b.getString(PRS_AT_SITE_EXTRA, "");

        // Empty text hides all four warning views; otherwise the text is shown in prsList.
        if (prsAtSite.isEmpty()) {
            findViewById(R.id.prsWarningHeader).setVisibility(View.GONE);
            findViewById(R.id.prsWarning).setVisibility(View.GONE);
            findViewById(R.id.prsList).setVisibility(View.GONE);
            findViewById(R.id.prsWarningPhone).setVisibility(View.GONE);
        }
        else {
            TextView prsTextView = (TextView) findViewById(R.id.prsList);
            prsTextView.setText("" + prsAtSite);
        }

        mlOrderReference = (EditText) findViewById(R.id.orderReference);

        // The sub-type panels start hidden; onOtRadioButtonClicked reveals them once a work type
        // is restored or picked.
        mEtGroup = findViewById(R.id.et);
        mEtGroup.setVisibility(View.GONE);
        mEttxt = findViewById(R.id.ettxt);
        mEttxt.setVisibility(View.GONE);
        mS2txt = findViewById(R.id.st2txt);
        mS2txt.setVisibility(View.GONE);
        mS2Group = findViewById(R.id.st2layout);
        mS2Group.setVisibility(View.GONE);

        mEnablePO = AppPreferenceManager.useNewPTW(this);
        mStartingOutageNowCB = (CheckBox) findViewById(R.id.startingOutageNowCheckbox);
        View timelayout2 = findViewById(R.id.timelayout2);
        m_po2layout = findViewById(R.id.po2layout);
        View timelayout1 = findViewById(R.id.timelayout1);

        m_timeText = (TextView) findViewById(R.id.timeText);
        m_timeText.setText(NO_DURATION);

        mlOrderReference = (EditText) findViewById(R.id.orderReference);

        // Enter on the reference field hides the soft keyboard and consumes the key, so the Enter
        // is not passed on to the field.
        mlOrderReference.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    closeKeyboard();
                    result = true;
                }
                return result;
            }
        });

        RadioGroup rg = (RadioGroup) findViewById(R.id.orderType);

        // Registered before the cached selection is restored, so the setChecked calls below fire
        // this listener and fill orderType; registered later, orderType would stay empty until the
        // user tapped a button.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The group reports the new checked id, so orderType always follows the visible
                // selection; the label text itself is what gets sent and cached.
                RadioButton rb = (RadioButton) findViewById(checkedId);
                orderType = rb.getText().toString();

                // focus the reference field and show the keyboard
                mlOrderReference.requestFocus();
                mlOrderReference.performClick();
                openKeyboard();
            }
        });

        // Each reference button whose label matches the cached type is checked and its own cached
        // number loaded; for example, a cached type equal to rbPTW's label loads
        // GeneralCache.getPTW.
        String workReferenceType = GeneralCache.getWorkReferenceType(this);
        String workType = GeneralCache.getWorkType(this);

        RadioButton co = (RadioButton) findViewById(R.id.rbCO);
        if (co.getText().equals(workReferenceType)) {
            co.setChecked(true);
            mlOrderReference.setText(GeneralCache.getAtomCO(this));
        }

        RadioButton eo = (RadioButton) findViewById(R.id.rbEO);
        if (eo.getText().equals(workReferenceType)) {
            eo.setChecked(true);
            mlOrderReference.setText(GeneralCache.getAtomEO(this));
        }

        RadioButton jr = (RadioButton) findViewById(R.id.rbJR);
        if (jr.getText().equals(workReferenceType)) {
            jr.setChecked(true);
            mlOrderReference.setText(GeneralCache.getJR(this));
        }

        RadioButton ifms = (RadioButton) findViewById(R.id.rbIFMS);
        if (ifms.getText().equals(workReferenceType)) {
            ifms.setChecked(true);
            mlOrderReference.setText(GeneralCache.getIfmsPR(this));
        }

        RadioButton ptw = (RadioButton) findViewById(R.id.rbPTW);
        if (ptw.getText().equals(workReferenceType)) {
            ptw.setChecked(true);
            mlOrderReference.setText(GeneralCache.getPTW(this));
        }

        // Moves the cursor to the end of the restored reference so that typing appends to it.
        if (mlOrderReference != null && mlOrderReference.getText() != null) mlOrderReference.setSelection(mlOrderReference.getText().length());

        // setChecked does not run onOtRadioButtonClicked, so it is called directly to set
        // workTypeID, workType and the panel visibility for the restored work type.
        RadioButton rb = (RadioButton) findViewById(R.id.rb0601);
        if (rb.getText().equals(workType)) {
            rb.setChecked(true);
            onOtRadioButtonClicked(rb);
        }

        RadioButton rb1 = (RadioButton) findViewById(R.id.rb0602);
        if (rb1.getText().equals(workType)) {
            rb1.setChecked(true);
            onOtRadioButtonClicked(rb1);
        }

        RadioButton rb2 = (RadioButton) findViewById(R.id.rb0603);
        if (rb2.getText().equals(workType)) {
            rb2.setChecked(true);
            onOtRadioButtonClicked(rb2);
        }

        RadioButton rb3 = (RadioButton) findViewById(R.id.rb0604);
        if (rb3.getText().equals(workType)) {
            rb3.setChecked(true);
            onOtRadioButtonClicked(rb3);
            // Shows the PO panel for a restored rb0604 even when mEnablePO is false, the case in
            // which onOtRadioButtonClicked leaves visibility untouched.
            m_po2layout.setVisibility(View.VISIBLE);

        }
        RadioButton rb4 = (RadioButton) findViewById(R.id.rb0605);
        if (rb4.getText().equals(workType)) {
            rb4.setChecked(true);
            onOtRadioButtonClicked(rb4);
        }

        RadioButton rb5 = (RadioButton) findViewById(R.id.rb0606);
        if (rb5.getText().equals(workType)) {
            rb5.setChecked(true);
            onOtRadioButtonClicked(rb5);
        }

        RadioButton rb6 = (RadioButton) findViewById(R.id.rb0607);
        if (rb6.getText().equals(workType)) {
            rb6.setChecked(true);
            onOtRadioButtonClicked(rb6);
        }
    }

    /**
     * Loads the cached reference number for the tapped reference type and preselects a default
     * work type: CO and EO select rb0606, IFMS selects rb0602 and PTW selects rb0604, while JR
     * keeps the current work type. An unlisted id leaves wr empty and clears the field.
     */
    public void onWrRadioButtonClicked(View view) {
        String wr = "";
        RadioButton rbWt = null;

        switch (view.getId()) {
            case R.id.rbCO:
                wr = GeneralCache.getAtomCO(this);
                rbWt = (RadioButton) findViewById(R.id.rb0606);

                break;
            case R.id.rbEO:
                wr = GeneralCache.getAtomEO(this);
                rbWt = (RadioButton) findViewById(R.id.rb0606);
                break;

            case R.id.rbIFMS:
                wr = GeneralCache.getIfmsPR(this);
                rbWt = (RadioButton) findViewById(R.id.rb0602);
                break;

            case R.id.rbJR:
                wr = GeneralCache.getJR(this);
                break;

            case R.id.rbPTW:
                wr = GeneralCache.getPTW(this);
                rbWt = (RadioButton) findViewById(R.id.rb0604);
                break;
        }

        mlOrderReference.setText(wr);
        if (mlOrderReference != null && mlOrderReference.getText() != null) mlOrderReference.setSelection(mlOrderReference.getText().length());

        // The default work type goes through onOtRadioButtonClicked as a user tap would, so the
        // fields and panels stay consistent.
        if (rbWt != null) {
            rbWt.setChecked(true);
            onOtRadioButtonClicked(rbWt);
        }
    }

    /**
     * Updates panel visibility for the tapped work type, then records its number and label. rb0607
     * shows both sub-type panels and hides PO; rb0604 with mEnablePO shows only the PO panel and
     * without it leaves visibility as it was; any other checked button hides all three.
     */
    public void onOtRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        switch (view.getId()) {
            case R.id.rb0607:
                if (checked) {
                    mS2txt.setVisibility(View.VISIBLE);
                    mEttxt.setVisibility(View.VISIBLE);
                    mS2Group.setVisibility(View.VISIBLE);
                    mEtGroup.setVisibility(View.VISIBLE);
                    m_po2layout.setVisibility(View.GONE);
                }
                break;
            case R.id.rb0604:
                if (checked && mEnablePO) {
                    mS2txt.setVisibility(View.GONE);
                    mEttxt.setVisibility(View.GONE);
                    mS2Group.setVisibility(View.GONE);
                    mEtGroup.setVisibility(View.GONE);
                    m_po2layout.setVisibility(View.VISIBLE);
                }
                break;
            default:
                if (checked) {
                    mS2txt.setVisibility(View.GONE);
                    mEttxt.setVisibility(View.GONE);
                    mS2Group.setVisibility(View.GONE);
                    mEtGroup.setVisibility(View.GONE);
                    m_po2layout.setVisibility(View.GONE);
                }
        }

        // Only a checked button changes the fields, so an unchecked view leaves the previous
        // workTypeID and workType in place.
        if (checked) {

            switch (view.getId()) {

                // The ID is the button's position, for example rb0603 gives 3; the label is read
                // back from the same view.
                case R.id.rb0601:
                    workTypeID = 1;
                    workType = ((RadioButton) findViewById(view.getId())).getText().toString();
                    break;
                case R.id.rb0602:
                    workTypeID = 2;
                    workType = ((RadioButton) findViewById(view.getId())).getText().toString();
                    break;
                case R.id.rb0603:
                    workTypeID = 3;
                    workType = ((RadioButton) findViewById(view.getId())).getText().toString();
                    break;
                case R.id.rb0604:
                    workTypeID = 4;
                    workType = ((RadioButton) findViewById(view.getId())).getText().toString();
                    break;
                case R.id.rb0605:
                    workTypeID = 5;
                    workType = ((RadioButton) findViewById(view.getId())).getText().toString();
                    break;
                case R.id.rb0606:
                    workTypeID = 6;
                    workType = ((RadioButton) findViewById(view.getId())).getText().toString();
                    break;
                case R.id.rb0607:
                    workTypeID = 7;
                    workType = ((RadioButton) findViewById(view.getId())).getText().toString();
                    break;
            }
        }

    }

    /**
     * The duration buttons add to the running total rather than replace it; for example, hour then
     * 15 min gives 75, shown as "1 hour 15 minutes". Each addition also ticks the outage-now box,
     * which buttonClick uses to require a nonzero estimate.
     */
    public void onHourButtonClick(View view) {
        m_outageTimeInMinutes += 60;
        m_timeText.setText(outageTime2display());
        mStartingOutageNowCB.setChecked(true);
    }

    public void on30MinButtonClick(View view) {
        m_outageTimeInMinutes += 30;
        m_timeText.setText(outageTime2display());
        mStartingOutageNowCB.setChecked(true);
    }

    public void on15MinButtonClick(View view) {
        m_outageTimeInMinutes += 15;
        m_timeText.setText(outageTime2display());
        mStartingOutageNowCB.setChecked(true);
    }

    /**
     * Resets the estimate to zero and unticks the outage-now box, restoring the "not set yet"
     * text.
     */
    public void onxMinButtonClick(View view) {
        m_outageTimeInMinutes = 0;
        m_timeText.setText(outageTime2display());
        mStartingOutageNowCB.setChecked(false);
    }

    /**
     * Unticking drops the estimate to zero, while ticking keeps it; a box ticked with zero minutes
     * therefore fails validation in buttonClick.
     */
    public void onStartingOutageNowCheckboxClick(View view) {
        if (!mStartingOutageNowCB.isChecked()) {
            // zero duration when unchecking the box
            m_outageTimeInMinutes = 0;
            m_timeText.setText(outageTime2display());
        }
    }

    /**
     * Splits the total into hours and minutes with singular and plural wording: 0 gives
     * NO_DURATION, 45 gives "45 minutes", 60 gives "1 hour", 120 gives "2 hours", 65 gives "1 hour
     * 05 minutes" and 135 gives "2 hours 15 minutes".
     */
    private String outageTime2display() {

        String s = "";
        if (m_outageTimeInMinutes == 0)
            s = NO_DURATION;
        else {
            int hours = m_outageTimeInMinutes / 60;
            int minutes = m_outageTimeInMinutes % 60;

            if (hours == 0) {
                s = String.format("%d minutes", minutes);
            }
            else if (minutes == 0 && hours == 1)
                s = String.format("%d hour", hours);
            else if (minutes == 0)
                s = String.format("%d hours", hours);
            else if (hours == 1)
                s = String.format("%d hour %02d minutes", hours, minutes);
            else
                s = String.format("%d hours %02d minutes", hours, minutes);
        }

        return s;
    }

    /**
     * A sub-type pick also forces workTypeID to 7, so workTypeSt2ID and its label are sent only
     * when that type applies; rbst2_1 to rbst2_6 map to 1 to 6.
     */
    public void onSt2RadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        if (checked) {

            switch (view.getId()) {
                case R.id.rbst2_1:
                    workTypeID = 7;
                    workTypeSt2ID = 1;
                    workTypeSt2 = ((RadioButton) findViewById(view.getId())).getText().toString();
                    break;
                case R.id.rbst2_2:
                    workTypeID = 7;
                    workTypeSt2ID = 2;
                    workTypeSt2 = ((RadioButton) findViewById(view.getId())).getText().toString();
                    break;
                case R.id.rbst2_3:
                    workTypeID = 7;
                    workTypeSt2ID = 3;
                    workTypeSt2 = ((RadioButton) findViewById(view.getId())).getText().toString();
                    break;
                case R.id.rbst2_4:
                    workTypeID = 7;
                    workTypeSt2ID = 4;
                    workTypeSt2 = ((RadioButton) findViewById(view.getId())).getText().toString();
                    break;
                case R.id.rbst2_5:
                    workTypeID = 7;
                    workTypeSt2ID = 5;
                    workTypeSt2 = ((RadioButton) findViewById(view.getId())).getText().toString();
                    break;
                case R.id.rbst2_6:
                    workTypeID = 7;
                    workTypeSt2ID = 6;
                    workTypeSt2 = ((RadioButton) findViewById(view.getId())).getText().toString();
                    break;
            }
        }
    }

    /**
     * Works like the St2 handler for the second sub-type group: rbet_1 to rbet_3 map to 1 to 3,
     * and workTypeID becomes 7.
     */
    public void onEtRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        if (checked) {

            switch (view.getId()) {
                case R.id.rbet_1:
                    workTypeID = 7;
                    workTypeEtID = 1;
                    workTypeEt = ((RadioButton) findViewById(view.getId())).getText().toString();
                    break;
                case R.id.rbet_2:
                    workTypeID = 7;
                    workTypeEtID = 2;
                    workTypeEt = ((RadioButton) findViewById(view.getId())).getText().toString();
                    break;
                case R.id.rbet_3:
                    workTypeID = 7;
                    workTypeEtID = 3;
                    workTypeEt = ((RadioButton) findViewById(view.getId())).getText().toString();
                    break;
            }
        }
    }

    /**
     * The action bar home button acts as Back, so the activity ends without calling setResult.
     */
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

    private void returnWorkDetails() {

        Intent i = new Intent();
        Bundle b = new Bundle();

        String orderReference = mlOrderReference.getText().toString();
        // Caching runs before the CHG rewrite below, so the cache keeps the PTW label and the PTW
        // slot is the one updated.
        cacheDetails(orderType, orderReference, workType);
        if (mEnablePO) {
            // With mEnablePO, a PTW reference on work type 4 is sent with the "CHG" prefix; the
            // orderType field itself is overwritten.
            if ("PTW".equals(orderType) && (workTypeID == 4))
                orderType = "CHG";

            // The typed number goes through VelnelorStringUtils.leftPad with a seven-zero template
            // before the prefix is added; without mEnablePO the raw text is appended instead and
            // no enterSite extra is sent.
            b.putString("orderReference", orderType + VelnelorStringUtils.leftPad(mlOrderReference.getText().toString(), "0000000"));

            CheckBox enterCb = (CheckBox) findViewById(R.id.enterSiteCheckbox);
            boolean enterSite = enterCb.isChecked();
            b.putBoolean("enterSite", enterSite);
        }
        else
            b.putString("orderReference", orderType + mlOrderReference.getText());

        b.putInt("workTypeID", workTypeID);
        b.putString("workType", workType);
        // Type 7 carries both sub-type pairs, which are 0 and empty when not chosen; type 4
        // carries the fixed "PS" marker and the outage estimate in minutes, which may be 0.
        if (workTypeID == 7) {
            b.putInt("workTypeSt2ID", workTypeSt2ID);
            b.putString("workTypeSt2", workTypeSt2);
            b.putInt("workTypeEtID", workTypeEtID);
            b.putString("workTypeEt", workTypeEt);
        }
        else if (workTypeID == 4) {
            b.putString("poStartOrStop", "PS");
            b.putInt("poEstimate", m_outageTimeInMinutes);
        }

        i.putExtras(b);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Saves the reference type and work type, then stores the reference number only in the slot
     * whose button label equals referenceType; a type that matches no label saves no number. The
     * saved type is read from the orderType field, which equals referenceType at the only call.
     */
    private void cacheDetails(String referenceType, String referenceNumber, String workType) {
        GeneralCache.saveWorkReferenceType(this, orderType);
        GeneralCache.saveWorkType(this, workType);

        RadioButton co = (RadioButton) findViewById(R.id.rbCO);
        if (co.getText().equals(referenceType)) {
            GeneralCache.saveAtomCO(this, referenceNumber);
        }

        RadioButton eo = (RadioButton) findViewById(R.id.rbEO);
        if (eo.getText().equals(referenceType)) {
            GeneralCache.saveAtomEO(this, referenceNumber);
        }

        RadioButton jr = (RadioButton) findViewById(R.id.rbJR);
        if (jr.getText().equals(referenceType)) {
            GeneralCache.saveJR(this, referenceNumber);
        }

        RadioButton ifms = (RadioButton) findViewById(R.id.rbIFMS);
        if (ifms.getText().equals(referenceType)) {
            GeneralCache.saveIfmsPR(this, referenceNumber);
        }

        RadioButton ptw = (RadioButton) findViewById(R.id.rbPTW);
        if (ptw.getText().equals(referenceType)) {
            GeneralCache.savePTW(this, referenceNumber);
        }
    }

    /**
     * Enter anywhere in the activity hides the keyboard and is consumed; other keys get the
     * default handling.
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

    /**
     * Uses the reference field's window token to hide the keyboard.
     */
    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mlOrderReference.getWindowToken(), 0);
    }

    /**
     * Called after the reference field has requested focus, so showSoftInput targets that field.
     */
    private void openKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mlOrderReference, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Validates before returning. All messages are collected into one dialog, and the activity
     * stays open until they are resolved.
     */
    public void buttonClick(View v) {
        StringBuffer error = new StringBuffer();

        RadioButton rbVisits = (RadioButton) findViewById(R.id.rb0605);
        RadioButton rbRoutines = (RadioButton) findViewById(R.id.rb0601);

        // A reference is required unless the work type is rb0605 or rb0601; for example, an empty
        // field with rb0602 checked fails.
        if ((!(rbVisits.isChecked() || rbRoutines.isChecked())) && (mlOrderReference.getText().length() == 0)) {
            error.append("Missing work reference.");
        }

        // The outage checks apply only with mEnablePO. A ticked outage-now box needs a nonzero
        // estimate, and with the box unticked, work type 4 also needs the enter-site box.
        if (mEnablePO) {
            if (mStartingOutageNowCB.isChecked()) {
                if (0 == m_outageTimeInMinutes)
                    error.append("You must supply a outage duration estimate.");
            }
            else // starting outage is not checked
            {
                CheckBox enterCb = (CheckBox) findViewById(R.id.enterSiteCheckbox);
                boolean enterSite = enterCb.isChecked();
                if (!enterSite && (workTypeID == 4))
                    error.append("You must enter the site, or start the outage.");
            }

        }

        if (error.length() == 0)
            returnWorkDetails();
        else {

            // The OK button only dismisses the dialog; the user corrects the form and taps again.
            new AlertDialog.Builder(this).setTitle("You are not done yet").setMessage(error).setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }

    }
}
