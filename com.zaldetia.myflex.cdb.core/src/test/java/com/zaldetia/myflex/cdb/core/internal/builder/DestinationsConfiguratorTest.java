/*
 * Builds a web application tree in a temporary folder and runs DestinationsConfigurator on the
 * remoting configuration. It then reads back the file-path of every destination-include. The run
 * is repeated, and a destination file is swapped, to check that the includes follow the .xml files
 * under WEB-INF/flex/daoflex/remoting-config. An include that was already in the file is kept.
 */
package com.zaldetia.myflex.cdb.core.internal.builder;

import static org.junit.Assert.assertEquals;

import com.zaldetia.myflex.misc.xml.XMLBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The builder's last step: the Flex configuration includes the destination files the generator wrote, and only those. */
public class DestinationsConfiguratorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Creates missing parent folders first, because the paths run several levels deep.
	 */
	private void write(String path, String text) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * Gathers the include paths into a TreeSet, so the assertions compare them in sorted order
	 * whatever their order in the file.
	 */
	private Set<String> includes() throws Exception {
		NodeList nodes = XMLBuilder.newDocumentBuilder().parse(new File(folder.getRoot(), "WEB-INF/flex/remoting-config.xml"))
				.getElementsByTagName("destination-include");
		Set<String> result = new TreeSet<String>();
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add(((Element) nodes.item(i)).getAttribute("file-path"));
		}
		return result;
	}

	@Test
	public void includesFollowTheGeneratedDestinationsAndKeepOtherIncludes() throws Exception {
		write("WEB-INF/flex/remoting-config.xml", "<service id=\"remoting-service\">"
				+ "<destination-include file-path=\"mine/Own.xml\"/></service>");
		write("WEB-INF/flex/daoflex/remoting-config/com/foo/Employee.xml", "<destination id=\"com.foo.Employee\"/>");
		// A file that is not .xml sits beside the destination and must not become an include.
		write("WEB-INF/flex/daoflex/remoting-config/com/foo/notes.txt", "not a destination");
		DestinationsConfigurator.configure(folder.getRoot(), DestinationsConfigurator.REMOTING_CONFIG);
		// A second run over an unchanged tree must give the same includes.
		DestinationsConfigurator.configure(folder.getRoot(), DestinationsConfigurator.REMOTING_CONFIG);
		// Paths are relative to WEB-INF/flex, and the hand-written include mine/Own.xml is still
		// there.
		assertEquals("[daoflex/remoting-config/com/foo/Employee.xml, mine/Own.xml]", includes().toString());

		// Deleting Employee.xml and adding Department.xml must replace its include on the next
		// run.
		new File(folder.getRoot(), "WEB-INF/flex/daoflex/remoting-config/com/foo/Employee.xml").delete();
		write("WEB-INF/flex/daoflex/remoting-config/com/foo/Department.xml", "<destination id=\"com.foo.Department\"/>");
		DestinationsConfigurator.configure(folder.getRoot(), DestinationsConfigurator.REMOTING_CONFIG);
		assertEquals("[daoflex/remoting-config/com/foo/Department.xml, mine/Own.xml]", includes().toString());
	}
}
