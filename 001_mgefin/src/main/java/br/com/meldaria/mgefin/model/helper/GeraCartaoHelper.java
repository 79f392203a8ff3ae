/*
 * Fills card fields on a DynamicVO. The due date is today plus a parameterized number of years,
 * moved to the last day of that month. The 19-digit number is a 7-digit BIN parameter, an 11-digit
 * zero-padded sequence from the TGFNUM key generator and a modulo-11 check digit.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;

public class GeraCartaoHelper {

	/**
	 * For example, a parameter of 3 on 15 March gives 31 March three years later, with the time
	 * cleared.
	 */
	public static void calculaVencimentoCartao(DynamicVO cartaoVO) throws Exception {
		int qtAnosValCartao = MGECoreParameter.getParameterAsInt("mge.qtde.anos.vencto.cartao");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.YEAR, qtAnosValCartao);
		day.set(Calendar.DAY_OF_MONTH, day.getActualMaximum(Calendar.DAY_OF_MONTH));
		cartaoVO.setProperty("DTVENCIMENTO", new Timestamp(TimeUtils.clearTime(day.getTime().getTime())));
	}

	public static void calculaNumeroCartao(DynamicVO cartaoVO) throws Exception {
		int binAdminCartao = MGECoreParameter.getParameterAsInt("mge.numero.bin.cartao");
		// The BIN is read as an int, so a BIN with a leading zero loses digits and fails this
		// check.
		if (String.valueOf(binAdminCartao).length() != 7) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00071",
					new Exception("BIN da Administradora do Cartão é inválido!\nEsse número deve possuir 7 digitos (6 para o BIN e 1 para o produto)"));
		}
		StringBuffer numeroCartao = new StringBuffer();
		
		numeroCartao.append(binAdminCartao);
		
		BigDecimal numSequencial = pegaCodigoTGFNUM();
		String numSequecialFormatado = StringUtils.padl(numSequencial, 11, '0');

		numeroCartao.append(numSequecialFormatado);
		
		int modulo11 = getModulo11(numeroCartao.toString());
		numeroCartao.append(modulo11);
		
		// The check digit is always a single digit, so this fails exactly when the padded sequence
		// is not 11 characters long.
		if (numeroCartao.length() != 19) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00072",
					new Exception(String.format("Número do Cartão é inválido, número de dígitos deve ser igual a 19 dígitos atual é (%s) digitos!", numeroCartao.length())));
		}
		
		cartaoVO.setProperty("NROCARTAO", numeroCartao.toString());

	}


	/**
	 * Weights cycle 2 to 9 from the rightmost digit; for "12" the sum is 2×2 + 1×3 = 7, 7 mod 11 =
	 * 7, and the result is 11 − 7 = 4. A remainder of 0 or 1 gives 0.
	 */
	private static int getModulo11(String numeroCartaoSemModulo11) {
		int soma = 0;
		int fator = 2;
		for (int i = numeroCartaoSemModulo11.length() - 1; i >= 0; i--) {
			soma += (Integer.valueOf(String.valueOf(numeroCartaoSemModulo11.charAt(i))) * fator);
			fator = (fator >= 9) ? 2 : fator + 1;
		}
		
		soma = soma % 11;
		if (soma < 2) {
			return 0;
		} else {
			return 11 - soma;
		}
	}
	
	/**
	 * Takes the next NUCCR value for TGFCCR through the key generator with its transaction-lock
	 * option enabled, and closes the JDBC session in finally.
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
			return (BigDecimal)keyGen.generateKey(new KeyGenerateEvent(finDAO, jdbc, null));
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		} 
	}
	
}
