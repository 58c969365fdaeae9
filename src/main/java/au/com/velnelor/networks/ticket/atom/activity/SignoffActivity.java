/*
 * Signs off a task after the user adds a comment and a photo. onCreate reads the ticketId,
 * orderNumber and parcelable task extras and creates a CommentAndPhotosModel. The camera button
 * has the camera write to a URI from that model, and a successful capture marks the model as
 * having a photo and shows a downsampled preview. The Signoff action stores the comment in the
 * model, checks canSave, then runs AsyncSaveSignoff. That task posts the comment, with the Boris
 * checkbox flag, before the signoff itself, and the outcome leads to onSaveOk (return to the
 * ticket list) or onSaveError.
 */
package au.com.velnelor.networks.ticket.atom.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.BaseAsyncTask;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.security.AtomAuthenticationToken;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;
import au.com.velnelor.networks.ticket.atom.model.CommentAndPhotosModel;
import au.com.velnelor.networks.ticket.atom.model.Task;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class SignoffActivity extends VelnelorSherlockActivity {

    /**
     * Request codes matched in onActivityResult to tell the camera result apart from the other
     * case.
     */
    protected static final int CAMERA_IMAGE_CAPTURE = 0;
    protected static final int SENT_EMAIL = 1;
    /**
     * Assigned the application context in every onCreate; being static, it is shared by all
     * instances.
     */
    static Context mContext;
    private Task mTask;
    private CommentAndPhotosModel mModel = null;

    private String mComment;
    private String mTicketNumber;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAtomActivity();
        setContentView(R.layout.atom_comment_and_photo);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        EasyTracker.getInstance().activityStart(this);
        mContext = getApplicationContext();
        // Created before any camera or save action, since both read from it.
        mModel = new CommentAndPhotosModel(this);

        Bundle b = getIntent().getExtras();
        mTicketNumber = b.getString("ticketId");
        String orderNumber = "" + b.getLong("orderNumber");
        getSupportActionBar().setTitle("Signoff " + orderNumber);
        // The task is used by the model to build the URI for the demarcation photo.
        mTask = (Task) b.getParcelable("task");
        EditText commentEdit = (EditText) findViewById(R.id.comment);
        commentEdit.setHint("Enter signoff comments");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.mnu_logout:
                AtomAuthenticationToken.invalidateToken(getBaseContext());
                // Closing all activities a logging out
                Intent intent = new Intent(getBaseContext(), Main.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A text-only action with id Menu.NONE. Its clicks are handled by
        // onSaveMenuItemClickListener, not by the switch in onOptionsItemSelected.
        MenuItem saveItem = menu.add(Menu.NONE, Menu.NONE, 1, "Signoff");
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        saveItem.setOnMenuItemClickListener(onSaveMenuItemClickListener);
        return true;
    }

    private MenuItem.OnMenuItemClickListener onSaveMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            saveSignoff();
            return true;
        }
    };


    public void onCameraButtonClick(View v) {
        Intent callCameraApplicationIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera save the full image to the model's URI, so the returned
        // data intent is not needed for the picture.
        callCameraApplicationIntent.putExtra(MediaStore.EXTRA_OUTPUT, mModel.getImageUri1(mTask, "Demarcation"));
        startActivityForResult(callCameraApplicationIntent, CAMERA_IMAGE_CAPTURE);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK capture marks the photo as present. A cancelled capture leaves the
        // model's earlier state unchanged.
        if (requestCode == CAMERA_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            mModel.setHasPhoto(true);
            setImage();
        } else if (requestCode == SENT_EMAIL) {
            goBackToTicketList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setImage() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 decodes at a quarter of each dimension, so a 3264x2448 photo previews
        // at 816x612, one sixteenth of the pixels.
        options.inSampleSize = 4;

        if (mModel.getImageFile1() != null) {
            Bitmap image = BitmapFactory.decodeFile(mModel.getImageFile1().getAbsolutePath(), options);
            ImageView imageView = (ImageView) findViewById(R.id.commentImage1);
            imageView.setImageBitmap(image);
        }
    }

    private void saveSignoff() {
        EditText commentEt = (EditText) findViewById(R.id.comment);
        mComment = commentEt.getText().toString();
        mModel.setComment(mComment);
        // When canSave refuses, nothing is sent and a short toast asks for a comment and a photo.
        if (mModel.canSave()) {
            CheckBox saveOnBorisCb = (CheckBox) findViewById(R.id.saveToBorisCheckbox);
            // The checkbox state decides the saveOnBoris flag sent with the comment.
            AsyncSaveSignoff saveTask = new AsyncSaveSignoff(getApplicationContext(), mTicketNumber, saveOnBorisCb.isChecked(), mComment);
            saveTask.execute();
        } else {
            Toast.makeText(this, "You must have a comment and photo to save.", Toast.LENGTH_SHORT).show();
        }
    }

    private class AsyncSaveSignoff extends BaseAsyncTask {

        private String mTicketId = "";
        private String mComment = "";
        private boolean mSaveOnBoris = false;

        private String mError = "";
        private String mResult = "";

        public AsyncSaveSignoff(Context context, String taskId, boolean saveOnBoris, String comment) {
            super(context, DONT_SHOW_PROGRESS);
            mSaveOnBoris = saveOnBoris;
            mTicketId = taskId;
            mComment = comment;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                mResult = "";
                mError = "";
                // An empty comment skips the comment call. If the comment response fails isOk, the
                // task returns early with that response in mResult, so its error is reported and
                // no signoff is sent.
                if (!mComment.isEmpty()) {
                    mResult = ServiceAdapter.saveAtomTaskComment(mTicketId, mSaveOnBoris, mComment);
                    if (!new AtomResponse(mResult).isOk()) {
                        return null;
                    }
                }
                // The signoff response replaces the comment response, so only the signoff result
                // decides success when the comment succeeded.
                mResult = ServiceAdapter.saveAtomTaskSignoff(mTicketId);
            } catch (ServiceException se) {
                mError = se.getMessage();
            } catch (Exception e) {
                // Any other exception is reported through its toString, which includes the
                // exception class name.
                mError = e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            AtomResponse resp;

            // An error message takes priority, then a non-empty body. An empty result with no
            // error becomes a -1 response with a fixed message.
            if (mError != null && mError.length() > 0) {
                resp = new AtomResponse(-1, mError);
            } else if (mResult.length() > 0) {
                resp = new AtomResponse(mResult);
            } else {
                resp = new AtomResponse(-1, "no response content from Atom");
            }

            if (!resp.isOk()) {
                onSaveError(resp);
            } else {
                onSaveOk();
            }
        }
    }

    private void onSaveError(AtomResponse resp) {
        EditText et = (EditText) findViewById(R.id.comment);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard opened for the comment field before the error toast appears.
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        if (!resp.isOk()) {
            Toast.makeText(getApplicationContext(), resp.getErrorMsg(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), "There has been an error and the signoff cannot be saved. Please contact helpdesk@support.example(" + resp.getErrorMsg() + ")", Toast.LENGTH_LONG).show();
        }
    }

    private void onSaveOk() {
        Toast.makeText(getApplicationContext(), "Signed off", Toast.LENGTH_LONG).show();
        goBackToTicketList();
    }

    /**
     * Finishing after starting TicketTabActivity keeps this screen out of the back stack.
     */
    private void goBackToTicketList() {
        Intent intent = new Intent(getApplicationContext(), TicketTabActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
