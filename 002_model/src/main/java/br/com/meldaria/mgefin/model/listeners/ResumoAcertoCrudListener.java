/*
 * Builds the per-title-type summary for a load-order settlement. interceptMetadata shows or hides
 * the VALOR column according to a core parameter. afterResult first runs two insert scripts for
 * the company and load order, and then indexes the rows already loaded by CODTIPTIT. It then adds
 * rows for title types that come from the user's configuration, from the expected-value query and
 * from the cash-register write-offs. Finally it fills ESPERADO, BAIXADO, TROCO and TRANSF on those
 * rows, and closes everything in its finally block.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.helper.AcertoOrdemCargaHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.util.AtributoCampo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class ResumoAcertoCrudListener extends CRUDServiceListenerAdapter {

	public static final String ORDEM_CARGA_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.OrdemCarga";
	public static final String CODEMP_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.CodEmp";
	public static final String NUCAIXA_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.NuCaixa";

	@Override
	public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			// The parameter value is cast straight to Boolean and unboxed, so a null or
			// non-Boolean value throws here.
			boolean booOCULVLRRETACER = ((Boolean)MGECoreParameter.getParameter("fin.diversas.geral.ocultar.vlr.retornado.acerto")).booleanValue();

			Collection campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ?", new Object[] { "TGFACR", "VALOR" }));
			if (!campos.isEmpty()) {
				CampoVO campoVO = (CampoVO) campos.iterator().next();

				Map attributesByField = ((DataSetEntity) dataSetMetadata.getEntities().get("AcertoCarga")).getAttributesByField();
				Map referenciaAttributes = (Map) attributesByField.get(campoVO.getNumero());
				if (referenciaAttributes != null) {
					AtributoCampo ac = (AtributoCampo) referenciaAttributes.get("visivel");
					if (ac != null) {
						// When the hide parameter is true, VALOR is made invisible ("N");
						// otherwise it is made visible ("S").
						ac.setValor(booOCULVLRRETACER ? "N" : "S");
					}
				}
			}

			return dataSetMetadata;

		} finally {
			JapeSession.close(hnd);
		}
	}

	@Override
	public void afterResult(Collection result) throws Exception {

		JapeSession.SessionHandle hnd = null;

		JdbcWrapper jdbc = null;
		ResultSet rsQueVlrEsperado = null;
		ResultSet rsQueBaixados = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			boolean booOCULVLRRETACER = ((Boolean) MGECoreParameter.getParameter("fin.diversas.geral.ocultar.vlr.retornado.acerto")).booleanValue();

			java.math.BigDecimal intTIPTITDINHEIRO = BigDecimalUtil.getValueOrZero((java.math.BigDecimal) MGECoreParameter.getParameter("fin.diversas.geral.tipo.titulo.dinheiro"));

			// The load order and the company are required. The cash register number is optional,
			// may be null, and is checked before the write-off section runs.
			java.math.BigDecimal ordemCarga = JapeSession.getRequiredPropertyAsBigDecimal(ORDEM_CARGA_PROPERTY_ID);
			java.math.BigDecimal codEmp = JapeSession.getRequiredPropertyAsBigDecimal(CODEMP_PROPERTY_ID);
			java.math.BigDecimal nuCaixa = JapeSession.getPropertyAsBigDecimal(NUCAIXA_PROPERTY_ID);

			// Both insert scripts are loaded from resources next to this class and executed in the
			// same JDBC session, before any of the queries below read data.
			NativeSql insNotas = new NativeSql(jdbc);
			insNotas.loadSql(getClass(), "insNotas.sql");
			insNotas.setNamedParameter("CODEMP", codEmp);
			insNotas.setNamedParameter("ORDEMCARGA", ordemCarga);
			insNotas.executeUpdate();

			NativeSql insFins = new NativeSql(jdbc);
			insFins.loadSql(getClass(), "insFins.sql");
			insFins.setNamedParameter("CODEMP", codEmp);
			insFins.setNamedParameter("ORDEMCARGA", ordemCarga);
			insFins.executeUpdate();

			// Maps each CODTIPTIT to the single row that represents it. Every later step looks
			// rows up here, so each title type ends up with exactly one row. If a code appears
			// twice in the loaded result, the later VO replaces the earlier one in the map.
			Map tiposTitulosBase = new HashMap();

			Iterator ite = ((Collection) result).iterator();
			DynamicVO acertoVO;
			while (ite.hasNext()) {
				acertoVO = (DynamicVO) ite.next();
				acertoVO.setProperty("DESCRTIPTIT", acertoVO.asString("TipoTitulo.DESCRTIPTIT"));
				acertoVO.setProperty("TRANSFDIF", acertoVO.asString("TipoTitulo.TRANSFDIF"));

				tiposTitulosBase.put(acertoVO.asBigDecimal("CODTIPTIT"), acertoVO);
			}

			java.math.BigDecimal codUsuLogado = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();

			Collection<AcertoOrdemCargaHelper.TipoTitulo> tiposTitulos = AcertoOrdemCargaHelper.getConfigTiposTitulos(codUsuLogado);

			// Configured types not already present get a blank AcertoCarga row, with TRANSFDIF
			// forced to "N".
			for (AcertoOrdemCargaHelper.TipoTitulo tipoTitulo : tiposTitulos) {
				if (!tiposTitulosBase.containsKey(tipoTitulo.getCodTipTit())) {
					acertoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoCarga");
					acertoVO.setProperty("CODEMP", codEmp);
					acertoVO.setProperty("ORDEMCARGA", ordemCarga);
					acertoVO.setProperty("CODTIPTIT", tipoTitulo.getCodTipTit());
					acertoVO.setProperty("DESCRTIPTIT", tipoTitulo.getDescricao());
					acertoVO.setProperty("TRANSFDIF", "N");

					result.add(acertoVO);
					tiposTitulosBase.put(tipoTitulo.getCodTipTit(), acertoVO);
				}
			}

			NativeSql queVlrEsperado = new NativeSql(jdbc);
			queVlrEsperado.loadSql(getClass(), "queVlrEsperado.sql");
			queVlrEsperado.setNamedParameter("CODEMP", codEmp);
			queVlrEsperado.setNamedParameter("ORDEMCARGA", ordemCarga);
			java.math.BigDecimal codTipTit;
			rsQueVlrEsperado = queVlrEsperado.executeQuery();
			while (rsQueVlrEsperado.next()) {
				codTipTit = rsQueVlrEsperado.getBigDecimal("CODTIPTIT");
				if (!tiposTitulosBase.containsKey(codTipTit)) {
					acertoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoCarga");
					acertoVO.setProperty("CODEMP", codEmp);
					acertoVO.setProperty("ORDEMCARGA", ordemCarga);
					acertoVO.setProperty("CODTIPTIT", codTipTit);
					acertoVO.setProperty("DESCRTIPTIT", rsQueVlrEsperado.getString("DESCRTIPTIT"));
					acertoVO.setProperty("TRANSFDIF", rsQueVlrEsperado.getString("TRANSFDIF"));
					result.add(acertoVO);
					tiposTitulosBase.put(codTipTit, acertoVO);
				}

				// Null amounts count as zero. For example, VALOR 500 and VLRDESC 20 give ESPERADO
				// 480. If a type appears in more than one row, the last row read sets the value.
				java.math.BigDecimal valor = BigDecimalUtil.getValueOrZero(rsQueVlrEsperado.getBigDecimal("VALOR"));
				java.math.BigDecimal vlrDesc = BigDecimalUtil.getValueOrZero(rsQueVlrEsperado.getBigDecimal("VLRDESC"));

				acertoVO = (DynamicVO) tiposTitulosBase.get(codTipTit);
				acertoVO.setProperty("ESPERADO", valor.subtract(vlrDesc));
			}

			// Write-offs are processed only when a nonzero cash register number was provided.
			if ((nuCaixa != null) && (nuCaixa.intValue() != 0)) {
				java.math.BigDecimal totalTroco = BigDecimal.ZERO;

				NativeSql queBaixados = new NativeSql(jdbc);
				queBaixados.setReuseStatements(true);
				queBaixados.loadSql(getClass(), "queBaixados.sql");
				queBaixados.setNamedParameter("NUCAIXA", nuCaixa);
				rsQueBaixados = queBaixados.executeQuery();

				while (rsQueBaixados.next()) {
					codTipTit = rsQueBaixados.getBigDecimal("CODTIPTIT");
					if (!tiposTitulosBase.containsKey(codTipTit)) {
						acertoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoCarga");
						acertoVO.setProperty("CODEMP", codEmp);
						acertoVO.setProperty("ORDEMCARGA", ordemCarga);
						acertoVO.setProperty("CODTIPTIT", codTipTit);
						acertoVO.setProperty("DESCRTIPTIT", rsQueBaixados.getString("DESCRTIPTIT"));
						acertoVO.setProperty("TRANSFDIF", rsQueBaixados.getString("TRANSFDIF"));
						result.add(acertoVO);
						tiposTitulosBase.put(codTipTit, acertoVO);
					}

					// Change is accumulated only when a money title type is configured (nonzero).
					// For example, a cheque of 120 against a value of 100 adds 20 to totalTroco.
					// Rows where the cheque does not exceed the value add nothing.
					if (intTIPTITDINHEIRO.intValue() != 0) {
						java.math.BigDecimal vlrCheque = BigDecimalUtil.getValueOrZero(rsQueBaixados.getBigDecimal("VALORCHEQUE"));
						java.math.BigDecimal valor = BigDecimalUtil.getValueOrZero(rsQueBaixados.getBigDecimal("VALOR"));

						if (vlrCheque.doubleValue() > valor.doubleValue()) {
							totalTroco = totalTroco.add(vlrCheque.subtract(valor));
						}
					}
				}

				// The query runs a second time because TROCO needs the full change total, which is
				// only known after the first pass. The first pass also guarantees that every
				// CODTIPTIT seen here already has a row in the map, so the lookup below finds one.
				rsQueBaixados.close();
				rsQueBaixados = queBaixados.executeQuery();
				while (rsQueBaixados.next()) {
					codTipTit = rsQueBaixados.getBigDecimal("CODTIPTIT");

					acertoVO = (DynamicVO) tiposTitulosBase.get(codTipTit);
					acertoVO.setProperty("BAIXADO", rsQueBaixados.getBigDecimal("VALOR"));

					// The comparison uses intValue on both codes, so only the integer parts are
					// compared.
					if ((intTIPTITDINHEIRO.intValue() != 0) && (intTIPTITDINHEIRO.intValue() == codTipTit.intValue())) {
						acertoVO.setProperty("TROCO", totalTroco);
					}

					// When the returned value is hidden, VALOR is overwritten with the written-off
					// amount, and the TRANSF calculation below then uses that amount.
					if (booOCULVLRRETACER) {
						acertoVO.setProperty("VALOR", rsQueBaixados.getBigDecimal("VALOR"));
					}

					double transf = 0.0D;
					if ("S".equals(acertoVO.getProperty("TRANSFDIF"))) {
						// When TRANSFDIF is "S", the difference between VALOR and BAIXADO is added
						// back onto BAIXADO. For example, BAIXADO 80 and VALOR 100 give TRANSF
						// 100. Otherwise TRANSF equals BAIXADO.
						transf = acertoVO.asDouble("BAIXADO") + (acertoVO.asDouble("VALOR") - acertoVO.asDouble("BAIXADO"));
					} else {
						transf = acertoVO.asDouble("BAIXADO");
					}
					acertoVO.setProperty("TRANSF", java.math.BigDecimal.valueOf(transf));
				}
			}

		} finally {
			// Closed in reverse order of opening: result sets, then JDBC, then the Jape session.
			closeResultSet(rsQueBaixados);
			closeResultSet(rsQueVlrEsperado);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Closes the result set and the statement that produced it, ignoring any error so that the
	 * remaining cleanup in the caller's finally block still runs.
	 */
	private static void closeResultSet(ResultSet rs) {
		if (rs == null) {
			return;
		}
		try {
			Statement stmt = rs.getStatement();
			rs.close();
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception ignored) {
		}
	}

}
