/*
 * Mirrors a question in the server's JSON shape. setValues copies the answer, the comment (into
 * comments) and the risk from a local Question, and writes this object's server id onto the
 * Question's attachments.
 */
package au.com.velnelor.networks.whs.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class QuestionOnServer  {

	public QuestionOnServer() {}

	@Expose
	private long id;
	@Expose
	private String answer;
	@Expose
	private int risk;
	@Expose
	private String comments;
	@Expose
	private String question;
	@Expose
	private int numberOfAttachment;
	/**
	 * Ordering is kept as text; getOrderingAsInt throws NumberFormatException when it is null or
	 * not numeric.
	 */
	@Expose
	private String ordering;
	@Expose
	private String version;
	@Expose
	private String hazardSource;
	@Expose
	private String activityType;
	@Expose
	private String inputType;
	@Expose
	private List<String> validAnswers;
	
	public String getOrdering() {
		return ordering;
	}

	public List<String> getValidAnswers() {
		return validAnswers;
	}

	public void setComments(String comment) {
		this.comments = comment;
	}
	public void setRisk(int risk) {
		this.risk = risk;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public void setNumberOfAttachment(int numberOfAttachment) {
		this.numberOfAttachment = numberOfAttachment;
	}
	
	public int getOrderingAsInt() {
		return Integer.parseInt(ordering);
	}
	
	public void setValues(Question q) {
		this.answer = q.getAnswer();
		this.comments = q.getComment();
		this.risk = q.getRisk();
		// The count is set to 0 rather than taken from q.
		this.numberOfAttachment = 0;
		for(QuestionAttachment attachment : q.getAttachments()) {
			// The server id must already be filled (for example by Gson) before this runs;
			// otherwise every attachment gets 0.
			attachment.setQuestionIdOnServer(this.id);
		}
	}
}
