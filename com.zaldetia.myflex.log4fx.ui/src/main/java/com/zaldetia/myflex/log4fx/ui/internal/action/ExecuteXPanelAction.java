/*
 * Launches a file bundled with this plug-in as an external process when the contributed object
 * action runs. The run method queues work on the SWT display thread, which resolves the bundle
 * entry to a local path and hands that path to the runtime. An IOException is written to the
 * plug-in log instead of being thrown.
 */
package com.zaldetia.myflex.log4fx.ui.internal.action;

import com.zaldetia.myflex.log4fx.ui.internal.Activator;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.osgi.framework.Bundle;

public class ExecuteXPanelAction implements IObjectActionDelegate {

	private static String XPANEL_PATH = "export/XPanel.com";
	
	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	@Override
	public void run(IAction action) {
		// asyncExec returns at once, so run finishes before the process is started.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					Bundle bundle = Activator.getDefault().getBundle();
					URL url = FileLocator.resolve(bundle.getEntry(XPANEL_PATH));
					Runtime runtime = Runtime.getRuntime();
					// The resolved path is the whole command line, with no arguments.
					runtime.exec(new String[] { url.getPath() });
				} catch (IOException exeption){
					IStatus status = 
						new Status(IStatus.ERROR, 
									   "com.zaldetia.myflex.log4fx.ui",
									   1,
									   exeption.getMessage(),
									   null);
					Activator.getDefault().getLog().log(status);					
				}
			}
		});

	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

}
