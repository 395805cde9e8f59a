/*
 * Merges a list of channel names into the default-channels element of a services configuration
 * file. The public constructor turns the names into a default-channels document of channel ref
 * elements, which also serves as the source of values. When the file already has channel entries,
 * modify adds the new ones. When it has none, modify retargets the modifier to default-channels
 * under service, takes the source document's default-channels elements as values, and performs an
 * update instead.
 */
package com.zaldetia.myflex.cdb.core.internal.facets;

import com.zaldetia.myflex.misc.xml.XMLBuilder;
import com.zaldetia.myflex.misc.xml.XMLModifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressWarnings("unchecked")
final class ChannelsXmlModifier extends XMLModifier {

	private final Document srcDoc;

	/**
	 * @param file services config file (WEB-INF/flex/services-config.xml)
	 * @param channels <code>String[]</code> array of channel names to populate service config file 
	 *
	 */
	public ChannelsXmlModifier(File file, String[] channels) throws SAXException, IOException {
			this(file, createDoc(channels));
	}
	
	private ChannelsXmlModifier(File file, Document srcDoc) {
		super(file, "default-channels", "channel", srcDoc, "channel"); //$NON-NLS-1$ //$NON-NLS-2$
		this.srcDoc = srcDoc;
	}

	/**
	 * Only the first attribute, the ref, is compared; for example two channel elements with
	 * ref="my-amf" are equal, and two elements with no attributes are also treated as equal.
	 */
	protected boolean equalsElement(Node node1, Node node2) {
		if (node1.getAttributes().getLength() == 0 && node2.getAttributes().getLength() == 0) {
			return true;
		}
		Node node1Ref = node1.getAttributes().item(0);
		Node node2Ref = node2.getAttributes().item(0);
		return node1Ref.getNodeValue().equals(node2Ref.getNodeValue());
	}

	public void modify() throws SAXException, IOException, TransformerException {
		NodeList entries = getEntries();
		boolean isNew = false;
		if (entries == null || entries.getLength() == 0) {
			setNameSpace("service"); //$NON-NLS-1$
			setTagName("default-channels"); //$NON-NLS-1$
			setValues(XMLModifier.getValues(srcDoc, "default-channels")); //$NON-NLS-1$
			isNew = true;
		}
		super.modify(isNew ? UPDATE_OP_TYPE : ADD_OP_TYPE);
	}


	/**
	 * For channels {"my-amf", "my-polling"} this parses to a default-channels element with two
	 * channel children; an empty array gives an empty default-channels element.
	 */
	private static Document createDoc(String[] channels) throws SAXException, IOException {
		StringBuffer data = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
				"<default-channels>\n"); //$NON-NLS-1$
		for (int index = 0; index < channels.length; index++) {
			data.append(createIncludeTag(channels[index]));
		}
		data.append("</default-channels>"); //$NON-NLS-1$
		DocumentBuilder builder = XMLBuilder.newDocumentBuilder();
		return builder.parse(new ByteArrayInputStream(data.toString().getBytes()));
	}

	private static String createIncludeTag(String channel) {
		return "<channel ref=\"" + channel + "\"/>\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}

}
