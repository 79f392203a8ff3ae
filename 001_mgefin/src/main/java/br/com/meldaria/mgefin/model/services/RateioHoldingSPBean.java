/*
 * Both service entry points open a JapeSession, take the rateio element from the request and pass
 * it to calcularRateioSintetico. That method calls lerTitulo and lerRateio for each listed title,
 * each of which opens and closes its own JDBC session, and folds the shares into
 * per-classification sums. buildElement then turns the result into the rateioSintetico response.
 * gerarRateioSintetico also replaces the target title's RateioRecDesp rows inside the container
 * transaction and marks it for rollback on failure, while simulaRateioSintetico writes nothing.
 * LinhaRateio carries both the lines read from the database and the summed results.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.financeiro.util.ClassificacaoGerencial;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Synthetic apportionment of a holding: the apportionments of several titles made into one. Each
 * title's value (VLRDESDOB) is split by its own apportionment lines (RateioRecDesp of origem "F";
 * a title without lines counts whole under its own natureza, centro de resultado and projeto), the
 * shares are summed per classification, and each sum is answered as its percentage of the shares'
 * total (six decimals, the last line taking what makes 100). simulaRateioSintetico only answers
 * the lines; gerarRateioSintetico also stores them as the apportionment of the target title, in
 * place of the one it had.
 *
 * Request: &lt;rateio nuFin="target" origem="F"&gt;&lt;titulos&gt;&lt;nuFin&gt;1&lt;/nuFin&gt;...&lt;/titulos&gt;&lt;/rateio&gt;
 */
public class RateioHoldingSPBean implements SessionBean {

	/**
	 * Container context kept by setSessionContext; gerarRateioSintetico uses it to mark the
	 * transaction for rollback when any step fails.
	 */
	private SessionContext context;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Answers the computed lines without storing anything. A missing rateio or titulos element, an
	 * empty title list, an unknown title or a zero total all end in MGEModelException, and since
	 * nothing was written the failure path only rethrows.
	 */
	public void simulaRateioSintetico(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element rateio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "rateio");

			ctx.getBodyElement().addContent(buildElement(calcularRateioSintetico(rateio)));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The steps run in a set order. The target title is checked first, and the lines are computed
	 * before the old apportionment is removed, so if the target is also one of the listed titles
	 * its current lines still count in the sum.
	 */
	public void gerarRateioSintetico(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element rateio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "rateio");
			BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(rateio, "nuFin");
			// origem only selects which RateioRecDesp rows of the target are removed, and it is
			// written into the new ones; lerRateio reads the titles' own lines with origem F
			// whatever is given here.
			String origem = XMLUtils.getAttributeAsString(rateio, "origem");
			if (origem == null) {
				origem = "F";
			}

			if (lerTitulo(nuFin) == null) {
				throw new MGEModelException("Título " + nuFin + " não encontrado.");
			}

			List<LinhaRateio> linhas = calcularRateioSintetico(rateio);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// O rateio sintetico substitui o rateio atual do titulo
			dwfEntityFacade.removeByCriteria(new FinderWrapper("RateioRecDesp", null, "this.NUFIN = ? and this.ORIGEM = ?", new Object[] { nuFin, origem }));

			// Creates one RateioRecDesp row per summed classification with the percentage from
			// calcularRateioSintetico; because of the last-line adjustment there, the stored
			// percentages add up to exactly 100.
			for (LinhaRateio linha : linhas) {
				DynamicVO ratVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp");
				ratVO.setProperty("ORIGEM", origem);
				ratVO.setProperty("NUFIN", nuFin);
				ratVO.setProperty("CODNAT", linha.codNat);
				ratVO.setProperty("CODCENCUS", linha.codCenCus);
				ratVO.setProperty("CODPROJ", linha.codProj);
				ratVO.setProperty("PERCRATEIO", linha.percentual);
				dwfEntityFacade.createEntity("RateioRecDesp", ratVO);
			}

