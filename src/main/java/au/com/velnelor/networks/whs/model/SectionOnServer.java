/*
 * Holds one section as it comes from the server. Gson maps the @Expose fields, and the section's
 * questions can be looked up by their numeric ordering.
 */
package au.com.velnelor.networks.whs.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class SectionOnServer {
	@Expose
	private String	ordering;
	@Expose
	private String	name;
	@Expose
	private String	version;
	@Expose
	private long	id;
	@Expose
	private List<QuestionOnServer>	questions;
	/**
	 * @return the ordering
	 */
	public String getOrdering() {
		return ordering;
	}
	/**
	 * @return the questions
	 */
	public List<QuestionOnServer> getQuestions() {
		return questions;
	}

	/**
	 * Parses the string field on every call, so a null or non-numeric ordering throws
	 * NumberFormatException here.
	 */
	public int getOrderingAsInt() {
		return Integer.parseInt(ordering);
	}

	public QuestionOnServer findQuestionByOrdering(int order)
			throws Exception {
		// Scans the list in order and returns the first question whose parsed ordering equals
		// order, so with duplicate orderings the earliest one wins. If nothing matches, a checked
		// Exception is thrown.
		for (QuestionOnServer qos : questions) {
			if (qos.getOrderingAsInt() == order) {
				return qos;
			}
		}
		throw new Exception("Can't find section " + order);
	}
}
