package au.com.velnelor.networks.qtrac.ses.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The IFMS PRs open at a site: either the getPRsBySite answer (a JSON array of
 * PR numbers) or a comma separated list as made by asTruncatedListAsString().
 */
public class ActiveIncidents {
	private static final int MAX_PRS = 5;

	private List<String> mPrs = new ArrayList<String>();

	public ActiveIncidents(String prs) {
		if (prs != null) {
			for (String pr : prs.replaceAll("[\\[\\]\"\\s]", "").split(",")) {
				if (!pr.isEmpty()) {
					mPrs.add(pr);
				}
			}
		}
	}

	public boolean isEmpty() {
		return mPrs.isEmpty();
	}

	public String asListForDisplay() {
		return TextUtils.join(", ", mPrs);
	}

	public List<String> asTruncatedList() {
		return new ArrayList<String>(mPrs.subList(0, Math.min(MAX_PRS, mPrs.size())));
	}

	public String asTruncatedListAsString() {
		return TextUtils.join(",", asTruncatedList());
	}
}
