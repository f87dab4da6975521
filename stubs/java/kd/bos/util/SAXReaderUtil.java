// Stand-in for the platform: hands out an XML reader with external entities off.
package kd.bos.util;

import org.dom4j.io.SAXReader;

public class SAXReaderUtil {
	public static SAXReader getSAXReader() {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return reader;
	}
}
