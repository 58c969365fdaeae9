/*
 * Holds one section of an inspection template: its Gson-exposed fields, its list of questions, and
 * local-only ids. cloneForInspection copies the section with freshly cloned questions. The
 * progress methods scan the yes/no questions and cache their counts in the numerator and
 * denominator fields, and the getters refresh those counts before returning them. The completion
 * checks defer to each question's own completion status.
 */
package au.com.velnelor.networks.whs.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Section {

	@Expose
	private String                name;
	@Expose
	private long                  id;
	@Expose
	private String                version;
	@Expose
	private int                   ordering;
	private int                   currentAllAnswer                = 0;

	private long                  _id                             = -1L;
	private long                  template_id                     = -1L;
	/**
	 * Cached by getCompletionProgress; -1 until that method first runs.
	 */
	private int                   mCompletionStatusNumerator      = -1;
	private int                   mCompletionStatusDenominator    = -1;

	@Expose
	private List<Question>        questions                       = new ArrayList<Question>();


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getOrdering() {
		return ordering;
	}

	public void setOrdering(int ordering) {
		this.ordering = ordering;
	}

	public List<Question> getQuestions() {
		return questions;
	}

	public void setQuestions(List<Question> questions) {
		this.questions = questions;
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public long getTemplate_id() {
		return template_id;
	}

	public void setTemplate_id(long template_id) {
		this.template_id = template_id;
	}

	/**
	 * Copies the exposed fields and clones every question through Question.cloneForInspection, so
	 * the new section's list holds new objects; the local ids go back to -1.
	 */
	public Section cloneForInspection() {
		Section newSection = new Section();
		newSection.set_id(-1);
		newSection.setTemplate_id(-1);
		newSection.setName(this.name);
		newSection.setId(this.id);
		newSection.setVersion(this.version);
		newSection.setOrdering(this.ordering);
		for (Question aQuestion : this.getQuestions()) {
			Question newQuestion = aQuestion.cloneForInspection();
			newSection.questions.add(newQuestion);
		}

		return newSection;
	}

	/**
	 * Recomputes the counts first, so the value always reflects the current answers.
	 */
	public int getCompletionStatusNumerator() {
		this.getCompletionProgress();
		return this.mCompletionStatusNumerator;
	}

	public int getCompletionStatusDenominator() {
		this.getCompletionProgress();
		return this.mCompletionStatusDenominator;
	}

	/**
	 * Only yes/no questions count: the denominator is those questions minus the N/A ones, and the
	 * numerator is the yes answers. For example, 2 yes, 1 no, 1 N/A and 1 unanswered gives "2/4".
	 * If no yes/no questions exist, or all are N/A, it returns an empty string.
	 */
	public String getCompletionProgress() {
		int yesCount = 0;
		int noCount = 0;
		int naCount = 0;
		int notAnsweredCount = 0;
		int answer;
		int totalCount = 0;
		for (Question aQuestion : this.questions) {

			// only yes/no questions count towards progress
			if (aQuestion.getInputTypeAsInt() == Question.YES_NO_TYPE) {

				answer = aQuestion.getYesNoAnswerAsInt();
				if (answer == Question.YES) {
					yesCount++;
				} else if (answer == Question.NO) {
					noCount++;
				} else if (answer == Question.NA) {
					naCount++;
				} else if (answer == Question.UNANSWERED) {
					notAnsweredCount++;
				}

				// Counted even when the answer matches none of the four constants.
				totalCount++;
			}
		}
		this.mCompletionStatusDenominator = totalCount - naCount;
		this.mCompletionStatusNumerator = yesCount;
		String progress;
		if (mCompletionStatusDenominator == 0) {
			progress = "";
		} else {
			progress = mCompletionStatusNumerator + "/" + mCompletionStatusDenominator;
		}
		return progress;
	}

	/**
	 * Returns the references of questions whose status is 0, in list order; the list is empty when
	 * all questions are complete.
	 */
	public List<String> getIncompleteQuestions(boolean isChecklist) {
		List<String> rc = new ArrayList<String>();

		for (Question aQuestion : this.questions) {
			if (aQuestion.getCompletionStatus(isChecklist) == 0) {
				rc.add(aQuestion.getReference());
			}
		}

		return rc;
	}

	/**
	 * Advances the shared answer one step and writes it to every yes/no question, so repeated
	 * calls cycle them all together.
	 */
	public void setNextYesNoAnswer() {
		currentAllAnswer = Question.getNextYesNoNaUnanswerd(currentAllAnswer);
		for (Question aQuestion : this.questions) {
			if (aQuestion.getInputTypeAsInt() == Question.YES_NO_TYPE) {
				aQuestion.setYesNoAnswer(currentAllAnswer);
			}
		}
	}

	/**
	 * Returns 1 for a section with no questions. Otherwise it returns the status of the last
	 * question checked, which is 0 at the first incomplete one.
	 */
	public int getCompletionStatus(boolean isChecklist) {
		int status = 1;
		Iterator<Question> iter = this.questions.iterator();
		Question aQuestion;
		// stop at the first incomplete question
		while (iter.hasNext() && status != 0) {
			aQuestion = iter.next();
			status = aQuestion.getCompletionStatus(isChecklist);
		}
		return status;
	}

}
