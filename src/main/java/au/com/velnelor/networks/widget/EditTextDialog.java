/*
 * A title-less dialog holding one EditText, with the soft keyboard shown on open. It does not
 * handle its own buttons: callers fetch the OK and Cancel buttons, attach listeners, and read the
 * result through getText.
 */
package au.com.velnelor.networks.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import au.com.velnelor.networks.qtrac.R;

public class EditTextDialog extends Dialog{

	private EditText mEdit;
	
    public EditTextDialog(Context context, String content) {
        super(context);
        // This must come before setContentView, because Android rejects window feature requests
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edittext_dialog);
        mEdit = (EditText)findViewById(R.id.edit);
        mEdit.setText(content);
        
        Window window=getWindow();
        window.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Looks the button up in the inflated layout on each call.
     */
    public Button getOkButton(){
    	return (Button)findViewById(R.id.dialogButtonOK);
    }
    
    public Button getCancelButton(){
    	return (Button)findViewById(R.id.dialogButtonCancel);
    }
    
    public String getText(){
    	return mEdit.getText().toString();
    }
}
