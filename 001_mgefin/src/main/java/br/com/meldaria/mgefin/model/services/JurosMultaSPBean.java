/*
 * Records interest and late-payment penalty on financial titles, sets or clears their PDD flag,
 * and saves the global interest settings, all from XML request bodies. Each public service opens a
 * JapeSession, reads its element from the ServiceContext body and changes entities through the DWF
 * facade. Any exception goes to a rollback-and-rethrow path that uses the stored EJB context, and
 * the session is closed in finally. gravarJurosMultaCalculados first maps each title number to its
 * interest and penalty, then loads the matching Financeiro rows with one finder. It either folds
 * the amounts into the installment value or writes them to the interest and penalty columns.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.financeiro.util.CalculoJurosMensais;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.financeiro.util.ParametrosJurosMensais;
import br.com.meldaria.modelcore.util.DynamicEntityNames;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class JurosMultaSPBean implements SessionBean, DynamicEntityNames {

	/**
	 * EJB context saved by setSessionContext and used on every rollback path. The service methods
	 * take a ServiceContext parameter also named ctx, so they must write this.ctx to reach this
	 * field.
	 */
	private javax.ejb.SessionContext ctx;

	/**
	 * Input is the listaTitulos element. Its attributes are the daily rate "juro", "dataBase",
	 * "embutJuroMulta" and, for index currencies, "multa", "tipoJuro" and "carencia". Each child
	 * "titulo" carries its own "numeroUnico", "juro" and "multa".
	 */
	public void gravarJurosMultaCalculados(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element listaTitulos = XMLUtils.getRequiredChild(ctx.getRequestBody(), "listaTitulos");

			// Minimum daily rate from the financial parameters. A null or zero value turns the
			// check below off.
			BigDecimal taxaMinimaDiariaJuros = (BigDecimal) MGEFinParameter.getParameter("taxa.minima.juros.atraso");
			BigDecimal taxaDiariaJuros = XMLUtils.getRequiredAttributeAsBigDecimal(listaTitulos, "juro");
			// Only the literal "S" turns embedding on; if the attribute is absent the amounts go
			// to VLRJURO and VLRMULTA instead.
			boolean embutJuroMulta = "S".equals(XMLUtils.getAttributeAsString(listaTitulos, "embutJuroMulta"));

			boolean consideraJuroMultaNegoc = MGECoreParameter
					.getParameterAsBoolean("br.com.considera.juro.multa.neg.calculo.juro.mora");

			// Stored on the JapeSession before any Financeiro entity is saved below.
			JapeSession.putProperty("br.com.meldaria.mgefin.model.services.recalculo.juros.multa", true);

			if ((taxaMinimaDiariaJuros != null) && (taxaMinimaDiariaJuros.compareTo(BigDecimal.ZERO) != 0)) {
				// Example: with a minimum of 0.05 and a request juro of 0.03, compareTo returns
				// -1, so FIN_E00006 is raised and nothing is saved.
				if (taxaDiariaJuros.compareTo(taxaMinimaDiariaJuros) < 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00006",
							new Exception("Taxa de Juros inferior ao permitido:" + taxaMinimaDiariaJuros));
				}
			}

			Map<BigDecimal, JuroMulta> mapFinanceiroJuros = buildMapFinanceiroJurosMulta(listaTitulos);
			Collection<PersistentLocalEntity> financeiroEntityColl = findFinanceiros(dwfFacade, mapFinanceiroJuros);

			Timestamp dataBase = XMLUtils.getRequiredAttributeAsTimestamp(listaTitulos, "dataBase");
			// Built lazily, only when the first title in an index currency is met, then reused.
			// setVlr resets the amount for each later title.
			CalculoJurosMensais jurosMensais = null;
			for (PersistentLocalEntity financeiroEntity : financeiroEntityColl) {
				DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();

				if (ehIndice(financeiroVO.asDymamicVO("Moeda"))) {
					if (jurosMensais == null) {
						jurosMensais = buildCalculoJurosMensaisFromRequestBody(listaTitulos);
					}
					jurosMensais.setVlr(financeiroVO.asDouble("VLRDESDOB"));
					jurosMensais.calcularMensal(financeiroVO, dataBase);
					jurosMensais.incluirJurosMultasMensais();
				}

				// The entities come from a finder on this map's keys, so each loaded NUFIN is
				// looked up among the request's titles.
				JuroMulta juroMulta = mapFinanceiroJuros.get(financeiroVO.asBigDecimal("NUFIN"));
				// Embedding adds interest and penalty to VLRDESDOB and also accumulates them in
				// the embedded columns. For example, VLRDESDOB 100.00 with juro 1.50 and multa
				// 2.00 becomes 103.50, VLRJUROEMBUT grows by 1.50 and VLRMULTAEMBUT by 2.00.
				// Running the call again adds the amounts a second time.
				if (embutJuroMulta) {
					BigDecimal vlrDesdob = financeiroVO.asBigDecimalOrZero("VLRDESDOB");
					vlrDesdob = vlrDesdob.add(BigDecimalUtil.getValueOrZero(juroMulta.juros), BigDecimalUtil.MATH_CTX);
					vlrDesdob = vlrDesdob.add(BigDecimalUtil.getValueOrZero(juroMulta.multa), BigDecimalUtil.MATH_CTX);

					BigDecimal vlrJuroEmbut = financeiroVO.asBigDecimalOrZero("VLRJUROEMBUT");
					vlrJuroEmbut = vlrJuroEmbut.add(BigDecimalUtil.getValueOrZero(juroMulta.juros),
							BigDecimalUtil.MATH_CTX);

					BigDecimal vlrMultaEmbut = financeiroVO.asBigDecimalOrZero("VLRMULTAEMBUT");
					vlrMultaEmbut = vlrMultaEmbut.add(BigDecimalUtil.getValueOrZero(juroMulta.multa),
							BigDecimalUtil.MATH_CTX);

					financeiroVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrDesdob, 2));
					financeiroVO.setProperty("VLRJUROEMBUT", BigDecimalUtil.getRounded(vlrJuroEmbut, 2));
					financeiroVO.setProperty("VLRMULTAEMBUT", BigDecimalUtil.getRounded(vlrMultaEmbut, 2));
				} else {
					// When the negotiation parameter is on, the new interest is added to what is
					// already stored: 5.00 stored plus 1.50 gives 6.50. Otherwise the request
					// value replaces the column. This branch does no rounding.
					financeiroVO.setProperty("VLRJURO",
							consideraJuroMultaNegoc
									? financeiroVO.asBigDecimalOrZero("VLRJURO")
											.add(BigDecimalUtil.getValueOrZero(juroMulta.juros))
									: juroMulta.juros);
					financeiroVO.setProperty("VLRMULTA",
							consideraJuroMultaNegoc
									? financeiroVO.asBigDecimalOrZero("VLRMULTA")
											.add(BigDecimalUtil.getValueOrZero(juroMulta.multa))
									: juroMulta.multa);
				}

				// Writing the VO back to the entity is what saves the changes. Without it,
				// setProperty only alters the in-memory copy.
				financeiroEntity.setValueObject((EntityVO) financeiroVO);
			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.ctx);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sets PDD to "S" or "N" on each listed title, according to the marcarPdd attribute of
	 * listaTitulos.
	 */
	public void marcarFinanceiroPDD(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// Stored on the JapeSession before the Financeiro updates in the loop.
			JapeSession.putProperty("mov.financeiro.estornando", Boolean.TRUE);
			Element listaTitulosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "listaTitulos");
			Boolean marcarPdd = XMLUtils.getAttributeAsBoolean(listaTitulosElem, "marcarPdd");
			List<Element> tituloElemColl = listaTitulosElem.getChildren("titulo");
			for (Element tituloElem : tituloElemColl) {
				BigDecimal nufin = XMLUtils.getRequiredAttributeAsBigDecimal(tituloElem, "NUFIN");
				// Titles are loaded one at a time by primary key. Here the key attribute is
				// "NUFIN", not the "numeroUnico" that gravarJurosMultaCalculados reads.
				PersistentLocalEntity finEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nufin });
				DynamicVO financeiroVO = (DynamicVO) finEntity.getValueObject();
				financeiroVO.setProperty("PDD", marcarPdd.booleanValue() ? "S" : "N");
				finEntity.setValueObject((EntityVO) financeiroVO);
			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.ctx);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Loads every Financeiro whose NUFIN is among the map's keys with one IN finder, instead of
	 * one lookup per title.
	 */
	private Collection<PersistentLocalEntity> findFinanceiros(EntityFacade dwfFacade,
			Map<BigDecimal, JuroMulta> mapFinanceiroJuros) throws Exception {

		FinderWrapper finder = new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0]");
		finder.setFinderArguments(new Object[] { mapFinanceiroJuros.keySet() });
		finder.setMaxResults(-1);
		Collection<PersistentLocalEntity> financeiroEntityColl = dwfFacade.findByDynamicFinder(finder);
		return financeiroEntityColl;
	}

	/**
	 * Keyed by "numeroUnico". If the same number appears twice, put keeps the last title's
	 * interest and penalty.
	 */
	private Map<BigDecimal, JuroMulta> buildMapFinanceiroJurosMulta(Element listaTitulos) throws Exception {
		Map<BigDecimal, JuroMulta> mapFinanceiroJuros = new HashMap<>();
		List<Element> tituloXmlColl = listaTitulos.getChildren("titulo");
		for (Element tituloXml : tituloXmlColl) {
			BigDecimal numeroFinanceiro = XMLUtils.getRequiredAttributeAsBigDecimal(tituloXml, "numeroUnico");
			JuroMulta juroMulta = new JuroMulta();
			juroMulta.juros = XMLUtils.getRequiredAttributeAsBigDecimal(tituloXml, "juro");
			juroMulta.multa = XMLUtils.getRequiredAttributeAsBigDecimal(tituloXml, "multa");
			mapFinanceiroJuros.put(numeroFinanceiro, juroMulta);
		}

		return mapFinanceiroJuros;
	}

	/**
	 * Holds one title's interest and penalty amounts as read from the request;
	 * gravarJurosMultaCalculados uses them without changing them.
	 */
	private class JuroMulta {
		BigDecimal juros;
		BigDecimal multa;

		private JuroMulta() {
		}
	}

	/**
	 * Reads the rates from the listaTitulos attributes, not from each title, so every
	 * index-currency title is calculated with the same settings. The discount is always 0.
	 */
	private CalculoJurosMensais buildCalculoJurosMensaisFromRequestBody(Element params) throws Exception {
		BigDecimal multa = XMLUtils.getRequiredAttributeAsBigDecimal(params, "multa");
		BigDecimal juroDia = XMLUtils.getRequiredAttributeAsBigDecimal(params, "juro");
		BigDecimal tipoJuro = XMLUtils.getRequiredAttributeAsBigDecimal(params, "tipoJuro");
		BigDecimal diasCarencia = XMLUtils.getRequiredAttributeAsBigDecimal(params, "carencia");

		ParametrosJurosMensais paramsJuros = new ParametrosJurosMensais();
		paramsJuros.setPercDesc(0.0D);
		paramsJuros.setPercJuro(juroDia.doubleValue());
		// tipoJuro is used as a position in TipoJuro.values(): 0 selects the first constant. A
		// number outside the range throws, and that exception reaches the caller's rollback path.
		paramsJuros.setTipoJuro(ParametrosJurosMensais.TipoJuro.values()[tipoJuro.intValue()]);
		paramsJuros.setPercMulta(multa.doubleValue());
		paramsJuros.setDiasCarencia(diasCarencia.intValue());

		return new CalculoJurosMensais(paramsJuros);
	}

	/**
	 * A currency counts as an index only if CODMOEDA is non-zero and TIPMOEDA is not "V". CODMOEDA
	 * 0 gives false whatever the type.
	 */
	private boolean ehIndice(DynamicVO moedaVO) {
		return (moedaVO.asInt("CODMOEDA") != 0) && (!"V".equals(moedaVO.asString("TIPMOEDA")));
	}

	/**
	 * Saves carencia, multa, juro and tipoJuro as global ParametroSistema rows. Unlike the other
	 * services, it reads them as child element contents, not attributes.
	 */
	public void salvarParametros(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();

			Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");

			BigDecimal carencia = XMLUtils.getContentChildAsBigDecimal(paramElement, "carencia");
			BigDecimal multa = XMLUtils.getContentChildAsBigDecimal(paramElement, "multa");
			BigDecimal juros = XMLUtils.getContentChildAsBigDecimal(paramElement, "juro");
			BigDecimal tipoJuros = XMLUtils.getContentChildAsBigDecimal(paramElement, "tipoJuro");

			BigDecimal taxaMinimaDiariaJuros = (BigDecimal) MGEFinParameter.getParameter("taxa.minima.juros.atraso");

			if ((taxaMinimaDiariaJuros != null) && (taxaMinimaDiariaJuros.compareTo(BigDecimal.ZERO) != 0)) {
				// This is the same minimum-rate rule as in gravarJurosMultaCalculados, raised here
				// under the code FIN_E00007.
				if (juros.compareTo(taxaMinimaDiariaJuros) < 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00007",
							new Exception("Taxa de Juros inferior ao permitido:" + taxaMinimaDiariaJuros));
				}
			}

			Map<String, Object> parametros = new HashMap<>();
			parametros.put("DIASCARCALCJURO", carencia);
			parametros.put("PERCMULTA", multa);
			parametros.put("TAXADIAATRASO", juros);
			// tipoJuro 0 is stored as "S" and any other value as "N".
			parametros.put("JUROSIMPLES", tipoJuros.intValue() == 0 ? "S" : "N");

			// Names the column of ParametroSistema that holds each key's value, so each value goes
			// into the column matching its type.
			Map<String, String> tipos = new HashMap<>();
			tipos.put("DIASCARCALCJURO", "INTEIRO");
			tipos.put("PERCMULTA", "NUMDEC");
			tipos.put("TAXADIAATRASO", "NUMDEC");
			tipos.put("JUROSIMPLES", "LOGICO");

			for (String chave : parametros.keySet()) {
				// The key is (CHAVE, CODUSU 0), so the parameters are saved for user 0.
				Object[] pk = { chave, BigDecimal.ZERO };
				DynamicVO paramVO = null;

				try {
					PersistentLocalEntity entityParam = dwfFacade.findEntityByPrimaryKey("ParametroSistema", pk);
					paramVO = (DynamicVO) entityParam.getValueObject();
					paramVO.setProperty(tipos.get(chave), parametros.get(chave));
					// An existing row only gets its value column updated. A FinderException means
					// no row exists for the key, and the catch below creates one.
					entityParam.setValueObject((EntityVO) paramVO);
				} catch (javax.ejb.FinderException ignore) {
					// parameter does not exist yet: create it
					paramVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ParametroSistema");
					paramVO.setProperty("CHAVE", chave);
					paramVO.setProperty("CODUSU", BigDecimal.ZERO);
					paramVO.setProperty(tipos.get(chave), parametros.get(chave));
					dwfFacade.createEntity("ParametroSistema", (EntityVO) paramVO);
				}
			}
		} catch (Exception e) {
			// Uses the stored EJB context directly rather than SPBeanUtils, marks the transaction
			// for rollback and then rethrows as MGEModelException.
			this.ctx.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Must run before any service method, because every rollback path reads this.ctx.
	 */
	public void setSessionContext(SessionContext arg0) throws EJBException, RemoteException {
		this.ctx = arg0;
	}
}
