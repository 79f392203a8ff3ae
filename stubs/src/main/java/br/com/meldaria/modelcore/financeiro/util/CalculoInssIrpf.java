package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

/**
 * Stands in for the business core's INSS and IRRF calculation of a title. A title is subject when
 * it is an expense (RECDESP -1) of a partner that is a person (TGFPAR.CGC_CPF shorter than 14
 * characters, a CPF). Its INSS is its value (VLRDESDOB) at the rate of parameter
 * fin.perc.inss.pessoa.fisica; its IRRF is its value less its INSS (VLRINSS) at the rate of
 * fin.perc.irpf.pessoa.fisica (rates in percent, zero when not set). A title that is not subject
 * answers null.
 */
public class CalculoInssIrpf {

	private static final BigDecimal CEM = new BigDecimal(100);

	public BigDecimal calculaINSS(DynamicVO vo) throws Exception {
		if (!sujeito(vo)) {
			return null;
		}
		return vo.asBigDecimalOrZero("VLRDESDOB").multiply(taxa("fin.perc.inss.pessoa.fisica")).divide(CEM);
	}

	public BigDecimal calculaIRPF(DynamicVO vo) throws Exception {
		if (!sujeito(vo)) {
			return null;
		}
		BigDecimal base = vo.asBigDecimalOrZero("VLRDESDOB").subtract(vo.asBigDecimalOrZero("VLRINSS"));
		return base.multiply(taxa("fin.perc.irpf.pessoa.fisica")).divide(CEM);
	}

	private static boolean sujeito(DynamicVO vo) throws Exception {
		if (vo.asLong("RECDESP") != -1L || vo.asBigDecimal("CODPARC") == null) {
			return false;
		}
		DynamicVO parceiro = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", vo.asBigDecimal("CODPARC"));
		String cgcCpf = parceiro.asString("CGC_CPF");
		return StringUtils.isNotEmpty(cgcCpf) && cgcCpf.trim().length() < 14;
	}

	private static BigDecimal taxa(String chave) throws Exception {
		Object taxa = MGECoreParameter.getParameter(chave);
		return taxa == null ? BigDecimal.ZERO : new BigDecimal(taxa.toString());
	}
}
