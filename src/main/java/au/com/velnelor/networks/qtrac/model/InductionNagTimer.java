package au.com.velnelor.networks.qtrac.model;

import au.com.velnelor.networks.qtrac.util.BaseNagTimer;

/**
 * Nags a contractor whose induction is not current, once a day.
 */
public class InductionNagTimer extends BaseNagTimer {

	public InductionNagTimer() {
		mNagTag = "induction";
		mNagFrequency = 24 * 60 * 60 * 1000; // 1 day
	}
}
