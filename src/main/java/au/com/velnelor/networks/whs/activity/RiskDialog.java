/*
 * A dialog for setting a Question's likelihood and consequence with two sliders, each with five
 * positions from 0 to 4. Each slider move writes the new index straight into the Question,
 * refreshes that slider's label, and redraws the risk label with a green, yellow or red
 * background. The edits change the Question held by the tag holder, so the caller sees them
 * without a save step. getOkButton gives the caller the button to attach its own handling to.
 */
package au.com.velnelor.networks.whs.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.whs.model.Question;

public class RiskDialog extends Dialog {

	private int likely=0;
	private int consequence=0;
	private Question question;

	private TextView riskText;
	private TextView likelyText;
	private TextView consequenceText;

	/**
	 * Takes the Question from the tag holder and edits that same object in place.
	 */
	public RiskDialog(Context context, InspectionActivity.TagHolder tagHolder) { 
		super(context);
		this.question = tagHolder.question;
        
        // Android needs window features requested before setContentView, so this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
      	setContentView(R.layout.whs_question_risk_dialog);
        
        
    	riskText = (TextView) findViewById(R.id.riskText);
    	
    	likelyText = (TextView) findViewById(R.id.likelyText);
    	likelyText.setText(question.getLikely());
    	
    	SeekBar likelyControl = (SeekBar) findViewById(R.id.likelySeekBar);
    	// A max of 4 gives progress values 0 to 4, which are passed to the Question as indexes.
    	likelyControl.setMax(4);
    	likelyControl.setProgress(question.getLikelyAsIndex());
    	// The listener is attached after setProgress, so setting the starting position does not
    	// call onChangeLikely.
    	likelyControl.setOnSeekBarChangeListener(new LikelySliderChangeListener(this));
    	
    	consequenceText = (TextView) findViewById(R.id.consequenceText);
    	consequenceText.setText(question.getConsequences());
    	
    	SeekBar consequenceControl = (SeekBar) findViewById(R.id.consequenceSeekBar);
    	consequenceControl.setMax(4);
    	consequenceControl.setProgress(question.getConsequencesAsIndex());
    	consequenceControl.setOnSeekBarChangeListener(new ConsequenceSliderChangeListener(this));
    	
    	// Shows the risk for the stored values before any slider moves.
    	setRisk();
    }
    
    private void setRisk() {
    	
    	// Label and colour both come from the Question's current risk, which reflects the latest
    	// index set.
    	riskText.setText(question.getRiskAsLabel());
   		setRiskColor(riskText,question.getRisk());
   		
    }
    
	public Button getOkButton() {
		// Looked up each time it is called; the dialog attaches no handler to it itself.
		return (Button) findViewById(R.id.dialogButtonOK);
	}
    
    private class LikelySliderChangeListener implements SeekBar.OnSeekBarChangeListener {

    	private RiskDialog dialog;
    	
    	public LikelySliderChangeListener(RiskDialog dialog) {
    		this.dialog = dialog;
    	}
    	
		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(final SeekBar seekBar) {
			
		}
		
		/**
		 * when the progress on the seekbar changes, we'll call back to the dialog, passing in the progress value as the likely value,
		 * and set the likely text value on the dialog.
		 */
		@Override
		public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
			// Runs for every progress change, whether from the user or from code, since fromUser
			// is not checked.
			dialog.onChangeLikely(progress);
		}
	} 

    private class ConsequenceSliderChangeListener implements SeekBar.OnSeekBarChangeListener {

    	private RiskDialog dialog;
    	
    	public ConsequenceSliderChangeListener(RiskDialog dialog) {
    		this.dialog = dialog;
    	}
    	
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			dialog.onChangeConsequence(progress);
		}
	} 
	
	public void onChangeLikely(final int index) {
		// The index is stored first, so the label text and risk that follow show the new value.
		question.setLikelyAsIndex(index);
		likelyText.setText(question.getLikely());
		setRisk();
	}
	
	public int getLikely() {
		return likely;
	}
	
	public void onChangeConsequence(final int index) {
		// Stores the index first, then refreshes the consequence text and risk label from the
		// Question.
		question.setConsequencesAsIndex(index);
		consequenceText.setText(question.getConsequences());
		setRisk();
	}
	
	public int getConsequence() {
		return consequence;
	}
	
	/**
	 * GREEN up to 9
	 * YELLOW 10 to 19
	 * RED 20 and above
	 * @param risk the risk score
	 * @return the colour name for the risk score
	 */
	public static String getRiskColor(int risk) {
		
		// For example, risk 9 gives GREEN, 10 and 19 give YELLOW, and 20 gives RED; 0 or a
		// negative value falls into GREEN.
		if (risk <= 9) {
			return "GREEN";
		} else if (risk <= 19) {
			return "YELLOW";
		} else {
			return "RED";
		}
	}
	
	/**
	 * GREEN up to 9
	 * YELLOW 10 to 19
	 * RED 20 and above
	 * @param viewRisk the view whose background is set
	 * @param risk the risk score
	 */
	private void setRiskColor(View viewRisk, int risk) {

		// Uses the same bands as getRiskColor, but sets a colour resource as the view's background
		// instead of returning a name.
		if (risk <= 9) {
			viewRisk.setBackgroundResource(R.color.green);
		} else if (risk <= 19) {
			viewRisk.setBackgroundResource(R.color.yellow);
		} else {
			viewRisk.setBackgroundResource(R.color.red);
		}
	}
}
