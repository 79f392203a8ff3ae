/*
 * Reverses the bank payoff of a financial title and, separately, groups cheques received from
 * customers into outgoing bank transfers when those cheques pay expenses. estorno runs a chain of
 * checks before removing anything, including repass, already-reversed, freight settlement, crossed
 * payoff, conciliation and joint payoff. Several checks, when a flag in the request XML is true,
 * push a client event and cancel the service instead of going on. After the checks it deletes
 * cash-register movements, reverses the financial records of the bank movement, optionally
 * recomposes the original titles, deletes the bank movement and resets the collector code.
 * transferirCheques walks the cheques and builds runs of cheques that share a source account, and
 * finalizarQuebra turns each run into one transfer movement plus its cheque links. Both paths work
 * through the facade and JDBC wrapper given to the constructor.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.Estorno;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;

import org.jdom.Element;

/**
 * Holds only the entity facade and JDBC wrapper, so one instance can serve any number of reversals
 * or cheque transfers within the session that owns them.
 */
public class BaixaTitulosDespesasChequeHelper {

	EntityFacade dwfFacade;	
	JdbcWrapper jdbc;

	public BaixaTitulosDespesasChequeHelper(EntityFacade dwfFacade, JdbcWrapper jdbc) {
		this.dwfFacade = dwfFacade;
		this.jdbc = jdbc;
	}

	/**
	 * nuFin is the title being reversed and nuBco the bank movement that paid it off. vlrBaixa is
	 * compared with the movement's launched value to detect joint payoffs. Each confirmation step
	 * reads a boolean child of baixaXml: true raises a client event and a FIN_E00135 cancel, while
	 * false lets the reversal continue past that step.
	 */
	public void estorno(BigDecimal nuFin, BigDecimal nuBco, BigDecimal nuReneg, BigDecimal vlrBaixa, boolean pedirConfirmacao, Element baixaXml) throws Exception {
		boolean temCredAComp = false;
		boolean isBaixaDespesaComCheque = false;
		// The logged user is used to prepare the reversal, to find the user's open cash register
		// and to run the recomposition.
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

		EstornoHelper estornoHelper = new EstornoHelper(dwfFacade);

		// Se o nuFin for filho de a tela de Repasse, as baixas não podem ser estornadas pela tela de Títulos geral.
		Collection<DynamicVO> repasse = dwfFacade.findByDynamicFinderAsVO(
                new FinderWrapper("Repasse", " this.NUFINORIG = ?", new Object[]{nuFin}));
		// Any Repasse row whose NUFINORIG is this title blocks the reversal, whatever its other
		// fields hold.
		if (!repasse.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00134", new IllegalArgumentException("Este título participou de respasse de BPO, não pode ser estornado."));
		}

		//Validações de estorno
		validaEstorno(nuBco);

		// Loaded before any record is reversed, because RECDESP, CODUSUCOBR and CODPARC are still
		// read from this snapshot after the financial rows are reversed.
		DynamicVO financeiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);