			// The response is the same element simulaRateioSintetico answers, plus the target
			// nuFin as an attribute.
			Element result = buildElement(linhas);
			result.setAttribute("nuFin", nuFin.toString());
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			// Marking the transaction for rollback undoes the removal and any rows already created
			// together when a later step fails.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The titles' shares summed per classification, in the order they first appear, with their
	 * percentages of the total.
	 */
	private List<LinhaRateio> calcularRateioSintetico(Element rateio) throws Exception {
		// Reads the content of every nuFin child of the required titulos element as a number.
		Collection<BigDecimal> titulos = XMLUtils.getChildrenContentAsBigDecimalCollection(XMLUtils.getRequiredChild(rateio, "titulos"), "nuFin");

		if (titulos.isEmpty()) {
			throw new MGEModelException("Informe os títulos do rateio sintético.");
		}

		// The map's insertion order gives the output order: classifications in the order first
		// met, which is request order for titles and lerRateio's code order within a title.
		Map<ClassificacaoGerencial, LinhaRateio> porClassificacao = new LinkedHashMap<ClassificacaoGerencial, LinhaRateio>();
		BigDecimal total = BigDecimal.ZERO;

		for (BigDecimal nuFin : titulos) {
			LinhaRateio titulo = lerTitulo(nuFin);

			if (titulo == null) {
				throw new MGEModelException("Título " + nuFin + " não encontrado.");
			}

			List<LinhaRateio> linhas = lerRateio(nuFin);

			// A title without lines stands in as its own single line at 100 percent, so its whole
			// value goes to its own classification; this is refused when natureza or centro de
			// resultado is null.
			if (linhas.isEmpty()) {
				if (titulo.codNat == null || titulo.codCenCus == null) {
					throw new MGEModelException("Título " + nuFin + " sem rateio e sem natureza ou centro de resultado.");
				}
				titulo.percentual = BigDecimal.valueOf(100);
				linhas.add(titulo);
			}

			for (LinhaRateio linha : linhas) {
				// Each share is rounded to cents per line, so 100.00 split 60/40 gives 60.00 and
				// 40.00.
				BigDecimal parte = titulo.valor.multiply(linha.percentual).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
				// Lines from different titles with equal ClassificacaoGerencial keys merge into
				// one sum, and the first line met supplies the codes.
				ClassificacaoGerencial classif = new ClassificacaoGerencial(linha.codCenCus, linha.codNat, linha.codProj);
				LinhaRateio soma = porClassificacao.get(classif);
				if (soma == null) {
					soma = new LinhaRateio(linha.codNat, linha.codCenCus, linha.codProj, BigDecimal.ZERO);
					porClassificacao.put(classif, soma);
				}
				soma.valor = soma.valor.add(parte);
				// total is the sum of the rounded shares, not of the titles' values, so the
				// percentages below are taken over what was actually distributed.
				total = total.add(parte);
			}
		}

		// Guards the division in the percentage step; this also fires when every title has value
		// zero or every percentage is zero.
		if (total.signum() == 0) {
			throw new MGEModelException("Os títulos informados não têm valor a ratear.");
		}

		// Worked example: title A of 100.00 is split 60/40 into X and Y, and title B of 50.00 has
		// no lines and goes whole to Z. The shares are 60.00, 40.00 and 50.00, with a total of
		// 150.00. X gets 6000/150 = 40.000000 and Y gets 26.666667. Z, being last, takes
		// 100.000000 - 66.666667 = 33.333333. A single classification gets 100.000000 directly.
		List<LinhaRateio> result = new ArrayList<LinhaRateio>(porClassificacao.values());
		BigDecimal distribuido = BigDecimal.ZERO;
		for (int i = 0; i < result.size(); i++) {
			LinhaRateio linha = result.get(i);
			if (i < result.size() - 1) {
				linha.percentual = linha.valor.multiply(BigDecimal.valueOf(100)).divide(total, 6, RoundingMode.HALF_UP);
				distribuido = distribuido.add(linha.percentual);
			} else {
				linha.percentual = BigDecimal.valueOf(100).setScale(6).subtract(distribuido);
			}
		}
		return result;
	}

