package com.zaldetia.myflex.common.ui.control.xmlbased;

import com.zaldetia.myflex.common.ui.internal.Messages;
import com.zaldetia.myflex.misc.xml.XMLBuilder;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Composite which makes itself up from an XML file.
 * 
 * Let's say there is a class, named MyComposite which holds a composite, coded in XML.
 * The basic approach is to inherit composities's parent from MyComposite and override
 * MyComposite's getXmlData function. The function returns XMLBased Composite definition.
 * 
 *  So typically to use XMLBasedConposite the following code appears in the MyComposite's constructor:
 *  
 *   super(parent, style);
 *  
 *  In addition there appears something like this:
 *  
 *   protected String getXmlData() {
 *    StringBuilder result = new StringBuilder();
 *            result
 *                .append(XMLBuilder.XML_HEADER)
 *                .append("<definition>")
 *                .append("    <element type="Label" text="Hello" name="lblGreeting" />")
 *                .append("    <element type="Check" text="Sample check button" name="chkCheck" value="true" />")
 *                .append("</definition>");
 *    return result.toString();
 *    }
 */
public abstract class XMLBasedComposite extends Composite {
    private static final String MSG_PREFIX = "XMLBasedComposite.";
    private Map<String, ElementPerformer> elementPerformers = new HashMap<String, ElementPerformer>();
    /**
     * Holds controls in creation order, with each parent before its children; dispose walks it
     * backwards.
     */
    private java.util.List<Control> controls;

    /**
     * Constructor. The constructor performs the composite creation.
     * 
     * Errors during the creation (incorrect XML definition, absent file and so on)
     * are not thrown; an error area is shown instead.
     * 
     * @param parent 
     * @param style 
     */
    public XMLBasedComposite(Composite parent, int style) {
        // Performers and the list must exist before createArea, which runs inside this
        // constructor. Overrides of getXmlData, getXmlFile and initElementPerformers therefore run
        // before subclass fields are initialised.
        super(parent, style);
        initElementPerformers();
        controls = new ArrayList<Control>();
        createArea();
    }

    /**
     * Returns the controls that have been created. Useful for additional and customizable
     * inits
     * 
     * @return Array of controls
     */
    public Control[] getControls() {
        return controls.toArray(new Control[controls.size()]);
    }
    
    /**
     * Returns an XML definition for the area, the form definition
     * 
     * @return - XML as text
     */
    protected String getXmlData() throws IOException, CoreException {
        // to override by descendants
        return null;
    }

    /**
     * Returns a file with an XML definition
     * 
     * @return - XML definition as file
     * @throws IOException 
     * @throws CoreException 
     */
    protected File getXmlFile() throws IOException, CoreException {
        // to override by descendants
        return null;
    }
    
    /**
     * Returns a document from either XML data (text), or from an XML file.
     * What will be called (the data or the file) is determined by what returns first
     * 
     * @return - XML Document
     * @throws ParserConfigurationException 
     * @throws SAXException 
     * @throws IOException 
     * @throws CoreException 
     * @throws RuntimeException 
     */
    public Document getDocument() throws ParserConfigurationException, SAXException, IOException, CoreException {
        // XML data takes precedence; the file is asked for only when the data is null. With
        // neither, the RuntimeException ends up in the error area.
        DocumentBuilder builder = XMLBuilder.newDocumentBuilder();
        // Trying to receive data and create document from it
        String data = getXmlData();
        if (data != null) {
            return builder.parse(new InputSource(new StringReader(data)));
        }
        // Trying to receive a file and create a document from it
        File file = getXmlFile();
        if (file != null) {
            return builder.parse(file);
        } else {
            throw new RuntimeException(Messages.getString(MSG_PREFIX+"error.internal.undef-data"));
        }
    }
      
    /**
     * Fills XML element performers map with default values
     */
    protected void initElementPerformers() {
        addElementPerformer("Label", new LabelElementPerformer());
        addElementPerformer("Check", new CheckElementPerformer());
        addElementPerformer("Group", new GroupElementPerformer());
        
        addElementPerformer("TabFolder", new TabFolderElementPerformer());
        addElementPerformer("TabItem", new TabItemElementPerformer());
        
    }
    
