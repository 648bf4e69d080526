package pl.edu.sybeto.unicore.accounting.commons.utils;

public class StringUtils {

	/**
	 * True for null or an empty string.
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

}
