/*
 * Exercises the core plug-in's XML, path, template and Java-detection utilities on files in a
 * per-test temporary folder, with no running workbench. Each test writes its inputs through
 * file(), drives one utility, and reads the result back as UTF-8 with read(). Where a utility only
 * needs a project to report a location, dynamic proxies stand in for the workbench types.
 */
package com.zaldetia.myflex.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldetia.myflex.misc.xml.IncXMLModifier;
import com.zaldetia.myflex.misc.xml.XMLBuilder;
import com.zaldetia.myflex.misc.xml.XMLModifier;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file utilities of com.zaldetia.myflex.core that need no workbench. */
public class MiscTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so files written by
	 * one test never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the content as UTF-8 directly under the temporary folder. A name with a sub-path
	 * works only if its folders already exist, which is why javaPropertyTellsAJdkFromAJre creates
	 * jdk/lib before writing tools.jar.
	 */
	File file(String name, String content) throws Exception {
		final File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void xmlModifierAddsAnElementOnceAndRemovesIt() throws Exception {
		final File file = file("libs.xml", "<project><libs>\n<lib path=\"a.jar\"/>\n</libs></project>");
		// The modifier targets the lib children of the libs element in libs.xml, and takes its
		// values from the lib elements of the parsed new.xml document, here a single b.jar entry.
		final XMLModifier modifier = new XMLModifier(file, "libs", "lib",
				XMLBuilder.newDocumentBuilder().parse(file("new.xml", "<libs><lib path=\"b.jar\"/></libs>")), "lib") {
		};
		// The first add reports a change. The second returns false because b.jar is already there,
		// so an element is added only once, and a.jar survives next to it.
		assertTrue(modifier.modify(XMLModifier.ADD_OP_TYPE));
		assertFalse(modifier.modify(XMLModifier.ADD_OP_TYPE));
		assertTrue(read(file).contains("<lib path=\"a.jar\"/>"));
		assertTrue(read(file).contains("<lib path=\"b.jar\"/>"));
		// Removing reports a change and drops only the b.jar element that was added.
		assertTrue(modifier.modify(XMLModifier.REMOVE_OP_TYPE));
		assertFalse(read(file).contains("b.jar"));
	}

	@Test
	public void pathModifiersKeepNonAsciiLibraryPaths() throws Exception {
		// Each proxy answers every method call. The project returns member whatever it is asked,
		// and member returns the temporary folder as a Path, which is all the two modifiers'
		// constructors need here.
		final IResource member = (IResource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IResource.class },
				(proxy, method, args) -> new Path(folder.getRoot().getPath()));
		final IProject project = (IProject) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IProject.class },
				(proxy, method, args) -> member);
		// The ü must come through unchanged in the path attribute of the first generated value,
		// for both the Flex and the Java path modifier.
		assertEquals("/libs/B\u00fccher.swc",
				XMLModifier.getAttrValue(new FlexPathModifier(project, "/libs/B\u00fccher.swc").getValues().get(0), "path"));
		assertEquals("lib/B\u00fccher.jar",
				XMLModifier.getAttrValue(new JavaPathModifier(project, new String[] { "lib/B\u00fccher.jar" }).getValues().get(0), "path"));
	}

	@Test
	public void incXmlModifierMergesAFragmentOnceAndKeepsACopy() throws Exception {
		final File webXml = file("web.xml", "<web-app>\n<servlet><servlet-name>a</servlet-name></servlet>\n</web-app>");
		final File fragment = file("web.xml.inc", "<web-app><servlet><servlet-name>log</servlet-name></servlet>"
				+ "<listener><listener-class>Log</listener-class></listener></web-app>");
		final IncXMLModifier modifier = new IncXMLModifier(webXml, fragment, new String[] { "servlet-name", "listener-class" });
		// The copy is taken before modify, so it must still lack the log servlet afterwards. A
		// second modifier built the same way must find nothing left to merge, and the existing
		// servlet a must be kept.
		final File copy = modifier.createCopy();
		assertTrue(modifier.modify());
		assertFalse(new IncXMLModifier(webXml, fragment, new String[] { "servlet-name", "listener-class" }).modify());
		final String merged = read(webXml);
		assertTrue(merged, merged.contains("<servlet-name>a</servlet-name>"));
		assertTrue(merged, merged.contains("<servlet-name>log</servlet-name>"));
		assertTrue(merged, merged.contains("<listener-class>Log</listener-class>"));
		assertFalse(read(copy).contains("log"));
	}

	@Test
	public void xmlBuilderTransformsTheSourceWithItsStyleSheetAndParameters() throws Exception {
		final File xsl = file("app.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:output method=\"text\"/><xsl:param name=\"sdk\"/>"
				+ "<xsl:template match=\"/app\">main=<xsl:value-of select=\"@main\"/> sdk=<xsl:value-of select=\"$sdk\"/></xsl:template>"
				+ "</xsl:stylesheet>");
		final File dest = new File(folder.getRoot(), "out/build.properties");
		// The instance initializer sets the property sdk, which the stylesheet receives as its
		// parameter $sdk. The XML data supplies @main, giving "main=Main.mxml sdk=/opt/flex".
		final XMLBuilder builder = new XMLBuilder() {
			{
				getProperties().setProperty("sdk", "/opt/flex");
			}
			public IPath getDestFile() {
				return new Path(dest.getAbsolutePath());
			}
			protected String getXmlData() {
				return "<app main=\"Main.mxml\"/>";
			}
			protected URL getXSLFileUrl() throws java.io.IOException {
				return xsl.toURI().toURL();
			}
		};
		// dest lies in an out folder that does not exist yet, so the read below also checks that
		// build creates it.
		builder.build(null);
		assertEquals("main=Main.mxml sdk=/opt/flex", read(dest));
	}

	@Test
	public void templateTransformerCopiesAFileReplacingItsTokens() throws Exception {
		final File src = file("index.template.html", "<title>${title}</title>\n<embed src=\"${swf}.swf\"/>");
		final File dest = new File(folder.getRoot(), "index.html");
		// Only ${swf} is mapped. ${title} is copied verbatim, and the expected text ends with a
		// newline after the last line.
		new TemplateTransformer(src.getPath(), dest.getPath()).transform(Collections.singletonMap("${swf}", "Main"));
		assertEquals("<title>${title}</title>\n<embed src=\"Main.swf\"/>\n", read(dest));
	}

	@Test
	public void javaPropertyTellsAJdkFromAJre() throws Exception {
		// The jdk folder gets lib/tools.jar and the jre folder only an empty lib, so isJdk is
		// expected to tell them apart by that file.
		folder.newFolder("jdk", "lib");
		file("jdk/lib/tools.jar", "");
		folder.newFolder("jre", "lib");
		assertTrue(JavaProperty.getInstance().isJdk(new File(folder.getRoot(), "jdk").getPath()));
		assertFalse(JavaProperty.getInstance().isJdk(new File(folder.getRoot(), "jre").getPath()));
	}
}
