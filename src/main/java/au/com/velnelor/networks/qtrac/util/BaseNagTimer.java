/*
 * Decides when a reminder ("nag") is due by reusing BaseDownloadTimer's timestamp logic through a
 * private adapter that maps the nag tag and frequency onto download keys. Each public method
 * builds a fresh adapter from mNagTag and mNagFrequency, so subclasses should set both before
 * calling. The adapter adds a one-minute guard on top of the inherited check.
 */
package au.com.velnelor.networks.qtrac.util;

import android.content.Context;
import android.text.format.DateUtils;

public abstract class BaseNagTimer {

	protected String mNagTag;
	protected long mNagFrequency = -1;

    private class DummyDownload extends BaseDownloadTimer
    {
        public DummyDownload(long nagFrequency, String nagTag)
        {
            mDownloadFrequency = nagFrequency;
            mDownloadTimeStampKey = nagTag + "nagtag";
            mDownloadAttemptTimeStampKey = nagTag + "attemptnagtag";
        }
        
        @Override
        public boolean isDownloadNeeded(Context context) {
        	boolean rc = super.isDownloadNeeded(context);
        	
        	// to make sure that a nag has not occurred 
        	// within a period of time (60 sec)
    		long now = System.currentTimeMillis();
            long lastDownloadAttempt = getDownloadAttemptTimestamp(context);
            long timeSinceLastDownloadAttempt = now - lastDownloadAttempt;
            // Even when the frequency says a nag is due, an attempt under a minute ago suppresses
            // it; the NEVER test keeps the first nag from being blocked.
            if((lastDownloadAttempt != BaseDownloadTimer.NEVER) && (timeSinceLastDownloadAttempt < MINUTE)) {
            	rc = false;
            }
    		
    		return rc;
    	}
        
    }
	
	public boolean isNagNeeded(Context context) {
		DummyDownload dd = new DummyDownload(mNagFrequency, this.mNagTag);
        boolean rc = dd.isDownloadNeeded(context);
        return rc;
	}
	
	public void nagged(Context context) {
		DummyDownload dd = new DummyDownload(mNagFrequency, this.mNagTag);
		// The attempt stamp feeds the one-minute guard, the downloaded stamp feeds the inherited
		// frequency check.
		dd.setDownloadAttempt(context);
		dd.setDownloaded(context);
	}
	
	public String getLastNagedTime(Context context)
	{
		DummyDownload dd = new DummyDownload(mNagFrequency, this.mNagTag);
		long lastNag = dd.getDownloadTimestamp(context);
		long now = System.currentTimeMillis();
		// Passing MINUTE_IN_MILLIS makes the text no finer than minutes.
		String rc = (String)DateUtils.getRelativeTimeSpanString(lastNag, now, DateUtils.MINUTE_IN_MILLIS);
		return rc;
	}
	
}
