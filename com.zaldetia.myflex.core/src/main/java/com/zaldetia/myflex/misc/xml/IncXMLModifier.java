/*
 * Merges the top-level entries of a source XML file into a target file by running the inherited
 * modify once per entry tag name. The constructor parses the source once into a map from tag name
 * to nodes. modify then sets the tag name and node list on the superclass before each pass. Each
 * pass re-reads the input file, so when input and output are the same file, later passes see
 * earlier changes.
 */
package com.zaldetia.myflex.misc.xml;

import com.zaldetia.myflex.misc.Util;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.core.resources.IResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IncXMLModifier extends XMLModifier {

	/**
	 * Maps each tag name to the source nodes to apply for it; it is filled once by the
	 * constructor.
	 */
	private Map<String, List<Node>> data;
	
	public IncXMLModifier(File modifyFile, File srcFile) throws ParserConfigurationException, SAXException, IOException {
		this(modifyFile, srcFile, null, null);
	}

	public IncXMLModifier(File modifyFile, File srcFile, String wrapRootName) throws ParserConfigurationException, SAXException, IOException {
		this(modifyFile, srcFile, null, wrapRootName);
	}

	public IncXMLModifier(File modifyFile, File srcFile, String[] checkContextTags) throws ParserConfigurationException, SAXException, IOException{
		this(modifyFile, srcFile, checkContextTags, null);
	}

	public IncXMLModifier(File modifyFile, File srcFile, String[] checkContextTags, String wrapRootName) throws ParserConfigurationException, SAXException, IOException {
		super(modifyFile);
		
		Document doc = XMLBuilder.newDocumentBuilder().parse(srcFile);
		data = createData(doc, wrapRootName);
		
		// Listed tags are compared by text content as well as by attributes and children when
		// deciding whether an entry already exists.
		if(checkContextTags != null) {
			for(int i = 0; i < checkContextTags.length; i++) {
				addCheckContextTags(checkContextTags[i]);
			}
		}
	}

	public File createCopy() throws IOException {
		DateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
		File inFile = getInFile();
		// The backup sits next to the input file, with a yyyyMMdd-HHmmss timestamp appended after
		// a dot.
		File destFile = new File(inFile.getAbsolutePath() + "." + formatter.format(new Date()));
		Util.copyFile(inFile, destFile, IResource.DEPTH_ZERO);
		return destFile;
	}

	private Map<String, List<Node>> createData(Document doc, String wrapRootName) {
		Element root = doc.getDocumentElement();
		setNameSpace((wrapRootName == null) ? root.getNodeName() : wrapRootName);
		Map<String, List<Node>> data = new HashMap<String, List<Node>>();
		if(wrapRootName == null) {
			NodeList children = root.getChildNodes();
			for(int i = 0; i < children.getLength(); i++) {
				Node ndChild = children.item(i);
				if(ndChild.getNodeType() == Node.ELEMENT_NODE) {
					String key = ndChild.getNodeName();
					if (data.get(key) == null) {
						// getValues searches the whole document, so nested elements that share a
						// top-level child's name are collected too; the null check keeps each name
						// from being collected twice.
						data.put(key, getValues(doc, key));
					}
				}
			}
		} else {
			// With a wrap name, the whole source root is one value, added under the element named
			// wrapRootName.
			List<Node> values = new ArrayList<Node>();
			values.add(root);
			data.put(root.getNodeName(), values);
		}
		return data;
	}
	

	public boolean modify(int opType) throws TransformerException, SAXException, IOException {
		boolean result = false; 
		Iterator<String> it = data.keySet().iterator();
		while(it.hasNext()) {
			String tagName = it.next();
			setTagName(tagName);
			setValues(data.get(tagName));
			// HashMap key order is unspecified, so the passes run in no fixed order; the result is
			// true if any pass changed the file.
			result |= super.modify(opType);
		}
		return result; 
	}

	public boolean modify() throws Exception {
		return modify(ADD_OP_TYPE);
	}

}
