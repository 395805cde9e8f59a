/*
 * Checks two writers used by the Clear Data Builder facet. DataSourceXMLBuilder fills each server
 * type's context.xsl template with the connection data and writes META-INF/context.xml. The test
 * reads back the Resource element's attributes. ChannelsXmlModifier adds channel references to a
 * service's default channels. It runs twice over two service files, one without default channels
 * and one that already has some.
 */
package com.zaldetia.myflex.cdb.core.internal.facets;

import static org.junit.Assert.assertEquals;

import com.zaldetia.myflex.cdb.core.DatabaseConnectionData;
import com.zaldetia.myflex.cdb.core.ServerTypeEnum;
import com.zaldetia.myflex.common.ui.blocks.Form;
import com.zaldetia.myflex.misc.xml.XMLBuilder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The files the Clear Data Builder facet writes into the web application. */
public class DeploymentFilesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Document parse(File file) throws Exception {
		return XMLBuilder.newDocumentBuilder().parse(file);
	}

	@Test
	public void dataSourceFileOfEveryServerHoldsTheEnteredValuesEscaped() throws Exception {
		// The data comes from a Form, so any field not set below keeps the form's value.
		Form<DatabaseConnectionData> form = new Form<DatabaseConnectionData>(DatabaseConnectionData.class);
		DatabaseConnectionData data = form.getData();
		data.setDriver("org.postgresql.Driver");
		data.setUrl("jdbc:postgresql://localhost:5432/cdb?ssl=false&connectTimeout=5");
		// The password and the URL hold XML special characters, which must come back intact after
		// escaping and parsing.
		data.setPassword("a<\"b&c");
		for (ServerTypeEnum serverType : ServerTypeEnum.values()) {
			File context = new File(folder.getRoot(), serverType.getLiteral() + "/META-INF/context.xml");
			// Templates are read from resources/servers relative to the working directory, one
			// folder for each server type's literal.
			new DataSourceXMLBuilder(new File("resources/servers/" + serverType.getLiteral() + "/context.xsl"), context,
					new DatabaseConnectionData[] { data }).build(null);

			Element resource = (Element) parse(context).getElementsByTagName("Resource").item(0);
			// Neither the pool name nor the user name is set above, so both come from values
			// outside this test.
			assertEquals("jdbc/<pool name>", resource.getAttribute("name"));
			assertEquals("org.postgresql.Driver", resource.getAttribute("driverClassName"));
			assertEquals("jdbc:postgresql://localhost:5432/cdb?ssl=false&connectTimeout=5", resource.getAttribute("url"));
			assertEquals("dba", resource.getAttribute("username"));
			assertEquals("a<\"b&c", resource.getAttribute("password"));
		}
	}

	@Test
	public void channelsAreAddedToTheServiceOnceWhetherItHasDefaultChannelsOrNot() throws Exception {
		File remoting = folder.newFile("remoting-config.xml");
		Files.write(remoting.toPath(), "<service id=\"remoting-service\"><adapters/></service>".getBytes("UTF-8"));
		File dataManagement = folder.newFile("data-management-config.xml");
		Files.write(dataManagement.toPath(), ("<service id=\"data-service\"><default-channels><channel ref=\"my-rtmp\"/>"
				+ "</default-channels></service>").getBytes("UTF-8"));
		// Running both modifiers twice shows that a channel already present is not added again.
		for (int i = 0; i < 2; i++) {
			new ChannelsXmlModifier(remoting, new String[] { "my-amf" }).modify();
			new ChannelsXmlModifier(dataManagement, new String[] { "my-polling-amf" }).modify();
		}

		NodeList channels = parse(remoting).getElementsByTagName("channel");
		assertEquals(1, channels.getLength());
		// A service without default channels gets a default-channels element holding the one
		// channel.
		assertEquals("default-channels", channels.item(0).getParentNode().getNodeName());
		assertEquals("my-amf", ((Element) channels.item(0)).getAttribute("ref"));
		channels = parse(dataManagement).getElementsByTagName("channel");
		assertEquals(2, channels.getLength());
		// The new channel comes first, ahead of the existing my-rtmp.
		assertEquals("my-polling-amf my-rtmp", ((Element) channels.item(0)).getAttribute("ref") + " "
				+ ((Element) channels.item(1)).getAttribute("ref"));
	}
}
