/*
 * Lets the user type a note on a ticket and save it through ServiceAdapter off the UI thread. Save
 * calls saveComment, which backs out if the note is empty. Otherwise it starts AsyncSaveNote with
 * the ticket id, the text and the saveToBoris checkbox value. The task shows a blocking progress
 * dialog and makes the call in the background. Back on the UI thread, it turns the outcome into an
 * AtomResponse, which decides between an error toast and a "Saved" toast followed by leaving the
 * screen.
 */
package au.com.velnelor.networks.ticket.atom.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.security.AtomAuthenticationToken;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class NoteActivity extends VelnelorSherlockActivity
{
   static Context mContext;
   private String mTicketNumber;
	
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.setAtomActivity();
      setContentView(R.layout.atom_comment);
      this.getSupportActionBar().setHomeButtonEnabled(true);
      this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
      EasyTracker.getInstance().activityStart(this);
      mContext = this.getApplicationContext();
      Bundle extras = this.getIntent().getExtras();
      // Precondition: the extras must hold "ticketId", which becomes the target of the save.
      mTicketNumber = extras.getString("ticketId");
      // getLong gives 0 when the extra is absent, so the title would then read "Note 0"; joining
      // with "" turns the number into text.
      String orderNumber = extras.getLong("orderNumber") + "" ;
      this.getSupportActionBar().setTitle("Note " + orderNumber);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean returnVal = true;
      switch (item.getItemId())
	  {
         case android.R.id.home:
	        onBackPressed();
	        break;
		
         case R.id.mnu_logout:
	        //log out
	              
            AtomAuthenticationToken.invalidateToken(this.getBaseContext());
	              
            // As on the ticket screen, logout clears the task before Main starts and closes this
            // screen, so back cannot reach the note.
            Intent myIntent = new Intent(this.getBaseContext(),Main.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(myIntent);
            this.finish();
      		  
		    break;
		default:
			returnVal = super.onOptionsItemSelected(item);
			break;
		}

		return returnVal;
	}

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
	   getSupportMenuInflater().inflate(R.menu.ticket_options, menu);
		
	   // Save uses id 0 and is handled by its own listener, not by onOptionsItemSelected.
	   MenuItem item1 = menu.add(Menu.NONE, 0, 1, "Save");
	   item1.setIcon(R.drawable.ic_action_ok);
	   item1.setShowAsAction(
	            MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
      item1.setOnMenuItemClickListener(onSaveMenuItemClickListener);
		
		return true;
	}

   private MenuItem.OnMenuItemClickListener onSaveMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item)
      {
         saveComment();
         return true;
      }
   };
    
   private void saveComment()
   {
      EditText comment = (EditText)this.findViewById(R.id.comment);
      // An empty note saves nothing and leaves the screen, just as back would.
      if (comment.getText().toString().length() == 0)
	  {
         this.onBackPressed();
	  }
	  else
	  {
         CheckBox saveOnBorisCb = (CheckBox)this.findViewById(R.id.saveToBorisCheckbox);
         boolean saveOnBoris = saveOnBorisCb.isChecked();
         // The text and checkbox value are read here on the UI thread and passed to the task, so
         // the background work never touches views.
         new AsyncSaveNote(mTicketNumber, saveOnBoris,comment.getText().toString()).execute();
	  }
     
   }
    
   private class AsyncSaveNote extends AsyncTask<String, String, String> 
   {
	  private String mTicketId = "";
	  private boolean mSaveOnBoris = false;
      private String mComment = "";
      private String mError = "";
      private String mResult = "";
      /**
       * Created when the task is constructed, on the UI thread, with the activity as its window
       * context.
       */
      private ProgressDialog mDialog = new ProgressDialog(NoteActivity.this);
	   
      public AsyncSaveNote(String taskId, boolean saveOnBorris, String comment)
	  {
         mTicketId = taskId;
         mSaveOnBoris = saveOnBorris;
         mComment = comment;		   
      }
	   
      @Override
      protected void onPreExecute()
	  {
         mDialog.setMessage("Please wait");
         // Touches outside the dialog do not dismiss it, so the screen stays blocked until the
         // save returns.
         mDialog.setCanceledOnTouchOutside(false);
         mDialog.show();
      }
	   
      @Override
      protected String doInBackground(String... params)
	  {
         try
         {
            // Reset at the start of each run so that no stale result or error carries over.
            mResult = "";
            mError = "";
				
            mResult = ServiceAdapter.saveAtomTaskComment(mTicketId,mSaveOnBoris,mComment);
         }
         catch ( ServiceException se)
         {
            // A service failure is kept as text for onPostExecute. The return value is unused;
            // results travel through these fields instead.
            mError = se.getMessage();
            Log.e("QTrac","sate note " + se );
         } 
         return null;
	  }
	  
      @Override
      protected void onProgressUpdate(String... values)
      {
         super.onProgressUpdate(values);
      }
	   
      @Override
      protected void onPostExecute(String result)
      {
         super.onPostExecute(result);
         if ( mDialog.isShowing() )
         {
            mDialog.dismiss();
         }
		      
         AtomResponse resp = null;
         // Order of precedence: an error message wins, then a non-empty reply is parsed, and
         // otherwise a response with code -1 is built so the user still sees a message.
         if ( mError != null && mError.length() > 0)
         {
            resp = new AtomResponse(-1,mError);
         }
         else if ( mResult.length() > 0)
         {
            resp = new AtomResponse(mResult);
         }
         else
         {
            resp = new AtomResponse(-1,"no response content from Atom");			
         }
         
         // Example: a ServiceException with message "timeout" becomes AtomResponse(-1, "timeout"),
         // fails isOk, and that text is shown in the toast.
         if  ( ! resp.isOk() )
         {
            onSaveCommentError(resp);
         }
		 else
         {
            onSaveCommentOk();
         }
	  }
   }
    
   private void onSaveCommentError(AtomResponse resp)
   {
      EditText comment = (EditText)this.findViewById(R.id.comment);
      InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
      // Closes the soft keyboard opened for the note field before the message appears.
      imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);
      if ( ! resp.isOk() )
      {
         // The only caller passes responses that failed isOk, so this branch shows the response's
         // own error text.
         Toast.makeText(this.getApplicationContext(), resp.getErrorMsg(), Toast.LENGTH_LONG).show();
      }
      else
      {
         Toast.makeText(this.getApplicationContext(),
				"There has been an error and the comment cannot be saved. Please contact helpdesk@mail.example(" + resp.getErrorMsg() +")",
	            Toast.LENGTH_LONG).show();
      }
   }
    
   private void onSaveCommentOk()
   {
      Toast.makeText(this.getApplicationContext(),
                     "Saved",
                     Toast.LENGTH_LONG).show();
      // After a successful save, the screen closes and returns to the one before it.
      this.onBackPressed();
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }
}
