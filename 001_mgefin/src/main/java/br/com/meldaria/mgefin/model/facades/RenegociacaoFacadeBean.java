/*
 * Keeps one user's renegotiation of financial titles as conversational state: a virtual datasource
 * holding the new installments, the key list of the origin titles and the number of the
 * renegotiation being edited. parcelar fills that state from generated installments, and
 * carregarRenegociacao fills it from a saved renegotiation. incluirAlterarRenegociacao then
 * persists it, creating a new renegotiation or rewriting the loaded one. desfazerRenegociacao
 * deletes the installments and restores the origin titles. ejbCreate must run first, since it
 * creates the origin-key list and opens the datasource handle that every other method uses.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.RenegociacaoVO;
import br.com.meldaria.modelcore.financeiro.helper.RecDespHelper;
import br.com.meldaria.modelcore.financeiro.util.ClassificacaoRateio;
import br.com.meldaria.modelcore.financeiro.util.DadosParcelamento;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.ParcelamentoEmprestimoHelper;
import br.com.meldaria.modelcore.util.AbstractMGEFacade;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Pair;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class RenegociacaoFacadeBean extends AbstractMGEFacade implements SessionBean {
	
	/**
	 * Set only by parcelar and stays null until then; incluirAlterarRenegociacao reads it to
	 * decide whether the apportionment of the origin titles is copied to the installments.
	 */
	DadosParcelamento dadosParcelamento;
	/**
	 * Renegotiation being edited, always stored as an absolute value; null means the next save
	 * creates a new renegotiation.
	 */
	private BigDecimal renegociacaoAtual;
	/**
	 * Opened once in ejbCreate under the user's authentication ID and reused by every method that
	 * loads, reads or clears the installment rows.
	 */
	private DWFVirtualDatasource.DWFVirtualDatasourceHandle dsvHndRenegociacao;
	/**
	 * Primary-key values (NUFIN) of the origin titles; non-empty means a save must receive exactly
	 * these keys.
	 */
	private List pkTitulosOrigem;
	
	public void setSessionContext(SessionContext ctx) throws EJBException,RemoteException
	{
		this.ctx = ctx;
	}

	/**
	 * Informa ao vdh uma renegociação de títulos feita anteriormente, da qual 
	 * o nro. da mesma é conhecido. 
	 * @param numeroReneg 
	 * @throws MGEModelException
	 */
	public void carregarRenegociacao(BigDecimal numeroReneg)  throws MGEModelException {
		// Resets the datasource, the current number and the origin keys before searching, so a
		// null argument, or a failed load, leaves the facade empty rather than holding an earlier
		// renegotiation.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			DWFVirtualDatasource virtualDatasource = DWFVirtualDatasource.getSingleton();
			virtualDatasource.clear(dsvHndRenegociacao);
			renegociacaoAtual = null;
			pkTitulosOrigem.clear();
			
			if (numeroReneg != null) {
				numeroReneg = numeroReneg.abs();		
				// Installments of the renegotiation are the Financeiro rows that carry its number
				// in either sign and have non-zero RECDESP; origin titles share the number but
				// have RECDESP 0, so the filter keeps them out.
				FinderWrapper findData = new FinderWrapper("Financeiro", null, "ABS(this.NURENEG) = ? AND this.RECDESP <> 0", new Object[] {numeroReneg});
				findData.setOrderBy("Financeiro.DTVENC");
				Collection vos = dwfEntityFacade.findByDynamicFinderAsVO(findData, FinanceiroVO.class);

				virtualDatasource.initialize(dsvHndRenegociacao, vos);
	
				findData = new FinderWrapper("Renegociacao", null, "ABS(this.NURENEG) = ?", new Object[] {numeroReneg});
				Collection tituloOrigemVOs = dwfEntityFacade.findByDynamicFinderAsVO(findData, RenegociacaoVO.class);			
				// Installments found without any Renegociacao link rows are treated as an error,
				// so a number with no origin titles is never loaded.
				if (tituloOrigemVOs.isEmpty())
                    throw SKError.registry(TSLevel.ERROR, "FIN_E00028", new MGEModelException("Títulos de origem não encontrados."));
				Iterator ite = tituloOrigemVOs.iterator();
				while (ite.hasNext()) {
					RenegociacaoVO vo = (RenegociacaoVO)ite.next();
					pkTitulosOrigem.add(vo.getNUFIN());
				}
				// Set last, so the number is stored only after both searches succeed.
				renegociacaoAtual = numeroReneg;
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Desfaz uma renegociação existente, caso for a renegociação que está no 
	 * vdh, descarta a mesma.
	 * @param numeroReneg 
	 */
	public void desfazerRenegociacao(BigDecimal numeroReneg) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
		    if (numeroReneg == null)
                throw SKError.registry(TSLevel.ERROR, "FIN_E00029", new MGEModelException("Número da renegociação deve ser informado."));
			hnd = JapeSession.open();
			numeroReneg = numeroReneg.abs();
			// Runs before anything is removed, so a renegotiation that is chained, paid or has
			// commission paid is rejected with nothing changed.
			validarDesfazerRenegociacao(numeroReneg); 
			FinderWrapper findData = new FinderWrapper("Financeiro", null, "ABS(this.NURENEG) = ? AND this.RECDESP <> 0", new Object[] {numeroReneg});
			Collection titulosParcelados = dwfEntityFacade.findByDynamicFinder(findData);
			Iterator ite = titulosParcelados.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity entity = (PersistentLocalEntity)ite.next();
				entity.remove();
			}
			
			findData = new FinderWrapper("Renegociacao", null, "ABS(this.NURENEG) = ?", new Object[] {numeroReneg});
			Collection renegociacoes = dwfEntityFacade.findByDynamicFinder(findData);
			// This check comes after the installments were already removed in the same session.
			if (renegociacoes.isEmpty())
                throw SKError.registry(TSLevel.ERROR, "FIN_E00030", new MGEModelException("Renegociação não existe."));
			Timestamp agora = new Timestamp(System.currentTimeMillis());
			ite = renegociacoes.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity renegociacaoEntity = (PersistentLocalEntity)ite.next();
				RenegociacaoVO renegVO = (RenegociacaoVO)((DynamicVO)renegociacaoEntity.getValueObject()).wrapInterface(RenegociacaoVO.class);
				PersistentLocalEntity tituloOrigEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{renegVO.getNUFIN()});
				FinanceiroVO tituloOrigVO = (FinanceiroVO)((DynamicVO)tituloOrigEntity.getValueObject()).wrapInterface(FinanceiroVO.class);
				// RECDESP is restored from the sign of NURENEG left by incluirRenegociacao; for
				// example an origin with NURENEG -500 gets RECDESP -1, and one with 500 gets 1.
				tituloOrigVO.setRECDESP(BigDecimalUtil.valueOf(tituloOrigVO.getNURENEG().intValue() < 0 ? -1l : 1l));
				// NURENEGORIG holds the number the title had before this renegotiation, or 0 if it
				// had none.
				tituloOrigVO.setNURENEG(renegVO.getNURENEGORIG());
				tituloOrigVO.setCODUSU(authInfo.getUserID());
				tituloOrigVO.setDTALTER(agora);
				tituloOrigEntity.setValueObject(tituloOrigVO);
				renegociacaoEntity.remove();
			}

			// The loaded state is discarded only when it refers to the renegotiation just undone;
			// any other loaded renegotiation stays available.
			if (renegociacaoAtual != null && numeroReneg.abs().intValue() == renegociacaoAtual.abs().intValue()) {
				renegociacaoAtual = null;
				pkTitulosOrigem.clear();
				DWFVirtualDatasource virtualDatasource = DWFVirtualDatasource.getSingleton();
				virtualDatasource.clear(dsvHndRenegociacao);
			}
		} catch (Exception e) {
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void ejbCreate(AuthenticationInfo authInfo) throws javax.ejb.CreateException {
		try {
		    initialize(authInfo);
			// Created before the datasource is opened, because every other method calls clear, add
			// or isEmpty on this list without a null check.
			pkTitulosOrigem = new ArrayList();
			
			dsvHndRenegociacao = DWFVirtualDatasource.getSingleton().open("dsvFinRenegociacaoTitulos", authInfo.getAuthenticationID());
			// The observer converts rows entering the datasource to FinanceiroVO, which
			// alterarRenegociacao relies on when it casts rows directly.
			DWFVirtualDatasource.getSingleton().setDatasourceObserver(dsvHndRenegociacao, new RenegociacaoVDSObserver());
		} catch (Exception e) {
		    // Any failure, including in the parent initialize, is reported as a CreateException
		    // carrying the original exception as its cause.
		    CreateException error = SKError.registry(TSLevel.ERROR, "FIN_E00031", new CreateException());
		    error.initCause(e);
            throw error;
		}		
	}

	/**
	 * Cria ou atualiza a renegociação no nro. encontrado no atributo
	 * <b>renegociacaoAtual</b>.
	 * @param nuFinsOrig 
	 */ 
	public void incluirAlterarRenegociacao(List nuFinsOrig) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			if (nuFinsOrig == null || nuFinsOrig.isEmpty())
                throw SKError.registry(TSLevel.ERROR, "FIN_E00032", new IllegalStateException("Erro interno: Os títulos de origem devem ser informados."));
			hnd = JapeSession.open();
			// Se estiver em edição, conferir se os títulos originais continuam os mesmos.
			if (!pkTitulosOrigem.isEmpty()) {
				// Both lists are sorted in place, so the caller's list comes back reordered and
				// the comparison ignores the order the keys arrived in.
				Collections.sort(nuFinsOrig);
				Collections.sort(pkTitulosOrigem);
				if (!nuFinsOrig.equals(pkTitulosOrigem))
                    throw SKError.registry(TSLevel.ERROR, "FIN_E00033", new MGEModelException("Erro interno: Lista de títulos diferente da lista original."));
			}
			// Fails when any requested title can no longer be found.
			Collection titulosOrigem = carregaTitulosOriginais(nuFinsOrig);
			double valorBase = 0d;
			Map pairEntityAndVOByKey = new HashMap(); // note que aqui não usei sorted map.
			ClassificacaoRateio classifRateio = new ClassificacaoRateio();
			Iterator ite = titulosOrigem.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity entity = (PersistentLocalEntity)ite.next();
				FinanceiroVO tituloVO = (FinanceiroVO)((DynamicVO)entity.getValueObject()).wrapInterface(FinanceiroVO.class);
				// Receivables add and payables subtract; for example a 100 receivable with a 30
				// payable gives 70, so the installments become receivables.
				valorBase += tituloVO.getVLRDESDOB().doubleValue() * RecDespHelper.getRecDespTitulo(tituloVO);
				classifRateio.adicionaTitulo(tituloVO);
				pairEntityAndVOByKey.put(entity.getPrimaryKey(), new Pair(entity, tituloVO));
			}
			// Rounded to two decimals before the zero test, so a 100 receivable against a 100
			// payable is rejected instead of producing installments with no direction.
			if (BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(valorBase), 2).doubleValue() == 0)
                throw SKError.registry(TSLevel.ERROR, "FIN_E00034", new MGEModelException("Soma dos desdobramentos não pode ser zero."));
			DWFVirtualDatasource virtualDatasource = DWFVirtualDatasource.getSingleton();
			Collection titulosParcelados = virtualDatasource.getRowsCopy(dsvHndRenegociacao);
			if (titulosParcelados.isEmpty())
                throw SKError.registry(TSLevel.ERROR, "FIN_E00035", new MGEModelException("Os novos títulos não foram definidos."));
			
			// Coleção Vazia indica que vai manter a mesma classificação.
			Collection rateioVOs = new ArrayList();
			// The apportionment is copied only when the last parcelar call asked for it; otherwise
			// the empty collection leaves each installment with its own classification.
			if (dadosParcelamento != null && dadosParcelamento.isCopiarRateioParcelas()) { 
				rateioVOs = classifRateio.montaListaRateio(valorBase, "F");
			}

			if (renegociacaoAtual == null) {
				incluirRenegociacao(rateioVOs, titulosParcelados, pairEntityAndVOByKey, valorBase);
				// renegociacaoAtual stays null, so a later save creates a new
				// renegotiation.
				pkTitulosOrigem.clear();
				virtualDatasource.clear(dsvHndRenegociacao);
			} else {
				alterarRenegociacao(rateioVOs, titulosParcelados, pairEntityAndVOByKey, valorBase);
				// Reloads from the database so the datasource rows pick up the NUFIN values of the
				// newly created installments.
				carregarRenegociacao(renegociacaoAtual);
			}
		} catch (Exception e) {
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void parcelar(DadosParcelamento dadosParcelamento, Collection titulos) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// The helper runs before any field changes, so if it fails the facade keeps its
			// earlier installments, origin keys and dadosParcelamento.
			Collection parcelados = ParcelamentoEmprestimoHelper.parcelar(dadosParcelamento, titulos);
			this.dadosParcelamento = dadosParcelamento;
			DWFVirtualDatasource virtualDatasource = DWFVirtualDatasource.getSingleton();
			virtualDatasource.initialize(dsvHndRenegociacao, parcelados);
			
			pkTitulosOrigem.clear();
			// Storing the titles as origin keys means the next save must receive the same key
			// list.
			pkTitulosOrigem.addAll(titulos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Método técnico
	 */
	public void pingModule() {}

	/**
	 * Chama este método quando a renegociação já existe.
	 * @param rateioVOs 
	 * @param titulosParcelados 
	 * @param pairEntityAndVOByKey 
	 * @param valorBase 
	 * @throws Exception
	 */
	private void alterarRenegociacao(Collection rateioVOs, Collection titulosParcelados, Map pairEntityAndVOByKey, double valorBase) throws Exception {
		// All installments share one direction from the sign of the summed base: negative gives
		// -1, zero or positive gives 1.
		BigDecimal recDespParcelas = BigDecimalUtil.valueOf(valorBase < 0 ? "-1" : "1");
		Map parceladosPorNuFin = new HashMap();
		
		// Atualizar títulos já parcelados
		Iterator ite = titulosParcelados.iterator();
		// Datasource rows that already have a NUFIN are existing installments; their values are
		// written back, and the map records which installments survive.
		while (ite.hasNext()) {
			FinanceiroVO parceladoVO = (FinanceiroVO)ite.next();
			if (parceladoVO.getNUFIN() != null) {
				EntityPrimaryKey key = new EntityPrimaryKey(new Object[]{parceladoVO.getNUFIN()});
				((DynamicVO)parceladoVO).setPrimaryKey(key);
				PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", key);
				parceladoVO.setRECDESP(recDespParcelas);
				entity.setValueObject(parceladoVO);
				parceladosPorNuFin.put(parceladoVO.getNUFIN(), parceladoVO);
			}
		}
		// Remover títulos parcelados que não estão mais na lista
		FinderWrapper findData = new FinderWrapper("Financeiro", null, "ABS(this.NURENEG) = ? AND this.RECDESP <> 0", new Object[] {renegociacaoAtual});
		Collection entities = dwfEntityFacade.findByDynamicFinder(findData);
		ite = entities.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity entity = (PersistentLocalEntity)ite.next();
			// The installment's NUFIN is read from the first value of its primary key and compared
			// with the rows kept in the first pass.
			BigDecimal nuFin = (BigDecimal)((EntityPrimaryKey)entity.getPrimaryKey()).getValues()[0];
			if (!parceladosPorNuFin.containsKey(nuFin)) {
				entity.remove();
			}
		}
		
		// With a HashMap the first entry is arbitrary, so CODPARC for new installments comes from
		// whichever origin title iteration yields first.
		Pair pair = (Pair)((Map.Entry)pairEntityAndVOByKey.entrySet().iterator().next()).getValue();
		FinanceiroVO finBaseVO = (FinanceiroVO)pair.getSecond();
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		
		ite = titulosParcelados.iterator();
		while (ite.hasNext()) {
			FinanceiroVO parceladoVO = (FinanceiroVO)ite.next();
			// Rows without NUFIN were added in the grid and are created with the current
			// renegotiation number.
			if (parceladoVO.getNUFIN() == null) {
				((DynamicVO)parceladoVO).setPrimaryKey(null);
				parceladoVO.setDTVENCINIC(parceladoVO.getDTVENC());
				parceladoVO.setCODPARC(finBaseVO.getCODPARC());
				parceladoVO.setDHMOV(agora);
				if (!rateioVOs.isEmpty()) {
					// Each installment gets its own clone of the apportionment list.
					parceladoVO.setRateioRecDesp(ValueObjectManager.getSingleton().cloneValueObjectCollection(rateioVOs));
				}
				parceladoVO.setNURENEG(renegociacaoAtual);
				parceladoVO.setRECDESP(recDespParcelas);
				parceladoVO.setCODUSU(authInfo.getUserID());
				dwfEntityFacade.createEntity("Financeiro", parceladoVO);
			}
		}
	}

	/**
	 * Carrega títulos. Se um deles não está mais disponível, ocorre exceção.
	 * @param nufins 
	 * @return
	 * @throws Exception
	 */
	private Collection carregaTitulosOriginais(List nufins) throws Exception { 
		// Loads all requested titles in one query; a size differing from the key count means some
		// keys matched no title.
		FinderWrapper find = new FinderWrapper("Financeiro", null, "this.NUFIN inCollection[0]", new Object[]{nufins});
		Collection titulos = dwfEntityFacade.findByDynamicFinder(find);
		if (titulos.isEmpty())
            throw SKError.registry(TSLevel.ERROR, "FIN_E00036", new MGEModelException("Os títulos selecionados não estão mais disponíveis."));
		else if (titulos.size() != nufins.size())
            throw SKError.registry(TSLevel.ERROR, "FIN_E00037", new MGEModelException("Nem todos os títulos selecionados continuam disponíveis. Favor reaplicar o filtro."));
		return titulos;
	}

	/**
	 * Este método cria renegociações para um conjunto de títulos existentes.
	 * @param rateioVOs
	 * @param titulosParcelados
	 * @param titulosOriginais
	 * @param valorBase
	 * @return
	 * @throws Exception
	 */
	private BigDecimal incluirRenegociacao(Collection rateioVOs, Collection titulosParcelados, Map titulosOriginais, double valorBase) throws Exception {
		BigDecimal numeroRenegociacao = null;
		BigDecimal recDespParcelas = BigDecimalUtil.valueOf(valorBase < 0 ? "-1" : "1");
		Pair pair = (Pair)((Map.Entry)titulosOriginais.entrySet().iterator().next()).getValue();
		FinanceiroVO finBaseVO = (FinanceiroVO)pair.getSecond();
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		Iterator ite = titulosParcelados.iterator();

		while (ite.hasNext()) {
			// Each row is wrapped as FinanceiroVO and its key and NUFIN cleared, so createEntity
			// inserts a new title even for rows that came from an earlier save.
			FinanceiroVO parceladoVO = (FinanceiroVO)((DynamicVO)ite.next()).wrapInterface(FinanceiroVO.class);
			((DynamicVO)parceladoVO).setPrimaryKey(null);
			parceladoVO.setNUFIN(null);
			parceladoVO.setDTVENCINIC(parceladoVO.getDTVENC());
			parceladoVO.setCODPARC(finBaseVO.getCODPARC());
			parceladoVO.setDHMOV(agora);
			
			if (!rateioVOs.isEmpty()) {
				parceladoVO.setRateioRecDesp(ValueObjectManager.getSingleton().cloneValueObjectCollection(rateioVOs));
			}
			
			if (numeroRenegociacao == null) { 
				// The number is taken once, from the first installment, and every later
				// installment and origin title shares it.
				numeroRenegociacao = FinanceiroUtils.getProximoNumeroMovimentoFinanceiro(parceladoVO);
			}
			parceladoVO.setNURENEG(numeroRenegociacao);
			parceladoVO.setRECDESP(recDespParcelas);
			parceladoVO.setCODUSU(authInfo.getUserID());
			dwfEntityFacade.createEntity("Financeiro", parceladoVO);
		}
		
		ite = titulosOriginais.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry)ite.next();
			Pair p = (Pair)entry.getValue();
			PersistentLocalEntity entity = (PersistentLocalEntity)p.getFirst();
			FinanceiroVO tituloOrigVO = (FinanceiroVO)p.getSecond();
			BigDecimal renegAnterior = tituloOrigVO.getNURENEG() == null ? BigDecimalUtil.valueOf(0L) : tituloOrigVO.getNURENEG();
			// The origin stores the number signed by its own RECDESP; for number 500 a payable
			// origin (RECDESP -1) gets -500 and a receivable gets 500, which desfazerRenegociacao
			// uses to restore RECDESP.
			BigDecimal renegAtual = BigDecimalUtil.valueOf(numeroRenegociacao.intValue() * tituloOrigVO.getRECDESP().intValue());
			tituloOrigVO.setNURENEG(renegAtual);
			// RECDESP 0 takes the origin out of the searches that select installments.
			tituloOrigVO.setRECDESP(BigDecimalUtil.valueOf(0L));
			entity.setValueObject(tituloOrigVO);
			
			// One Renegociacao row per origin keeps its NUFIN, its new signed number and its
			// previous number so the change can be undone.
			RenegociacaoVO renegVO = (RenegociacaoVO)dwfEntityFacade.getDefaultValueObjectInstance("Renegociacao", RenegociacaoVO.class);
			renegVO.setCODUSU(authInfo.getUserID());
			renegVO.setDHALTER(agora);
			renegVO.setNUFIN(tituloOrigVO.getNUFIN());
			renegVO.setNURENEG(renegAtual);
			renegVO.setNURENEGORIG(renegAnterior);
			dwfEntityFacade.createEntity("Renegociacao", renegVO);
		}
		
		return numeroRenegociacao;
	}

	private void validarDesfazerRenegociacao(BigDecimal numeroReneg) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper("Financeiro");
			jdbc.openSession();
			
            // A renegotiation that is the previous number of another renegotiation's origin must
            // be undone after that later one.
            PreparedStatement pstm = jdbc.getPreparedStatement("SELECT 1 FROM TGFREN WHERE (ABS(NURENEGORIG) = ?)");
            pstm.setBigDecimal(1, numeroReneg);
            
            if (pstm.executeQuery().next())
                throw SKError.registry(TSLevel.ERROR, "FIN_E00038", new MGEModelException("Título(s) desta renegociação faz(em) parte de outra renegociação, estorne-a primeiro."));
            
            // Any installment with a DHBAIXA value blocks the undo.
            pstm = jdbc.getPreparedStatement("SELECT 1 FROM TGFFIN WHERE ABS(NURENEG) = ? AND RECDESP <> 0 AND DHBAIXA IS NOT NULL");
            pstm.setBigDecimal(1, numeroReneg);

            if (pstm.executeQuery().next())
                throw SKError.registry(TSLevel.ERROR, "FIN_E00039", new MGEModelException("Existe baixa para esta renegociação, estorne primeiro."));

            // Verificar se não existe comissão paga 
            pstm = jdbc.getPreparedStatement("SELECT 1 FROM TGFCOM COM, TGFFIN FIN WHERE COM.NUFINORIG = FIN.NUFIN AND ABS(FIN.NURENEG) = ? AND COM.NUFIN <> 0");
            pstm.setBigDecimal(1, numeroReneg);

            if (pstm.executeQuery().next())
                throw SKError.registry(TSLevel.ERROR, "FIN_E00040", new MGEModelException("Impossível desfazer. Existe comissão paga para esta renegociação."));
		} finally {
			if (jdbc != null) {
				// Closed in finally, so the JDBC session is released whether a check passes or
				// throws.
				jdbc.closeSession();
			}
		}
	}

    private static class RenegociacaoVDSObserver implements DWFVirtualDatasource.DatasourceObserver {

        public void beforeInsert(DWFVirtualDatasource.DatasourceEvent event) throws Exception {
            // Rows already of type FinanceiroVO pass unchanged; other rows are replaced by a
            // FinanceiroVO wrapper before insertion.
            DynamicVO vo = event.getVo();
            if (!(vo instanceof FinanceiroVO)) {
                event.setVo(vo.wrapInterface(FinanceiroVO.class));
            }
        }

        public void beforeRemove(DWFVirtualDatasource.DatasourceEvent event) throws Exception {}

        public void beforeUpdate(DWFVirtualDatasource.DatasourceEvent event) throws Exception {}

    }

}
