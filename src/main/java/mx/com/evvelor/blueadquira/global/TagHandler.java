/*
 * Adds one more text field to the answer parse: the same characters callback that builds Result
 * also joins the text found while the current element is TLV.
 */
package mx.com.evvelor.blueadquira.global;

import org.xml.sax.SAXException;

/**
 * Answer that carries EMV tags: besides status and Result, the text of its TLV element.
 */
public class TagHandler extends ResultHandler {

	private String tlv;

	public String getTLV() {
		return tlv;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		if ("TLV".equals(tagName)) {
			tlv = append(tlv, ch, start, length);
		}
	}
}
