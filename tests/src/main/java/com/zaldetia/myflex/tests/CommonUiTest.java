/*
 * Tests the shared UI library by building real SWT widgets, editors and views, and checking what
 * they show and store. The bodies that need widgets are passed to Ui.call. Each one creates a
 * Shell, opens an editor or shows a view, and disposes, closes or hides it in a finally block.
 * SiteData, SiteBlock and SitePage form one chain: the page gets the SiteData form from the
 * collection given to setConfig, wraps it in a block of two string editors, and the first test
 * types into those editors to check validation and the stored values. waitForPage runs the event
 * loop for the browser tests until a page has loaded.
 */
package com.zaldetia.myflex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldetia.myflex.common.ui.action.ShortcutAction;
import com.zaldetia.myflex.common.ui.blocks.Default;
import com.zaldetia.myflex.common.ui.blocks.FieldEditorsBlock;
import com.zaldetia.myflex.common.ui.blocks.Form;
import com.zaldetia.myflex.common.ui.blocks.FormsCollection;
import com.zaldetia.myflex.common.ui.blocks.MyFlexPage;
import com.zaldetia.myflex.common.ui.blocks.Validators;
import com.zaldetia.myflex.common.ui.control.swf.SWFControl;
import com.zaldetia.myflex.common.ui.control.xmlbased.XMLBasedComposite;
import com.zaldetia.myflex.common.ui.view.FlexView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

/** The common UI library (com.zaldetia.myflex.common.ui) as the other MyFlex plug-ins use it. */
public class CommonUiTest {

	/** A form's data. */
	public interface SiteData {
		/**
		 * A fresh form returns these defaults before anything is set: "Flex" for the name and 8080
		 * for the port.
		 */
		@Default("Flex")
		String getName();
		void setName(String name);
		@Default("8080")
		int getPort();
		void setPort(int port);
		String getUrl();
		void setUrl(String url);
		/**
		 * The char and java.sql.Date properties are checked by the second test; an unset char
		 * reads as 0.
		 */
		char getSeparator();
		void setSeparator(char separator);
		java.sql.Date getSince();
		void setSince(java.sql.Date since);
	}

	/**
	 * Keeps its two editors in fields so the test can set their values directly. Each editor's
	 * name matches the SiteData property it edits.
	 */
	static class SiteBlock extends FieldEditorsBlock<SiteData> {
		StringFieldEditor name;
		StringFieldEditor url;

		SiteBlock(Form<SiteData> form) {
			super("Site", form);
		}

		public FieldEditor[] createFieldEditors() {
			name = new StringFieldEditor("name", "Name", getParent());
			url = new StringFieldEditor("url", "URL", getParent());
			return new FieldEditor[] { name, url };
		}
	}

	static class SitePage extends MyFlexPage {
		SiteBlock block;

		SitePage() {
			super("SitePage", "Site", GRID);
			noDefaultAndApplyButton();
		}

		/**
		 * The form comes from the collection passed to setConfig, so the block edits the same Form
		 * object the test holds and checks.
		 */
		protected void createFieldEditors() {
			block = new SiteBlock(getForm(SiteData.class));
			addBlock(block);
		}
	}

