package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Stands in for the platform's multiple reversal helper: checks the settlement rows of the titles
 * to reverse together and reports, per title and for all, whether its bank movement is reconciled
 * and whether the movement must be recomposed (it also holds titles outside the reversal).
 */
public class EstornoMultiploHelper {

	private final EntityFacade dwf;
	private List<BigDecimal> financeiros = new ArrayList<BigDecimal>();

	public EstornoMultiploHelper(EntityFacade dwf) {
		this.dwf = dwf;
	}

	public void setFinanceirosParaEstorno(List<BigDecimal> financeiros) {
		this.financeiros = financeiros;
	}

	/** The titles' parameters; a title that is not settled is refused. */
	public Element getParametrosDosTitulos() throws Exception {
		Element parametros = new Element("parametros");
		boolean conciliado = false;
		boolean recomposicao = false;
		for (BigDecimal nuFin : financeiros) {
			DynamicVO finVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
			BigDecimal nuBco = finVO.asBigDecimal("NUBCO");
			if (finVO.asTimestamp("DHBAIXA") == null || nuBco == null) {
				throw new MGEModelException("O título " + nuFin + " não está baixado.");
			}
			DynamicVO mbcVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("MovimentoBancario", nuBco);
			boolean tituloConciliado = "S".equals(mbcVO.asString("CONCILIADO"));
			boolean tituloRecomposicao = false;
			for (DynamicVO outro : dwf.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUBCO = ?", nuBco))) {
				tituloRecomposicao |= !financeiros.contains(outro.asBigDecimal("NUFIN"));
			}
			Element titulo = new Element("titulo");
			XMLUtils.setAttibuteValue(titulo, "nuFin", nuFin);
			XMLUtils.setAttibuteValue(titulo, "nuBco", nuBco);
			XMLUtils.setAttibuteValue(titulo, "vlrBaixa", finVO.asBigDecimal("VLRBAIXA"));
			XMLUtils.setAttibuteValue(titulo, "conciliado", tituloConciliado ? "S" : "N");
			XMLUtils.setAttibuteValue(titulo, "recomposicao", tituloRecomposicao ? "S" : "N");
			parametros.addContent(titulo);
			conciliado |= tituloConciliado;
			recomposicao |= tituloRecomposicao;
		}
		XMLUtils.setAttibuteValue(parametros, "conciliado", conciliado ? "S" : "N");
		XMLUtils.setAttibuteValue(parametros, "recomposicao", recomposicao ? "S" : "N");
		return parametros;
	}
}
