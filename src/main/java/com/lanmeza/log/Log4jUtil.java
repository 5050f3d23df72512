package com.lanmeza.log;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.xml.Log4jEntityResolver;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helpers for the log file that a log4j XML configuration writes to.
 */
public class Log4jUtil {

	/**
	 * Returns the File param of the first appender that has one, with ${...} system properties
	 * replaced as log4j does; <code>null</code> when no appender names a file.
	 */
	public static String getLogFilePathFromXml(InputStream inStream) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// log4j.dtd is read from the log4j jar, not from the network.
		builder.setEntityResolver(new Log4jEntityResolver());

		NodeList params = builder.parse(inStream).getElementsByTagName("param");
		for (int i = 0; i < params.getLength(); i++) {
			Element param = (Element) params.item(i);
			if ("appender".equals(param.getParentNode().getNodeName()) && "File".equalsIgnoreCase(param.getAttribute("name"))) {
				return OptionConverter.substVars(param.getAttribute("value"), System.getProperties());
			}
		}
		return null;
	}

	/**
	 * Empties the log file; does nothing for a null path or a missing file.
	 */
	public static void clearLog(String logFilePath) {
		if (logFilePath == null || !new File(logFilePath).isFile()) {
			return;
		}
		try {
			FileUtils.write(new File(logFilePath), "", "UTF-8", false);
		} catch (Exception e) {
			throw new RuntimeException("Failed to clear log file [" + logFilePath + "]", e);
		}
	}
}
