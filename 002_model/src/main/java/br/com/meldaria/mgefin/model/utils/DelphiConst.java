/*
 * Translates between named or "$"-prefixed colour and boolean constants and their other textual
 * forms. decode looks a name up in a map filled by reflection from the class's own fields, and
 * otherwise turns a "$" form with eight hex digits into a "0x" string. encode maps "true" and
 * "false" to "S" and "N", and decimal integers to the "$" form.
 */
package br.com.meldaria.mgefin.model.utils;

import com.meldaria.util.StringUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class DelphiConst {
	public final static String clBlack = "0x000000";
	public final static String clMaroon = "0x800000";
	public final static String clGreen = "0x008000";
	public final static String clOlive = "0x808000";
	public final static String clNavy = "0x000080";
	public final static String clPurple = "0x800080";
	public final static String clTeal = "0x008080";
	public final static String clGray = "0x808080";
	public final static String clSilver = "0xC0C0C0";
	public final static String clRed = "0xFF0000";
	public final static String clLime = "0x00FF00";
	public final static String clYellow = "0xFFFF00";
	public final static String clBlue = "0x0000FF";
	public final static String clFuchsia = "0xFF00FF";
	public final static String clAqua = "0x00FFFF";
	public final static String clLtGray = "0xC0C0C0";
	public final static String clDkGray = "0x808080";
	public final static String clWhite = "0xFFFFFF";
	public final static String clNone = "0xFFFFFFF"; 
	public final static String clWindow = "0xFFFFFF";
	public final static String S = "true";
	public final static String N = "false";
	private static Map constants = new HashMap();
	
	static {
		// Registers each declared field under its name, so a new public static String constant
		// becomes decodable with no other change.
		Field[] field = DelphiConst.class.getDeclaredFields();
		for (int i = 0; i < field.length; i++) {
			try {
				constants.put(field[i].getName(), field[i].get(null));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Names are matched exactly and case-sensitively; besides the colour names, S and N decode to
	 * "true" and "false". A null argument throws NullPointerException at the length check.
	 */
	public static String decode(String delphiValue) {
		String value = (String)constants.get(delphiValue);
		if (value != null) {
			return value;
		} else {
			// Fallback for the $ form, read as $ followed by eight characters with the last three
			// pairs reversed. Example: $00FF8000 gives 0x0080FF. Any other input is rejected as
			// undefined.
			if (delphiValue.length() == 9 && delphiValue.charAt(0) == '$' && isOnlyHexDigits(delphiValue.substring(1))) {
				StringBuffer buff = new StringBuffer();
				buff.append("0x");
				buff.append(delphiValue.substring(7,9));
				buff.append(delphiValue.substring(5,7));
				buff.append(delphiValue.substring(3,5));
				return buff.toString();
			}
		}
		throw new IllegalArgumentException("Constante Indefinida: " + delphiValue);
	}
	
	/**
	 * Example: "305419896" is hex 12345678 and becomes "$12785634". Digit strings beyond
	 * Integer.MAX_VALUE make parseInt throw NumberFormatException, and null throws
	 * NullPointerException.
	 */
	public static String encode(String flexValue) {
		if (S.equals(flexValue)) {
			return "S";
		} else if (N.equals(flexValue)) {
			return "N";
		} else if (isOnlyDigits(flexValue)) {
			String hex = StringUtils.padl(Integer.toHexString(Integer.parseInt(flexValue)), 8, '0');
			StringBuffer buff = new StringBuffer();
			buff.append("$");
			buff.append(hex.substring(0,2));
			buff.append(hex.substring(6,8));
			buff.append(hex.substring(4,6));
			buff.append(hex.substring(2,4));
			return buff.toString();
		}
		throw new IllegalArgumentException("Constante Indefinida: " + flexValue);
	}
	/**
	 * An empty string returns false, so encode rejects it.
	 */
	private static boolean isOnlyDigits(String str) {
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return str.length() > 0;
	}

	/**
	 * Accepts hex digits in either case.
	 */
	private static boolean isOnlyHexDigits(String str) {
		for (int i = 0; i < str.length(); i++) {
			if ("0123456789ABCDEFabcdef".indexOf(str.charAt(i)) < 0) {
				return false;
			}
		}
		return str.length() > 0;
	}

}
