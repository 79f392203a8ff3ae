/*
 * Session facade that settles financial titles through BaixaHelper, reverses those settlements,
 * and keeps a per-session virtual datasource of settlement rows split by title type. Each public
 * method opens a JapeSession and, where it queries or writes, a JDBC session, then closes both in
 * finally. Failures are rethrown as MGEModelException; only baixarTitulo and estornarTitulo roll
 * back. ejbCreate must run first, because it stores the auth info and opens the datasource handle
 * that the other datasource methods fill, clear and read. The nested observer validates the rows
 * of that datasource.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.exceptions.EstornoTituloException;
import br.com.meldaria.mgefin.model.utils.DadosEstorno;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.AcertoFreteVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.helper.Estorno;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.util.AbstractMGEFacade;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class BaixaFacadeBean extends AbstractMGEFacade implements SessionBean {
    private static final String ESTORNO_COM_PENDENCIA = "Estorno com pendência";

    /**
     * Handle to the virtual datasource opened in ejbCreate and shared by every datasource method
     * of this bean, so it stays null until ejbCreate succeeds.
     */
    private DWFVirtualDatasource.DWFVirtualDatasourceHandle dsvTiposTitulo;

    /**
     * Checks the Baixa right, publishes the user and hands nuFin and dadosBaixa to
     * BaixaHelper.baixar; a permission failure also goes through
     * throwMGEModelExceptionRollingBack.
     */
    public void baixarTitulo(DadosBaixa dadosBaixa, final BigDecimal nuFin) throws MGEModelException {
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbcWrapper = null;
    	try {
    		hnd = JapeSession.open();
    		jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
    		jdbcWrapper.openSession();
    		verificaAcesso("br.com.meldaria.fin.cad.movimentacaoFinanceira", "Baixa", "Usuário não tem permisão para baixar títulos");
    		// Set before BaixaHelper runs, so code reached through it can read the user under
    		// usuario_logado.
    		JapeSessionContext.putProperty("usuario_logado", this.authInfo.getUserID());
    		BaixaHelper baixaHelper = new BaixaHelper(nuFin, this.authInfo.getUserID());
    		baixaHelper.baixar(dadosBaixa);
		} catch (final Exception e) {
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
    }

    /**
     * Opens the dsvBaixaVariosTiposTitulos datasource for this authentication ID and attaches
     * BaixaVirtualDSObserver, so rows added later get validated; any failure becomes a
     * CreateException registered as FIN_E00225, with the original as its cause.
     */
    public void ejbCreate(AuthenticationInfo authInfo) throws CreateException {
    	JapeSession.SessionHandle hnd = null;
    	try {
    		hnd = JapeSession.open();
    		initialize(authInfo);
    		DWFVirtualDatasource dsv = DWFVirtualDatasource.getSingleton();
			this.dsvTiposTitulo = dsv.open("dsvBaixaVariosTiposTitulos", authInfo.getAuthenticationID());
			dsv.setDatasourceObserver(this.dsvTiposTitulo, new BaixaVirtualDSObserver());
		} catch (final Exception e) {
			final CreateException error = SKError.registry(TSLevel.ERROR, "FIN_E00225", new CreateException());
			error.initCause(e);
			throw error;
		} finally {
			JapeSession.close(hnd);
		}
    }

    /**
     * Undoes a title's settlement. With no NUBCO it only runs validarEstornoAcerto. Otherwise it
     * first collects every unconfirmed pending into one exception, then deletes monthly-base
     * taxes, resets all titles on the bank entry, optionally recomposes, and releases a lone
     * leftover renegotiation row.
     */
    public void estornarTitulo(final DadosEstorno dadosEstorno) throws MGEModelException {
		JdbcWrapper jdbcWrapper = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			final FinanceiroVO tituloEstornoVO = (FinanceiroVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", dadosEstorno.getNuFin(), FinanceiroVO.class);
			// Without the general Estorno right, RECDESP 1 needs EstornoRec and RECDESP -1 needs
			// EstornoDes; any other RECDESP passes with no further check.
			if(!new MGEAuthorizationManager().possuiAcesso("br.com.meldaria.fin.cad.movimentacaoFinanceira", "Estorno", this.authInfo.getUserID())){
				if ((tituloEstornoVO.getRECDESP().intValue() == 1) && !new MGEAuthorizationManager().possuiAcesso("br.com.meldaria.fin.cad.movimentacaoFinanceira", "EstornoRec", this.authInfo.getUserID())) throw SKError.registry(TSLevel.ERROR, "FIN_E00227", new Exception("Usuário não tem permisão para estornar títulos de Receita!"));
				if ((tituloEstornoVO.getRECDESP().intValue() == -1) && !new MGEAuthorizationManager().possuiAcesso("br.com.meldaria.fin.cad.movimentacaoFinanceira", "EstornoDes", this.authInfo.getUserID())) throw SKError.registry(TSLevel.ERROR, "FIN_E00226", new Exception("Usuário não tem permisão para estornar títulos de Despesa!"));
			}
			// Null NUBCO and NUDEV read as zero, so a title without a bank entry takes the
			// acerto-only branch.
			BigDecimal nuBco = BigDecimalUtil.getValue(tituloEstornoVO.getNUBCO(), BigDecimalUtil.ZERO_VALUE);
			BigDecimal nuDev = BigDecimalUtil.getValue(tituloEstornoVO.getNUDEV(), BigDecimalUtil.ZERO_VALUE);
			if (nuBco.intValue() == 0) {
				validarEstornoAcerto(tituloEstornoVO.getNUFIN());
			} else {
				// nuBco is nonzero in this branch, so any title that also has a NUDEV is rejected
				// here.
				if ((nuBco.intValue() != 0) && (nuDev.intValue() != 0)) throw SKError.registry(TSLevel.ERROR, "FIN_E00228", new MGEModelException("Nota com estorno de devolução. Ainda não implementado"));
				final EstornoHelper helper = new EstornoHelper(dwfEntityFacade);
				final Estorno helperBean = helper.preparaEstorno(nuBco, this.authInfo.getUserID());
				EstornoTituloException erro = null;
				boolean recompor = false;
				boolean parcial = false;

				// In all three switches, status 0 means the caller has not confirmed that pending.
				// Each detected pending sets its own flag on one shared exception, so every
				// pending is reported together.
				switch (dadosEstorno.getStatusTituloConciliado()) {
					case 0:
						if ("S".equals(helperBean.getConciliado())) {
							erro = new EstornoTituloException("Estorno com pendência");
							erro.setBaixaConciliada(true);
						}
						break;
				}

				switch (dadosEstorno.getStatusBaixaConjunta()) {
					case 0:
						// Both values are rounded to two places and compared only for currency
						// code 0. For example, an entry of 150.00 against a VLRBAIXA of 100.00
						// flags several titles.
						if ((BigDecimalUtil.getRounded(helperBean.getVlrLanc(), 2).doubleValue() != BigDecimalUtil.getRounded(tituloEstornoVO.getVLRBAIXA(), 2).doubleValue()) && (helperBean.getCodMoeda().longValue() == 0L)) {
							if (erro == null) erro = new EstornoTituloException("Estorno com pendência");
							erro.setVariosTitulos(true);
						}
						break;
				}
				// 0 flags a pending recomposition when the helper reports one, 2 asks for
				// recomposition after the reset, and 3 declines it; any other value leaves
				// recompor false.
				switch (dadosEstorno.getStatusRecomposicao()) {
					case 0:
						if (helper.isRecomposicao()) {
							if (erro == null) erro = new EstornoTituloException("Estorno com pendência");
							erro.setRecomposicao(true);
						}
						break;
					case 2:
						recompor = true;
						break;
					case 3:
						recompor = false;
						break;
				}
				// Thrown before any delete or update, so a reversal with pendings changes nothing.
				if (erro != null) throw erro;
				// parcial becomes true only when the renegotiation group has no RECDESP 0 rows; in
				// that case the reset below keeps NURENEG on the titles.
				if (BigDecimalUtil.getValue(tituloEstornoVO.getNURENEG(), BigDecimalUtil.ZERO_VALUE).doubleValue() != 0) {
					final StringBuffer reneg = new StringBuffer("SELECT COUNT(1) AS CONT FROM TGFFIN");
					reneg.append(" WHERE NURENEG = ? AND RECDESP = 0");
					final PreparedStatement ps = jdbcWrapper.getPreparedStatement(reneg.toString());
					ps.setBigDecimal(1, tituloEstornoVO.getNURENEG());
					final ResultSet rs = ps.executeQuery();
					if (rs.next()) parcial = rs.getInt("CONT") == 0;
				}
				// Selects tax rows of every title on this bank entry whose tax code has
				// CALCBASEMENSAL 'S', and deletes them before the titles are reset.
				final StringBuffer impMen = new StringBuffer("this.NUFIN IN ( ");
				impMen.append("SELECT FIM.NUFIN ");
				impMen.append(" FROM TGFFIN FIM WHERE FIM.NUBCO = ? ) AND ");
				impMen.append("this.CODIMP IN ( SELECT IMC.CODIMP FROM TGFIMC IMC WHERE IMC.CALCBASEMENSAL = 'S'  )");
				FinderWrapper finder = new FinderWrapper("ImpostoFinanceiro", null, impMen.toString(), nuBco);
				final Collection impostos = dwfEntityFacade.findByDynamicFinder(finder);
				Iterator ite = impostos.iterator();
				while (ite.hasNext()) {
					final PersistentLocalEntity entiy = (PersistentLocalEntity) ite.next();
					entiy.remove();
				}
				// Every title sharing the bank entry is reset, not only the one in dadosEstorno,
				// so a joint settlement is undone as a whole.
				final FinderWrapper finderEstorno = new FinderWrapper("Financeiro", null, "this.NUBCO = ?", nuBco);
				final Collection estornos = dwfEntityFacade.findByDynamicFinder(finderEstorno);
				final Timestamp baseDate = new Timestamp(TimeUtils.toDate("01/01/1998 00:00:00"));
				final Timestamp agora = new Timestamp(System.currentTimeMillis());
				ite = estornos.iterator();
				while (ite.hasNext()) {
					final PersistentLocalEntity entity = (PersistentLocalEntity) ite.next();
					final FinanceiroVO vo = (FinanceiroVO) ((DynamicVO) entity.getValueObject()).wrapInterface(FinanceiroVO.class);
					if (!parcial) vo.setNURENEG(null);
					// The zerar.multa.estorno parameter decides whether the fine is zeroed; it is
					// re-read for each row.
					if (((Boolean) MGEFinParameter.getParameter("zerar.multa.estorno")).booleanValue()) vo.setVLRMULTA(BigDecimalUtil.ZERO_VALUE);
					// The operation date gets a fixed base timestamp and its type gets zero,
					// rather than null.
					vo.setDHTIPOPERBAIXA(baseDate);
					vo.setCODTIPOPERBAIXA(BigDecimalUtil.ZERO_VALUE);
					vo.setVLRVARCAMBIAL(BigDecimalUtil.ZERO_VALUE);
					vo.setDHBAIXA(null);
					vo.setVLRBAIXA(BigDecimalUtil.ZERO_VALUE);
					vo.setVLRMOEDABAIXA(BigDecimalUtil.ZERO_VALUE);
					vo.setCODUSUBAIXA(this.authInfo.getUserID());
					vo.setDTALTER(agora);
					// Clearing NUBCO detaches the title from the bank entry; CODUSUBAIXA now holds
					// the user who made the reversal.
					vo.setNUBCO(null);
					// Writing the VO back to the entity is what applies the changes above.
					entity.setValueObject(vo);
				}
				// Runs only after the titles are reset, using the helper that was prepared from
				// the same bank entry.
				if (recompor) helper.efetuaRecomposicao(this.authInfo.getUserID());
				// Uses NURENEG from the VO loaded at the start, so this step still runs when the
				// reset above cleared it on the entities.
				final BigDecimal nuReneg = BigDecimalUtil.getValue(tituloEstornoVO.getNURENEG(), BigDecimalUtil.ZERO_VALUE);
				if (nuReneg.intValue() != 0) {
					final StringBuffer buf = new StringBuffer("SELECT COUNT(1) AS CONT FROM TGFFIN FIN ");
					buf.append(" WHERE FIN.NURENEG = ?");
					final PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
					ps.setBigDecimal(1, nuReneg);
					final ResultSet rs = ps.executeQuery();
					// Only when exactly one row still carries this renegotiation number is its
					// NURENEG cleared.
					if (rs.next() && (rs.getInt(1) == 1)) {
						FinderWrapper finderFin = new FinderWrapper("Financeiro", null, "this.NURENEG = ?", nuReneg);
						Iterator iteFin = dwfEntityFacade.findByDynamicFinder(finderFin).iterator();
						while (iteFin.hasNext()) {
							final PersistentLocalEntity entity = (PersistentLocalEntity) iteFin.next();
							final FinanceiroVO vo = (FinanceiroVO) ((DynamicVO) entity.getValueObject()).wrapInterface(FinanceiroVO.class);
							vo.setNURENEG(null);
							entity.setValueObject(vo);
						}
					}
				}
			}
		} catch (final Exception e) {
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
    }

    /**
     * Replaces the datasource contents with one row built from the title: its NUFIN, its VLRDESDOB
     * as the settlement value, and its title type, bank, NOSSONUM, barcode and history. Because
     * the row carries a NUFIN, the observer refuses to remove it.
     */
    public void iniciaTiposTituloBaixaVDS(BigDecimal nuFin) throws MGEModelException {
    	JapeSession.SessionHandle hnd = null;
    	try {
    		hnd = JapeSession.open();
    		PersistentLocalEntity tituloEmBaixa = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
    		FinanceiroVO tituloEmBaixaVO = (FinanceiroVO) ((DynamicVO) tituloEmBaixa.getValueObject()).wrapInterface(FinanceiroVO.class);
    		FinanceiroVO baixaTipoTituloVO = (FinanceiroVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro", FinanceiroVO.class);
    		baixaTipoTituloVO.setNUFIN(nuFin);
    		baixaTipoTituloVO.setVLRBAIXA(tituloEmBaixaVO.getVLRDESDOB());
    		baixaTipoTituloVO.setCODTIPTIT(tituloEmBaixaVO.getCODTIPTIT());
    		baixaTipoTituloVO.setNOSSONUM(tituloEmBaixaVO.getNOSSONUM());
    		baixaTipoTituloVO.setCODBARRA(tituloEmBaixaVO.getCODBARRA());
    		baixaTipoTituloVO.setCODBCO(tituloEmBaixaVO.getCODBCO());
    		baixaTipoTituloVO.setHISTORICO(tituloEmBaixaVO.getHISTORICO());
    		// Lets the Financeiro DAO fill the remaining fields of the detached VO before it is
    		// added.
    		dwfEntityFacade.getDAOInstance("Financeiro").populateDeattachedValueObject(baixaTipoTituloVO, null, false);
    		// Clearing first means this row is the only one afterwards.
    		DWFVirtualDatasource.getSingleton().clear(this.dsvTiposTitulo);
    		DWFVirtualDatasource.getSingleton().add(this.dsvTiposTitulo, baixaTipoTituloVO);
		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
    }

    /**
     * Checks the Baixa right, asks BaixaHelper for settlement data as of now, and clears the
     * datasource before returning. Exceptions go to MGEModelException.throwMe without rollback;
     * the final null is reached only if throwMe returns normally.
     */
    public DadosBaixa montaDadosBaixa(BigDecimal nuFin) throws MGEModelException {
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbcWrapper = null;
    	try {
    		hnd = JapeSession.open();
    		jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
    		jdbcWrapper.openSession();
    		verificaAcesso("br.com.meldaria.fin.cad.movimentacaoFinanceira", "Baixa", "Usuário não tem permisão para baixar títulos");
    		BaixaHelper baixaHelper = new BaixaHelper(nuFin,this.authInfo.getUserID());
    		DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(new Timestamp(System.currentTimeMillis()),false);
    		DWFVirtualDatasource.getSingleton().clear((this.dsvTiposTitulo));
    		return dadosBaixa;
		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
    	return null;
    }

    /**
     * Has an empty body, so a call returns without doing any work.
     */
    public void pingModule() {}

    /**
     * Empties the datasource opened in ejbCreate, removing the original-title row as well.
     */
    public void resetaTiposTituloBaixaVDS() throws MGEModelException {
    	JapeSession.SessionHandle hnd = null;
    	try {
    		hnd = JapeSession.open();
    		DWFVirtualDatasource.getSingleton().clear((this.dsvTiposTitulo));
		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }

    /**
     * Sets the first datasource row's settlement value to 40 and adds a second row with value 40,
     * CODTIPTIT 6 and the first row's bank. An empty datasource makes next() throw, and that goes
     * through throwMe.
     */
    public void teste() throws MGEModelException {
    	JapeSession.SessionHandle hnd = null;
    	try {
    		hnd = JapeSession.open();
    		Collection rows = DWFVirtualDatasource.getSingleton().getRows(this.dsvTiposTitulo);
    		FinanceiroVO origVO = (FinanceiroVO) rows.iterator().next();
    		origVO.setVLRBAIXA(BigDecimalUtil.valueOf(40L));
    		FinanceiroVO baixaTipoTituloVO = (FinanceiroVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro", FinanceiroVO.class);
    		// A null NUFIN lets the observer allow this row to be removed later.
    		baixaTipoTituloVO.setNUFIN(null);
    		baixaTipoTituloVO.setVLRBAIXA(BigDecimalUtil.valueOf(40L));
    		baixaTipoTituloVO.setCODTIPTIT(BigDecimalUtil.valueOf(6L));
    		baixaTipoTituloVO.setCODBCO(origVO.getCODBCO());
    		DWFVirtualDatasource.getSingleton().add(this.dsvTiposTitulo, baixaTipoTituloVO);
		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
    }

    /**
     * Blocks the reversal when any AcertoFrete row references the title. Only the first match is
     * read, and its TIPACERTO picks the message: null or F, C, or anything else.
     */
    private void validarEstornoAcerto(BigDecimal nuFin) throws MGEModelException {
		FinderWrapper finder = new FinderWrapper("AcertoFrete", null, "NUFIN=?", nuFin);
		AcertoFreteVO acertoFreteVO = null;
		try {
			Collection acertos = dwfEntityFacade.findByDynamicFinder(finder);
			if (!acertos.isEmpty()) {
				PersistentLocalEntity acerto = (PersistentLocalEntity) acertos.iterator().next();
				acertoFreteVO = (AcertoFreteVO) ((DynamicVO) acerto.getValueObject()).wrapInterface(AcertoFreteVO.class);
				String msg = null;
				String tipoAcerto = acertoFreteVO.getTIPACERTO();
				if ((tipoAcerto == null) || "F".equals(tipoAcerto)) {
					msg = "Acerto de Frete.";
				} else if ("C".equals(tipoAcerto)) {
					msg = "Compensação Financeira.";
				} else {
					msg = "Tipo de Acerto não definido.";
				}
				// This FIN_E00229 is caught by the catch below and passed on through throwMe.
				throw SKError.registry(TSLevel.ERROR, "FIN_E00229", new MGEModelException("Título não pode ser estornado porque existe dependência de " + msg));
			}
		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		}
	}

    /**
     * Throws FIN_E00230 wrapping msg when the user lacks the sigla right on resourceID; callers
     * let it reach their rollback or throwMe handler.
     */
    private void verificaAcesso(String resourceID, String sigla, String msg) throws Exception {
		if (!new MGEAuthorizationManager().possuiAcesso(resourceID, sigla, this.authInfo.getUserID())) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00230", new IllegalStateException(msg));
		}
	}

    /**
     * Validates datasource rows: inserts are wrapped as FinanceiroVO and checked, updates are
     * checked, and rows carrying a NUFIN cannot be removed.
     */
    private static class BaixaVirtualDSObserver implements DWFVirtualDatasource.DatasourceObserver {
        public void beforeInsert(DWFVirtualDatasource.DatasourceEvent event) throws Exception {
            //Força cast do DynamicVO para FinanceiroVO
            final DynamicVO vo = event.getVo();
            // Replacing the event's VO with the wrapped one lets the FinanceiroVO casts in
            // checarCamposObrigatorios succeed.
            if (!(vo instanceof FinanceiroVO)) {
                event.setVo(vo.wrapInterface(FinanceiroVO.class));
            }
            this.checarCamposObrigatorios(event);
        }

        public void beforeRemove(DWFVirtualDatasource.DatasourceEvent event) throws Exception {
            FinanceiroVO vo = (FinanceiroVO) event.getVo();
            // A NUFIN marks the row built from the original title in iniciaTiposTituloBaixaVDS;
            // rows added without one may be removed.
            if (vo.getNUFIN() != null) {
                throw SKError.registry(TSLevel.ERROR, "FIN_E00231", new MGEModelException("O titulo original não pode ser removido."));
            }
        }

        public void beforeUpdate(DWFVirtualDatasource.DatasourceEvent event) throws Exception {
            this.checarCamposObrigatorios(event);
        }

        /**
         * Requires VLRBAIXA above zero, so null, 0 or -5 fail, then CODBCO, then CODTIPTIT. Only
         * the first failure in that order is reported.
         */
        private void checarCamposObrigatorios(DWFVirtualDatasource.DatasourceEvent event) throws Exception {
            FinanceiroVO vo = (FinanceiroVO) event.getVo();
            BigDecimal vlrBaixa = vo.getVLRBAIXA();
            if ((vlrBaixa == null) || (vlrBaixa.doubleValue() <= 0)) {
            	throw SKError.registry(TSLevel.ERROR , "FIN_E00232", new MGEModelException("Valor da Baixa deve ser maior que zero."));
            }
            if (vo.getCODBCO() == null) {
            	throw SKError.registry(TSLevel.ERROR, "FIN_E00233", new MGEModelException("O Banco deve ser informado."));
            }
            if (vo.getCODTIPTIT() == null) {
            	throw SKError.registry(TSLevel.ERROR, "FIN_E00234", new MGEModelException("O Tipo de Título deve ser informado."));
            }
        }
    }
}
