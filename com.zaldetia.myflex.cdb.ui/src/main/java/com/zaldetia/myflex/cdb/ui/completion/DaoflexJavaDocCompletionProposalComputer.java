/*
 * Supplies Javadoc content-assist proposals for daoflex tags and their parameters, only in Java
 * editors whose project has the cdb core nature. It takes the identifier prefix at the caret and
 * proposes every tag and every parameter that starts with it. The character just before the prefix
 * decides whether an '@' is added or replaced. The tag arrays and the parameter arrays are read by
 * a shared index, so each group must keep the same length and order.
 */
package com.zaldetia.myflex.cdb.ui.completion;

import com.zaldetia.myflex.cdb.ui.internal.Activator;
import com.zaldetia.myflex.core.MyFlexException;
import com.zaldetia.myflex.util.Natures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposalComputer;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;

/**
 * 
 * Content assist for daoflex javadoc tags and their parameters
 *
 */
public class DaoflexJavaDocCompletionProposalComputer implements IJavaCompletionProposalComputer {
	
	private static final String[] DAOFLEX_TAGS = new String[] {
			"daoflex:sql", "daoflex:webservice", "daoflex:param"};

	/**
	 * The name entry inserts two lines, name= and then a continuation Javadoc line with value=,
	 * while the display text shows name=value.
	 */
	private static final String[] DAOFLEX_PARAMS = new String[] {
			"pool=", "sql=", "name=\n * value=", "procedure=", "function=", "keyColumns=", "updateTable=", "tag=" };

	private static final String[] DAOFLEX_PARAMS_DISPLAY = new String[] {
			"pool=", "sql=", "name=value", "procedure=", "function=", "keyColumns=", "updateTable=", "tag=" };

	private static final String[] DAOFLEX_TAGS_INFO = new String[] {
		"daoflex:sql", "daoflex:webservice", "daoflex:param"};

	private static final String[] DAOFLEX_PARAMS_INFO = new String[] {
			"pool=", "sql=", "name=value", "procedure=", "function=", "keyColumns=", "updateTable=", "tag=" };
	
	public List<ICompletionProposal> computeCompletionProposals(ContentAssistInvocationContext context, IProgressMonitor monitor) {
		if (context instanceof JavaContentAssistInvocationContext) 
		{
			final JavaContentAssistInvocationContext javaContext = (JavaContentAssistInvocationContext) context;
			final ICompilationUnit cu = javaContext.getCompilationUnit();
			// Without a compilation unit there is nothing to complete.
			if (cu == null) {
				return Collections.emptyList();
			}

			try 
			{
				// Projects without the nature get no proposals; a failed nature check is logged
				// and treated the same way.
				if (!Natures.hasNature(javaContext.getProject().getProject(), "com.zaldetia.myflex.cdb.core.nature")) {
					return Collections.emptyList();
				}
			}
			catch (MyFlexException e)
			{
				Activator.getDefault().getLog().log(e.getStatus());
				return Collections.emptyList();
			}

			int invcOffset = javaContext.getInvocationOffset();
			int offset      = invcOffset;
		    int length      = 0;
		    
			final List<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
			final ISharedImages sharedImages = JavaUI.getSharedImages();
			sharedImages.getImage(ISharedImages.IMG_OBJS_JAVADOCTAG);
			String prefix = "";
			try
			{
				prefix = javaContext.computeIdentifierPrefix().toString();
				for (int j = 0; j < DAOFLEX_TAGS.length; j++) {
					// An empty prefix matches every tag.
					if (DAOFLEX_TAGS[j].startsWith(prefix)) {
						String currReplacment = DAOFLEX_TAGS[j].substring(prefix.length());
						// Example: prefix dao typed after '@' at caret 20 reads char 16, which is
						// '@', so flex:sql is inserted at 20 with length 0. Without the '@',
						// @daoflex:sql replaces the 3-character prefix from offset 17.
						char ch = javaContext.getDocument().getChar(offset - prefix.length() - 1);
						if (ch != '@')
							currReplacment = "@" + prefix + currReplacment;
						result.add(new CompletionProposal(currReplacment, ch != '@' ? offset - prefix.length() : offset, ch != '@' ? prefix.length() : length, currReplacment.length(), sharedImages.getImage(ISharedImages.IMG_OBJS_JAVADOCTAG), DAOFLEX_TAGS[j], null, DAOFLEX_TAGS_INFO[j]));
					}
				}
				for (int j = 0; j < DAOFLEX_PARAMS.length; j++) 
				{
					if (DAOFLEX_PARAMS[j].startsWith(prefix)) 
					{
						// Reset on each match because an earlier match may have moved offset and
						// length.
						length	= 0;
						offset	= invcOffset;
						String currReplacment = DAOFLEX_PARAMS[j].substring(prefix.length());
						char ch = javaContext.getDocument().getChar(offset - prefix.length() - 1);
						// Example: @po with the caret at 20 gives offset 17 and length 3, so pool=
						// replaces @po and the '@' is dropped.
						if (ch == '@'){
							currReplacment = prefix + currReplacment;
							offset = offset - prefix.length() - 1;
							length = prefix.length() + 1;
						}
							
						
						// The cursor ends after the inserted text; parameters have no image.
						result.add(new CompletionProposal(currReplacment, offset, length, currReplacment.length(), null, DAOFLEX_PARAMS_DISPLAY[j], null, DAOFLEX_PARAMS_INFO[j]));
					}
				}
			return result;
			}
			catch (BadLocationException x) {
				// ignore
			}
		} 
		// Also reached when the character lookup falls before the document start, for example an
		// empty prefix at offset 0, which discards any proposals already built.
		return Collections.emptyList();
	}

	/**
	 * No context information is offered; both branches return an empty list.
	 */
	public List<IContextInformation> computeContextInformation(ContentAssistInvocationContext context, IProgressMonitor monitor)
	{
		if (context instanceof JavaContentAssistInvocationContext)
		{
			return new ArrayList<IContextInformation>();
		}
		
		return Collections.emptyList();
	}

	/**
	 * Null reports no error for the session.
	 */
	public String getErrorMessage() {
		return null;
	}

	public void sessionEnded() {
	}

	public void sessionStarted() {
	}
}
