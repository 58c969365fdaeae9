/*
 * Configures the base download timer for templates with a 24-hour interval (86,400,000 ms) and the
 * two keys under which the download and attempt times are stored.
 */
package au.com.velnelor.networks.whs.model;

import au.com.velnelor.networks.qtrac.util.BaseDownloadTimer;

public class TemplateDownloadTimer extends BaseDownloadTimer {

	public TemplateDownloadTimer() {
		// how often should we download the templates
		this.mDownloadFrequency = 24 * 3600 * 1000; // 24 hr
		this.mDownloadTimeStampKey = "templateDownloadTimestamp";
		this.mDownloadAttemptTimeStampKey = "templateDownloadAttemptTimestamp";
	}

}
