package com.norrinex.xmlsp;

/**
 * The framework's configuration: xmlsp.properties from the class path,
 * or the file named by -Dxmlsp.configuration.
 */
public class XmlspProperties extends SingletonProperties {

	/**
	 * Created when the class loads, reading the "xmlsp" configuration.
	 */
	private static XmlspProperties _instance = new XmlspProperties();

	private XmlspProperties() {
		super("xmlsp");
	}

	public static XmlspProperties getInstance() {
		return _instance;
	}
}