		// Valida o estorno em relação ao acerto de frete.
		Collection<DynamicVO> acertosFreteVO = dwfFacade.findByDynamicFinderAsVO(
                new FinderWrapper("AcertoFrete", " this.NUFIN = ? AND this.TIPACERTO IN ('D', 'N', 'X') ", new Object[] { nuFin }));
		if (!acertosFreteVO.isEmpty()) {
			// Only the first matching settlement is examined, so just one of the D, N and X
			// branches below can run.
			DynamicVO tipoAcertoFreteVO = acertosFreteVO.iterator().next();

			// Acertos de desconto de título.
			if ("D".equals(tipoAcertoFreteVO.asString("TIPACERTO"))) {
				// Realiza as validações do estorno.
				estornoDescTit(tipoAcertoFreteVO.asBigDecimal("NUACERTO"));
			}
			if ("N".equals(tipoAcertoFreteVO.asString("TIPACERTO"))) {
				// RECDESP 1 means a receivable, which cannot be reversed on its own. RECDESP -1
				// means an expense: it is either confirmed with the client or reversed together
				// with the whole advance. Any other value passes through untouched.
				if (financeiroVO.asBigDecimal("RECDESP").intValue() == 1) {
					throw SKError.registry(TSLevel.ERROR, "FIN_E00136", new IllegalArgumentException("Este título é uma receita e participou de uma antecipação de baixa."
								+ "Está ligado ao título de despesa com número único: " + financeiroVO.asBigDecimal("NUFINORIG")));
				}
				else if (financeiroVO.asBigDecimal("RECDESP").intValue() == -1) {
					boolean verificaAtencipacaoBaixa;
					verificaAtencipacaoBaixa = XMLUtils.getContentChildAsBoolean(
                            baixaXml, "VERIFICAATENCIPACAOBAIXA");
					if (verificaAtencipacaoBaixa) {
						String MENSAGEM_ERRO = "Esta despesa participou de uma antecipação de baixa."
								+ "Deseja estornar TODOS os títulos integrantes desta antecipação ?";
						Element EVENTO = new Element("event");
						EVENTO.setAttribute("messageError", MENSAGEM_ERRO);
						ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.valida.antecipacaoBaixa",EVENTO);
						throw SKError.registry(TSLevel.ERROR, "FIN_E00135", new ServiceCanceledException());
					}
					estornoHelper.estornoAntecipacaoBaixa(tipoAcertoFreteVO.asBigDecimal("NUACERTO"), BigDecimal.ZERO);
				}
			}
			if ("X".equals(tipoAcertoFreteVO.asString("TIPACERTO"))){
				temCredAComp = true;
			}
		}

		// Runs before preparaEstorno so a cash-movement conflict stops the flow before the
		// reversal data is built.
		estornoHelper.validarEstornoMovimentoCaixa(nuBco, false);

		// The prepared reversal supplies the conciliation flag, launched value and currency code
		// that the next checks read, so it must come before them.
		Estorno estorno = estornoHelper.preparaEstorno(nuBco, codUsuLogado);
		
