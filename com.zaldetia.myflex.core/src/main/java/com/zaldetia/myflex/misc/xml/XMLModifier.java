/*
 * Adds, removes or replaces elements in an XML file by comparing them structurally with given
 * nodes. modify parses the input file, collects every element with the current tag name and
 * applies each value through the chosen operation. It writes the document to the output file only
 * if something changed. An entry counts only if it sits directly under the single element named by
 * the namespace. Equality compares attributes, child elements recursively and, for registered
 * tags, text content; tag name, values and namespace must be set before modify.
 */
package com.zaldetia.myflex.misc.xml;

import com.zaldetia.myflex.common.internal.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class XMLModifier {
	
	/**
	 * Operation codes accepted by modify; modifyValue rejects any other value.
	 */
	public static final int ADD_OP_TYPE = 1;
	public static final int REMOVE_OP_TYPE = 2;
	public static final int UPDATE_OP_TYPE = 3;
	
	private File inFile;
	private File outFile;
	private String tagName;
	private String nameSpace; 
	private List<Node> values;
	
	/**
	 * Holds the document parsed by the latest getEntries call; operations edit it in place and
	 * modify serializes it.
	 */
	private Document doc;
	
	public XMLModifier(File file) {
		this(file, null, null, null);
	}

	public XMLModifier(File file, String nameSpace, String tagName, List<Node> values) {
		this.inFile = file;
		// Output defaults to the input file, so modify rewrites it in place unless setOutFile is
		// called.
		this.outFile = file;
		this.nameSpace = nameSpace;
		this.tagName = tagName;
		this.values = (values == null)? new ArrayList<Node>() : values;
	}

	public XMLModifier(File file, String nameSpace, String tagName, Document srcDoc, String srcTagName) {
		this(file, nameSpace, tagName, getValues(srcDoc, srcTagName));
	}

	/**
	 * Collects every element with that name at any depth, in document order.
	 */
	public static List<Node> getValues(Document doc, String srcTagName) {
		NodeList newNodes = doc.getElementsByTagName(srcTagName);
		List<Node> values = new ArrayList<Node>();
		for(int i = 0; i < newNodes.getLength(); i++) {
			values.add(newNodes.item(i));
		}
		return values;
	}

	public void setInFile(File file) {
		this.inFile = file;
	}

	public void setOutFile(File file) {
		this.outFile = file;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public List<Node> getValues() {
		return values;
	}
	
	public void setValues(List<Node> values) {
		this.values = values;
	}
	
	protected Document getDocument() {
		return doc;
	}

	protected boolean equalsElement(Node node1, Node node2) {
		// All three checks must pass; they are evaluated left to right and stop at the first
		// failure.
		if(equalsAttrs(node1, node2) 
			&& equalsContext(node1, node2)
			&& equalsChildNodes(node1, node2)) {
			return true;
		} else {
			return false;
		}
	}
	
	protected boolean equalsAttrs(Node node1, Node node2) {
		NamedNodeMap attrs1 = node1.getAttributes();
		NamedNodeMap attrs2 = node2.getAttributes();
		
		// Attributes compare by name and value regardless of order: a="1" b="2" equals b="2" a="1"
		// but not a="1" b="3".
		if(attrs1.getLength() != attrs2.getLength()) {
			return false;
		}

		for(int i = 0; i < attrs1.getLength(); i++) {
			Node attr1 = attrs1.item(i);
			String attrName = attr1.getNodeName();
			Node attr2 = attrs2.getNamedItem(attrName);
			if(attr2 == null
				|| !attr1.getNodeValue().equals(attr2.getNodeValue())) { 
				return false;
			}
		}		
		return true;
	}
	
	/**
	 * Used as a set of tag names whose text content takes part in equality; each map value just
	 * repeats its key.
	 */
	private Map<String, String> checkContextTags = new HashMap<String, String>();
	
	protected void addCheckContextTags(String tagName) {
		checkContextTags.put(tagName, tagName);
	}

	protected void clearCheckContextTags(String tagName) {
		// The argument plays no part; every registered tag is removed.
		checkContextTags.clear();
	}

	protected boolean doEqualsContext(String name) {
		if(checkContextTags.get(name) != null) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean equalsContext(Node node1, Node node2) {
		// Tags that are not registered always compare equal here. For registered tags the first
		// direct text child must match, and an element with no text gives "" on both sides, so two
		// empty elements match.
		if(!doEqualsContext(node1.getNodeName())) return true;  
		String content = getTextContent(node1);
		if(content != null && content.equals(getTextContent(node2))) return true;
		return false;
	}
	
	protected boolean equalsChildNodes(Node node1, Node node2) {
		NodeList children1 = node1.getChildNodes();
		NodeList children2 = node2.getChildNodes();
		// The comparison runs one way: each element child of node1 needs an equal, same-named
		// child in node2, extra children of node2 are ignored, and repeated names in node1 are
		// each compared against the first match in node2.
		for(int i = 0; i < children1.getLength(); i++) {
			Node ndChild1 = children1.item(i);
			if(ndChild1.getNodeType() == Node.ELEMENT_NODE) {
				Node ndChild2 = getNode(children2, ndChild1.getNodeName());
				if(ndChild2 == null ||
						!equalsElement(ndChild1, ndChild2)) { 
					return false;
				}
			}
		}
		return true;
	}
	
	protected Node getNode(NodeList nodeList, String name) {
		for(int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE
					&& name.equalsIgnoreCase(node.getNodeName())) {
				return node;
			}
		}
		return null;
	}
	
	protected Node createNode(Document doc, Node node) {
		// The node is deep-copied into the target document, because a node owned by another
		// document cannot be inserted directly.
		return doc.importNode(node, true);
	}
	
	protected Node getParentNode() {
		NodeList entries = doc.getElementsByTagName(getNameSpace());
		// The namespace must name exactly one element in the document; zero or several matches
		// raise an IllegalArgumentException.
		if(entries != null && entries.getLength() == 1) { 
			return entries.item(0);
		} else {
			throw new IllegalArgumentException(Messages.XMLModifier_errorParentLementNumber); 
		}
	}
	
	protected boolean isChild(Node node) {
		Node parentNode = node.getParentNode();
		if(parentNode == null) return false;
		String parentTagName = parentNode.getNodeName();
		// Compares the direct parent's name with the namespace ignoring case, so same-tag elements
		// nested elsewhere are skipped.
		return getNameSpace().equalsIgnoreCase(parentTagName); 
	}

	protected boolean addValue(NodeList entries, Node newValue) {
		Node lastEntry = null;
		// Any equal existing child aborts the add; otherwise lastEntry ends on the last matching
		// child.
		for(int i = 0; i < entries.getLength(); i++) {
			Node entry = entries.item(i); 
			if(isChild(entry)) {
				if(equalsElement(entry, newValue)) {
					return false; 
				}
				lastEntry = entry;
			}
		}
		
		Node parentNode = getParentNode();
		Node crlfNode = doc.createTextNode("\n");
		// The new node lands just before the last existing entry and is followed by a newline.
		// With no existing entries, lastEntry is null and insertBefore appends both at the end of
		// the parent.
		parentNode.insertBefore(crlfNode, lastEntry);
		parentNode.insertBefore(createNode(doc, newValue), crlfNode);
		return true;
	}
	
	protected boolean removeValue(NodeList entries, Node newValue) {
		Node parentNode = getParentNode();
		boolean result = false;
		// Walks backwards because the list from getElementsByTagName is live and shrinks as
		// entries are removed; indexing forwards would skip the element after each removal.
		for(int i = entries.getLength() - 1; i >= 0; i--) {
			Node entry = entries.item(i);
			if(isChild(entry) 
				&& equalsElement(entry, newValue)) {
				parentNode.removeChild(entry);
				result = true;
			}
		}
		return result;
	}

	protected boolean updateValue(NodeList entries, Node newValue) { 
		Node parentNode = getParentNode();
		Node newNode = createNode(doc, newValue);
		boolean replaced = false;
		for(int i = 0; i < entries.getLength(); i++) {
			Node entry = entries.item(i);
			if(isChild(entry) 
				&& equalsElement(entry, newValue)) {
				parentNode.replaceChild(newNode, entry);
				// A fresh copy is made after each replacement because the previous one is now in
				// the tree, so every matching entry gets its own copy.
				newNode = createNode(doc, newValue);
				replaced = true;
			}
		}
		// With no match the value is appended, so an update always reports a change.
		if(!replaced) {
			parentNode.appendChild(newNode);
		}
		return true;
	}
	
	protected boolean modifyValue(int opType, NodeList entries, Node newValue) {
		switch(opType) {
		case ADD_OP_TYPE:
			return addValue(entries, newValue);
		case REMOVE_OP_TYPE:
			return removeValue(entries, newValue);
		case UPDATE_OP_TYPE:
			return updateValue(entries, newValue);
		default:
			throw new IllegalArgumentException("Bad operation type: " + opType);
		}
	}
	
	protected NodeList getEntries() throws SAXException, IOException {

		DocumentBuilder builder = XMLBuilder.newDocumentBuilder();
		
		// The file is parsed anew on each call, replacing any earlier document held in memory.
		doc = builder.parse(inFile); 

		return doc.getElementsByTagName(getTagName());
	}
	
	public boolean modify(int opType) throws TransformerException, SAXException, IOException {
		OutputStream os = null;
		try {
			NodeList entries = getEntries();
			List<Node> values = getValues();

			boolean result = false;
			for(int i = 0; i < values.size(); i++) {
				Node value = values.get(i);
				// Every value is applied even after one succeeds, and the results are combined
				// with OR.
				result |= modifyValue(opType, entries, value);
			}

			if(result) {
				// Writing is skipped when nothing changed, which leaves the output file as it was.
				os = new FileOutputStream(outFile);							
				XMLBuilder.TRANSFORMERS_FACTORY.newTransformer().transform(new DOMSource(doc), new StreamResult(os));
			}
			return result;
		} finally {
			try { os.close(); } catch(Exception e) {}
		}
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	public File getInFile() {
		return inFile;
	}

	public File getOutFile() {
		return outFile;
	}
	
	public static String getAttrValue(Node node, String attrName) {
		Node attr = node.getAttributes().getNamedItem(attrName);
		return (attr == null)? null : attr.getNodeValue();
	}

	public static String getAttrValue(Document doc, String tag, String attrName) {
		NodeList nodes = doc.getElementsByTagName(tag);
		return (nodes.getLength() == 0)? null : getAttrValue(nodes.item(0), attrName);
	}
	
	public static String getTextContent(Node node) {
		NodeList childNodes = node.getChildNodes();
		// Only the first direct text child is returned, so text split by CDATA or comments is cut
		// short and nested text is not seen.
		if(childNodes == null) return "";
		for(int i = 0; i < childNodes.getLength(); i++) {
			Node chNode = childNodes.item(i);
			if(chNode.getNodeType() == Node.TEXT_NODE) {
				return chNode.getNodeValue();
			}
		}
		return "";
	}
}
