/*
 * Drives a SAX-style NavigationSaxHandler from Android's pull parser. Each start tag, end tag and
 * text event becomes the matching handler call, between startDocument and endDocument. After a
 * clean parse the data set goes to the callback synchronously on the calling thread.
 */
package au.com.velnelor.networks.splicePlan.model;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a KML document with a pull parser, feeding its events to a NavigationSaxHandler,
 * and hands the placemarks to the callback.
 */
public class KmlReader {

	public interface Callback {
		void onDocumentParsed(NavigationDataSet navigationDataSet);
	}

	private final Callback mCallback;

	public KmlReader(Callback callback) {
		mCallback = callback;
	}

	public void read(InputStream in) throws IOException, XmlPullParserException {
		NavigationSaxHandler handler = new NavigationSaxHandler();
		try {
			XmlPullParser parser = Xml.newPullParser();
			// Namespace processing makes getName the local name and getNamespace the URI, as SAX
			// handlers expect.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
			handler.startDocument();
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					AttributesImpl atts = new AttributesImpl();
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						// The local name doubles as the qualified name; every attribute is typed
						// CDATA.
						atts.addAttribute(parser.getAttributeNamespace(i), parser.getAttributeName(i),
								parser.getAttributeName(i), "CDATA", parser.getAttributeValue(i));
					}
					handler.startElement(parser.getNamespace(), parser.getName(), parser.getName(), atts);
				} else if (event == XmlPullParser.END_TAG) {
					handler.endElement(parser.getNamespace(), parser.getName(), parser.getName());
				} else if (event == XmlPullParser.TEXT) {
					char[] text = parser.getText().toCharArray();
					handler.characters(text, 0, text.length);
				}
			}
			handler.endDocument();
		} catch (SAXException e) {
			// Handler errors are rethrown as the parser's exception type, so callers catch one
			// kind.
			throw new XmlPullParserException(e.getMessage());
		} finally {
			// The stream is closed whether or not parsing succeeds; the callback runs only after a
			// clean parse.
			in.close();
		}
		mCallback.onDocumentParsed(handler.getParsedData());
	}
}
