package host;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Stands in for the production database's own functions that the program's SQL calls, declared to
 * H2 as aliases in the schema: ONLYDATE(date), the date without its time; SOMA_DIA_UTIL(date, days,
 * company), the date moved forward by that many working days (Saturdays and Sundays skipped).
 */
public final class FuncoesBanco {

	private FuncoesBanco() {
	}

	public static Timestamp onlyDate(Timestamp data) {
		return data == null ? null : TimeUtils.clearTime(data);
	}

	public static Timestamp somaDiaUtil(Timestamp data, BigDecimal dias, BigDecimal codEmp) {
		if (data == null || dias == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(data);
		for (int restantes = dias.intValue(); restantes > 0;) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
			int dia = cal.get(Calendar.DAY_OF_WEEK);
			if (dia != Calendar.SATURDAY && dia != Calendar.SUNDAY) {
				restantes--;
			}
		}
		return new Timestamp(cal.getTimeInMillis());
	}

	/** LEFTPAD(text, pad, length): the text padded on the left with the pad character to the length. */
	public static String leftPad(String texto, String pad, int tamanho) {
		return texto == null ? null : com.meldaria.util.StringUtils.padl(texto, tamanho, pad.charAt(0));
	}

	/** TO_NUMBER(text), Oracle's: the number the text writes (null for null or blank). */
	public static BigDecimal toNumber(String texto) {
		return texto == null || texto.trim().isEmpty() ? null : new BigDecimal(texto.trim());
	}
}
