/*
 * Serializes a DOM node to an XML string with the JAXP identity transformer.
 */
package com.obrovia.smartad.model;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class XMLUtils {

	/** Serializes a DOM node (a whole document for the callers) to an UTF-8 XML string */
	public static String getStringFromNode(Node node) throws TransformerException {
		// A transformer made without a stylesheet copies the node unchanged into the output.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// This sets only the encoding named in the XML declaration; the result is still a Java
		// string.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}
}
