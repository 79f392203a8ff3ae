package com.meldaria.util;

import java.math.BigDecimal;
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

	/** The number written in the text. */
	public static BigDecimal valueOf(String text) {
		return new BigDecimal(text.trim());
	}

	/** Null or zero. */
	public static boolean isEmpty(BigDecimal value) {
		return value == null || value.signum() == 0;
	}

	/** The number rounded half up to that many decimal places. */
	public static BigDecimal getRounded(double value, int scale) {
		return getRounded(BigDecimal.valueOf(value), scale);
	}
}
