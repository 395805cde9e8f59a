/*
 * Reads the path attributes of libraryPathEntry elements from a project's .actionScriptProperties
 * file and turns them into usable paths. getLibraryPath parses the file through extractPaths, then
 * processes each entry in three steps. updatePath resolves a leading /Project/ prefix to that
 * project's location, ${NAME} workspace path variables are replaced with their absolute values,
 * and {locale} becomes en_US. Entries come back in file order.
 */
package com.zaldetia.myflex.misc;

import com.zaldetia.myflex.common.internal.Messages;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Extracts library paths from the libraryPathEntry elements
 * of a Flex project's .actionScriptProperties file.
 *
 */
public class FlexPathExtractor {
    
    /**
     * Fixed locale, so {locale} always becomes en_US, whatever the platform default is.
     */
    private static final Locale locale = new Locale("en", "US");
    private IProject flexProject;
 
    /**
     * Populates FlexPathExtractor with flex project
     * @param flexProject
     */
    public FlexPathExtractor(IProject flexProject){
        this.flexProject = flexProject;
    }
    
    protected String[] extractPaths(final File file) 
    throws SAXException, IOException, ParserConfigurationException {
        final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // Do not resolve external entities or DTDs
        builder.setEntityResolver(new EntityResolver(){
            public InputSource resolveEntity(String publicId, String systemId){
                return new InputSource(new StringReader(""));
            }
        });
        return extractPaths(builder.parse(file));
    }

 
    /**
     * Walks actionScriptProperties > compiler > libraryPath and collects the path attribute of
     * each libraryPathEntry child. A missing level or a different root name yields an empty array.
     */
    protected String[] extractPaths(Document document) {
        // Only the document's first child node is checked as the root element.
        final Node root = document.getChildNodes().item(0);
        Node compilerNode;
        Node libraryPathNode;
        final ArrayList<String> result = new ArrayList<String>();

        if (root.getNodeName().equals("actionScriptProperties")) 
        if ((compilerNode = getChildByName(root, "compiler")) != null)
        if ((libraryPathNode = getChildByName(compilerNode, "libraryPath")) != null)
        {
            for (Node child = libraryPathNode.getFirstChild(); 
                child != null; 
                child = child.getNextSibling())
            if (child.getNodeName().equals("libraryPathEntry"))
            {
                Node pathAttribute = child.getAttributes().getNamedItem("path");
                if (pathAttribute != null){
                    String path = pathAttribute.getNodeValue();
                    // A whitespace-only path is skipped; non-blank paths are kept as written,
                    // without trimming.
                    if (!path.trim().equals("")){
                        result.add(pathAttribute.getNodeValue());
                    }
                }
            }           
        }
        
        return result.toArray(new String[result.size()]);
    }
    
    /**
     * Returns the first child with the given node name, or null. The node must have at least one
     * child, since its first child is dereferenced directly.
     */
    private static Node getChildByName(Node node, String name) {
        Node child;
        if ((child = node.getFirstChild()).getNodeName().equals(name)) 
            return child;
        do {
            if ((child = child.getNextSibling()) == null) 
                return null;
        } while (!child.getNodeName().equals(name));
        return child;
    }
    
    public List<String> getLibraryPath() throws Exception{        
        String[] libraryPaths;
        List<String> result = new ArrayList<String>();
        
        // Without a project there is nothing to read, and the list is empty.
        if (flexProject == null)
            return result;
        
        libraryPaths = extractPaths(
                flexProject.findMember(".actionScriptProperties").getLocation().toFile());
        IPathVariableManager pMan = ResourcesPlugin.getWorkspace().getPathVariableManager();	
        String[] variableNames = pMan.getPathVariableNames();
        
        // Example: '/Lib/libs/{locale}/x.swc' becomes '<Lib location>/libs/en_US/x.swc'. The
        // project prefix is resolved before variables, so a path starting with ${NAME} is left to
        // the variable step.
        for (int i = 0; i < libraryPaths.length; i++) {
        	String tmpPath = libraryPaths[i];
            tmpPath = updatePath(tmpPath);
            for (int varIndex = 0; varIndex < variableNames.length; varIndex++) {
                String path = 
                    pMan.getValue(variableNames[varIndex]).makeAbsolute().toString();		  
                tmpPath = StringUtils.replace(
                    tmpPath, 
                    "${" + variableNames[varIndex] + "}", 
                        path);				
            }
            tmpPath = StringUtils.replace(
                tmpPath, 
                "{locale}", 
                locale.getLanguage() + "_" + locale.getCountry());
            result.add(tmpPath);
		}
        return result;
    }
    
    /**
     * Relative paths are returned unchanged. For a path starting with / or \, the text up to the
     * next separator of either kind names a workspace project, and the rest is appended to that
     * project's location. Example: '/Shared\bin/x.swc' splits at the backslash into project
     * 'Shared' and 'bin/x.swc'.
     */
    public String updatePath(String value) 
        throws CoreException{
        
        if (value.charAt(0) != '/' && value.charAt(0) != '\\') //$NON-NLS-1$
        {
            return value;
        }
        
        int pos = value.indexOf('/', 1);
        int posBack = value.indexOf('\\', 1);
        // Picks whichever separator comes first after index 0; pos <= 0 means no forward slash was
        // found.
        if (posBack > 0 && (posBack < pos || pos <= 0))
        {
            pos = posBack;
        }
        String projectName = value.substring(1, pos);
        String path = value.substring(pos + 1);
            
        final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();	
        IProject prj = root.getProject(projectName);
        if (prj == null){
            final IStatus status = new Status(
                    IStatus.ERROR,
                    "com.zaldetia.myflex.core",
                    1,
                    MessageFormat.format(Messages.FlexPathExtractor_errorProjectNotFound, projectName),
                    null);
            throw new CoreException(status);
        }
            
        final IPath location = prj.getLocation();
        // A project without a local location leaves the path as given.
        if (location == null){
            return value;
        }
         
        return prj.getLocation().toString() + "/" + path; //$NON-NLS-1$
    }    

}