	/** Waits in the UI thread until the browser shows the page. */
	static void waitForPage(Browser browser, String urlEnd) {
		// Runs the display's event loop for at most 20 seconds, stopping once the URL ends with
		// urlEnd and the text contains a closing body tag. On timeout it returns without failing,
		// and the caller's assertions on the URL or text catch it. readAndDispatch returns false
		// when no event is waiting, and sleep then blocks until the next one.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
				&& !(browser.getUrl().endsWith(urlEnd) && browser.getText().contains("</body>"));) {
			if (!browser.getDisplay().readAndDispatch()) {
				browser.getDisplay().sleep();
			}
		}
	}

	@Test
	public void formGivesDefaultsStoresLoadsAndItsBlockOfFieldEditorsEditsAndValidatesIt() throws Exception {
		final FormsCollection forms = new FormsCollection();
		final Form<SiteData> form = forms.getForm(SiteData.class);
		// The validator ignores its result argument. The page's later messages, such as "Name is
		// empty" and "URL is not URL with HTTP protocol: ...", come from these two checks with the
		// labels given here.
		form.addValidator((data, result) -> {
			Validators.checkNotEmpty("Name", data.getName());
			Validators.checkHttpUrl("URL", data.getUrl());
		});
		assertEquals("Flex", form.getData().getName());
		assertEquals(8080, form.getData().getPort());

		final SitePage page = new SitePage();
		// The collection must be set before createControl so that createFieldEditors finds the
		// form that already holds the validator.
		page.setConfig(forms);
		Ui.call(() -> {
			final Shell shell = new Shell();
			try {
				page.createControl(shell);
				// Right after creation the URL is empty, so the page shows the empty check's
				// message and cannot be completed.
				assertEquals("URL is empty", page.getErrorMessage());
				assertFalse(page.isPageComplete());
				// A URL with another scheme fails the HTTP check, and the message quotes the
				// value.
				page.block.url.setStringValue("ftp://localhost/app");
				assertEquals("URL is not URL with HTTP protocol: \"ftp://localhost/app\"", page.getErrorMessage());
				// A valid value reaches the form's data at once, without an OK press, and clears
				// the error.
				page.block.url.setStringValue("http://localhost:8080/app");
				assertEquals("http://localhost:8080/app", form.getData().getUrl());
				assertNull(page.getErrorMessage());
				assertTrue(page.isPageComplete());
				// Clearing the name fails the not-empty check. The empty name is what the store
				// below writes.
				page.block.name.setStringValue("");
				assertEquals("Name is empty", page.getErrorMessage());
			} finally {
				shell.dispose();
			}
			return null;
		});
		final File file = File.createTempFile("site", ".properties");
		// The shell is already disposed here, but the form still holds the last edited values: the
		// HTTP URL and an empty name.
		form.store(file, "site");
		// A second Form loads the stored file. Its name is "" rather than the default "Flex", so a
		// stored empty value wins over @Default.
		final SiteData loaded = new Form<SiteData>(SiteData.class, file).getData();
		assertEquals("http://localhost:8080/app", loaded.getUrl());
		assertEquals("", loaded.getName());
	}

	@Test
	public void formDataGoesInSetsAndGivesItsCharAndSqlDateProperties() throws Exception {
		// A form built from the interface alone, with no file, gives data that holds only defaults
		// and what is set on it.
		final SiteData data = new Form<SiteData>(SiteData.class).getData();
		assertEquals(0, data.getSeparator());
		data.setSince(java.sql.Date.valueOf("2008-03-01"));
		assertEquals(java.sql.Date.valueOf("2008-03-01"), data.getSince());
		// Data from two separate forms gives a set of two members that still finds data, so the
		// data objects' hashCode and equals work for hash lookups.
		final Set<SiteData> set = new HashSet<SiteData>(Arrays.asList(data, new Form<SiteData>(SiteData.class).getData()));
		assertEquals(2, set.size());
		assertTrue(set.contains(data));
		assertTrue(data.equals(data));
	}

	@Test
	public void shortcutActionInsertsItsLinesAtTheCaretWithTheLineIndentation() throws Exception {
		// In "  class Dao {\n    int x;\n}\n", offset 13 is the end of the first line (indent 2)
		// and offset 24 is the end of the second line (indent 4).
		final IFile file = CoreUtilitiesTest.project("Shortcut", "Dao.java", "  class Dao {\n    int x;\n}\n").getFile("Dao.java");
		// The action gets its lines to insert and its plug-in from these two overrides.
		final ShortcutAction action = new ShortcutAction() {
			protected String[] getText() {
				return new String[] { "a();", "b();" };
			}
			protected Plugin getPlugin() {
				return com.zaldetia.myflex.common.internal.Activator.getDefault();
			}
		};
		final String text = Ui.call(() -> {
			final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// The file opens in the default text editor. It is closed without saving in the
			// finally block, so the file in the project stays unchanged.
			final ITextEditor editor = (ITextEditor) IDE.openEditor(page, file, "org.eclipse.ui.DefaultTextEditor");
			try {
				// Inserting at 24 first keeps offset 13 valid for the second insertion, because
				// text added after an offset does not shift it.
				editor.getSelectionProvider().setSelection(new TextSelection(24, 0));
				// The action argument is null; the insertion point comes from the editor's
				// selection set just before.
				action.run(null);
				editor.getSelectionProvider().setSelection(new TextSelection(13, 0));
				action.run(null);
				return editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
			} finally {
				page.closeEditor(editor, false);
			}
		});
		// Each insertion starts a new line after the caret's line and indents every line like that
		// line: two spaces after the class line and four after the field line.
		assertEquals("  class Dao {\n  a();\n  b();\n    int x;\n    a();\n    b();\n}\n", text);
	}

	@Test
	public void swfControlShowsTheWrapperPageOfTheSwfAndFlexViewShowsAUrl() throws Exception {
		// An empty temporary file is enough. The checks concern only the page built around it,
		// which is named like the .swf but ends in .html.
		final File swf = File.createTempFile("Main", ".swf");
		final String page = Ui.call(() -> {
			final Shell shell = new Shell();
			shell.setLayout(new FillLayout());
			try {
				final SWFControl control = new SWFControl(shell, 0);
				control.play(swf);
				waitForPage(control, ".html");
				// The URL and text are joined into one string, so both asserts and their failure
				// messages can use it.
				return control.getUrl() + "\n" + control.getText();
			} finally {
				shell.dispose();
			}
		});
		// The wrapper page is loaded from a local file and named after the .swf.
		assertTrue(page, page.startsWith("file:") && page.contains(swf.getName().replace(".swf", ".html")));
		// The page embeds the file by its file URI with the flash MIME type.
		assertTrue(page, page.contains("application/x-shockwave-flash") && page.contains(swf.toURI().toString()));

		final File html = File.createTempFile("flex", ".html");
		Files.write(html.toPath(), "<html><body>Flex page</body></html>".getBytes("UTF-8"));
		final String shown = Ui.call(() -> {
			final IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			final FlexView view = (FlexView) workbenchPage.showView("com.zaldetia.myflex.tests.flexView");
			try {
				view.play(html.toURI().toString());
				// The Browser is looked up in the view's shell because FlexView is used here only
				// through play.
				final Browser browser = Ui.find(view.getSite().getShell(), Browser.class, null);
				waitForPage(browser, html.getName());
				return browser.getText();
			} finally {
				// Hiding the view in finally keeps it from staying open for other tests.
				workbenchPage.hideView(view);
			}
		});
		assertTrue(shown, shown.contains("Flex page"));
	}

	@Test
	public void swfControlReloadsANotFoundPageASecondLater() throws Exception {
		final File html = File.createTempFile("missing", ".html");
		// The zero margin and the 500px block link make the link cover the top of the page, so the
		// point (300, 200) of the 600×400 shell falls on the link.
		Files.write(html.toPath(), "<html><body style=\"margin:0\"><a href=\"404.htm\" style=\"display:block;height:500px\">Not found</a></body></html>".getBytes("UTF-8"));
		// This is a one-element array so the anonymous subclass can write to it. It stays 0 until
		// refresh is called, which the loop below checks.
		final long[] refreshed = new long[1];
		final long waited = Ui.call(() -> {
			final Shell shell = new Shell();
			shell.setLayout(new FillLayout());
			shell.setBounds(0, 0, 600, 400);
			try {
				// Overriding refresh records the time the control tries to reload instead of
				// reloading.
				final SWFControl control = new SWFControl(shell, 0) {
					public void refresh() {
						refreshed[0] = System.currentTimeMillis();
					}
				};
				// Opening the shell with fixed bounds gives the control a real size and screen
				// position for the posted mouse event.
				shell.open();
				control.setUrl(html.toURI().toString());
				waitForPage(control, html.getName());
				// Display.post takes display coordinates, so the point in the control is converted
				// first.
				final Point center = control.toDisplay(300, 200);
				final Event move = new Event();
				move.type = SWT.MouseMove;
				move.x = center.x;
				move.y = center.y;
				final long start = System.currentTimeMillis();
				control.getDisplay().post(move);
				// Runs the event loop until refresh has been recorded or 20 seconds have passed.
				for (long end = start + 20000; refreshed[0] == 0 && System.currentTimeMillis() < end;) {
					if (!control.getDisplay().readAndDispatch()) {
						control.getDisplay().sleep();
					}
				}
				// This is the time in milliseconds from posting the move to the refresh. A refresh
				// at start + 1200 gives 1200 and passes; one at start + 300 gives 300 and fails
				// the 1000 ms minimum.
				return refreshed[0] - start;
			} finally {
				shell.dispose();
			}
		});
		// The non-zero check tells a timeout apart from a real refresh, because on timeout waited
		// would be 0 minus start.
		assertTrue(String.valueOf(waited), refreshed[0] != 0 && waited >= 1000);
	}

	@Test
	public void xmlBasedCompositeBuildsTheDescribedControlsAndShowsADefinitionError() throws Exception {
		final String built = Ui.call(() -> {
			final Shell shell = new Shell();
			try {
				// The definition nests TabFolder, TabItem, Group, Label and Check, and getControls
				// returns five entries. The test checks indices 0, 2, 3 and 4; index 1 is not
				// checked.
				final XMLBasedComposite composite = new XMLBasedComposite(shell, 0) {
					protected String getXmlData() {
						return "<definition><element type=\"TabFolder\"><element type=\"TabItem\" text=\"General\">"
								+ "<element type=\"Group\" text=\"Options\" cols=\"2\"><element type=\"Label\" text=\"Hello\"/>"
								+ "<element type=\"Check\" text=\"Enabled\" value=\"true\"/></element></element></element></definition>";
					}
				};
				final Control[] controls = composite.getControls();
				assertEquals(5, controls.length);
				assertTrue(controls[0] instanceof TabFolder);
				assertEquals("General", ((TabFolder) controls[0]).getItem(0).getText());
				assertEquals("Options", ((Group) controls[2]).getText());
				assertEquals("Hello", ((Label) controls[3]).getText());
				// value="true" on a Check element gives a selected button.
				assertTrue(((Button) controls[4]).getSelection());

				// An unknown element type does not throw from the constructor. The composite's
				// first child is instead a Label holding the error text checked below.
				final XMLBasedComposite broken = new XMLBasedComposite(shell, 0) {
					protected String getXmlData() {
						return "<definition><element type=\"Slider\"/></definition>";
					}
				};
				return ((Label) broken.getChildren()[0]).getText();
			} finally {
				shell.dispose();
			}
		});
		assertEquals("The area cannot be created: Wrong XML definition: Unknown element type \"Slider\".", built);
	}
}
