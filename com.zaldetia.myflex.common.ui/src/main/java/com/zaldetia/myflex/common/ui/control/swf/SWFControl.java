/*
 * An SWT Browser that shows an SWF file, either through a local preview file or, when a deployment
 * mapping and server URL are set, through the server. play maps the file's absolute path against
 * path to a location under webDeployment, asks SWFPreviewHandler for a preview file, and loads a
 * URL built from serverUrl or from that preview. A status listener registered in the constructor
 * reloads the page after a pause whenever the status text mentions a 404 or 503 page.
 * setDeployment and setServerUrl must be called before play for the server route to be taken.
 */
package com.zaldetia.myflex.common.ui.control.swf;

import com.zaldetia.myflex.common.ui.util.SWFPreviewHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Allows to view SWF-files
 */

public class SWFControl extends Browser {
    
    private String serverUrl;
    
    private String webDeployment;
    private String path;

    /**
     * Built by the field initializer, which runs before the constructor body, so it is ready to
     * register there.
     */
    BrowserStatusListener listener = new BrowserStatusListener(this);
        
    public SWFControl(Composite parent, int style) {
        super(parent, style);
        
        this.addStatusTextListener(listener);
    }

    
    /**
     * Strips prefix by path segments rather than characters, then drops the device and makes the
     * rest absolute; for example c:/tests/a/b.swf with prefix c:/tests becomes /a/b.swf. When
     * prefix does not match, source comes back unchanged, and play treats that as no match.
     */
    private String removePathPrefix(String source, String prefix) {
        IPath sourcePath = new Path(source);
        IPath prefixPath = new Path(prefix);
        
        if(prefixPath.isPrefixOf(sourcePath)) {
            int startSegment = sourcePath.matchingFirstSegments(prefixPath);
            IPath resultPath = sourcePath.removeFirstSegments(startSegment);
            source = resultPath.setDevice("").makeAbsolute().toString();
        }
        
        return source;
    }
    public boolean play(File swfFile) throws IOException {
        String htmlFileName = null;
        File htmlFile = null;
        
        // Both deployment values are needed; otherwise htmlFile stays null and only the local
        // preview can be used.
        if (webDeployment != null && path != null) {
            htmlFileName = removePathPrefix(swfFile.getAbsolutePath(), path);   // path and webDeployment are in the same order, like this: c:/tests <-> c:/flex_deploy/tests 
            
            // An unchanged result means the SWF file does not lie under path, so no deployment
            // file is chosen.
            if (!htmlFileName.equals(swfFile.getAbsolutePath())) {
                htmlFile = new File(webDeployment + "/" + htmlFileName);
            }
        }
        
        SWFPreviewHandler preview = new SWFPreviewHandler(swfFile, htmlFile);

        File resultFile = preview.getPreviewFile();
        
        URL url;
        // The server is used only when a deployment mapping matched; otherwise a file URL is built
        // from the preview file's absolute path.
        if (serverUrl != null && htmlFile != null) 
            url = new URL(serverUrl + "/" + htmlFileName); // consider that already htmlFileName contains slash before 
        else 
            url = new URL("file", "", resultFile.getAbsolutePath());

        // Returns the result of Browser.setUrl, which reports whether the load could be started.
        return this.setUrl(url.toString());
    }
    
    
    /**
     * SWT refuses subclasses of its widgets unless checkSubclass is overridden; this empty
     * override lets this Browser subclass be constructed.
     */
    protected void checkSubclass() {
        // remove restriction to check subclass
    }

    /**
     * returns this Browser's base server URL
     * 
     * @return base server URL for this Browser's content
     */
    public String getServerUrl() {
        return serverUrl;
    }


    /**
     * set the server URL used as a base for viewing server-based content
     * 
     * @param serverUrl base server URL 
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * path is the local root, and webDeployment is the root under which the same relative paths
     * are deployed; play uses the server route only when both are non-null.
     */
    public void setDeployment(String webDeployment, String path) {
        this.webDeployment = webDeployment;
        this.path = path;
    }
    
    // for play function
    class BrowserStatusListener implements StatusTextListener {
        SWFControl _control;
        
        public BrowserStatusListener(SWFControl control) {
            _control = control;
        }

        public void changed(StatusTextEvent event) {
            System.out.println("status changed:" + event.text + ":" + _control.getUrl() );
            
            // A status naming a 404 or 503 page triggers a reload after a one-second pause, which
            // blocks the thread delivering the event; an interrupted sleep is ignored and the
            // refresh still happens.
            if (event.text.indexOf("404.htm")>=0 || event.text.indexOf("503.htm")>=0 ) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    
                }
                _control.refresh();
            }

        }
        
    }
}
