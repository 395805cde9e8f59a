/*
 * Applies the bundled XSL templates from the templates folder to hand-built FlexMetadata documents
 * and compares the generated build text. transform() runs one template with MAIN_APP set to Main,
 * and master() assembles the input document from the parts each test varies. Whitespace between
 * tags is removed from the output, so the assertions can compare compact strings.
 */
package com.zaldetia.myflex.fx2ant.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/** The bundled templates on flex2ant-master.xml documents as the builders hand them over. */
public class TemplatesTest {

	static String transform(String template, String master) throws Exception {
		// The relative path resolves against the working directory, so the tests must run from the
		// project folder that holds templates.
		final Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new File("templates", template)));
		transformer.setParameter("MAIN_APP", "Main");
		final StringWriter out = new StringWriter();
		transformer.transform(new StreamSource(new StringReader(master)), new StreamResult(out));
		// Only whitespace between a closing > and the next < is dropped. Whitespace inside text or
		// attribute values stays as generated.
		return out.toString().replaceAll(">\\s+<", "><");
	}

	/**
	 * The arguments are inserted verbatim. compilerAttributes go into the compiler start tag,
	 * libraryPath follows the fixed source path entry shared, libProperties follows
	 * actionScriptProperties, and libraries fill CompilerLibraries.
	 */
	static String master(String compilerAttributes, String libraryPath, String libraries, String libProperties) {
		return "<FlexMetadata><actionScriptProperties mainApplicationPath=\"Main.mxml\">"
				+ "<compiler sourceFolderPath=\"src\" outputFolderPath=\"bin\" " + compilerAttributes + ">"
				+ "<compilerSourcePath><compilerSourcePathEntry kind=\"1\" linkType=\"1\" path=\"shared\"/></compilerSourcePath>"
				+ libraryPath + "</compiler></actionScriptProperties>" + libProperties
				+ "<CompilerLibraries>" + libraries + "</CompilerLibraries><ProjectInfo name=\"P\" FLEX_SDK=\"/sdk\"/></FlexMetadata>";
	}

	@Test
	public void mxmlcGetsEachLibraryByItsOwnOrTheDefaultLinkType() throws Exception {
		// useApolloConfig="true" is expected to yield +configname=air. The SDK library marked
		// External becomes an external path, and the one without LinkType a plain path. In
		// libraryPath, a.swc with linkType 1 is linked in, and b.swc and libs fall back to the
		// default type 2, which is external. c.swc with linkType 3 and an rslUrl becomes
		// "c.swc,c.swf". a.swc appears only once.
		final String build = transform("flex2ant-build.xsl", master("useApolloConfig=\"true\"",
				"<libraryPath defaultLinkType=\"2\">"
						+ "<libraryPathEntry kind=\"3\" linkType=\"1\" path=\"a.swc\"/>"
						+ "<libraryPathEntry kind=\"3\" linkType=\"3\" useDefaultLinkType=\"true\" path=\"b.swc\"/>"
						+ "<libraryPathEntry kind=\"1\" path=\"libs\"/>"
						+ "<libraryPathEntry kind=\"3\" linkType=\"3\" path=\"c.swc\" rslUrl=\"c.swf\"/></libraryPath>",
				"<Library Type=\"SDK\" LinkType=\"External\" Path=\"${PROJECT_FRAMEWORKS}/libs/x.swc\"/>"
						+ "<Library Type=\"SDK\" Path=\"${PROJECT_FRAMEWORKS}/libs/y.swc\"/>"
						+ "<Library Type=\"File\" LinkType=\"Internal\" Path=\"a.swc\"/>", ""));
		assertTrue(build, build.contains("<arg value=\"+configname=air\"/><arg value=\"-source-path+=${src.dir}\"/><arg value=\"-source-path+=shared\"/>"
				+ "<arg value=\"-external-library-path+=${PROJECT_FRAMEWORKS}/libs/x.swc\"/>"
				+ "<arg value=\"-library-path+=${PROJECT_FRAMEWORKS}/libs/y.swc\"/>"
				+ "<arg value=\"-library-path+=a.swc\"/>"
				+ "<arg value=\"-external-library-path+=b.swc\"/>"
				+ "<arg value=\"-external-library-path+=libs\"/>"
				+ "<arg value=\"-runtime-shared-library-path+=c.swc,c.swf\"/>"));
		// Every option must come as a separate arg value, never as an arg line.
		assertFalse(build, build.contains("<arg line="));
	}

	@Test
	public void libraryConfigSplitsLibrariesByLinkTypeAndIncludesAllSourcesWhenAsked() throws Exception {
		// The expected config keeps the Internal File library as library-path and puts the RSL
		// library and the Path entry under external-library-path. The Internal SDK library is
		// absent. includeAllClasses="true" yields include-sources over src, the classEntry a.B
		// does not appear, and the namespace manifest is kept.
		final String config = transform("lib2ant-flex-config.xsl", master("", "<libraryPath defaultLinkType=\"2\"/>",
				"<Library Type=\"SDK\" LinkType=\"Internal\" AbsPath=\"/sdk/frameworks/libs/x.swc\"/>"
						+ "<Library Type=\"File\" LinkType=\"Internal\" AbsPath=\"/p/a.swc\"/>"
						+ "<Library Type=\"File\" LinkType=\"RSL\" AbsPath=\"/p/b.swc\"/>"
						+ "<Library Type=\"Path\" AbsPath=\"/p/libs\"/>",
				"<flexLibProperties includeAllClasses=\"true\"><includeClasses><classEntry path=\"a.B\"/></includeClasses>"
						+ "<namespaceManifests><namespaceManifestEntry manifest=\"manifest.xml\" namespace=\"http://p\"/></namespaceManifests>"
						+ "</flexLibProperties>"));
		// trim() drops surrounding whitespace that the whitespace collapse in transform does not
		// reach.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><flex-config><compiler>"
				+ "<source-path append=\"true\"><path-element>src</path-element><path-element>shared</path-element></source-path>"
				+ "<library-path append=\"true\"><path-element>/p/a.swc</path-element></library-path>"
				+ "<external-library-path append=\"true\"><path-element>/p/b.swc</path-element><path-element>/p/libs</path-element></external-library-path>"
				+ "<namespaces><namespace><uri>http://p</uri><manifest>manifest.xml</manifest></namespace></namespaces>"
				+ "</compiler><include-sources><path-element>src</path-element></include-sources></flex-config>", config.trim());
	}
}
