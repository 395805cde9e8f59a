package com.zaldetia.myflex.tests;

import java.util.concurrent.Callable;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/** Runs test code in the workbench's UI thread. */
final class Ui {

	private Ui() {
	}

	static <T> T call(Callable<T> code) throws Exception {
		final Object[] result = new Object[2];
		display().syncExec(() -> {
			try {
				result[0] = code.call();
			} catch (Throwable e) {
				result[1] = e;
			}
		});
		if (result[1] instanceof Exception) {
			throw (Exception) result[1];
		}
		if (result[1] instanceof Error) {
			throw (Error) result[1];
		}
		@SuppressWarnings("unchecked")
		final T value = (T) result[0];
		return value;
	}

	static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	/** The first control of the class under the composite whose text is the given one. */
	static <T extends Control> T find(Composite composite, Class<T> type, String text) {
		for (Control child : composite.getChildren()) {
			if (type.isInstance(child) && (text == null || text.equals(child instanceof Button ? ((Button) child).getText() : null))) {
				return type.cast(child);
			}
			final T found = child instanceof Composite ? find((Composite) child, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** After the delay, hands the open dialogs one at a time, innermost first, to the closer, then closes them. */
	static void closeDialogsLater(int delay, java.util.function.Consumer<Dialog> closer) {
		display().timerExec(delay, () -> {
			for (Shell shell : display().getShells()) {
				if (!shell.isDisposed() && shell.isVisible() && shell.getData() instanceof Dialog && !hasDialog(shell)) {
					try {
						closer.accept((Dialog) shell.getData());
					} finally {
						((Dialog) shell.getData()).close();
					}
					closeDialogsLater(delay, closer);
					return;
				}
			}
		});
	}

	private static boolean hasDialog(Shell shell) {
		for (Shell child : shell.getShells()) {
			if (!child.isDisposed() && child.isVisible() && child.getData() instanceof Dialog) {
				return true;
			}
		}
		return false;
	}
}
