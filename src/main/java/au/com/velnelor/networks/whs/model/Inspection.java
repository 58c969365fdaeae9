/*
 * Models a filled-in inspection built from a template, with an extra "Summary" section kept
 * outside the main section list that holds a single location question answered from the site name.
 * The summary is rebuilt whenever the sections are replaced, and `setSiteName` keeps its answer in
 * step afterwards. Completion, progress and incomplete-question queries walk the summary and the
 * regular sections, though progress counts and attachments cover only the regular sections. Static
 * helpers turn an "A/B" progress string into a short label for display.
 */
package au.com.velnelor.networks.whs.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Inspection extends Template {

	public static Inspection cache = null;
	
	/**
	 * Values stored in the completion field; a new inspection built from site details starts at
	 * STATUS_INCOMPLETE.
	 */
	public static final int STATUS_INCOMPLETE = 0;
	public static final int STATUS_COMPLETE = 1;
	public static final int STATUS_SENT = 2;

	private Section mSummarySection;

	public Inspection() {
	}

	/**
	 * Site fields are assigned before the summary is built, so the location answer already holds
	 * siteName. The sections list is the template's own list object, not a copy.
	 */
	public Inspection(Template t, String siteName, String siteCellId, String siteCode, String siteNo) {
		_id = -1L;
		name = t.name;
		id = t.id;
		description = t.description;
		version = t.version;
		modifiedOn = t.modifiedOn;
		title = t.title;
		createdOn = t.createdOn;
		active = t.active;
		status = t.status;
		completion = STATUS_INCOMPLETE;
		latitude = t.latitude;
		longitude = t.longitude;
		this.siteCellId = siteCellId;
		this.siteName = siteName;
		this.siteNo = siteNo;
		this.siteCode = siteCode;
		sections = t.sections;
		mSummarySection = createSummarySection();
	}
	
	/**
	 * Copies the template's fields, including its row id, and adds a cloned copy of each template
	 * section. Completion is left as inherited.
	 */
	public Inspection(Template t) {
		_id = t._id;
		name = t.name;
		id = t.id;
		description = t.description;
		version = t.version;
		modifiedOn = t.modifiedOn;
		title = t.title;
		createdOn = t.createdOn;
		active = t.active;
		status = t.status;
		latitude = t.latitude;
		longitude = t.longitude;
		siteCellId = t.siteCellId;
		siteName = t.siteName;
		siteNo = t.siteNo;
		siteCode = t.siteCode;
		
		for (Section aSection : t.getSections()) {
			Section newSection = aSection.cloneForInspection();
			sections.add(newSection);
		}
		mSummarySection = createSummarySection();
		
	}
	
	@Override
	public void setSections(List<Section> sections)
	{
		super.setSections(sections);
		mSummarySection = createSummarySection();
	}
	/**
	 * The summary uses ordering -1, matching the -1 index that getQuestion and isSectionComplete
	 * treat as the summary. A null or empty site name gives an empty-string answer.
	 */
	private Section createSummarySection() {
		int orderIndex = 1;
		int sectionIndex = -1;
		
		Section summarySection = new Section();
		summarySection.setName("Summary");
		summarySection.setOrdering(sectionIndex);
		
		List<Question> summaryQuestions = new ArrayList<Question>();
		Question locationQuestion = new Question();
		locationQuestion.setQuestion("Location");
		locationQuestion.setInputType("location");
		if (siteName != null && siteName.length() > 0)
			locationQuestion.setAnswer(siteName);
		else
			locationQuestion.setAnswer("");
		locationQuestion.setOrdering(orderIndex++);
		locationQuestion.setSectionOrdering(sectionIndex);
		summaryQuestions.add(locationQuestion);
		
		summarySection.setQuestions(summaryQuestions);
		return summarySection;
	}
	
	@Override
	public void setSiteName(String siteName) {
		this.siteName = siteName;
		if (mSummarySection != null && mSummarySection.getQuestions() != null) { //Can be null, during construction
			// Index 0 is the location question, the only question createSummarySection adds.
			Question siteQuestion = mSummarySection.getQuestions().get(0);
			siteQuestion.setAnswer(siteName);
		}
	}
	
	public Section getSummarySection() {
		return mSummarySection;
	}
	
	/**
	 * Starts from the summary's status and stops after the first section reporting 0, returning
	 * that 0. Example: summary 1, sections 1, 0, 1 gives 0 after the second section. With no zero
	 * it returns the last section's status, or the summary's if there are no sections.
	 */
	public int calculateCompletionStatus() {
		int status = mSummarySection.getCompletionStatus(isChecklist);
		Section aSection = null;
		// Stops at the first section that is incomplete (status 0)
		for (Iterator<Section> iter = getSections().iterator(); iter.hasNext() && status != 0;) {
			aSection = iter.next();
			status =  aSection.getCompletionStatus(isChecklist);
		}
		return status;
	}

	/**
	 * Sums each regular section's numerator and denominator, so sections at 3/5 and 2/4 give
	 * "5/9". The summary is not counted.
	 */
	public String calculateProgress() {
		int progressNumerator = 0;
		int progressDenominator = 0;
		for (Section section : getSections()) {
			progressNumerator += section.getCompletionStatusNumerator();
			progressDenominator += section.getCompletionStatusDenominator();
		}
		String progress = progressNumerator + "/" + progressDenominator;
		return progress;
	}
	
	/**
	 * Same totals as calculateProgress, returned as the difference; the 3/5 and 2/4 example gives
	 * 9 - 5 = 4.
	 */
	public int getNumberOfNoAnswers() {
		int progressNumerator = 0;
		int progressDenominator = 0;
		for (Section section : getSections()) {
			progressNumerator += section.getCompletionStatusNumerator();
			progressDenominator += section.getCompletionStatusDenominator();
		}
		return progressDenominator - progressNumerator;
	}

	public List<String> getIncompleteQuestions() {
		// The summary's incomplete questions come first, then each section's in list order.
		List<String> rc = mSummarySection.getIncompleteQuestions(isChecklist);
		for (Section section : getSections()) {
			rc.addAll(section.getIncompleteQuestions(isChecklist));
		}
		return rc;
	}
	
	/**
	 * @param sectionIndex -1 to get Summary section, which is a special case because it's not really part of the form.
	 */
	public Question getQuestion(int sectionIndex, int questionIndex) {
		Question q = null;
		// Any exception, such as an out-of-range index, leaves q null, so callers must check for
		// null.
		try {
		if (sectionIndex == -1)
			q = mSummarySection.getQuestions().get(questionIndex);
		else
			q = sections.get(sectionIndex).getQuestions().get(questionIndex);
		} catch (Exception e) {
			//Invalid index
		}
		return q;
	}
	
	/**
	 * Only questions whose hasPhotos is true contribute, and the summary section is not scanned.
	 */
	public List<QuestionAttachment> getQuestionAttachments() {
		List<QuestionAttachment> rc = new ArrayList<QuestionAttachment>();
		for (Section section : getSections()) {
			for (Question question : section.getQuestions()) {
				if (question.hasPhotos())
					rc.addAll(question.getAttachments());
			}
		}
		return rc;
	}
	

	
	/**
	 * Complete means a status of exactly 1. Unlike getQuestion, a bad section index is not caught
	 * and List.get throws.
	 */
	public boolean isSectionComplete(int sectionIndex) {
		boolean rc = false;
		if (sectionIndex == -1)
			rc = mSummarySection.getCompletionStatus(isChecklist)==1;
		else {
			Section s = getSections().get(sectionIndex);
			 rc =  s.getCompletionStatus(isChecklist)==1;
		}
		return rc;
	}
	/**
	 * Uses only the stored progress and completion fields: "X" if progress is null or empty, "N"
	 * while incomplete, "C" otherwise.
	 */
	public String progress2abbreviationWithShallowLoad() {
		String rc;
		if (progress == null || progress.length() == 0)
			rc = "X";
		else if (completion == STATUS_INCOMPLETE)
			rc = "N";
		else
			rc = "C";
		return rc;
	}
	
	/**
	 * Turn something like 3/7 into "4"
	 * @param progress (either null, in which case we have nothing better to return then "X", or in the format A/B
	 */
	public static String progress2abbreviation(String progress) {
		String rc = "";
		if (progress == null || progress.length() == 0)
			rc = "X";
		else {
			String[] splitProgress = progress.split("/");
			if (splitProgress.length == 2) {
				rc = "?"; //kept if the parts are not numbers
				try {
					int yesAnswers = Integer.parseInt(splitProgress[0].trim());
					int totalYesNo = Integer.parseInt(splitProgress[1].trim());
					int totalNos = totalYesNo - yesAnswers;
					
					// Example: "3/7" gives 7 - 3 = 4, returned as "4"; "0/7" gives ""; "1/150"
					// gives 149, over 99, so ":(". A string without exactly one "/" keeps "".
					if (totalNos <= 99 && yesAnswers > 0)
						rc = "" + totalNos;
					else if (yesAnswers == 0)
						rc = "";
					else
						rc = ":(";
				} catch (NumberFormatException e) {
					//Then it's not in the format A/B
				}
			}
		}
		return rc;
	}
	/**
	 * @return true if the inspection has no stored row id yet (id is -1).
	 */
	public boolean isDirty() {
		return get_id()==-1;
	}
}
