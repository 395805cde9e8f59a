/*
 * Shows web content in an Eclipse view through an SWT browser, which subclasses may supply by
 * overriding createBrowser. createPartControl must run first: it creates the browser and attaches
 * a status listener that, when the status text mentions 404.htm or 503.htm, waits one second and
 * reloads the page.
 */
package com.zaldetia.myflex.common.ui.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class FlexView extends ViewPart {

	private Browser browser = null;
	BrowserStatusListener listener;				
	
	public FlexView() {
	}
	@Override
	public void createPartControl(Composite parent) {
		browser = createBrowser(parent);
		listener = new BrowserStatusListener(browser);
		browser.addStatusTextListener(listener);
	}
	
	protected Browser createBrowser(Composite parent) {
		return new Browser(parent, SWT.NONE);
	}

	
	protected Browser getBrowser() {
		return browser;
	}
	
	@Override
	public void setFocus() {
		browser.setFocus();
	}
	
	@Override
	public void dispose() {
		browser.dispose();
		// With the field cleared after disposal, later calls to play or setFocus throw
		// NullPointerException rather than reaching a disposed widget.
		browser = null;
		super.dispose();
	}
	
	public void play(String url) {
		browser.setUrl(url);
	}
	
	class BrowserStatusListener implements StatusTextListener {
		Browser _control;
		
		public BrowserStatusListener(Browser control) {
			_control = control;
		}

		public void changed(StatusTextEvent event) {
			System.out.println("status changed:" + event.text +":" + _control.getUrl());
			// on an error page, pause briefly and then reload
			if(event.text.indexOf("404.htm") >= 0 || event.text.indexOf("503.htm") >= 0){
				try {
					Thread.sleep(1000L);
				} catch (Exception ex) {}
				_control.refresh();
			}
			
		}
	}	
		
}
