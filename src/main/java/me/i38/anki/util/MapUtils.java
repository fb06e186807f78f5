/*
 * Lenient conversions for the loosely typed book maps. Values come from JSON (Integer, Long,
 * Double, String, Boolean, List, Map), from preferences (String for edit texts, Boolean, Integer)
 * or from code (int[]). Every getter returns its default when the value is null or can't be
 * converted.
 */
package me.i38.anki.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapUtils {

	public static String getString(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}

	/**
	 * Never null: a missing value gives an empty string.
	 */
	public static String toText(Object value) {
		return getString(value, "");
	}

	/**
	 * Numbers pass through and strings are parsed after trimming, so "12" (an intent action) and
	 * "13.0" both convert. Anything else gives null.
	 */
	private static Number parseNumber(Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof String) {
			String text = ((String) value).trim();
			try {
				return Long.valueOf(text);
			} catch (NumberFormatException e) {
				try {
					return Double.valueOf(text);
				} catch (NumberFormatException e2) {
					// not a number
				}
			}
		}
		return null;
	}

	public static int getInt(Object value, int defaultValue) {
		Number number = parseNumber(value);
		return number == null ? defaultValue : number.intValue();
	}

	public static int getInt(Object value) {
		return getInt(value, 0);
	}

	public static long getLong(Object value, long defaultValue) {
		Number number = parseNumber(value);
		return number == null ? defaultValue : number.longValue();
	}

	public static float getFloat(Object value, float defaultValue) {
		Number number = parseNumber(value);
		return number == null ? defaultValue : number.floatValue();
	}

	/**
	 * Accepts a Boolean or the strings true and false in any case.
	 */
	public static boolean getBoolean(Object value, boolean defaultValue) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if ("true".equalsIgnoreCase(String.valueOf(value))) {
			return true;
		}
		if ("false".equalsIgnoreCase(String.valueOf(value))) {
			return false;
		}
		return defaultValue;
	}

	public static boolean getBoolean(Object value) {
		return getBoolean(value, false);
	}

	/**
	 * True for null, an empty string, Boolean false and the number 0, so a switch that was never
	 * set or was turned off both count as empty. The string "0" is not empty.
	 */
	public static boolean isEmpty(Object value) {
		if (value instanceof Boolean) {
			return !(Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() == 0;
		}
		return value == null || value.toString().isEmpty();
	}

	/**
	 * Returns the map itself, not a copy, so edits land in the book data. Anything else gives a
	 * new empty map.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> toMap(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : new HashMap<String, Object>();
	}

	/**
	 * Returns the list itself, or a new empty list when the value is not a list.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static List<Map> toList(Object value) {
		return value instanceof List ? (List<Map>) value : new ArrayList<Map>();
	}

	/**
	 * An int[] is returned as is, and a JSON list is converted with defaultElement for entries
	 * that are not numbers. Anything else returns defaultValue, so callers pass a fresh array they
	 * may change.
	 */
	public static int[] toIntArray(Object value, int defaultElement, int[] defaultValue) {
		if (value instanceof int[]) {
			return (int[]) value;
		}
		if (value instanceof List) {
			List<?> list = (List<?>) value;
			int[] result = new int[list.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = getInt(list.get(i), defaultElement);
			}
			return result;
		}
		return defaultValue;
	}

	/**
	 * Puts the value, null included, and returns it.
	 */
	public static <T> T putValue(Map<String, Object> map, String key, T value) {
		map.put(key, value);
		return value;
	}

	/**
	 * Follows BookManager.renameBook's rules: a "/" becomes "_", and an empty name, "." or ".."
	 * give null so the caller falls back to a default name.
	 */
	public static String sanitizeName(String name) {
		if (name == null) {
			return null;
		}
		name = name.replace("/", "_");
		return name.isEmpty() || name.equals(".") || name.equals("..") ? null : name;
	}
}
