/*
 * A workbench view that shows an HTML page shipped inside this plugin's bundle in an embedded SWT
 * browser. `createPartControl` builds the browser and then loads the page. `dispose` releases the
 * browser before the view itself.
 */
package com.zaldetia.myflex.log4fx.ui.internal.view;

import com.zaldetia.myflex.log4fx.ui.internal.Activator;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.Bundle;

public class LoggerView extends ViewPart {
	
	Browser swfControl = null;
	
	public static final String VIEW_ID = "com.zaldetia.myflex.log4fx.ui.logView";
	
	@Override
	public void createPartControl(Composite parent) {
		swfControl = new Browser(parent, SWT.NONE);
		play();
	}

	@Override
	public void setFocus() {

	}

	@Override
	public void dispose() {
		
		swfControl.dispose();
		super.dispose();
	}

	
	private void play() {
		try {
			Bundle bundle = Activator.getDefault().getBundle();
			// `FileLocator.resolve` turns the bundle-internal entry URL into one the browser can
			// open. On `IOException` the trace is printed and the browser stays empty.
			URL url = FileLocator.resolve(bundle.getEntry("export/LocalConnectionLogReceiver_html_.html"));
			swfControl.setUrl(url.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
}
