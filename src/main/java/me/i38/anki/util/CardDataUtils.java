/*
 * Small helpers around card data: text and URL emptiness checks, building a map from key and
 * value pairs, and reading a book's card settings (font size, theme, transparency and the like),
 * which BookActivity keeps in the book map itself.
 */
package me.i38.anki.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class CardDataUtils {

	/**
	 * Only null and the empty string are empty, so a template filter of "0" is kept.
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/**
	 * True unless the text is an http or https URL.
	 */
	public static boolean isEmptyUrl(String url) {
		return isEmpty(url) || !url.matches("(?i)https?://.+");
	}

	/**
	 * Takes alternating keys and values, e.g. mapOf("key", key, "device", id), and keeps their
	 * order. Keys are turned into strings.
	 */
	public static Map<String, Object> mapOf(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * Returns the book map itself, or an empty map for a missing book.
	 */
	public static Map<String, Object> getCardConfig(Map<String, Object> book) {
		return MapUtils.toMap(book);
	}
}
