/*
 * Edits the entries of a project's .classpath file through XMLModifier. It uses one kind="lib"
 * classpathentry per given path and matches existing entries by path. After each modify the
 * project is refreshed, so the workspace sees the changed file.
 */
package com.zaldetia.myflex.misc;

import com.zaldetia.myflex.common.internal.Activator;
import com.zaldetia.myflex.misc.xml.XMLBuilder;
import com.zaldetia.myflex.misc.xml.XMLModifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Adds library paths to the .classpath file of a project.
 *
 */
public class JavaPathModifier extends XMLModifier {
    
    private IProject project;

    /**
     * Populates modifier with project and array of paths to insert
     * @param project
     * @param libPaths
     */
    public JavaPathModifier(final IProject project, final String[] libPaths)
    {    
        // findMember must find .classpath, because its result is dereferenced directly.
        super(project.findMember(".classpath").getLocation().toFile(),
                "classpath", "classpathentry", null);
        this.setValues(createValues(libPaths));
        
        this.project = project;
    }
    
    /**
     * Wraps all entries in one classpath element so a single parse yields every entry; an empty
     * array gives a classpath element with no entries. Failures become a RuntimeException that
     * carries only the message.
     */
    protected List<Node> createValues(final String[] libPaths)
    {
        try{
            
            final DocumentBuilder builder = XMLBuilder.newDocumentBuilder();
            final StringBuffer buffer = new StringBuffer();
            buffer.append("<classpath>");
            for(int i = 0; i < libPaths.length; i++){
                buffer.append("<classpathentry kind=\"lib\" path=\"");
                // Escaped so that a quote, & or < in a path keeps the attribute well-formed.
                buffer.append(escapeAttribute(libPaths[i]));
                buffer.append("\" />");
            }
            buffer.append("</classpath>");
            final Document doc = 
                builder.parse(new ByteArrayInputStream(buffer.toString().getBytes("UTF-8")));
            return getValues(doc, "classpathentry");
        }
        catch(Exception ex){
            throw new RuntimeException(
                "Internal error: " + ex.getMessage());
        }       
        
    }

    /**
     * Same escaping as for Flex entries: & first, then < and "; null passes through.
     */
    private static String escapeAttribute(final String value){
        if (value == null){
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * Compares the two path attributes as IPath values, so differences that Path normalizes away,
     * such as repeated slashes, do not make otherwise equal entries differ.
     */
    @Override
    protected boolean equalsElement(final Node node1, final Node node2)
    {    
        final String checkAttrValue = getAttrValue(node1, "path");
        final IPath osPath = new Path(checkAttrValue);
        if (osPath != null && osPath.equals(new Path(getAttrValue(node2, "path")))){
            return true;
        }
        else{
            return false;
        }        
    }
    
    /**
     * The refresh runs even when super.modify throws; a refresh failure is logged, not thrown.
     */
    @Override
    public boolean modify(int opType) throws TransformerException,
            SAXException, IOException {
        try{
            return super.modify(opType);
        }finally{
            try{
                project.refreshLocal(IResource.DEPTH_INFINITE, null);
            } catch (CoreException e){
                Activator.getDefault().getLog().log(e.getStatus());
            }
        }        
    }    
}
