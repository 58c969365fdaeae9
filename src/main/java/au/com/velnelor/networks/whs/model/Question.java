/*
 * Holds one inspection or checklist question and its answer, and turns the answer into UI labels
 * and completion checks. The input-type string is mapped to an int code by setInputType. Yes/no
 * answers are stored as text and converted to int codes through a shared list. A 1–25 risk score
 * is kept in step with two 0-based indexes (consequence and likelihood) through a shared 5x5
 * matrix. The shared lists and maps are built lazily on first use, and any method that reads the
 * risk indexes may first derive them from risk and write risk back.
 */
package au.com.velnelor.networks.whs.model;

import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Question {

	/**
	 * Input type codes, set from the inputType string by setInputType; any string not recognised
	 * there maps to UNKNOWN_TYPE.
	 */
	public static final int YES_NO_TYPE = 0;
	public static final int TEXT_TYPE = 1;
	public static final int TEXT_AREA_TYPE = 2;
	public static final int DATE_TYPE = 3;
	public static final int LOCATION_TYPE = 4;
	public static final int UNKNOWN_TYPE = 5;

	/**
	 * Answer codes double as indexes into the list built by initValidAnswers ("", "Yes", "No",
	 * "NA"), so UNANSWERED stands for the empty string and YES for "Yes".
	 */
	public static final int UNANSWERED = 0;
	public static final int YES = 1;
	public static final int NO = 2;
	public static final int NA = 3;
	
	/**
	 * Built on first use and then shared by every instance; Arrays.asList gives fixed-size lists.
	 */
	private static List<String> mTempValidAnswers = null;
	private static List<String> mTempLikelyStrings = null;
	private static List<String> mTempConsequencesStrings = null;
	/**
	 * toRisk maps "consequence:likelihood" (both 1-based) to a score; fromRisk maps a score back
	 * to "likelihood:consequence", with the two parts in reverse order.
	 */
	private static Map<String,String> toRisk = null;
	private static Map<String,String> fromRisk = null;

	@Expose
	private long id;
	@Expose
	private String comment;
	@Expose
	private String version;
	@Expose
	private String hazardSource;
	@Expose
	private String activityType;
	@Expose
	private String question;
	@Expose
	private int risk;
	@Expose
	private String inputType;
	@Expose
	private String answer;
	@Expose
	private int ordering;
	
	/**
	 * -1 means not yet derived; initRisk fills both from risk whenever consequencesIndex is -1.
	 */
	private int likelyIndex = -1;
	private int consequencesIndex = -1;
	
	private long _id = -1;
	private long section_id = -1;
	
	@Expose
	private List<String> validAnswers = new ArrayList<String>();
	@Expose
	private int numberOfAttachment;
	
	/**
	 * Not exposed; numberOfAttachment carries the count in the serialised form.
	 */
	private List<QuestionAttachment> attachments;
	
	public Question()
	{
		consequencesIndex = -1;
		numberOfAttachment = 0;
		this.attachments = new ArrayList<QuestionAttachment>();
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public long getSection_id() {
		return section_id;
	}

	public void setSection_id(long section_id) {
		this.section_id = section_id;
	}

	public long getId()  {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<String> getValidAnswers() {
		return this.validAnswers;
	}
	
	/**
	 * Pairs with setValidAnswersFromString, which stores the whole string as a single element, so
	 * only the first element comes back; a null or empty list gives "".
	 */
	public String getValidAnswersAsString() {
		if (validAnswers != null && !validAnswers.isEmpty()) {
			
			return validAnswers.get(0);
		}
		return "";
	}
	
	public void setValidAnswers(List<String> validAnswers) {
		this.validAnswers = validAnswers;
	}
	
	public void setValidAnswersFromString(String validAnswersStr) {
		if (validAnswersStr != null && !validAnswersStr.isEmpty()) {
			// The string is not split: "Yes,No" becomes a one-element list.
			validAnswers = new ArrayList<String>(Arrays.asList(validAnswersStr));
		}
		else
		{
			validAnswers = new ArrayList<String>();
		}
	}

	public String getHazardSource() {
		return hazardSource;
	}

	public void setHazardSource(String hazardSource) {
		this.hazardSource = hazardSource;
	}

	public String getActivityType() {
		return activityType;
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public int getRisk() {
		return risk;
	}

	public void setRisk(int risk) {
		this.risk = risk;
	}

	public String getInputType() {
		return inputType;
	}

	/**
	 * mAnswerType changes only in setInputType, so a question whose inputType was assigned another
	 * way (Gson reflection, cloneForInspection) reports 0, YES_NO_TYPE.
	 */
	public int getInputTypeAsInt() {
		return mAnswerType;
	}

	public void setInputType(String inputType) {
		this.inputType = inputType;
		// Matching ignores case, e.g. "TextArea" gives TEXT_AREA_TYPE; a null or unlisted string
		// gives UNKNOWN_TYPE.
		if("button".equalsIgnoreCase(inputType)) {
			mAnswerType = YES_NO_TYPE; 
		} else if("text".equalsIgnoreCase(inputType)) {
			mAnswerType = TEXT_TYPE;
		}
		else if("textbox".equalsIgnoreCase(inputType) || "textarea".equalsIgnoreCase(inputType)) {	// could be textarea in JSON=responses from server
			mAnswerType = TEXT_AREA_TYPE;
		}
		else if("date".equalsIgnoreCase(inputType)) {
			mAnswerType = DATE_TYPE;
		}
		else if("location".equalsIgnoreCase(inputType)) {
			mAnswerType = LOCATION_TYPE;
		}
		else {
			mAnswerType = UNKNOWN_TYPE;
		}
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}
	
	public String getOrderingAsString() {
		return ordering+"";
	}
	
	public int getOrdering() {
		return ordering;
	}

	public void setOrdering(int ordering) {
		this.ordering = ordering;
	}
	
	private int sectionOrdering;
	
	public int getSectionOrdering() {
		return sectionOrdering;
	}

	/**
	 * The ordering of the parent section in case we need this
	 * @param sectionOrdering
	 */
	public void setSectionOrdering(int sectionOrdering) {
		this.sectionOrdering = sectionOrdering;
	}

	/**
	 * Number of attachments as part of the question
	 */
	public int getNumberOfAttachment() {
		return numberOfAttachment;
	}

	public void setNumberOfAttachment(int numberOfAttachment) {
		this.numberOfAttachment = numberOfAttachment;
	}
	
	public List<QuestionAttachment> getAttachments()
	{
		return attachments;
	}
	
	public void setAttachments(List<QuestionAttachment> attachments)
	{
		this.attachments = attachments;
		// The count follows the new list; a null list throws NullPointerException here.
		this.numberOfAttachment = attachments.size();
	}
	private int mAnswerType;
	
	public int getAnswerType() {
		return mAnswerType;
	}


	/**
	 * Create a clone, for the inspection when creating from checklist
	 */
	public Question cloneForInspection() {
		// validAnswers is copied element by element into the clone's own list. Attachments,
		// numberOfAttachment, sectionOrdering, _id, section_id and the risk indexes stay at
		// constructor defaults. Because inputType is copied by field, the clone's mAnswerType
		// stays 0 until setInputType is called.
		Question newQuestion = new Question();
		newQuestion.id = id;		// the ID is required or else you cannot put in attachments 
		newQuestion.comment = comment;
		newQuestion.version = version;
		newQuestion.hazardSource = hazardSource;
		newQuestion.activityType = activityType;
		newQuestion.question = question;
		newQuestion.risk = risk;
		newQuestion.inputType = inputType;
		newQuestion.answer = answer;
		newQuestion.ordering = ordering;
		for(String aValidAnswer : validAnswers) {
			newQuestion.validAnswers.add(aValidAnswer);
		}

		return newQuestion;
	}

	public String getReference() {
		// sectionOrdering is taken as zero-based and ordering as is: sectionOrdering 2 and
		// ordering 4 give "3.4".
		return (sectionOrdering+1)+"."+ordering; 
	}
	
	/**
	 * Set the answer to the next available yes/no value. Used when clicking the button to rotate
	 * through available answers.
	 */
	public void setNextYesNoAnswer()
	{
		// getYesNoAnswerAsInt initialises the shared answer list, so the list is non-null when it
		// is indexed below.
		int currentAnswer = this.getYesNoAnswerAsInt();
		// Cycles "" → Yes → No → NA → "". From NA (3) the next code is 4, past the end, so it
		// wraps to 0; an answer not in the list also counts as 4 and wraps to "". Unlike
		// setYesNoAnswer, comment and risk are kept.
		int nextAnswer = getNextYesNoNaUnanswerd(currentAnswer);
		
		if (nextAnswer == UNANSWERED)
			this.answer = "";
		else
			this.answer = mTempValidAnswers.get(nextAnswer);
		
		// Resetting both indexes makes the next initRisk re-derive them from risk.
		this.consequencesIndex = -1;
		this.likelyIndex = -1;
	}
	
	public void setYesNoAnswer(int yesNo)		// YES=1 etc, UNANSWERED=0
	{
		// Codes are compared, so setting the same answer again keeps comment and risk.
		if (yesNo != this.getYesNoAnswerAsInt()) {
			// clear comment and risk if changed from whatever it was to something else
			this.comment = "";
			this.risk = 0;
			this.consequencesIndex = -1;
			this.likelyIndex = -1;
		}
		
		// yesNo must be 0..3; any other value throws IndexOutOfBoundsException from the list.
		this.answer = mTempValidAnswers.get(yesNo);
	}
	
	public static int getNextYesNoNaUnanswerd(int currentAnswer) {
		initValidAnswers();

		int nextAnswer = currentAnswer + 1;
		if (nextAnswer >= mTempValidAnswers.size())
			nextAnswer = 0;
		return nextAnswer;
	}
	
	public String getAnswerAsButtonLabel() {
		return (answer != null && answer.length() != 0) ? answer : "?";
	}
	
	private static void initValidAnswers() {
		if (mTempValidAnswers == null) {
			// static temporary strings of valid answers
			mTempValidAnswers = Arrays.asList("", "Yes", "No", "NA"); //TODO internationalize
		}
	}
	
	public int getYesNoAnswerAsInt() {
		int rc = 0;
		
		initValidAnswers();
		// Side effect: a null answer is replaced by "" here.
		if (this.answer == null)
			this.answer = "";
		// The match is exact and case-sensitive; with no match rc ends at the list size, 4, which
		// equals no answer constant.
		for (String aAnswer: mTempValidAnswers) {
			if (this.answer.equals(aAnswer))
				break;
			rc++;
		}
		return rc;
	}
	
	public boolean hasPhotos() {
		return numberOfAttachment != 0;
	}

	public CharSequence getAnswerForButton() {
		// Placeholder text shown while the answer is null or empty.
		return (answer != null && answer.length() != 0) ? this.answer : "enter date";
	}


	
	public void setAnswer(Date date) {
		// Formats as day/month/four-digit year in the default time zone, with a new formatter on
		// each call.
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		this.answer = df.format(date);
	}
	
	public int getLikelyAsIndex() {
		initRisk();
		return this.likelyIndex;
	}
	
	public int getConsequencesAsIndex() {
		initRisk();
		return this.consequencesIndex;
	}
	
	/**
	 * initRisk runs before the assignment so the other index is first derived from risk; otherwise
	 * it could still be -1 and getRiskFromIndexs would build a key with 0 and fail. Example: risk
	 * 0 → initRisk sets both indexes to 0 and risk to 1; then con 3 gives key "4:1", so risk
	 * becomes 6.
	 */
	public void setConsequencesAsIndex(int con) {
		initRisk();
		
		this.consequencesIndex = con;
		int r = getRiskFromIndexs();
		setRisk(r);
	}
	
	public void setLikelyAsIndex(int like) {
		initRisk();
		
		// Same order as setConsequencesAsIndex: from risk 0, setLikelyAsIndex(3) gives key "1:4"
		// and risk 8.
		this.likelyIndex = like;
		int r = getRiskFromIndexs();
		setRisk(r);
	}
	
	public int getRiskFromIndexs() {
		initRisk();

		// Consequence comes first in the key: consequencesIndex 2 and likelyIndex 1 give "3:2",
		// which maps to 11. An index outside 0..4 finds no entry, and parseInt(null) throws
		// NumberFormatException.
		String key = (consequencesIndex+1)+":"+(likelyIndex+1);
		String r = toRisk.get(key);
		return Integer.parseInt(r);
	}
	
	public String getLikely() {
		initRisk();

		if (mTempLikelyStrings == null) {
			// static temporary strings of likelihood labels
			mTempLikelyStrings = Arrays.asList("Likelihood: 1 Rare", "Likelihood: 2 Unlikely", "Likelihood: 3 Possible", "Likelihood: 4 Likely", "Likelihood: 5 Almost Certain"); //TODO internationalize
		}
		// Derived indexes are always 0..4, but a value passed to setLikelyAsIndex outside that
		// range fails earlier, in getRiskFromIndexs.
		return mTempLikelyStrings.get(likelyIndex);
	}
	
	public String getConsequences() {
		initRisk();

		if (mTempConsequencesStrings == null) {
			// static temporary strings of consequence labels
			mTempConsequencesStrings = Arrays.asList("Consequence: 1 Negligible", "Consequence: 2 Minor", "Consequence: 3 Moderate", "Consequence: 4 Major", "Consequence: 5 Catastrophic"); //TODO internationalize
		}
		return mTempConsequencesStrings.get(consequencesIndex);
	}
	
	public boolean isRiskSet() {
		// Calling any risk-index method on a question with risk 0 sets risk to 1 through initRisk,
		// after which this returns true.
		return this.risk > 0;
	}

	public String getRiskAsLabel() {
		initRisk();
		
		int theRisk = getRisk();
		// Bands are 1–7 Low, 8–19 Medium and 20–25 High, e.g. 15 gives "Medium 15". Since initRisk
		// above turns risk 0 into 1, an unassessed question reads "Low 1".
		return (theRisk <= 7) ? "Low "+risk: (theRisk <= 19) ? "Medium "+risk : "High "+risk;
	}

	public int getCompletionStatus(boolean isChecklist) {
		// Returns 1 when answered enough and 0 otherwise; isChecklist switches off the risk
		// requirement for "No".
		int status = 1;		// assume question has been answered. 0 = not answered
		
		switch(getInputTypeAsInt()){
        case Question.YES_NO_TYPE:		// is risk assessment sensitive to changed order of validAnswers
        	// An answer outside the list gives 4, which is neither UNANSWERED nor NO, so it counts
        	// as complete.
        	int answerAsInt = getYesNoAnswerAsInt();
        	if (answerAsInt == Question.UNANSWERED) {				// not answered yet
        		status = 0;
        	}
        	else if (answerAsInt == Question.NO && isChecklist == false) {		// checklist has no risk assessment, so this is okay for "completion status"
				// On an inspection, a "No" also needs a non-empty comment and a non-zero risk.
				if (comment == null || comment.isEmpty() || risk == 0)
					status = 0;
        	}
           	break;
	    case Question.TEXT_AREA_TYPE:
	    case Question.TEXT_TYPE:
	    case Question.DATE_TYPE:
	    case Question.LOCATION_TYPE:
	       	if (getAnswer() == null || getAnswer().isEmpty()) {			// not answered yet
	       		status = 0;
	       	}
	    	break;
        }
		// UNKNOWN_TYPE matches no case, so such questions always report 1.
		return status;
	}
	
	private void initRisk() {
		if (toRisk == null) {
			
			// define the 5x5 risk matrix
			
			toRisk = new HashMap<String, String> (30); 
			// Each row is one consequence level across likelihood 1..5; the 25 scores are 1..25,
			// each used once, so fromRisk can invert the table exactly.
			toRisk.put("1:1", "1");  toRisk.put("1:2", "3");  toRisk.put("1:3", "5");  toRisk.put("1:4", "8");  toRisk.put("1:5", "10"); 
			toRisk.put("2:1", "2");  toRisk.put("2:2", "7");  toRisk.put("2:3", "12"); toRisk.put("2:4", "14"); toRisk.put("2:5", "17"); 
			toRisk.put("3:1", "4");  toRisk.put("3:2", "11"); toRisk.put("3:3", "15"); toRisk.put("3:4", "18"); toRisk.put("3:5", "20"); 
			toRisk.put("4:1", "6");  toRisk.put("4:2", "13"); toRisk.put("4:3", "19"); toRisk.put("4:4", "21"); toRisk.put("4:5", "23"); 
			toRisk.put("5:1", "9");  toRisk.put("5:2", "16"); toRisk.put("5:3", "22"); toRisk.put("5:4", "24"); toRisk.put("5:5", "25"); 

		}
		if (fromRisk == null) {
			
			fromRisk = new HashMap<String, String> (30); 
			fromRisk.put("1", "1:1"); fromRisk.put("3", "2:1"); fromRisk.put("5", "3:1"); fromRisk.put("8", "4:1"); fromRisk.put("10", "5:1"); 
			fromRisk.put("2", "1:2"); fromRisk.put("7", "2:2"); fromRisk.put("12", "3:2"); fromRisk.put("14", "4:2"); fromRisk.put("17", "5:2"); 
			fromRisk.put("4", "1:3"); fromRisk.put("11", "2:3"); fromRisk.put("15", "3:3"); fromRisk.put("18", "4:3"); fromRisk.put("20", "5:3"); 
			fromRisk.put("6", "1:4"); fromRisk.put("13", "2:4"); fromRisk.put("19", "3:4"); fromRisk.put("21", "4:4"); fromRisk.put("23", "5:4"); 
			fromRisk.put("9", "1:5"); fromRisk.put("16", "2:5"); fromRisk.put("22", "3:5"); fromRisk.put("24", "4:5"); fromRisk.put("25", "5:5"); 
			
		}

		// we loaded this from the database or the server with a risk already set
		if (consequencesIndex == -1) {
			// An unassessed question (risk 0) defaults to the lowest cell and has risk 1 written
			// back.
			if (risk == 0)
			{
				consequencesIndex = 0;
				likelyIndex = 0;
				risk = 1;
			} else {
				// risk must be 0 or within 1..25; any other value finds no fromRisk entry and
				// split throws NullPointerException. Example: risk 11 maps to "2:3", giving
				// likelyIndex 1 and consequencesIndex 2.
				String[] tokens = fromRisk.get(""+risk).split(":");
				String conStr = tokens[1];
				String likStr = tokens[0];
				this.consequencesIndex = Integer.parseInt(conStr)-1;
				this.likelyIndex = Integer.parseInt(likStr)-1;
			}
		}
	}

	private int mUiQuestionIndex;
	
	public void setUiQuestionIndex(int uiQuestionIndex) {
		mUiQuestionIndex = uiQuestionIndex;
	}
	
	public int getUiQuestionIndex() {
		return mUiQuestionIndex;
	}
}
