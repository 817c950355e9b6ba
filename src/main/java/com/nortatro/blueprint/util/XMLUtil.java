/*
 * Extracts attribute values from an XML string using an XmlPullParser. Each start tag whose name
 * matches one of tagNames, ignoring case, contributes the non-empty values of the requested
 * attributes, which are also matched ignoring case. Values are returned in document order and in
 * the order of attrs within a tag. A parse error is logged, and the values gathered up to that
 * point are returned.
 */
package com.nortatro.blueprint.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import timber.log.Timber;

/**
 * Helpers for dealing with xml
 *
 */
public final class XMLUtil {

	/**
	 * FUNC: loops through the given xml using the given tag names to look for and returns all string values of the given attributes of the matching tags that have non-empty values of these attributes
	 */
	public static List<String> getMatchingValues(String xml, String[] tagNames, String[] attrs) {
		ArrayList<String> result = new ArrayList<>();
		try {
			XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
			XmlPullParser parser = xppf.newPullParser();
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					Map<String, String> attributes = getAttributesKeysLowerCase(parser);
					if (attributes != null && !attributes.isEmpty()) {
						String tagName = parser.getName();
						if (containsIgnoreCase(tagNames, tagName)) {
							String pathString;
							for (String attrName : attrs) {
								// Keys in the map were lowercased, so a requested name "SRC" finds
								// an attribute written as src or Src.
								pathString = attributes.get(attrName.toLowerCase());
								if (pathString != null && !pathString.isEmpty()) {
									result.add(pathString);
								}
							}
						}
					}
				}
				eventType = parser.next();
			}
		} catch (Exception ex) {
			Timber.e(ex, "getMatchingValues failed.");
		}
		return result;
	}

	private static boolean containsIgnoreCase(String[] arr, String str) {
		for (String s : arr) {
			if (s.equalsIgnoreCase(str)) {
				return true;
			}
		}
		return false;
	}

	private XMLUtil() {

	}

	private static Map<String, String> getAttributesKeysLowerCase(XmlPullParser parser) {
		Map<String, String> attrs = null;
		int attrCount = parser.getAttributeCount();
		// getAttributeCount returns -1 when the parser is not on a start tag, and null is returned
		// in that case.
		if (attrCount != -1) {
			attrs = new HashMap<>(attrCount);
			for (int i = 0; i < attrCount; i++) {
				// If two attribute names differ only by case, the later one overwrites the earlier
				// one in the map.
				attrs.put(parser.getAttributeName(i).toLowerCase(), parser.getAttributeValue(i));
			}
		}
		return attrs;
	}

}