		//Valida o estorno de Baixas cruzadas.
		if ((boolean) MGECoreParameter.getParameter("fin.baixa.faturamento.cruzado.empresas")) {
			// Checked only when the crossed-company payoff parameter is on. Any financial row on
			// the same bank movement whose history is 'BAIXA CRUZADA' forbids the reversal.
			Collection<DynamicVO> validaBaixaCruzadaVO = dwfFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUBCO = ? and this.HISTORICO = 'BAIXA CRUZADA'", new Object[] { nuBco }));
			if (validaBaixaCruzadaVO.size() > 0) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00137", new IllegalArgumentException("Estorno de baixa cruzada proibido."));
			}
		}
		
		// Valida o estorno em relação a baixa ja conciliada
		if ("S".equals(estorno.getConciliado())) {
			// Reached only when the prepared reversal reports the movement as conciliated.
			boolean verificaConciliado;
			verificaConciliado = XMLUtils.getContentChildAsBoolean(
                    baixaXml, "VERIFICACONCILIADO");
			// Caso seja baixa ja conciliada
			if (verificaConciliado) {
				String MENSAGEM_ERRO = "A Baixa já foi conciliada. Ainda assim deseja estornar ?";
				Element EVENTO = new Element("event");
				EVENTO.setAttribute("messageError", MENSAGEM_ERRO);
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.valida.conciliado",EVENTO);
				throw SKError.registry(TSLevel.ERROR, "FIN_E00135", new ServiceCanceledException());
			}
		}

		// Valida o estorno de títulos baixados juntos com outros títulos.
		if ((estorno.getVlrLanc().doubleValue() != vlrBaixa.doubleValue()) && (estorno.getCodMoeda().intValue() == 0)) {
			// A launched value that differs from this title's payoff in currency code 0 means the
			// movement paid several titles. For example, vlrLanc 300 against vlrBaixa 100 triggers
			// this. The values are compared as doubles.
			boolean validaBaixadoJuntoOutros;
			validaBaixadoJuntoOutros = XMLUtils.getContentChildAsBoolean(
                    baixaXml, "VALIDABAIXADOJUNTOOUTOS");
			if(validaBaixadoJuntoOutros){
				String MENSAGEM_ERRO = "Este título foi baixado junto com outros."
					+ "Deseja estornar TODOS os títulos integrantes desta baixa ?";
				Element EVENTO = new Element("event");
				EVENTO.setAttribute("messageError", MENSAGEM_ERRO);
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.valida.baixadoJuntoOutros",EVENTO);
				throw SKError.registry(TSLevel.ERROR, "FIN_E00135", new ServiceCanceledException());
			}	
		}

		// Transf. Cheque proveniente de baixa de título desp com cheque: origem = F, mas baixa pelo mov. bancário
		Collection<?> transferencias = dwfFacade.findByDynamicFinderAsVO(
                new FinderWrapper("TransferenciaCheque", " this.NUBCOORIG = ? AND this.TIPOTRANSF ='P' ", new Object[] { nuBco }));

		// A 'P' cheque transfer originating from this bank movement marks an expense paid with a
		// cheque. This changes which cash movement is deleted and also clears VLRCHEQUE further
		// down.
		isBaixaDespesaComCheque = !transferencias.isEmpty();

		//Caso o usuário seja CAIXA, este 'estorno' deve sumir do movimento de caixa
		boolean isCaixa = CaixaHelper.usuarioEhCaixa(codUsuLogado);
		if (isCaixa) {
			// The open register's NUCAIXA scopes the deletion to the current register only.
			DynamicVO caixaAbertoVO = CaixaHelper.getVOCaixaAberto(codUsuLogado);
			if (isBaixaDespesaComCheque) {
				// Cheque-paid expenses were recorded in cash by bank movement, so they are matched
				// on NUBCO. Other payoffs are matched on the title number in NROUNICO.
				dwfFacade.removeByCriteria(new FinderWrapper("MovimentacaoCaixa", "this.NUCAIXA = ? AND this.ORIGEM = 'F' AND this.NUBCO = ?", new Object[] { caixaAbertoVO.asBigDecimal("NUCAIXA"), nuBco }));
			} else {
				dwfFacade.removeByCriteria(new FinderWrapper("MovimentacaoCaixa", "this.NUCAIXA = ? AND this.ORIGEM = 'F' AND this.NROUNICO = ?", new Object[] { caixaAbertoVO.asBigDecimal("NUCAIXA"), nuFin }));
			}
		}

		// Insere as informações do estorno de acordo com o tipo da modalidade de baixa.
		// Caso seja Crédito a compensar. A validação deve ser realizada antes de removê-los (com o financeiro e não o estorno).
		if (temCredAComp) {			
			// Runs while the financial rows still exist, since it works from the title snapshot
			// rather than the prepared reversal.
			estornoHelper.estornarCredACompensar(financeiroVO, nuBco);			
		}

		//Remove possíveis impostos mensais
		FinanceiroUtils.removeImpostosMensais(nuBco);

		// Transf. Cheque proveniente de baixa de título desp com cheque: origem = F, mas baixa pelo mov. bancário
		if (isBaixaDespesaComCheque) {		
			// The session flag is set before financial rows are touched, the same way
			// atualizarCodContaFinanceiro does.
			JapeSession.putProperty("mov.financeiro.estornando", true);			
			NativeSql updateVlrChequeFin = new NativeSql(jdbc);
			// Clears the cheque value on every financial row tied to this bank movement, not only
			// on nuFin.
			updateVlrChequeFin.appendSql(" UPDATE TGFFIN SET VLRCHEQUE = NULL WHERE NUBCO = :NUBCO ");
			updateVlrChequeFin.setNamedParameter("NUBCO", nuBco);
			updateVlrChequeFin.executeUpdate();			
		}

		// Reverses the financial rows of the bank movement, with nuReneg passed along for
		// renegotiated titles.
		FinanceiroUtils.estornoFinanceirosPorNubco(nuReneg, nuBco);

		// Apenas deve ser estornado se estiver recompondo.
		if (estornoHelper.isRecomposicao() && !acertosFreteVO.isEmpty()){
			// 'P' settlements are removed only during recomposition, and only when the D/N/X
			// lookup above found a settlement for the title.
			dwfFacade.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'P'", new Object[]{nuFin}));
		}

		JapeSession.putProperty("fin.utiliza.meldariacivil",false);

		if (estornoHelper.isRecomposicao()) {
			boolean verificaSeRecompoe;
			verificaSeRecompoe = XMLUtils.getContentChildAsBoolean(
                    baixaXml, "VERIFICARECOMPOR");
			boolean recompoe;
			recompoe = XMLUtils.getContentChildAsBoolean(
                    baixaXml, "RECOMPOE");

			// VERIFICARECOMPOR takes precedence: it asks the client and cancels. Otherwise
			// RECOMPOE performs the recomposition, and when both flags are false nothing is
			// recomposed.
			if(verificaSeRecompoe){
				String MENSAGEM_ERRO = "Deseja tentar recompor os títulos originais?";
				Element EVENTO = new Element("event");
				EVENTO.setAttribute("messageError", MENSAGEM_ERRO);
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.valida.recomposicaoTitulos",EVENTO);
				throw SKError.registry(TSLevel.ERROR, "FIN_E00135", new ServiceCanceledException());
			}
			else if (recompoe) {
				estornoHelper.efetuaRecomposicao(codUsuLogado);
			}
		}

		// The bank movement is deleted only after its financial rows have been reversed and its
		// cash movements removed.
		estornoHelper.excluiMBC(nuBco, jdbc);

		atualizaRelacionamento(nuFin);

		boolean parDisTitParc = (boolean) MGECoreParameter.getParameter("fin.distribuicao.titulos.parceiro");
		if (parDisTitParc) {
			// Both values come from the snapshot taken before the reversal, so they reflect the
			// title as it was paid.
			int codCobrador = financeiroVO.asInt("CODUSUCOBR");
			int codParc = financeiroVO.asInt("CODPARC");

			// A title with no collector (0) keeps CODUSUCOBR unchanged.
			if (codCobrador > 0){
				DynamicVO cobradorVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", Integer.valueOf(codCobrador));
				String contaAcesso = cobradorVO != null ? cobradorVO.asString("CONTACESSO") : null;

				if(cobradorVO != null || (contaAcesso != null && "H".equals(contaAcesso.charAt(0))))
				{
					// The subquery copies the partner's collector onto the title, falling back to
					// 0 when the partner row has no collector.
					NativeSql sql = new NativeSql(jdbc);
					// 0 - Oracle
					if (jdbc.getDialect() == 0) {
						sql.appendSql("UPDATE TGFFIN SET CODUSUCOBR = NVL((SELECT CODUSUCOBR FROM TGFPAR WHERE CODPARC = :CODPARC), 0) WHERE NUFIN = :NUFIN");
					}

					// 1 - SQL Server
					else if (jdbc.getDialect() == 1) {
						sql.appendSql("UPDATE TGFFIN SET CODUSUCOBR = ISNULL((SELECT CODUSUCOBR FROM TGFPAR WHERE CODPARC = :CODPARC), 0) WHERE NUFIN = :NUFIN");
					}

					sql.setNamedParameter("CODPARC", codParc);
					sql.setNamedParameter("NUFIN", nuFin);
					sql.executeUpdate();
				}
			}
		}
	}

	/**
	 * Flags as pending the TGFTEL row whose NUREL is the highest TGFREF relation for the title.
	 * For example, if relations 5 and 9 reference nuFin, only row 9 is updated.
	 */
	private void atualizaRelacionamento(BigDecimal nuFin) throws Exception {
		NativeSql query = new NativeSql(this.jdbc);
		query.appendSql("UPDATE TGFTEL SET PENDENTE = 'S'");
		query.appendSql("WHERE NUREL = (SELECT MAX(NUREL) FROM TGFREF");
		query.appendSql("\t\t\t\t\tWHERE NUFIN = :NUFIN)");
		query.setNamedParameter("NUFIN", nuFin);
		query.executeUpdate();
	}

	/**
	 * Rejects a second reversal: a bank movement of origin 'F' with no financial row pointing at
	 * it was already reversed. A movement that is not found, or has any other origin, passes.
	 */
	private void validaEstorno(BigDecimal nuBco) throws Exception {
		NativeSql query = new NativeSql(this.jdbc);
		query.appendSql("SELECT ORIGMOV AS ORIGMOV");
		// The count runs only for origin 'F' and is 0 otherwise, so the test below fails only for
		// 'F' movements.
		query.appendSql(", CASE WHEN ORIGMOV = 'F' THEN (SELECT COUNT(*) FROM TGFFIN WHERE NUBCO = :NUBCO) ELSE 0 END AS CONTFIN ");
		query.appendSql("FROM TGFMBC ");
		query.appendSql("WHERE NUBCO = :NUBCO ");
		query.setNamedParameter("NUBCO", nuBco);
		ResultSet result = query.executeQuery();

		try {
			if (result.next()) {

				if(("F".equals(result.getString("ORIGMOV")) && result.getInt("CONTFIN") == 0)) {
					throw SKError.registry(TSLevel.ERROR, "FIN_E00138", new IllegalArgumentException("Financeiro já foi estornado."));
				}

			}
		} finally {
			// Releasing in finally frees the query resources even when the already-reversed error
			// is thrown.
			NativeSql.releaseResources(query);
		}
	}

	/**
	 * Looks at every title in a freight discount settlement through an inner join with its bank
	 * movement. It stops at the first title whose movement carries a conciliation date.
	 */
	private void estornoDescTit(BigDecimal nuacerto) throws Exception {
		BigDecimal totalReceita = BigDecimal.ZERO;
		NativeSql query = new NativeSql(this.jdbc);
		query.appendSql("SELECT FRE.NUFIN ");
		query.appendSql(", FIN.VLRBAIXA ");
		query.appendSql(", FIN.VLRCHEQUE ");
		query.appendSql(", FIN.NUBCO ");
		query.appendSql(", FIN.RECDESP ");
		query.appendSql(", MBC.DHCONCILIACAO ");
		query.appendSql("FROM TGFFRE FRE ");
		query.appendSql(", TGFFIN FIN ");
		query.appendSql(", TGFMBC MBC ");
		query.appendSql("WHERE FRE.NUACERTO = :NUACERTO ");
		query.appendSql("AND FRE.NUFIN = FIN.NUFIN ");
		query.appendSql("AND FIN.NUBCO = MBC.NUBCO ");
		query.setNamedParameter("NUACERTO", nuacerto);
		ResultSet result = query.executeQuery();

		try {
			while(result.next()) {
				if (result.getTimestamp("DHCONCILIACAO") != null){
					String erroMensagem = "O título com número único:";
					erroMensagem += result.getBigDecimal("NUFIN");
					erroMensagem += " está conciliado, não pode ser estornado.";
					throw SKError.registry(TSLevel.ERROR, "FIN_E00139", new IllegalArgumentException(erroMensagem));
				}
				// VLRBAIXA times RECDESP gives a signed amount, so an expense paid at 100 adds
				// -100 to totalReceita.
				BigDecimal valorBaixa = result.getBigDecimal("VLRBAIXA").multiply(result.getBigDecimal("RECDESP"));
				totalReceita = totalReceita.add(valorBaixa);
			}
		} finally {
			NativeSql.releaseResources(query);
		}
	}
	
	/**
	 * Walks the cheques in collection order, skipping those already on the expense payoff account.
	 * The first differing cheque opens a run, later cheques on the same account add to it, and a
	 * different account closes the run through finalizarQuebra and opens a new one. Example with
	 * payoff account 10: A(20, 50), B(20, 30), C(30, 40), D(10, 25) gives a transfer of 80 from
	 * account 20 for A and B, then one of 40 from account 30 for C.
	 */
	public void transferirCheques(Collection<BigDecimal> financeirosReceitas, BigDecimal nubcoBaixaOrig, ParamsBaixa paramsBaixa) throws Exception {
        boolean isPriVez = true;
        QuebraTranferenciaInfo infoQuebraTransferencia = new QuebraTranferenciaInfo();
        
        // Maps each cheque's NUFIN to its source account before it is moved. finalizarQuebra reads
        // it to pick the run's cheques and removes the ones it links.
        HashMap<BigDecimal, BigDecimal> contasCheques = new HashMap<BigDecimal, BigDecimal>(); 
        
        for (BigDecimal nuFinCheques : financeirosReceitas) {
        	  
            DynamicVO chequeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinCheques);
            BigDecimal valorCheque = chequeVO.asBigDecimal("VLRCHEQUE");
            BigDecimal codContaCheque = chequeVO.asBigDecimal("CODCTABCOINT");                                   
            
            // When the title has no account of its own, it falls back to the account of its bank
            // movement, but only when NUBCO is nonzero.
            if (codContaCheque == null && chequeVO.asBigDecimalOrZero("NUBCO").compareTo(BigDecimal.ZERO) != 0) {
            	DynamicVO mbcVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", chequeVO.asBigDecimalOrZero("NUBCO"));
            	codContaCheque = mbcVO.asBigDecimal("CODCTABCOINT");
            }
            contasCheques.put(chequeVO.asBigDecimal("NUFIN"), codContaCheque);
            
            // A null account counts as 0 here.
            if (BigDecimalUtil.getValueOrZero(codContaCheque).intValue() != paramsBaixa.codContaBaixaDesp.intValue()) {
                if (isPriVez) {
                    infoQuebraTransferencia.codCtaBcoInt = codContaCheque;
                    infoQuebraTransferencia.valorTotal = valorCheque;
                    // Each cheque in a run is moved to the payoff account at once, while the map
                    // keeps its original account.
                    atualizarCodContaFinanceiro(nuFinCheques, paramsBaixa.codContaBaixaDesp);
                    isPriVez = false;
                    continue;
                } else {
                    if (BigDecimalUtil.getValueOrZero(codContaCheque).intValue() == infoQuebraTransferencia.codCtaBcoInt.intValue()) {
                        infoQuebraTransferencia.valorTotal = infoQuebraTransferencia.valorTotal.add(valorCheque);
                        atualizarCodContaFinanceiro(nuFinCheques, paramsBaixa.codContaBaixaDesp);
                        continue;
                    }
                }
                // Reached only when this cheque's account differs from the open run, so that run
                // is closed before a new one starts.
                finalizarQuebra(financeirosReceitas, nubcoBaixaOrig, paramsBaixa, infoQuebraTransferencia, contasCheques);
                infoQuebraTransferencia.codCtaBcoInt = codContaCheque;
                infoQuebraTransferencia.valorTotal = valorCheque;
                atualizarCodContaFinanceiro(nuFinCheques, paramsBaixa.codContaBaixaDesp);
            }
        }

        // isPriVez is false only once a run has been opened, so the last open run is closed here.
        if (!isPriVez) {
            finalizarQuebra(financeirosReceitas, nubcoBaixaOrig, paramsBaixa, infoQuebraTransferencia, contasCheques);
        }
    }
	
	/**
	 * Writes the account through the persistent entity rather than the value object alone, with
	 * the reversing flag in the session beforehand.
	 */
	private void atualizarCodContaFinanceiro(BigDecimal nufin, BigDecimal codContaBaixaDesp) throws Exception {
		JapeSession.putProperty("mov.financeiro.estornando", true);
		DynamicVO financeiroReceita = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", nufin);
		financeiroReceita.setProperty("CODCTABCOINT", codContaBaixaDesp);
		PersistentLocalEntity despesaOrigem = dwfFacade.findEntityByPrimaryKey("Financeiro", nufin);
		despesaOrigem.setValueObject((EntityVO) financeiroReceita); 
	}
	private void finalizarQuebra(Collection<BigDecimal> financeirosReceitas, BigDecimal nubcoBaixaOrig, ParamsBaixa params, QuebraTranferenciaInfo info,
			HashMap<BigDecimal, BigDecimal> contasCheques) throws Exception {
		// The transfer operation type must exist, and its DHALTER becomes the movement's
		// DHTIPOPER.
		Collection<DynamicVO> topTranferenciaVOs = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { params.codTopTransf }));

		if (topTranferenciaVOs.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00140", new Exception(String.format("Top de transferencia: %s não encontrada.", params.codTopTransf)));
		}
		DynamicVO topTransferenciaVO = topTranferenciaVOs.iterator().next();

		DynamicVO movimentoBancarioTransferenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MovimentoBancario");

		movimentoBancarioTransferenciaVO.setProperty("CODTIPOPER", params.codTopTransf);
		movimentoBancarioTransferenciaVO.setProperty("DHTIPOPER", topTransferenciaVO.asTimestamp("DHALTER"));
		movimentoBancarioTransferenciaVO.setProperty("CODLANC", params.codLancDest);
		movimentoBancarioTransferenciaVO.setProperty("DTALTER", TimeUtils.getNow());
		movimentoBancarioTransferenciaVO.setProperty("DTLANC", params.dhBaixa);

		movimentoBancarioTransferenciaVO.setProperty("RECDESP", BigDecimal.ONE.negate()); // RECDESP -1, pois vai sair um valor da conta
		movimentoBancarioTransferenciaVO.setProperty("ORIGMOV", "T");

		// The outgoing side takes the run's source account and total. The destination side is the
		// expense payoff account.
		movimentoBancarioTransferenciaVO.setProperty("CODCTABCOINT", info.codCtaBcoInt);
		movimentoBancarioTransferenciaVO.setProperty("VLRLANC", info.valorTotal);

		movimentoBancarioTransferenciaVO.setProperty("HISTORICO", "Baixa Títulos Despesas com Cheques (Transf)");

		movimentoBancarioTransferenciaVO.setProperty("CODCTABCOINTDEST", params.codContaBaixaDesp);
		movimentoBancarioTransferenciaVO.setProperty("CODLANCDEST", params.codLancOrig);
		movimentoBancarioTransferenciaVO.setProperty("CONCILIADODEST", "N");

		// The created entity's value object is read back to get the NUMTRANSF and NUBCO that were
		// generated for it.
		PersistentLocalEntity transferenciaDespesa = dwfFacade.createEntity("MovimentoBancario", (EntityVO) movimentoBancarioTransferenciaVO);
		movimentoBancarioTransferenciaVO = (DynamicVO) transferenciaDespesa.getValueObject();
		BigDecimal numTransf = movimentoBancarioTransferenciaVO.asBigDecimal("NUMTRANSF");
		BigDecimal nubcoOrig = movimentoBancarioTransferenciaVO.asBigDecimal("NUBCO");

		for (BigDecimal nuFinCheques : financeirosReceitas) {
			DynamicVO financeiroReceita = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinCheques);

			// Cheques not yet processed by the caller's loop, or already linked to an earlier
			// transfer, are missing from the map and are skipped.
			BigDecimal codCtaBcoReceita = contasCheques.get(nuFinCheques);
			if (codCtaBcoReceita != null && codCtaBcoReceita.intValue() == info.codCtaBcoInt.intValue()) {
				// Links each cheque of the run: NUBCOORIG is the new transfer movement and
				// NUBCODEST the original payoff movement. Type 'T' sets these apart from the 'P'
				// links that estorno looks up.
				DynamicVO transferenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TransferenciaCheque");

				transferenciaVO.setProperty("NUFIN", nuFinCheques);
				transferenciaVO.setProperty("NUMTRANSF", numTransf);
				transferenciaVO.setProperty("DTALTER", TimeUtils.getNow());
				transferenciaVO.setProperty("NUBCOORIG", nubcoOrig);
				transferenciaVO.setProperty("NUBCODEST", nubcoBaixaOrig);

				transferenciaVO.setProperty("CODCTABCOINTDEST", params.codContaBaixaDesp);
				transferenciaVO.setProperty("CODCTABCOINTORIG", info.codCtaBcoInt);
				transferenciaVO.setProperty("TIPOTRANSF", "T");
				transferenciaVO.setProperty("CODUSU", BigDecimal.ZERO);

				dwfFacade.createEntity("TransferenciaCheque", (EntityVO) transferenciaVO);
				// Removing the entry keeps a later finalizarQuebra call for another run from
				// linking this cheque a second time.
				contasCheques.remove(nuFinCheques);
			}
		}
	}

	/**
	 * Mutable state of the open run: its source account and running total, both starting at zero.
	 */
	private static class QuebraTranferenciaInfo {
		BigDecimal codCtaBcoInt;
		BigDecimal valorTotal;

		QuebraTranferenciaInfo() {
			this.codCtaBcoInt = BigDecimal.ZERO;
			this.valorTotal = BigDecimal.ZERO;
		}
	}

	/**
	 * Payoff settings given by the caller. In this class codTopTransf, the two launch codes,
	 * codContaBaixaDesp and dhBaixa feed the transfer movements.
	 */
	static class ParamsBaixa {
		BigDecimal codTopTransf;
		BigDecimal codLancOrig;
		BigDecimal codLancDest;
		
		BigDecimal codTopBaixaDesp;
		BigDecimal codLancBaixaDesp;
		BigDecimal codContaBaixaDesp;
		Timestamp dhBaixa;
		
		BigDecimal totalCheques;
		BigDecimal vlrBaixa;		
	}
}
