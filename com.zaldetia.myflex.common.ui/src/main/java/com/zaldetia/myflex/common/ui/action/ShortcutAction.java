/*
 * Inserts the lines from getText at the caret of the active editor, each on a new line with the
 * caret line's indent, then moves the caret near the end of the insertion. doRun looks up the
 * editor, document, selection provider and text selection in that order. A null or non-text result
 * ends in a NullPointerException that is ignored, while a bad offset becomes a CoreException for
 * run to report.
 */
package com.zaldetia.myflex.common.ui.action;

import org.eclipse.ui.texteditor.DocumentProviderRegistry;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.IDocumentProvider;

public abstract class ShortcutAction extends LicenseCheckAction
{

	public void doRun(IAction action) throws CoreException
	{
		IEditorPart targetEditor = null;
		try
		{
			targetEditor = getTargetEditor();
			IDocument doc = getDocument(targetEditor);
			ISelectionProvider selectionProvider = getSelectionProvider(targetEditor);
			ITextSelection textSelection = getTextSelection(selectionProvider);

			int selLine = textSelection.getStartLine();
			int selOffset = textSelection.getOffset();
			// start of the current line; the first line has no previous line
			int stOffset = selLine > 0 ? doc.getLineOffset(selLine - 1) + doc.getLineLength(selLine - 1) : 0;

			// Example: the previous line starts at offset 10 and is 6 long including its
			// delimiter, so stOffset is 16; with the caret at 23, this reads the seven characters
			// before the caret.
			String spaces = doc.get(stOffset, selOffset - stOffset);

			// Keeps only the leading whitespace: for "    foo" the loop stops at 'f' and spaces
			// becomes four blanks, while an all-blank prefix is kept whole.
			for (int i = 0; i < spaces.length(); i++)
			{
				if (! Character.isWhitespace(spaces.charAt(i)))
				{
					spaces = spaces.substring(0, i);
					break;
				}
			}

			String toReplace = "";
			String[] text = getText();
			// Each element gets its own newline and indent, so {"a","b"} with a four-blank indent
			// gives "\n    a\n    b"; an empty array inserts nothing.
			for (int i = 0; i < text.length; i++)
			{
				toReplace += ("\n" + spaces);
				toReplace += text[i];
			}

			int replaceOffset = selOffset;
			doc.replace(replaceOffset, 0, toReplace);
			
			// The caret goes three characters before the end of the inserted text; in the example
			// above, 23 plus length 12 minus 3 gives 32.
			TextSelection newsel = new TextSelection(doc, replaceOffset + toReplace.length() - 3, 0);  
			selectionProvider.setSelection(newsel);
		} catch (NullPointerException e)
		{
			return; // Ignore silently
		} catch (CoreException cex)
		{
			throw cex;
		} catch (BadLocationException ble)
		{
			IStatus status = new Status(IStatus.ERROR,
					getPlugin().getBundle().getSymbolicName(),
					IStatus.OK,
					"Can't insert template", 
					ble); 
			throw new CoreException(status); 
		}
	}

	protected ISelectionProvider getSelectionProvider(IEditorPart targetEditor)
			throws NullPointerException, CoreException
	{
		return targetEditor.getEditorSite().getSelectionProvider();
	}

	protected ITextSelection getTextSelection(ISelectionProvider selectionProvider)
			throws NullPointerException, CoreException
	{
		ISelection sel = selectionProvider.getSelection();
		if (! (sel instanceof ITextSelection))
		{
			throw new NullPointerException("Selection is not instance of ITextSelection");
		}
		return (ITextSelection) sel;
	}

	protected IEditorPart getTargetEditor() throws NullPointerException, CoreException
	{
		try
		{
			IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow();
			IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
 			return activePage.getActiveEditor();
		} catch (NullPointerException npe)
		{
			// A missing window or page gives null, and getDocument then throws the
			// NullPointerException that doRun ignores.
			return null;
		}
	} 


	protected IDocument getDocument(IEditorPart targetEditor) throws NullPointerException,
			CoreException
	{
		IEditorInput editorInput = targetEditor.getEditorInput();
		IDocumentProvider docProvider = DocumentProviderRegistry.getDefault().getDocumentProvider(editorInput);
		// If the provider has no document for this input yet, connecting the input makes one
		// available for the second lookup.
		IDocument result = docProvider.getDocument(editorInput);
		if (result == null)
		{
			docProvider.connect(editorInput);
			result = docProvider.getDocument(editorInput);
		}  

		return result;
	} 


	protected abstract String[] getText();

}
