/*
 * Turns a read-only text view into a tap-to-edit field. Each tap opens an EditTextDialog seeded
 * with the current text, and this class wires the dialog's buttons itself: OK copies the edited
 * text back into this view and closes the dialog, while Cancel only closes it.
 */
package au.com.velnelor.networks.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class DialogEditText extends TextView{
	private Context mContext;
	
	public DialogEditText(Context context) {
		super(context);
		mContext = context;
		setOnClickListener(textClick);
	}
	public DialogEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setOnClickListener(textClick);
	}
	public DialogEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		mContext = context;
		setOnClickListener(textClick);
    }

	/**
	 * This field initializer runs after super() but before the rest of each constructor body, so
	 * the listener already exists when setOnClickListener is called.
	 */
	View.OnClickListener textClick=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A new dialog is built on every tap, so text from a cancelled edit does not carry
			// over into the next one.
			EditTextDialog dialog=new EditTextDialog(mContext,getText().toString());
			dialog.getOkButton().setOnClickListener(new DialogOnClickListener(dialog));
			dialog.getCancelButton().setOnClickListener(new DialogOnCancelClickListener(dialog));
			dialog.show();
		}
	};
	private class DialogOnClickListener implements View.OnClickListener {
        private EditTextDialog dialog;
        
        public DialogOnClickListener(EditTextDialog dialog){
        	this.dialog=dialog;
        }
        
		public void onClick(View arg0) {
			// Reads the dialog's text before dismissing it.
			setText(dialog.getText());
			dialog.dismiss();
		}
		
    }
	private class DialogOnCancelClickListener implements View.OnClickListener {
        private EditTextDialog dialog;
        
        public DialogOnCancelClickListener(EditTextDialog dialog){
        	this.dialog=dialog;
        }
        
		public void onClick(View arg0) {
			dialog.dismiss();
		}
		
    }
}
