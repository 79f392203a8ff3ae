/*
 * Backs a collection screen over unsettled financial titles (DHBAIXA null, RECDESP = 1, not
 * provisions): aplicarFiltro sums matching titles per partner, carregarTitulos loads one partner's
 * titles into a per-session virtual datasource, and recalcularJurosMulta, registrarContato and
 * removerTitulos then work on those loaded rows. Call order matters: ejbCreate opens the
 * datasource handle, aplicarFiltro must succeed before carregarTitulos because the latter reuses
 * the stored filter, and the per-title methods only see rows carregarTitulos put there.
 * montaCriterio turns a filter into the shared conditions, and both queries add the rule
 * CentralCertificacaoUtils builds for the user on TGFFIN.CODCENCUS.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.Criteria;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.dwfdata.vo.RelacionamentoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.RelacionamentoCobrancaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ResumoCobrancaVO;
import br.com.meldaria.modelcore.financeiro.gercob.CriterioGerenciaCobranca;
import br.com.meldaria.modelcore.financeiro.gercob.FiltroGerenciaCobranca;
import br.com.meldaria.modelcore.financeiro.gercob.RegistroContato;
import br.com.meldaria.modelcore.financeiro.util.CalculoJuros;
import br.com.meldaria.modelcore.util.AbstractMGEFacade;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class GerenciaCobrancaFacadeBean extends AbstractMGEFacade implements SessionBean {

	/**
	 * Handle of the virtual datasource opened in ejbCreate for this authentication; it holds the
	 * FinanceiroVO rows loaded by carregarTitulos and is read or changed by recalcularJurosMulta,
	 * registrarContato and removerTitulos.
	 */
	private DWFVirtualDatasource.DWFVirtualDatasourceHandle hndDsvTitulos;
	/**
	 * Filter of the last successful aplicarFiltro call; carregarTitulos requires it and overwrites
	 * its CODPARC, so that change stays for later calls.
	 */
	private FiltroGerenciaCobranca ultimoFiltroAplicado;

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Returns one ResumoCobrancaVO per partner with the sums of interest, fine, amount and total
	 * plus the first and last due dates of the matching titles, ordered by the earliest next-call
	 * time. The filter is remembered only after every row is read, so a failed call leaves the
	 * previous filter in place.
	 */
	public Collection aplicarFiltro(FiltroGerenciaCobranca filtro) throws MGEModelException {
		JdbcWrapper jdbc = null;
		@SuppressWarnings("rawtypes")
		Collection result = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// verifica se tem permissão de consulta
			verificaAcesso("br.com.meldaria.fin.con.gerenciaCobranca", MGEAuthorizationManager.SIGLA_CONSULTAR,
					"Usuário não tem permisão para consultar a gerência de cobrança");

			// traduz o filtro para um Criteria a ser transformado
			// num Finder para montar o SQL
			Criteria criteria = montaCriterio(filtro);
			EntityDAO finDAO = dwfEntityFacade.getDAOInstance("Financeiro");

			// compila o Criteria
			CriteriaCompiler criteriaCompiler = new CriteriaCompiler(finDAO, criteria.toString());
			// The criteria text must be compiled before buildFinder can turn it, with its
			// parameters, into the WHERE text, values and extra tables used below.
			criteriaCompiler.compile();

			FinderWrapper japeFinder = criteriaCompiler.buildFinder(criteria.getParams().toArray(), null);
			StringBuffer sqlBuf = new StringBuffer(512);

			sqlBuf.append("SELECT ");
			sqlBuf.append("TGFFIN.CODPARC,");
			sqlBuf.append("PAR.NOMEPARC,");
			sqlBuf.append("PAR.TELEFONE,");
			sqlBuf.append("SUM(TGFFIN.VLRJURO),");
			sqlBuf.append("SUM(TGFFIN.VLRMULTA),");
			sqlBuf.append("SUM(TGFFIN.VLRDESDOB),");
			sqlBuf.append("SUM(TGFFIN.VLRDESDOB + TGFFIN.VLRJURO + TGFFIN.VLRMULTA),");
			sqlBuf.append("MIN(TGFFIN.DTVENC),");
			sqlBuf.append("MAX(TGFFIN.DTVENC),");
			// For each title, the latest DHPROXCHAM reached through TGFREF and TGFTEL; a title
			// with none gets a fixed early default, so one such title pulls the partner's MIN down
			// to that default and sorts the partner first.
			sqlBuf.append(
					"MIN(nullValue((SELECT MAX(TEL.DHPROXCHAM) FROM TGFREF COB,TGFTEL TEL WHERE ");
			sqlBuf.append("COB.NUFIN = TGFFIN.NUFIN AND TEL.NUREL = COB.NUREL),'01-01-1900')) AS PROXIMA_CHAMADA,");
			// Same default for titles without DTBAIXAPREV, so PREV_BAIXA holds it whenever any
			// title of the partner lacks a forecast.
			sqlBuf.append("MIN(nullValue(TGFFIN.DTBAIXAPREV,'01-01-1900')) AS PREV_BAIXA ");
			sqlBuf.append("FROM TGFFIN TGFFIN,TGFPAR PAR ");

			@SuppressWarnings("rawtypes")
			Map addTables = japeFinder.getAdditionalTables();
			// Tables the compiled criteria refers to beyond TGFFIN are added to FROM as "table
			// alias", the map value written before its key.
			if (addTables != null) {
				Iterator ite = addTables.entrySet().iterator();
				while (ite.hasNext()) {
					@SuppressWarnings("rawtypes")
					Map.Entry entry = (Map.Entry) ite.next();
					sqlBuf.append(',').append(entry.getValue()).append(' ').append(entry.getKey());
				}
			}

			// acrescenta condicoes de Join entre Financeiro e Parceiro
			sqlBuf.append(" WHERE TGFFIN.CODPARC = PAR.CODPARC AND TGFFIN.PROVISAO <> 'S' ");

			// An empty WHERE from the finder is treated as none, so no empty AND () is appended.
			String criteriaExp = StringUtils.getEmptyAsNull(japeFinder.getWhere());
			if (criteriaExp != null) {
				sqlBuf.append(" AND (").append(criteriaExp).append(')');
			}

			// centrais
			final BigDecimal codUsu = authInfo.getUserID();
			CentralCertificacaoUtils.FiltroCentral regraWhere = CentralCertificacaoUtils.buildRegraCentral(codUsu,
					"CENTRO DE RESULTADO", "TGFFIN", "CODCENCUS");
			// The rule may add a WHERE piece with its own parameters; the flag is kept because
			// those must be bound after the finder values.
			boolean temRegraCr = regraWhere.getWhere() != null;
			if (temRegraCr) {
				sqlBuf.append(" AND ").append(regraWhere.getWhere());
			}

			// Every non-aggregated selected column is listed in GROUP BY, giving one row per
			// partner.
			sqlBuf.append(" GROUP BY TGFFIN.CODPARC,PAR.NOMEPARC,PAR.TELEFONE ORDER BY PROXIMA_CHAMADA");

			// cria um JdbcWrapper para ser utilizado na busca dos dados
			jdbc = finDAO.buildJdbcWrapper();
			jdbc.openSession();
			jdbc.setTranslateMacros(true);

			PreparedStatement pstm = jdbc.getPreparedStatement(sqlBuf.toString());
			// Placeholders are numbered in text order: the finder's values come first because its
			// WHERE was appended before the central rule's piece.
			int parIndex = 1;

			Object[] values = japeFinder.getValues();
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					pstm.setObject(parIndex++, values[i]);
				}
			}

			// centrais
			if (temRegraCr) {
				Iterator iter = regraWhere.getParametros().iterator();
				while (iter.hasNext()) {
					Object p = iter.next();
					pstm.setObject(parIndex++, p);
				}
			}

			// executa a SQL
			ResultSet rset = pstm.executeQuery();

			// traduz o ResultSet para List de ResumoCobrancaVO
			ValueObjectManager voMgr = ValueObjectManager.getSingleton();
			DynamicVO baseVO = (DynamicVO) voMgr.getValueObjectProxy(ResumoCobrancaVO.class);
			result = new ArrayList<>();

			ResumoCobrancaVO vo;
			while (rset.next()) {
				// baseVO é utilizado simplesmente como referencia para ter
				// acesso ao buildClone()
				vo = (ResumoCobrancaVO) baseVO.buildClone();

				// Columns are read by position, so reordering the SELECT list means updating these
				// indexes: 1 to 3 partner data, 4 to 7 sums, 8 and 9 due dates, 10 and 11 the
				// aliased defaults.
				vo.setCodParc(rset.getBigDecimal(1));
				vo.setNomeParc(rset.getString(2));
				vo.setTelefone(rset.getString(3));
				vo.setTotalJuros(rset.getBigDecimal(4));
				vo.setTotalMulta(rset.getBigDecimal(5));
				vo.setTotalDesdob(rset.getBigDecimal(6));
				vo.setTotalLiq(rset.getBigDecimal(7));
				vo.setPrimVcto(rset.getTimestamp(8));
				vo.setUltVcto(rset.getTimestamp(9));
				vo.setPrimProxCham(rset.getTimestamp(10));
				vo.setPrimPrevBaixa(rset.getTimestamp(11));
				result.add(vo);
			}

			// guarda o filtro utilizado na consulta
			ultimoFiltroAplicado = filtro;
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session is closed before the Jape session; jdbc is still null when the
			// failure happens before it is built.
			if (jdbc != null) {
				jdbc.closeSession();
			}

			JapeSession.close(hnd);
		}
		return result;
	}

	/**
	 * Throws an IllegalStateException carrying msg, registered under FIN_E00235, when the current
	 * user lacks the given action on the resource; the callers' catch blocks wrap it.
	 */
	private void verificaAcesso(String resourceID, String sigla, String msg) throws Exception {
		if (!new MGEAuthorizationManager().possuiAcesso(resourceID, sigla, authInfo.getUserID())) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00235", new IllegalStateException(msg));
		}
	}

	/**
	 * Loads into the virtual datasource each title of criterio's partner that matches the last
	 * applied filter, recalculates their interest and fine, and stores their NUFINs in the model
	 * session as listNuFins. A null partner clears the datasource and stores an empty list. Fails
	 * with FIN_E00236 if aplicarFiltro never succeeded on this bean.
	 */
	public void carregarTitulos(CriterioGerenciaCobranca criterio) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		@SuppressWarnings("rawtypes")
		Collection result = null;
		if (ultimoFiltroAplicado == null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00236", new MGEModelException(
					"Erro interno: Impossível carregar títulos. Não existe histórico de filtro."));
		}

		try {
			hnd = JapeSession.open();
			setupContext();

			// Done before the branch, so a null partner also clears CODPARC in the stored filter.
			ultimoFiltroAplicado.setCodParc(criterio.getCodParc());
			@SuppressWarnings("rawtypes")
			Collection nuFins = new ArrayList();

			if (criterio.getCodParc() == null) {
				DWFVirtualDatasource.getSingleton().clear(hndDsvTitulos);
			} else {

				ultimoFiltroAplicado.setCodParc(criterio.getCodParc());
				Criteria japeCriteria = montaCriterio(ultimoFiltroAplicado);
				String whereBuf = japeCriteria.toString();
				Collection params = japeCriteria.getParams();

				// centrais

				final BigDecimal codUsu = authInfo.getUserID();
				CentralCertificacaoUtils.FiltroCentral regraWhere = CentralCertificacaoUtils.buildRegraCentral(codUsu,
						"CENTRO DE RESULTADO", "TGFFIN", "CODCENCUS");

				if (regraWhere.getWhere() != null) {
					whereBuf += " AND " + (regraWhere.getWhere());
					// The rule's parameters are appended after the criteria's own, matching the
					// order of their placeholders in whereBuf.
					params.addAll(regraWhere.getParametros());
				}

				FinderWrapper finder = new FinderWrapper("Financeiro", null, whereBuf, params.toArray());
				result = dwfEntityFacade.findByDynamicFinderAsVO(finder, FinanceiroVO.class);
				// The datasource must be filled first because recalcularJurosMulta reads its rows,
				// not result.
				DWFVirtualDatasource.getSingleton().initialize(hndDsvTitulos, result);
				recalcularJurosMulta(criterio);

				Iterator iter = result.iterator();
				while (iter.hasNext()) {
					FinanceiroVO finVo = (FinanceiroVO) iter.next();
					nuFins.add(finVo.getNUFIN());
				}

			}

			// salva a lista de NuFins na sessão
			ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()).putAttribute("listNuFins",
					nuFins);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sets up the facade for authInfo and opens the per-authentication datasource
	 * titulosGerenciaCobranca; any failure becomes a CreateException registered as FIN_E00237 with
	 * the original as cause.
	 */
	public void ejbCreate(AuthenticationInfo authInfo) throws CreateException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			initialize(authInfo);
			hndDsvTitulos = DWFVirtualDatasource.getSingleton().open("titulosGerenciaCobranca",
					authInfo.getAuthenticationID());
		} catch (Exception e) {
			CreateException error = (CreateException) SKError.registry(TSLevel.ERROR, "FIN_E00237",
					new CreateException());
			error.initCause(e);
			throw error;
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void pingModule() {
	}

	@SuppressWarnings("unchecked")
	public void recalcularJurosMulta(CriterioGerenciaCobranca criterio) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Collection result = DWFVirtualDatasource.getSingleton().getRows(hndDsvTitulos);
			Timestamp dataBase = criterio.getDataBase() != null ? criterio.getDataBase()
					: new Timestamp(TimeUtils.getToday());
			Timestamp dataBaseJuros = getDataBaseJuros(criterio);
			double vlrDesdob;
			double vlrJuros;
			double vlrMulta;
			double taxaDiariaJuros;
			double taxaMulta;
			int atraso;

			Iterator ite = result.iterator();
			while (ite.hasNext()) {
				FinanceiroVO finVO = (FinanceiroVO) ite.next();
				vlrDesdob = finVO.getVLRDESDOB().doubleValue();
				// With isUsaJurosMultaTitulo the title's stored interest and fine are the starting
				// amounts; otherwise both start at zero.
				vlrJuros = criterio.isUsaJurosMultaTitulo() ? BigDecimalUtil.getValueOrZero(finVO.getVLRJURO())
						.doubleValue() : 0.0;
				vlrMulta = criterio.isUsaJurosMultaTitulo() ? BigDecimalUtil.getValueOrZero(finVO.getVLRMULTA())
						.doubleValue() : 0.0;
				taxaDiariaJuros = BigDecimalUtil.getValueOrZero(criterio.getTxJurosDia()).doubleValue();
				taxaMulta = BigDecimalUtil.getValueOrZero(criterio.getTxMulta()).doubleValue();
				atraso = 0;
				// The fine is a flat percent of the amount whatever the delay: 1000.00 at a rate
				// of 2 adds 20.00.
				if (finVO.getDTVENC().before(dataBaseJuros)) {
					// acumula o numero de dias de atraso deste titulo
					atraso = TimeUtils.getDifference(finVO.getDTVENC(), dataBase);

					// calcula e acrescenta o resultado no valor dos juros ja
					// existentes
					// obs.: Observe que o número de dias considerados para
					// calcular juros
					// é o total de dias em atraso (e nao o número de dias
					// úteis).
					vlrJuros += CalculoJuros.calculaJuros(vlrDesdob, atraso, taxaDiariaJuros,
							criterio.getTipoJuros() == 0 /* simples */);

					// acumula o valor da multa
					vlrMulta += vlrDesdob * (taxaMulta / 100.0);
				}

				DynamicVO dynVO = (DynamicVO) finVO;
				// Transient properties must be accepted before setting names that FinanceiroVO
				// does not declare.
				dynVO.setAceptTransientProperties(true);
				dynVO.setProperty("ATRASO", BigDecimalUtil.valueOf(atraso));
				dynVO.setProperty("TOTJUROS", BigDecimalUtil.getRounded(vlrJuros, 2));
				dynVO.setProperty("TOTMULTA", BigDecimalUtil.getRounded(vlrMulta, 2));
				// The total adds the unrounded interest and fine and rounds once: amount 1000.00,
				// interest 0 and fine 20.00 give 1020.00.
				dynVO.setProperty("TOTALLIQ", BigDecimalUtil.getRounded(vlrDesdob + vlrJuros + vlrMulta, 2));
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unchecked")
	public void registrarContato(RegistroContato dados) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext();

			// verifica se tem permisão de inclusão
			verificaAcesso("br.com.meldaria.fin.con.gerenciaCobranca", MGEAuthorizationManager.SIGLA_INCLUIR,
					"Usuário não tem permisão para incluir contatos");

			Collection titulos = DWFVirtualDatasource.getSingleton().getRows(hndDsvTitulos);
			if (titulos.isEmpty()) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00238",
						new MGEModelException("Não existem títulos para Registro de Contato."));
			}

			Timestamp dtProvBaixa = dados.getPrevisaoPgto();
			RelacionamentoVO relVO = null;
			DynamicVO baseVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RelacionamentoCobranca",
					RelacionamentoCobrancaVO.class);
			RelacionamentoCobrancaVO relCobVO;
			PersistentLocalEntity fin;
			Iterator ite = titulos.iterator();
			while (ite.hasNext()) {
				FinanceiroVO finVO = (FinanceiroVO) ite.next();
				// Created once and reused: carregarTitulos loads titles of one partner only, so
				// the first title's CODPARC stands for all of them.
				if (relVO == null) {
					relVO = incluirRelacionamento(dados, finVO.getCODPARC());
				}

				// inclui o registro vinculando o relacionamento ao financeiro
				relCobVO = (RelacionamentoCobrancaVO) baseVO.buildClone();
				relCobVO.setNUFIN(finVO.getNUFIN());
				relCobVO.setNUREL(relVO.getNUREL());
				dwfEntityFacade.createEntity("RelacionamentoCobranca", relCobVO);

				// seta a data provável de baixa, se especificado e, se necessario, salva
				if (dtProvBaixa != null) {
					// The persistent entity is fetched so the new date is stored through
					// setValueObject rather than only on the datasource row.
					fin = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", finVO.getNUFIN());
					finVO = (FinanceiroVO) ((DynamicVO) fin.getValueObject()).wrapInterface(FinanceiroVO.class);
					finVO.setDTBAIXAPREV(dtProvBaixa);
					fin.setValueObject((DynamicVO) finVO);
				}
			}

		} catch (Exception e) {
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unchecked")
	public void removerTitulos(Collection nufins) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			removerTitulos(nufins, false);
		} finally {
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unchecked")
	public void removerTitulosExceto(Collection nufins) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			removerTitulos(nufins, true);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Base date, today when criterio has none, moved back by the grace days, a null count counting
	 * as zero: day 20 with 5 days gives day 15.
	 */
	private Timestamp getDataBaseJuros(CriterioGerenciaCobranca criterio) {
		Timestamp dataBaseJuros = criterio.getDataBase() != null ? criterio.getDataBase()
				: new Timestamp(TimeUtils.getToday());
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(dataBaseJuros.getTime());

		BigDecimal carencia = BigDecimalUtil.getValueOrZero(criterio.getDiasCarencia());
		calendar.add(Calendar.DATE, -(carencia.intValue()));

		return new Timestamp(calendar.getTimeInMillis());
	}

	/**
	 * Creates and saves the Relacionamento with the current user as attendant and user, the
	 * current time as call time, TIPCHAM A and PENDENTE N; returns the saved entity's VO, whose
	 * NUREL links the titles.
	 */
	private RelacionamentoVO incluirRelacionamento(RegistroContato dados, BigDecimal codParc) throws Exception {
		RelacionamentoVO relVO = (RelacionamentoVO) dwfEntityFacade
				.getDefaultValueObjectInstance("Relacionamento", RelacionamentoVO.class);

		relVO.setCODPARC(codParc);
		relVO.setCODCONTATO(dados.getCodContato());
		relVO.setCODATENDENTE(authInfo.getUserID());
		relVO.setCODUSU(authInfo.getUserID());
		relVO.setDHCHAMADA(new Timestamp(System.currentTimeMillis()));
		relVO.setCODHIST(dados.getCodOcorrencia());
		relVO.setTIPCHAM("A"); /* automatico */
		relVO.setPENDENTE("N");
		relVO.setDHPROXCHAM(dados.getProxChamada());
		relVO.setCOMENTARIOS(dados.getComentario());

		/* salva o relacionamento */
		PersistentLocalEntity rel = dwfEntityFacade.createEntity("Relacionamento", (RelacionamentoVO) relVO);
		return ((RelacionamentoVO) ((DynamicVO) rel.getValueObject()).wrapInterface(RelacionamentoVO.class));
	}

	/**
	 * Builds the shared conditions, narrowed by partner, expired payment forecast and a due-date
	 * range whose bounds are truncated to the start of the day. The free expression is wrapped in
	 * parentheses so an OR inside it cannot escape the AND chain; its parameters follow the fixed
	 * ones.
	 */
	private Criteria montaCriterio(FiltroGerenciaCobranca filtro) throws Exception {
		Criteria criterio = new Criteria();

		// condições padrão
		criterio.addTokenAnd("TGFFIN.PROVISAO <> 'S'");
		criterio.addTokenAnd("TGFFIN.DHBAIXA IS NULL");
		criterio.addTokenAnd("TGFFIN.RECDESP = 1");

		// acrescenta outras condições de acordo com o filtro
		if (filtro.getCodParc() != null) {
			criterio.addTokenAnd("TGFFIN.CODPARC = ?", filtro.getCodParc());
		}
		if (filtro.isPrevisaoVencida()) {
			criterio.addTokenAnd("TGFFIN.DTBAIXAPREV < ?", new Timestamp(TimeUtils.getToday()));
		}
		if (filtro.getVctoIni() != null) {
			criterio.addTokenAnd("TGFFIN.DTVENC >= ?",
					new Timestamp(TimeUtils.clearTime(filtro.getVctoIni().getTime())));
		}
		if (filtro.getVctoFin() != null) {
			criterio.addTokenAnd("TGFFIN.DTVENC <= ?",
					new Timestamp(TimeUtils.clearTime(filtro.getVctoFin().getTime())));
		}

		// aplica filtro genérico
		if (filtro.getExpFiltro() != null) {
			criterio.addTokenAnd(new StringBuffer().append('(').append(filtro.getExpFiltro()).append(')').toString(),
					filtro.getExpParams());
		}

		return criterio;
	}

	@SuppressWarnings("unchecked")
	private void removerTitulos(Collection nufins, boolean manterLista) throws MGEModelException {
		try {
			DWFVirtualDatasource dsv = DWFVirtualDatasource.getSingleton();
			Map rows = ReflectUtils.buildMapFromCollection(nufins, new ReflectUtils.KeyBuilder() {

				public Object build(Object item) {
					return item;
				}
			});

			Iterator ite = dsv.getRows(hndDsvTitulos).iterator();
			DynamicVO rowVO;
			while (ite.hasNext()) {
				rowVO = (DynamicVO) ite.next();

				if (manterLista) {
					if (!rows.containsKey(rowVO.getProperty("NUFIN")))
						dsv.remove(hndDsvTitulos, (EntityPrimaryKey) rowVO.getPrimaryKey());
				} else {
					if (rows.containsKey(rowVO.getProperty("NUFIN")))
						dsv.remove(hndDsvTitulos, (EntityPrimaryKey) rowVO.getPrimaryKey());
				}

			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

}