	/** The title's value and classification, or null when there is no such title. */
	private LinhaRateio lerTitulo(BigDecimal nuFin) throws Exception {
		// Opens and closes its own JDBC session on every call.
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODNAT, CODCENCUS, CODPROJ, VLRDESDOB FROM TGFFIN WHERE NUFIN = :NUFIN");
			sql.setNamedParameter("NUFIN", nuFin);
			ResultSet rs = sql.executeQuery();
			if (!rs.next()) {
				return null;
			}
			// codNat and codCenCus stay as read and may be null, while codProj and the value
			// become zero when null; percentual is left unset for the caller.
			return new LinhaRateio(rs.getBigDecimal(1), rs.getBigDecimal(2), zeroSeNulo(rs.getBigDecimal(3)), zeroSeNulo(rs.getBigDecimal(4)));
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/** The title's apportionment lines (origem "F"). */
	private List<LinhaRateio> lerRateio(BigDecimal nuFin) throws Exception {
		List<LinhaRateio> linhas = new ArrayList<LinhaRateio>();
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			// The ORDER BY fixes the line order, which decides the output position of
			// classifications first met through this title.
			sql.appendSql("SELECT CODNAT, CODCENCUS, CODPROJ, PERCRATEIO FROM TGFRAT WHERE ORIGEM = 'F' AND NUFIN = :NUFIN ORDER BY CODNAT, CODCENCUS, CODPROJ");
			sql.setNamedParameter("NUFIN", nuFin);
			ResultSet rs = sql.executeQuery();
			while (rs.next()) {
				// valor stays null here because the caller multiplies the title's own value by
				// each line's percentage, with a null percentage read as zero.
				LinhaRateio linha = new LinhaRateio(rs.getBigDecimal(1), rs.getBigDecimal(2), zeroSeNulo(rs.getBigDecimal(3)), null);
				linha.percentual = zeroSeNulo(rs.getBigDecimal(4));
				linhas.add(linha);
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
		return linhas;
	}

	/**
	 * The total attribute sums the summed shares, which equals the total the percentages were
	 * taken over; toPlainString keeps exponent notation out of the XML.
	 */
	private Element buildElement(List<LinhaRateio> linhas) {
		Element result = new Element("rateioSintetico");
		BigDecimal total = BigDecimal.ZERO;
		for (LinhaRateio linha : linhas) {
			Element elem = new Element("linha");
			elem.setAttribute("CODNAT", linha.codNat.toString());
			elem.setAttribute("CODCENCUS", linha.codCenCus.toString());
			elem.setAttribute("CODPROJ", linha.codProj.toString());
			elem.setAttribute("VALOR", linha.valor.toPlainString());
			elem.setAttribute("PERCRATEIO", linha.percentual.toPlainString());
			result.addContent(elem);
			total = total.add(linha.valor);
		}
		result.setAttribute("total", total.toPlainString());
		return result;
	}

	/**
	 * Turns a null amount or project code into zero.
	 */
	private static BigDecimal zeroSeNulo(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	/** A classification with its value and percentage. */
	private static class LinhaRateio {
		final BigDecimal codNat;
		final BigDecimal codCenCus;
		final BigDecimal codProj;
		/**
		 * valor is the title's value in lines from lerTitulo, null in lines from lerRateio, and
		 * the summed shares in result lines; percentual is read, set to 100, or computed
		 * accordingly.
		 */
		BigDecimal valor;
		BigDecimal percentual;

		LinhaRateio(BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj, BigDecimal valor) {
			this.codNat = codNat;
			this.codCenCus = codCenCus;
			this.codProj = codProj;
			this.valor = valor;
		}
	}
}
