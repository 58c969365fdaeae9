package au.com.velnelor.networks.qtrac.ses;

import java.io.Serializable;

/**
 * A photo (file path, may be empty) with its comment, uploaded by
 * {@link au.com.velnelor.networks.qtrac.audit.UploadAuditService}.
 */
public class FabItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private long mId;
	private String mComment;
	private String mFilename;

	public FabItem(long id, String comment, String filename) {
		mId = id;
		mComment = comment;
		mFilename = filename;
	}

	public String getComment() {
		return mComment;
	}

	public String getFilename() {
		return mFilename;
	}
}
