/*
 * Gson-exposed form of an inspection as stored on the server. load copies each local answer into
 * the server question in the same position, matched by section and question ordering rather than
 * by id, and then takes progress and the count of "no" answers from the local inspection. sections
 * must already be filled, for example by deserialization, before load is called.
 */
package au.com.velnelor.networks.whs.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class InspectionOnServer {
	@Expose protected long id;
	@Expose protected String title;
	@Expose protected String description;
	@Expose protected String createdOn;
	@Expose protected String progress;
	@Expose protected SiteOnServer site;
	@Expose protected List<SectionOnServer> sections;
	
	
	
	@Expose protected int version;
	@Expose protected String modifiedOn;
	@Expose protected long numOfNoInProgress;
	@Expose protected StaffOnServer createdBy;
	@Expose protected StaffOnServer modifiedBy; 
	
	public void setProgress(String progress) {
		this.progress = progress;
	}

	
	
	/**
	 * Any local section with no server section of the same ordering aborts with an exception, so
	 * the server structure must match the local one.
	 */
	public void load(Inspection inspection) throws Exception {
		
		for (Section localSection : inspection.getSections()) {
			int localSectionOrder = localSection.getOrdering();
			SectionOnServer sectionOnS = findSectionByOrdering(localSectionOrder);
			for (Question localQuestion : localSection.getQuestions()) {
				int localQuestionOrder = localQuestion.getOrdering();
				QuestionOnServer qOnS = sectionOnS.findQuestionByOrdering(localQuestionOrder);
				qOnS.setValues(localQuestion);
			}
		}
		// Summary fields are set only after every question has been copied.
		this.progress = inspection.calculateProgress();
		this.numOfNoInProgress = inspection.getNumberOfNoAnswers();
	}




	public long getId() {
		return id;
	}



	/**
	 * Linear scan where the first match wins. An unmatched ordering throws rather than returning
	 * null, and a null sections list throws NullPointerException.
	 */
	private SectionOnServer findSectionByOrdering(int order) throws Exception {
		for (SectionOnServer sos : sections) {
			if (sos.getOrderingAsInt() == order)
				return sos;
		}
		throw new Exception("Can't find section " + order);
	}



	public SiteOnServer getSite() {
		return site;
	}



	public void setSite(SiteOnServer site) {
		this.site = site;
	}
}
