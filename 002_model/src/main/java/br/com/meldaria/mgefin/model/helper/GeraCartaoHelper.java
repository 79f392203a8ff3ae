/*
 * Fills a card DynamicVO with an expiry date and a 19-digit number. calculaVencimentoCartao adds
 * the configured number of years to today and moves to that month's last day. calculaNumeroCartao
 * joins a 7-digit parameter, an 11-digit zero-padded key from pegaCodigoTGFNUM and a modulo-11
 * check digit from getModulo11. The two calculators share no state and can run in either order.
 */
package br.com.meldaria.mgefin.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;

public class GeraCartaoHelper {

	public static void calculaVencimentoCartao(DynamicVO cartaoVO) throws Exception {
		int qtAnosValCartao = MGECoreParameter.getParameterAsInt("mge.qtde.anos.vencto.cartao");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.YEAR, qtAnosValCartao);

		// The month's maximum is read after the year shift so leap years count: a February lands
		// on the 29th in a leap year and on the 28th otherwise.
		day.set(Calendar.DAY_OF_MONTH, day.getActualMaximum(Calendar.DAY_OF_MONTH));
		// clearTime strips the time of day, so the stored expiry is a plain date.
		cartaoVO.setProperty("DTVENCIMENTO", new Timestamp(TimeUtils.clearTime(day.getTime().getTime())));
	}

	public static void calculaNumeroCartao(DynamicVO cartaoVO) throws Exception {
		int binAdminCartao = MGECoreParameter.getParameterAsInt("mge.numero.bin.cartao");

		// Validando o número do BIN
		if (String.valueOf(binAdminCartao).length() != 7) {
			throw new Exception("BIN da Administradora do Cartão é inválido!\nEsse número deve possuir 7 digitos (6 para o BIN e 1 para o produto)");
		}

		// Montando o número do cartão: BIN + sequencial com 11 dígitos + dígito verificador módulo 11
		StringBuffer numeroCartao = new StringBuffer();
		numeroCartao.append(binAdminCartao);

		BigDecimal numSequencial = pegaCodigoTGFNUM();
		String numSequecialFormatado = StringUtils.padl(numSequencial, 11, '0');
		numeroCartao.append(numSequecialFormatado);

		// The check digit covers all 18 digits built so far, BIN included.
		int modulo11 = getModulo11(numeroCartao.toString());
		numeroCartao.append(modulo11);

		// Expected length is 7 + 11 + 1 = 19; any other total is rejected before NROCARTAO is set.
		if (numeroCartao.length() != 19) {
			throw new Exception(String.format("Número do Cartão é inválido, número de dígitos deve ser igual a 19 dígitos atual é (%s) digitos!", numeroCartao.length()));
		}

		cartaoVO.setProperty("NROCARTAO", numeroCartao.toString());
	}

	/**
	 * Weights 2 to 9 are applied from the rightmost digit leftwards, restarting at 2 after 9. For
	 * "123": 3*2 + 2*3 + 1*4 = 16, 16 % 11 = 5, giving 11 - 5 = 6. Remainders 0 and 1 give 0, so
	 * the result is always a single digit from 0 to 9.
	 */
	private static int getModulo11(String numeroCartaoSemModulo11) {
		int soma = 0;
		int fator = 2;

		for (int i = numeroCartaoSemModulo11.length() - 1; i >= 0; i--) {
			soma += Integer.valueOf(String.valueOf(numeroCartaoSemModulo11.charAt(i))) * fator;
			fator = (fator >= 9 ? 2 : fator + 1);
		}

		soma = soma % 11;

		if (soma < 2) {
			return 0;
		}

		return 11 - soma;
	}

	/**
	 * Opens a JDBC session from the CartaoCredito DAO and asks a TgfNumKeyGen for the next
	 * TGFCCR/NUCCR key with its transaction lock option on. The session is closed in finally even
	 * when key generation fails.
	 */
	public static BigDecimal pegaCodigoTGFNUM() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO finDAO = dwfFacade.getDAOInstance("CartaoCredito");
			jdbc = finDAO.buildJdbcWrapper();
			jdbc.openSession();
			TgfNumKeyGen keyGen = new TgfNumKeyGen("CartaoCredito", "TGFCCR", "NUCCR");
			keyGen.setUseTxLock(true);
			return (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(finDAO, jdbc, null));
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}
}
