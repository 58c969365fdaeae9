package au.com.velnelor.networks.splicePlan.model;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a NavigationDataSet from KML. Each tag name has one flag, so the handler only knows
 * whether a tag is open, not how deeply it is nested.
 */
public class NavigationSaxHandler extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================
	private boolean in_kmltag = false;
	private boolean in_placemarktag = false;
	private boolean in_nametag = false;
	private boolean in_descriptiontag = false;
	private boolean in_geometrycollectiontag = false;
	private boolean in_linestringtag = false;
	private boolean in_pointtag = false;
	private boolean in_coordinatestag = false;
	private boolean in_extendeddata = false;
	private boolean in_simpledatatag = false;
	private boolean in_schemadatatag = false;
	private String extraTag = "";
	
	private NavigationDataSet navigationDataSet = new NavigationDataSet();
	private StringBuffer buffer;
	private StringBuffer pointBuffer; // the buffer while it holds a point's coordinates

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public NavigationDataSet getParsedData() {
		// only while the buffer still holds the last placemark's point coordinates
		if (this.buffer != null && this.buffer == this.pointBuffer && navigationDataSet.getCurrentPlacemark() != null)
			navigationDataSet.getCurrentPlacemark().setCoordinates(this.buffer.toString().trim());
		// Placemarks before the last keep their coordinates exactly as characters() set them,
		// untrimmed.
		return navigationDataSet;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startDocument() throws SAXException {
		// Only the data set is replaced. The tag flags, buffers and extraTag carry over from any
		// earlier parse.
		this.navigationDataSet = new NavigationDataSet();
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	/** Gets be called on opening tags like:
	 * <item> [will result in: localName = "item"] 
	 * <title> [will result in: localName = "title"]
	 * <key attr="asd1"> [will result in: localName = "key", Attributes = "attr=asd1"]
	 */
	@Override
	public void startElement(String namespaceURI, String localName,	String qName, Attributes atts) throws SAXException {
		if (localName.equals("kml")) {
			this.in_kmltag = true;
		} else if (localName.equals("Placemark")) {
			
			// Placemark -The outside shell
			this.in_placemarktag = true;
			this.navigationDataSet.setCurrentPlacemark(new Placemark());
		} else if (localName.equals("name")) {
			
			// Name of the placemark - the title
			this.buffer = new StringBuffer();
			this.in_nametag = true;
		} else if (localName.equals("description")) {
			
			// Description of the placemark - the title description
			this.buffer = new StringBuffer();
			this.in_descriptiontag = true;
		} else if (localName.equals("GeometryCollection")) {
			
			// Geometry Collection - the collection of geometry definitions
			this.in_geometrycollectiontag = true;
		} else if (localName.equals("LineString")) {
			
			// Line String - the line definition 
			this.in_linestringtag = true;
		} else if (localName.equals("Point")) {
			
			// Point - the point 
			this.in_pointtag = true;
		} else if (localName.equals("coordinates") && (this.in_linestringtag || this.in_pointtag)) {
			
			// Coordinates - latitude, longitude and altitude i.e. 148.1847832522427,-37.22097732748304,0.0
			this.buffer = new StringBuffer();
			// Only Point coordinates are remembered here, so getParsedData trims nothing when the
			// last coordinates came from a LineString.
			this.pointBuffer = this.in_pointtag ? this.buffer : null;
			this.in_coordinatestag = true;
		} else if (localName.equals("ExtendedData")) {
			
			// EXTENDEDDATA
			this.buffer = new StringBuffer();
			// Each SimpleData replaces this buffer before any text is kept.
			this.in_extendeddata = true;
			
		} else if (localName.equals("SchemaData")) {
			
			// Schema Data
			this.in_schemadatatag = true;
			
		} else if (localName.equals("SimpleData") && this.in_extendeddata && this.in_schemadatatag) {
			
			// Simple Data from schema data tag
			this.buffer = new StringBuffer();
			this.in_simpledatatag = true;
			if (atts.getLength() > 0) {
				// The first attribute's value becomes the key for this SimpleData's text. With no
				// attributes, the previous key is reused.
				this.extraTag = atts.getValue(0);
			}
		}
	
	}

	/** Gets be called on closing tags like:
	 * </item> [will result in: localName = "item"]
	 * </title> [will result in: localName = "title"] 
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equals("kml")) {
			this.in_kmltag = false;
		} else if (localName.equals("Placemark")) {
			
			// Placemark END - The outside shell
			this.in_placemarktag = false;
			// This is an exact, case-sensitive match on the untrimmed title. Such a placemark
			// becomes the route and is not added with the others.
			if ("Route".equals(this.navigationDataSet.getCurrentPlacemark().getTitle()))
				this.navigationDataSet.setRoutePlacemark(this.navigationDataSet.getCurrentPlacemark());
			else
				this.navigationDataSet.addCurrentPlacemark();
		} else if (localName.equals("name")) {
			
			// Name of the placemark END - the title
			this.in_nametag = false;
		} else if (localName.equals("description")) {
			
			// Description of the placemark END - the title description
			this.in_descriptiontag = false;
		} else if (localName.equals("GeometryCollection")) {
			
			// Geometry Collection END - the collection of geometry definitions
			this.in_geometrycollectiontag = false;
		} else if (localName.equals("LineString")) {
			
			// Line String END - the line definition 
			this.in_linestringtag = false;
		} else if (localName.equals("Point")) {
			
			// Point END - the point 
			this.in_pointtag = false;
		} else if (localName.equals("coordinates")) {
			
			// Coordinates  END - latitude, longitude and altitude i.e. 148.1847832522427,-37.22097732748304,0.0
			this.in_coordinatestag = false;
		} else if (localName.equals("ExtendedData")) {
			
			// Extended Data END - the extra data of the placemark
			this.in_extendeddata = false;
			
		} else if (localName.equals("SchemaData")) {
			
			// Schema Data END
			this.in_schemadatatag = false;
			
		} else if (localName.equals("SimpleData")) {
			
			// Simple Data from schema data tag
			this.in_simpledatatag = false;
		}
	}

	/** Gets be called on the following structure:
	 * <tag>characters</tag> 
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		// All the characters between tags, result in latitude, etc.
		if (this.in_nametag) {
			// Text seen before any Placemark opens gets its own Placemark, so the setter has a
			// target.
			if (this.navigationDataSet.getCurrentPlacemark() == null)
				this.navigationDataSet.setCurrentPlacemark(new Placemark());
			// A text node may arrive over several calls, so the text is appended and the full
			// value is set again each time.
			this.buffer.append(ch, start, length);
			this.navigationDataSet.getCurrentPlacemark().setTitle(this.buffer.toString());
		} else if (this.in_descriptiontag) {
			if (this.navigationDataSet.getCurrentPlacemark() == null)
				this.navigationDataSet.setCurrentPlacemark(new Placemark());
			this.buffer.append(ch, start, length);
			this.navigationDataSet.getCurrentPlacemark().setDescription(this.buffer.toString());
		} else if (this.in_coordinatestag && this.in_linestringtag) {
            if (this.navigationDataSet.getCurrentPlacemark() == null)
                this.navigationDataSet.setCurrentPlacemark(new Placemark());
            this.buffer.append(ch, start, length);
			this.navigationDataSet.getCurrentPlacemark().setLineStringCoordinates(this.buffer.toString());
        } else if (this.in_coordinatestag && this.in_pointtag) {
			if (this.navigationDataSet.getCurrentPlacemark() == null)
				this.navigationDataSet.setCurrentPlacemark(new Placemark());
            this.buffer.append(ch, start, length);
			this.navigationDataSet.getCurrentPlacemark().setCoordinates(this.buffer.toString());
		} else if (this.in_simpledatatag) {
			if (this.navigationDataSet.getCurrentPlacemark() == null)
				this.navigationDataSet.setCurrentPlacemark(new Placemark());
			String data = new String(ch, start, length);
			this.buffer.append(data);
			// Each SimpleData starts a new buffer, so the value stored under a key is that
			// element's text only.
			this.navigationDataSet.getCurrentPlacemark().setExtendedDataMap(this.extraTag, this.buffer.toString());
		}
	}
}
