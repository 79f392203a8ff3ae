package com.meldaria.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Stands in for the platform's decimal utilities.
 */
public final class BigDecimalUtil {

	public static final BigDecimal ZERO_VALUE = BigDecimal.ZERO;

	private BigDecimalUtil() {
	}

	public static BigDecimal getValueOrZero(BigDecimal value) {
		return value == null ? ZERO_VALUE : value;
	}

	/** The value rounded half up to that many decimal places. */
	public static BigDecimal getRounded(BigDecimal value, int scale) {
		return value.setScale(scale, RoundingMode.HALF_UP);
	}

	public static double getRoundedDouble(double value, int scale) {
		return getRounded(BigDecimal.valueOf(value), scale).doubleValue();
	}

	public static BigDecimal valueOf(double value) {
		return BigDecimal.valueOf(value);
	}

	public static final BigDecimal CEM_VALUE = BigDecimal.valueOf(100);

	/** True for no value and for zero. */
	public static boolean isEmpty(BigDecimal value) {
		return value == null || value.signum() == 0;
	}

	/** The value with that many decimal places (half up), as plain text; empty for no value. */
	public static String formatCurrency(BigDecimal value, int scale) {
		return value == null ? "" : getRounded(value, scale).toPlainString();
	}

	/** The value, or the default when it is null. */
	public static BigDecimal getValue(BigDecimal value, BigDecimal defaultValue) {
		return value == null ? defaultValue : value;
	}

	public static BigDecimal valueOf(long value) {
		return BigDecimal.valueOf(value);
	}

	/** The number written in the text. */
	public static BigDecimal valueOf(String value) {
		return new BigDecimal(value.trim());
	}

	/** The value as money: two decimal places, half up, as plain text. */
	public static String toCurrency(BigDecimal value) {
		return getRounded(getValueOrZero(value), 2).toPlainString();
	}

	/** The precision of the platform's decimal arithmetic. */
	public static final MathContext MATH_CTX = MathContext.DECIMAL128;

	/** The value rounded half up to that many decimal places. */
	public static BigDecimal getRounded(double value, int scale) {
		return getRounded(BigDecimal.valueOf(value), scale);
	}

	/** True for no value and for zero. */
	public static boolean isNullOrZero(BigDecimal value) {
		return isEmpty(value);
	}

	/** The number written in the text, or the default when the text is empty or not a number. */
	public static BigDecimal strToBigDecimalDef(String text, BigDecimal defaultValue) {
		try {
			return text == null || text.trim().isEmpty() ? defaultValue : new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The quotient with that many decimals, rounded half up. */
	public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor, int scale) {
		return dividend.divide(divisor, scale, java.math.RoundingMode.HALF_UP);
	}
}
