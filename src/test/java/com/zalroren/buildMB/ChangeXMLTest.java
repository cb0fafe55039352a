/*
 * Tests run ChangeXML.main end to end against a messagebroker.ini and web.xml in a temporary
 * folder. Each test writes the ini under a broker folder's config directory and a minimal web.xml,
 * then passes both paths to the tool. The first test reads the rewritten web.xml back with XPath.
 * The second expects a RuntimeException instead.
 */
package com.zalroren.buildMB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ChangeXMLTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void addsServletsForSoapAppsAndFilterOnlyWhenWSEngineIsUsed() throws Exception {
		// The ini mixes trailing "! remark" text and spaces around "=", and the expected values
		// show both are ignored. BatchApp uses JMS, so it gets no servlet even with
		// UseWSEngine=Yes.
		File webXml = run("[Business Domain]\n"
				+ "AppRegistryKey_1=BatchApp\n"
				+ "AppRegistryKey_2=OrderApp ! remark\n"
				+ "AppRegistryKey_3 = StockApp\n"
				+ "[BatchApp]\nTransportInUse=JMS\nUseWSEngine=Yes\n"
				+ "[OrderApp] ! remark\nTransportInUse=SOAP\nUseWSEngine=Yes\nURLPattern=/order/*\n"
				+ "[StockApp]\nTransportInUse = SOAP\nUseWSEngine = No\nURLPattern = /stock/*\n");

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(webXml);
		assertEquals(List.of("WebServiceServlet1", "WebServiceServlet2"), texts(doc, "servlet/servlet-name"));
		assertEquals(List.of("OrderApp", "StockApp"), texts(doc, "servlet/init-param/param-value"));
		// The two servlets are numbered 2 and 3 in ini order.
		assertEquals(List.of("2", "3"), texts(doc, "servlet/load-on-startup"));
		assertEquals(List.of("/order/*", "/stock/*"), texts(doc, "servlet-mapping/url-pattern"));
		// Of the SOAP apps, only OrderApp has UseWSEngine=Yes, so it alone gets a filter, reusing
		// its servlet's name.
		assertEquals(List.of("WebServiceServlet1"), texts(doc, "filter/filter-name"));
		assertEquals(List.of("OrderApp"), texts(doc, "filter/init-param/param-value"));
		assertEquals(List.of("/order/*"), texts(doc, "filter-mapping/url-pattern"));
	}

	@Test
	public void failsWhenAnAppSectionLacksAKeyThatALaterSectionHas() throws Exception {
		// OrderApp has no URLPattern line, while the later StockApp section does.
		assertThrows(RuntimeException.class, () -> run("[Business Domain]\n"
				+ "AppRegistryKey_1=OrderApp\nAppRegistryKey_2=StockApp\n"
				+ "[OrderApp]\nTransportInUse=SOAP\nUseWSEngine=Yes\n"
				+ "[StockApp]\nTransportInUse=SOAP\nUseWSEngine=No\nURLPattern=/stock/*\n"));
	}

	/** Runs the tool on the given ini and a minimal web.xml, and returns the web.xml. */
	private File run(String ini) throws Exception {
		// newFolder fails if "mb" already exists, so run can be called only once per test.
		File mbDir = tmp.newFolder("mb");
		new File(mbDir, "config").mkdir();
		Files.writeString(new File(mbDir, "config/messagebroker.ini").toPath(), ini);
		File webXml = tmp.newFile("web.xml");
		Files.writeString(webXml.toPath(), "<web-app><display-name>x</display-name></web-app>");
		ChangeXML.main(new String[] { mbDir.getPath(), webXml.getPath() });
		return webXml;
	}

	private static List<String> texts(Document doc, String path) throws Exception {
		// The path is relative to the web-app root. Matches come back as text in document order,
		// or as an empty list when nothing matches.
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
				.evaluate("/web-app/" + path, doc, XPathConstants.NODESET);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			texts.add(nodes.item(i).getTextContent());
		}
		return texts;
	}
}
