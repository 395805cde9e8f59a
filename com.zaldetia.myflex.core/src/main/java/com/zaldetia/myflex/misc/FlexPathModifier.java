/*
 * Edits the libraryPath list in a project's .actionScriptProperties file through XMLModifier. It
 * uses one prebuilt libraryPathEntry element for the given path and matches existing entries by
 * their path attribute. After each modify the project is refreshed, closed and reopened.
 */
package com.zaldetia.myflex.misc;

import com.zaldetia.myflex.common.internal.Activator;
import com.zaldetia.myflex.misc.xml.XMLBuilder;
import com.zaldetia.myflex.misc.xml.XMLModifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class FlexPathModifier extends XMLModifier {
    
    private IProject project;

    /**
     * Populates modifier with project and path to insert
     * @param project
     * @param libPath
     */
    public FlexPathModifier(IProject project, String libPath){
    
        // The file must exist in the project, because the result of findMember is dereferenced
        // without a null check.
        super(project.findMember(".actionScriptProperties").getLocation().toFile(),
                "libraryPath", "libraryPathEntry", null);
        this.setValues(createValues(libPath));
        
        this.project = project;
    }
    
    /**
     * Builds the entry by parsing a small XML string rather than creating DOM nodes. Any failure
     * is rethrown as a RuntimeException that carries only the message.
     */
    protected List<Node> createValues(final String libPath){
        
        try{
            
            final DocumentBuilder builder = XMLBuilder.newDocumentBuilder();
            String data = 
                "<libraryPathEntry kind=\"3\" linkType=\"1\" path=\"{0}\"></libraryPathEntry>";
            // The path is escaped first, so quotes, ampersands or < in it cannot break the
            // attribute.
            data = MessageFormat.format(data, escapeAttribute(libPath));
            final Document doc = 
                builder.parse(new ByteArrayInputStream(data.getBytes("UTF-8")));
            
            return getValues(doc, "libraryPathEntry");
        }
        catch(Exception ex){
            throw new RuntimeException(
                "Internal error: " + ex.getMessage());
        }       
        
    }

    /**
     * Replaces & first so the entities added afterwards are not escaped again; for example a&"b
     * becomes a&amp;&quot;b. null passes through.
     */
    private static String escapeAttribute(final String value){
        if (value == null){
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * Entries match when their path attributes are equal after normalization through Path. So
     * spellings that Path reduces to the same string, such as libs//a.swc and libs/a.swc, count as
     * one entry.
     */
    @Override
    protected boolean equalsElement(Node node1, Node node2) {
        
        String checkAttrValue = getAttrValue(node1, "path");
        
        String osPath = new Path(checkAttrValue).toString();
        if (osPath != null && osPath.equals(new Path(getAttrValue(node2, "path")).toString())){
            return true;
        }
        else{
            return false;
        }        
    }
    
    /**
     * The refresh and the close/reopen run whether or not super.modify throws. Their failures are
     * only logged, so they never replace the modify result or exception.
     */
    @Override
    public boolean modify(int opType) throws TransformerException,
            SAXException, IOException {
        try{
            return super.modify(opType);
        }finally{
        	try{
            	project.refreshLocal(IResource.DEPTH_INFINITE, null);
            	project.close(null);
            	project.open(null);
            } catch (CoreException e){
                Activator.getDefault().getLog().log(e.getStatus());
            }            
        }        
    }    
}
