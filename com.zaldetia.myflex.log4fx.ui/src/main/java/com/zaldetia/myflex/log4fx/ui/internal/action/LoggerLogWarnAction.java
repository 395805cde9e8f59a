/*
 * Inserts a guarded warn-level logger call at the caret of the active text editor and places the
 * caret inside the empty message quotes. `run` walks from workbench to window, page, editor,
 * document and selection provider, and stops quietly at the first missing piece. It reads the text
 * between the start of the caret's line and the caret to decide whether the call goes in place or
 * on a new line with the same indentation.
 */
package com.zaldetia.myflex.log4fx.ui.internal.action;


import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class LoggerLogWarnAction implements IObjectActionDelegate {

	/**
	 * The caret placement in `run` relies on this literal ending in the three characters quote,
	 * parenthesis, semicolon, so that length minus 3 lands between the empty quotes.
	 */
	private static final String logString = new String("if (Log.isWarn()) logger.warn(\"\");");

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {

	}

	public void run(IAction action) {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null)
			return;
		IWorkbenchPage workbenchPage = window.getActivePage();
		if (workbenchPage == null)
			return;

		IEditorPart targetEditor = workbenchPage.getActiveEditor();
		if (targetEditor == null)
			return;

		IDocumentProvider docProvider = DocumentProviderRegistry.getDefault().getDocumentProvider(targetEditor.getEditorInput());
		if (docProvider == null)
			return;

		IDocument doc = docProvider.getDocument(targetEditor.getEditorInput());
		if (doc == null)
			return;

		int selLine = 0;
		int selOffset = 0;
		IEditorSite editorSite = targetEditor.getEditorSite();
		if (editorSite == null)
			return;

		ISelectionProvider selectionProvider = editorSite.getSelectionProvider();
		if (selectionProvider == null)
			return;

		ISelection sel = selectionProvider.getSelection();
		// Any selection that is not a text selection leaves the document untouched.
		if (sel instanceof ITextSelection) {
			ITextSelection textSelection = (ITextSelection) sel;
			selLine = textSelection.getStartLine();
			selOffset = textSelection.getOffset();
			try {
				String toReplace = "";
				int stOffset = selLine > 0 ? doc.getLineOffset(selLine - 1) + doc.getLineLength(selLine - 1) : 0;
				String spaces = doc.get(stOffset, selOffset - stOffset);
				boolean needDelimeter = false;
				// For a caret after `   foo();`, the first non-whitespace is at index 3, so
				// `spaces` becomes a newline plus three spaces. If only whitespace precedes the
				// caret, `needDelimeter` stays false and the call is inserted in place.
				for (int i = 0; i < spaces.length(); i++) {
					if (!Character.isWhitespace(spaces.charAt(i))) {
						spaces = "\n" + spaces.substring(0, i);
						needDelimeter = true;
						break;
					}
				}
				if (needDelimeter)
					toReplace += spaces;
				toReplace += logString;

				int replaceOffset = selOffset;
				doc.replace(replaceOffset, 0, toReplace);
				// A zero-length selection puts the caret right after the opening quote, ready for
				// the message text.
				TextSelection newsel = new TextSelection(doc, replaceOffset + toReplace.length() - 3, 0);
				selectionProvider.setSelection(newsel);
			} catch (BadLocationException e) {
				e.printStackTrace();
			} 
		}

	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

}
