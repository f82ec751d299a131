/*
 * Collects two values while a SAX parser walks a pinpad answer: startElement records the current
 * element name and the Response status, characters appends text only while that name is Result,
 * and endElement clears the name. Nothing is reset between parses, so reusing a handler joins
 * results.
 */
package mx.com.evvelor.blueadquira.global;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a pinpad answer such as
 * {@code <Response status="success"><Result>...</Result></Response>}: the status attribute and
 * the text of Result.
 */
public class ResultHandler extends DefaultHandler {

	private String status;
	private String result;
	protected String tagName;

	public String getStatus() {
		return status;
	}

	public String getResult() {
		return result;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		// localName is empty unless the parser is namespace-aware
		tagName = localName.length() > 0 ? localName : qName;
		if (tagName.equals("Response")) {
			status = attributes.getValue("status");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Because the name is cleared here, text after a closing tag is not collected, and neither
		// is any Result text that follows a nested child element.
		tagName = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if ("Result".equals(tagName)) {
			// The parser may split one text run across several calls, so the pieces are joined
			// rather than replaced.
			result = append(result, ch, start, length);
		}
	}

	protected static String append(String text, char[] ch, int start, int length) {
		return (text == null ? "" : text) + new String(ch, start, length);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [status=" + status + ", result=" + result + "]";
	}
}