    /**
     * Adds an element performer to the element performer, which is responsible
     * for an individual element processing
     * 
     * @param type
     * @param elementPerformer
     */
    protected void addElementPerformer(String type, ElementPerformer elementPerformer) {
        // Registering a type again replaces its performer.
        elementPerformers.put(type, elementPerformer);
    }
    
    /**
     * A missing "cols" attribute gives one column, and columns are equal width. A non-numeric
     * value throws NumberFormatException, which createArea turns into the error area.
     */
    protected void initLayout(Composite composite, Node element) throws InitAreaException {
        String cols = Util.getAttribute(element, "cols", false);
        int numColumns = cols == null? 1: Integer.valueOf(cols).intValue();
        GridLayout gridLayout = new GridLayout(numColumns, true);
        gridLayout.marginHeight = 7;
        gridLayout.marginWidth = 7;
        gridLayout.verticalSpacing = 7;
        gridLayout.horizontalSpacing = 7;
        composite.setLayout(gridLayout);        
        composite.setLayoutData(new GridData(SWT.FILL, 
                SWT.FILL, 
                true,
                true));
    }


    
    /**
     * Any Throwable leads to the error area. Controls created before the failure stay, and the
     * error label is added after them.
     */
    protected void createArea() {
        try {
            Document doc = getDocument();
            performElement(this, doc, doc.getDocumentElement());
        } catch (Throwable th) {
            createErrorArea(th);
        }
    }


    /**
     * Creates the area which explains the init area error to the user
     * 
     * @param th The error object
     */
    protected void createErrorArea(Throwable th) {
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = 7;
        gridLayout.marginWidth = 7;
        gridLayout.verticalSpacing = 7;
        gridLayout.horizontalSpacing = 7;
        gridLayout.numColumns = 1;
        this.setLayout(gridLayout);
        this.setLayoutData(new GridData(SWT.FILL, 
                SWT.FILL, 
                true,
                false
                ));
        Label errorLabel = new Label(this, SWT.NONE);
        errorLabel.setText(Messages.getString(MSG_PREFIX+"error.create.area", 
                new String[] {
                    th.getMessage()
                })
            );
        
    }

    
    /**
     * Processes an individual element, including sub-elements, hierarchically
     * 
     * @param parent
     * @param doc
     * @param parentElement - Element to process
     * @throws InitAreaException
     */
    protected void performElement(Composite parent, Document doc, Node parentElement) throws InitAreaException {
        // Each composite takes its layout from its own element, so "cols" applies per level. Only
        // child elements named "element" are built; text and comment nodes are skipped.
        initLayout(parent, parentElement);
        NodeList elements = parentElement.getChildNodes();
        for (int index = 0; index < elements.getLength(); index++) {
            Node element = elements.item(index);
            if (element.getNodeType() == Node.ELEMENT_NODE && 
                "element".equalsIgnoreCase(element.getNodeName())) {
                
                String type = Util.getAttribute(element, "type");
                
                ElementPerformer elementPerformer = elementPerformers.get(type);
                if (elementPerformer == null) {
                    // One unknown type aborts the whole creation.
                    throw Util.createInitAreaException("error.element.unknown-type", new String[] {type});
                }
                Control ctrl = elementPerformer.perform(element, parent);
                controls.add(ctrl);
                
                // Any control that is a Composite, such as a Group or TabFolder, gets its
                // element's children built inside it.
                if (ctrl instanceof org.eclipse.swt.widgets.Composite) {
                    performElement((Composite) ctrl, doc, element);
                }
            }
        }
    }
    
    @Override
    public void dispose() {
        // Reverse order disposes children before their parents.
        for (int index = controls.size() - 1; index >= 0; index--) {
            Control control = controls.get(index);
            if (control != null)
                control.dispose();
        }
        controls.clear();
        super.dispose();
    }

}
