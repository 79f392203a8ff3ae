/*
 * Reverses a title's payment and moves receivable cheques between bank accounts when expense
 * titles are paid with them. The estorno method checks the title in a fixed order: BPO transfers,
 * bank movement state, freight settlements, crossed settlement, reconciliation and grouped
 * payment. Where the user must confirm, it raises a client event and cancels the call. It then
 * removes cash and cheque links, reverses the titles on the bank movement, optionally recomposes
 * them and resets the collector. transferirCheques groups consecutive cheques by source account
 * and calls finalizarQuebra for each group to create the paired transfer movements and cheque
 * links.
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
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.financeiro.helper.Estorno;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;

import org.jdom.Element;

/**
 * Stateless apart from the two collaborators passed to the constructor, so one instance can serve
 * several calls within the same session.
 */
public class BaixaTitulosDespesasChequeHelper {

	/**
	 * Entity layer used for every lookup, create and remove done through named entities such as
	 * Financeiro and MovimentoBancario.
	 */
	EntityFacade dwfFacade;
	/**
	 * Connection wrapper behind every NativeSql statement here; its dialect also picks the SQL
	 * function used to reset the collector.
	 */
	JdbcWrapper jdbc;

	public BaixaTitulosDespesasChequeHelper(EntityFacade dwfFacade, JdbcWrapper jdbc) {
		this.dwfFacade = dwfFacade;
		this.jdbc = jdbc;
	}

	/**
	 * The checks that can throw all run before the first write except the recomposition question,
	 * which comes after the cash, tax and title reversals. Three flags in baixaXml make the method
	 * stop with a client event and ServiceCanceledException instead of proceeding:
	 * VERIFICAATENCIPACAOBAIXA, VERIFICACONCILIADO and VALIDABAIXADOJUNTOOUTOS. VERIFICARECOMPOR
	 * does the same, while RECOMPOE asks for the recomposition to be carried out.
	 */
	public void estorno(BigDecimal nuFin, BigDecimal nuBco, BigDecimal nuReneg, BigDecimal vlrBaixa,
	                    boolean pedirConfirmacao, Element baixaXml) throws Exception {

		boolean temCredAComp = false;

		boolean isBaixaDespesaComCheque = false;

		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		EstornoHelper estornoHelper = new EstornoHelper(dwfFacade);

		//Verifica se o titulo participou de respasse de BPO, nesse caso nao permite o estorno
		Collection<DynamicVO> repasse = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Repasse", " this.NUFINORIG = ?",
				new Object[]{nuFin}));

		if (!repasse.isEmpty())
			throw new IllegalArgumentException("Este título participou de respasse de BPO, não pode ser estornado.");

		// Stops here if the bank movement came from the finance module but no title still points
		// to it.
		validaEstorno(nuBco);

		DynamicVO financeiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);

		// Only the first matching settlement is examined below, even when several rows of types D,
		// N or X exist for the title.
		Collection<DynamicVO> acertosFreteVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("AcertoFrete",
				" this.NUFIN = ? AND this.TIPACERTO IN ('D', 'N', 'X') ", new Object[]{nuFin}));

		if (!acertosFreteVO.isEmpty()) {
			DynamicVO tipoAcertoFreteVO = acertosFreteVO.iterator().next();

			if ("D".equals(tipoAcertoFreteVO.asString("TIPACERTO")))
				estornoDescTit(tipoAcertoFreteVO.asBigDecimal("NUACERTO"));

			if ("N".equals(tipoAcertoFreteVO.asString("TIPACERTO"))) {
				// RECDESP 1 marks a receivable, which cannot be reversed from this side. The
				// message points the user to the linked expense through NUFINORIG.
				if (financeiroVO.asBigDecimal("RECDESP").intValue() == 1)
					throw new IllegalArgumentException(
							"Este título é uma receita e participou de uma antecipação de baixa.Está ligado ao título de despesa com número único: " +
							financeiroVO.asBigDecimal("NUFINORIG"));
				else if (financeiroVO.asBigDecimal("RECDESP").intValue() == -1) {
					// When the flag is true the user is asked to confirm reversing the whole early
					// settlement. With the flag false, all titles of that settlement are reversed
					// at once.
					boolean verificaAtencipacaoBaixa = XMLUtils.getContentChildAsBoolean(baixaXml,
							"VERIFICAATENCIPACAOBAIXA");
					if (verificaAtencipacaoBaixa) {
						String messageError = "Esta despesa participou de uma antecipação de baixa.Deseja estornar TODOS os títulos integrantes desta antecipação ?";
						Element eventElement = new Element("event");
						eventElement.setAttribute("messageError", messageError);
						ServiceContext.getCurrent().addClientEvent(
								"br.com.meldaria.mgefin.valida.antecipacaoBaixa", eventElement);
						throw new ServiceCanceledException();
					} else {
						estornoHelper.estornoAntecipacaoBaixa(tipoAcertoFreteVO.asBigDecimal("NUACERTO"), BigDecimal.ZERO);
					}
				}
			}

			if ("X".equals(tipoAcertoFreteVO.asString("TIPACERTO"))) { //Fazer estorno do estorno apenas quando for nota de crédito para compensação
				temCredAComp = true;
			}
		}

		// The cash validation and preparaEstorno must run before the checks below, because those
		// checks read the conciliation flag, amount and currency from the prepared Estorno.
		estornoHelper.validarEstornoMovimentoCaixa(nuBco, false);

		Estorno estorno = estornoHelper.preparaEstorno(nuBco, codUsuLogado);

		// When crossed billing between companies is enabled, any title on this bank movement with
		// the history text 'BAIXA CRUZADA' blocks the reversal.
		if ((Boolean) MGECoreParameter.getParameter("fin.baixa.faturamento.cruzado.empresas")) {
			Collection<DynamicVO> validaBaixaCruzadaVO = dwfFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
					"this.NUBCO = ? and this.HISTORICO = 'BAIXA CRUZADA'", new Object[]{nuBco}));
			if (validaBaixaCruzadaVO.size() > 0) {
				throw new IllegalArgumentException("Estorno de baixa cruzada proibido.");
			}
		}

		if ("S".equals(estorno.getConciliado())) {
			boolean verificaConciliado = XMLUtils.getContentChildAsBoolean(baixaXml, "VERIFICACONCILIADO");
			if (verificaConciliado) {
				String messageError = "A Baixa já foi conciliada. Ainda assim deseja estornar ?";
				Element eventElement = new Element("event");
				eventElement.setAttribute("messageError", messageError);
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.valida.conciliado", eventElement);
				throw new ServiceCanceledException();
			}
		}

		// A movement amount that differs from this payment means other titles share the movement.
		// For example, a payment of 100 on a movement of 250 raises the question. The check runs
		// only when the currency code is 0.
		if ((estorno.getVlrLanc().doubleValue() != vlrBaixa.doubleValue()) && estorno.getCodMoeda().intValue() == 0) {
			boolean validaBaixadoJuntoOutros = XMLUtils.getContentChildAsBoolean(baixaXml, "VALIDABAIXADOJUNTOOUTOS");
			if (validaBaixadoJuntoOutros) {
				String messageError = "Este título foi baixado junto com outros.Deseja estornar TODOS os títulos integrantes desta baixa ?";
				Element eventElement = new Element("event");
				eventElement.setAttribute("messageError", messageError);
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.valida.baixadoJuntoOutros",
						eventElement);
				throw new ServiceCanceledException();
			}
		}

		Collection transferencias = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TransferenciaCheque",
				" this.NUBCOORIG = ? AND this.TIPOTRANSF ='P' ", new Object[]{nuBco}));

		// A 'P' cheque transfer whose source is this bank movement marks the payment as an expense
		// paid with cheques. That changes which cash rows are removed and whether VLRCHEQUE is
		// cleared.
		isBaixaDespesaComCheque = !transferencias.isEmpty();
		boolean isCaixa = CaixaHelper.usuarioEhCaixa(codUsuLogado);

		// For a cashier, the cash entries of finance origin are removed from the currently open
		// cash session. Cheque payments are matched by bank movement, and other payments by the
		// title number stored in NROUNICO.
		if (isCaixa) {
			DynamicVO caixaAbertoVO = CaixaHelper.getVOCaixaAberto(codUsuLogado);

			if (isBaixaDespesaComCheque) {
				dwfFacade.removeByCriteria(new FinderWrapper("MovimentacaoCaixa",
						"this.NUCAIXA = ? AND this.ORIGEM = 'F' AND this.NUBCO = ?",
						new Object[]{caixaAbertoVO.asBigDecimal("NUCAIXA"), nuBco}));
			} else {
				dwfFacade.removeByCriteria(new FinderWrapper("MovimentacaoCaixa",
						"this.NUCAIXA = ? AND this.ORIGEM = 'F' AND this.NROUNICO = ?",
						new Object[]{caixaAbertoVO.asBigDecimal("NUCAIXA"), nuFin}));
			}
		}

		if (temCredAComp) //Fazer estorno do estorno apenas quando for nota de crédito para compensação
			estornoHelper.estornarCredACompensar(financeiroVO, nuBco);

		FinanceiroUtils.removeImpostosMensais(nuBco);

		// The cheque value is cleared on every title of the movement before they are reversed by
		// NUBCO below, so the WHERE NUBCO filter sees the rows as they stood before that step. The
		// session flag is set first and left set.
		if (isBaixaDespesaComCheque) {
			JapeSession.putProperty("mov.financeiro.estornando", true);

			NativeSql updateVlrChequeFin = new NativeSql(jdbc);

			updateVlrChequeFin.appendSql(" UPDATE TGFFIN SET VLRCHEQUE = NULL WHERE NUBCO = :NUBCO ");
			updateVlrChequeFin.setNamedParameter("NUBCO", nuBco);

			updateVlrChequeFin.executeUpdate();
		}

		FinanceiroUtils.estornoFinanceirosPorNubco(nuReneg, nuBco);

		// Under recomposition, the 'P' settlement rows of this title are removed, but only when a
		// D, N or X settlement was found earlier.
		if (estornoHelper.isRecomposicao()) {
			if (!acertosFreteVO.isEmpty()) {
				dwfFacade.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'P'",
						new Object[]{nuFin}));
			}
		}

		JapeSession.putProperty("fin.utiliza.meldariacivil", false);

		// The recomposition question is asked only after the earlier steps of this method have
		// run. RECOMPOE is honoured only when VERIFICARECOMPOR is false.
		if (estornoHelper.isRecomposicao()) {
			boolean verificaSeRecompoe = XMLUtils.getContentChildAsBoolean(baixaXml, "VERIFICARECOMPOR");
			boolean recompoe = XMLUtils.getContentChildAsBoolean(baixaXml, "RECOMPOE");
			if (verificaSeRecompoe) {
				String messageError = "Deseja tentar recompor os títulos originais?";
				Element eventElement = new Element("event");
				eventElement.setAttribute("messageError", messageError);
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.valida.recomposicaoTitulos",
						eventElement);
				throw new ServiceCanceledException();
			} else if (recompoe) {
				estornoHelper.efetuaRecomposicao(codUsuLogado);
			}
		}

		estornoHelper.excluiMBC(nuBco, jdbc);

		//Marca como pendente o último relacionamento do título
		atualizaRelacionamento(nuFin);

		// With partner distribution enabled, a title that had a collector gets the collector
		// currently set on its partner, or 0 when the partner has none.
		boolean parDisTitParc = (Boolean) MGECoreParameter.getParameter("fin.distribuicao.titulos.parceiro");

		if (parDisTitParc) {
			int codCobrador = financeiroVO.asInt("CODUSUCOBR");
			int codParc = financeiroVO.asInt("CODPARC");
			if (codCobrador > 0) {
				DynamicVO cobradorVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", codCobrador);
				String contaAcesso = cobradorVO != null ? cobradorVO.asString("CONTACESSO") : null;
				if (cobradorVO != null || (contaAcesso != null && 'H' == contaAcesso.charAt(0))) {
					NativeSql sql = new NativeSql(jdbc);
					// NVL is used for dialect 0 and ISNULL for dialect 1. Both turn a missing
					// partner collector into 0.
					if (jdbc.getDialect() == 0) {
						sql.appendSql(
								"UPDATE TGFFIN SET CODUSUCOBR = NVL((SELECT CODUSUCOBR FROM TGFPAR WHERE CODPARC = :CODPARC), 0) WHERE NUFIN = :NUFIN");
					} else if (jdbc.getDialect() == 1) {
						sql.appendSql(
								"UPDATE TGFFIN SET CODUSUCOBR = ISNULL((SELECT CODUSUCOBR FROM TGFPAR WHERE CODPARC = :CODPARC), 0) WHERE NUFIN = :NUFIN");
					}
					sql.setNamedParameter("CODPARC", codParc);
					sql.setNamedParameter("NUFIN", nuFin);
					sql.executeUpdate();
				}
			}
		}

	}

	/**
	 * Marks the latest relationship of the title as pending, taking the highest NUREL in TGFREF
	 * for that NUFIN. If the title has no TGFREF row, MAX yields NULL and no TGFTEL row matches.
	 */
	private void atualizaRelacionamento(BigDecimal nuFin) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("UPDATE TGFTEL SET PENDENTE = 'S'");
		sql.appendSql("WHERE NUREL = (SELECT MAX(NUREL) FROM TGFREF");
		sql.appendSql("					WHERE NUFIN = :NUFIN)");

		sql.setNamedParameter("NUFIN", nuFin);
		sql.executeUpdate();

	}

	/**
	 * Reads the bank movement once. The title count is computed only for finance-origin movements,
	 * so movements of other origins never fail here, and a missing movement row passes silently.
	 */
	private void validaEstorno(BigDecimal nuBco) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("SELECT ORIGMOV AS ORIGMOV");
		sql.appendSql(", CASE WHEN ORIGMOV = 'F' THEN (SELECT COUNT(*) FROM TGFFIN WHERE NUBCO = :NUBCO) ELSE 0 END AS CONTFIN ");
		sql.appendSql("FROM TGFMBC ");
		sql.appendSql("WHERE NUBCO = :NUBCO ");

		sql.setNamedParameter("NUBCO", nuBco);
		ResultSet result = sql.executeQuery();

		try {
			if (result.next()) {
				if ("F".equals(result.getString("ORIGMOV"))) {
					if (result.getInt("CONTFIN") == 0)
						throw new IllegalArgumentException("Financeiro já foi estornado.");
				}
			}
		} finally {
			result.close();
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Walks every title of the freight settlement that has a bank movement; titles without NUBCO
	 * drop out of the inner join. The first reconciled one aborts the reversal with its NUFIN in
	 * the message.
	 */
	private void estornoDescTit(BigDecimal nuacerto) throws Exception {
		BigDecimal totalReceita = BigDecimal.ZERO;
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("SELECT FRE.NUFIN ");
		sql.appendSql(", FIN.VLRBAIXA ");
		sql.appendSql(", FIN.VLRCHEQUE ");
		sql.appendSql(", FIN.NUBCO ");
		sql.appendSql(", FIN.RECDESP ");
		sql.appendSql(", MBC.DHCONCILIACAO ");
		sql.appendSql("FROM TGFFRE FRE ");
		sql.appendSql(", TGFFIN FIN ");
		sql.appendSql(", TGFMBC MBC ");
		sql.appendSql("WHERE FRE.NUACERTO = :NUACERTO ");
		sql.appendSql("AND FRE.NUFIN = FIN.NUFIN ");
		sql.appendSql("AND FIN.NUBCO = MBC.NUBCO ");
		sql.setNamedParameter("NUACERTO", nuacerto);

		ResultSet result = sql.executeQuery();

		try {
			while (result.next()) {
				if (result.getTimestamp("DHCONCILIACAO") != null) {
					String erroMensagem = "O título com número único:";
					erroMensagem = erroMensagem + result.getBigDecimal("NUFIN");
					erroMensagem = erroMensagem + " está conciliado, não pode ser estornado.";

					throw new IllegalArgumentException(erroMensagem);
				}

				BigDecimal valorBaixa = result.getBigDecimal("VLRBAIXA").multiply(result.getBigDecimal("RECDESP"));
				totalReceita = totalReceita.add(valorBaixa);
			}
		} finally {
			result.close();
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * The input order matters: a run of consecutive cheques from the same source account becomes
	 * one transfer. For example, with the payment account 9 and cheques 100 (account 5, 50.00),
	 * 101 (account 5, 30.00) and 102 (account 7, 20.00), cheque 102 closes a transfer of 80.00
	 * from account 5. The final call after the loop closes 20.00 from account 7.
	 */
	public void transferirCheques(Collection<BigDecimal> financeirosReceitas, BigDecimal nubcoBaixaOrig,
	                              ParamsBaixa paramsBaixa) throws Exception {
		boolean isPriVez = true;
		QuebraTranferenciaInfo infoQuebraTransferencia = new QuebraTranferenciaInfo();
		HashMap<BigDecimal, BigDecimal> contasCheques = new HashMap<BigDecimal, BigDecimal>();

		for (BigDecimal nuFinCheques : financeirosReceitas) {

			DynamicVO chequeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinCheques);

			BigDecimal valorCheque = chequeVO.asBigDecimal("VLRCHEQUE");

			BigDecimal codContaCheque = chequeVO.asBigDecimal("CODCTABCOINT");

			// Every cheque read so far is recorded, including those already in the payment
			// account. finalizarQuebra uses this map to tell which cheques belong to the group
			// being closed.
			contasCheques.put(chequeVO.asBigDecimal("NUFIN"), codContaCheque);

			// Cheques already held in the payment account need no transfer and neither start nor
			// join a group.
			if (chequeVO.asInt("CODCTABCOINT") != paramsBaixa.codContaBaixaDesp.intValue()) {
				if (isPriVez) {
					infoQuebraTransferencia.codCtaBcoInt = codContaCheque;

					infoQuebraTransferencia.valorTotal = valorCheque;

					atualizarCodContaFinanceiro(nuFinCheques, paramsBaixa.codContaBaixaDesp);
					isPriVez = false;
				} else {
					// Same account as the open group: only the total grows and the title moves to
					// the payment account.
					if (chequeVO.asInt("CODCTABCOINT") == infoQuebraTransferencia.codCtaBcoInt.intValue()) {
						infoQuebraTransferencia.valorTotal = infoQuebraTransferencia.valorTotal.add(valorCheque);

						atualizarCodContaFinanceiro(nuFinCheques, paramsBaixa.codContaBaixaDesp);
					} else {
						// A different account closes the open group first, then starts a new group
						// with this cheque's account and value.
						finalizarQuebra(financeirosReceitas, nubcoBaixaOrig, paramsBaixa, infoQuebraTransferencia,
								contasCheques);

						infoQuebraTransferencia.codCtaBcoInt = codContaCheque;

						infoQuebraTransferencia.valorTotal = valorCheque;

						atualizarCodContaFinanceiro(nuFinCheques, paramsBaixa.codContaBaixaDesp);
					}
				}
			}
		}

		// The last group is still open after the loop, unless no cheque needed a transfer.
		if (!isPriVez)
			finalizarQuebra(financeirosReceitas, nubcoBaixaOrig, paramsBaixa, infoQuebraTransferencia, contasCheques);
	}

	/**
	 * Points the title at the payment account by loading a value copy, changing CODCTABCOINT and
	 * writing it back through the entity. The reversal session flag stays set for the rest of the
	 * session.
	 */
	private void atualizarCodContaFinanceiro(BigDecimal nufin, BigDecimal codContaBaixaDesp) throws Exception {

		JapeSession.putProperty("mov.financeiro.estornando", true);
		DynamicVO financeiroReceita = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", nufin);
		financeiroReceita.setProperty("CODCTABCOINT", codContaBaixaDesp);

		PersistentLocalEntity despesaOrigem = dwfFacade.findEntityByPrimaryKey("Financeiro", nufin);

		despesaOrigem.setValueObject((EntityVO) financeiroReceita);

	}

	/**
	 * Writes one pair of bank movements and links each cheque of the closed group. The outgoing
	 * movement (RECDESP -1) leaves the group's source account and the incoming one (RECDESP 1)
	 * enters the payment account. Both use the same NUMTRANSF and the group total.
	 */
	private void finalizarQuebra(Collection<BigDecimal> financeirosReceitas, BigDecimal nubcoBaixaOrig,
	                             ParamsBaixa params, QuebraTranferenciaInfo info,
	                             HashMap<BigDecimal, BigDecimal> contasCheques) throws Exception {
		Collection<DynamicVO> topTranferenciaVOs = dwfFacade.findByDynamicFinderAsVO(
				new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{params.codTopTransf}));

		// A single transfer number ties the two movements and all cheque links of this group
		// together.
		BigDecimal numTransf = ComercialUtils.pegaCodigoTGFNUM("NUMTRANSF", "MovimentoBancario", "TGFMBC", "TGFMBC_TRF",
				BigDecimal.ONE);

		if (topTranferenciaVOs.isEmpty())
			throw new Exception(String.format("Top de transferencia: %s não encontrada.", params.codTopTransf));

		DynamicVO topTransferenciaVO = topTranferenciaVOs.iterator().next();

		DynamicVO movimentoBancarioTransferenciaVO = (DynamicVO) dwfFacade
				.getDefaultValueObjectInstance("MovimentoBancario");

		movimentoBancarioTransferenciaVO.setProperty("CODTIPOPER", params.codTopTransf);
		// DHTIPOPER takes the operation type's DHALTER, matching the movement to that record of
		// the type.
		movimentoBancarioTransferenciaVO.setProperty("DHTIPOPER", topTransferenciaVO.asTimestamp("DHALTER"));
		movimentoBancarioTransferenciaVO.setProperty("CODLANC", params.codLancDest);
		movimentoBancarioTransferenciaVO.setProperty("DTALTER", TimeUtils.getNow());
		movimentoBancarioTransferenciaVO.setProperty("DTLANC", params.dhBaixa);
		movimentoBancarioTransferenciaVO.setProperty("RECDESP", BigDecimal.ONE.negate());
		movimentoBancarioTransferenciaVO.setProperty("ORIGMOV", "T");
		movimentoBancarioTransferenciaVO.setProperty("NUMTRANSF", numTransf);
		movimentoBancarioTransferenciaVO.setProperty("CODCTABCOINT", info.codCtaBcoInt);
		movimentoBancarioTransferenciaVO.setProperty("VLRLANC", info.valorTotal);
		movimentoBancarioTransferenciaVO.setProperty("HISTORICO", "Baixa Títulos Despesas com Cheques (Transf)");

		PersistentLocalEntity transferenciaDespesa = dwfFacade.createEntity("MovimentoBancario",
				(EntityVO) movimentoBancarioTransferenciaVO);

		// The generated NUBCO of the outgoing movement is read back after creation, because each
		// cheque link stores it as NUBCOORIG.
		BigDecimal nubcoOrig = ((DynamicVO) transferenciaDespesa.getValueObject()).asBigDecimal("NUBCO");

		DynamicVO movimentoBancarioReceitaVO = (DynamicVO) dwfFacade
				.getDefaultValueObjectInstance("MovimentoBancario");

		movimentoBancarioReceitaVO.setProperty("CODTIPOPER", params.codTopTransf);
		movimentoBancarioReceitaVO.setProperty("DHTIPOPER", topTransferenciaVO.asTimestamp("DHALTER"));
		movimentoBancarioReceitaVO.setProperty("CODLANC", params.codLancOrig);
		movimentoBancarioReceitaVO.setProperty("RECDESP", BigDecimal.ONE);
		movimentoBancarioReceitaVO.setProperty("CODCTABCOINT", params.codContaBaixaDesp);
		movimentoBancarioReceitaVO.setProperty("NUMTRANSF", numTransf);
		movimentoBancarioReceitaVO.setProperty("VLRLANC", info.valorTotal);
		movimentoBancarioReceitaVO.setProperty("HISTORICO", "Baixa Títulos Despesas com Cheques (Transf)");
		movimentoBancarioReceitaVO.setProperty("ORIGMOV", "T");

		dwfFacade.createEntity("MovimentoBancario", (EntityVO) movimentoBancarioReceitaVO);

		// Cheques are linked in the order of the full input list. Because linked cheques are
		// removed from the map, a later group with an account already seen links only cheques not
		// yet taken. In the example above, 100 and 101 are linked at the first close, and 102 is
		// linked at the last.
		for (BigDecimal nuFinCheques : financeirosReceitas) {
			DynamicVO financeiroReceita = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinCheques);

			BigDecimal codCtaBcoReceita = contasCheques.get(nuFinCheques);

			// Skips cheques not read yet and cheques already linked to an earlier transfer.
			if (codCtaBcoReceita == null)
				continue;
			else if (codCtaBcoReceita.intValue() == info.codCtaBcoInt.intValue()) {
				// Each link records source and destination account and movement for one cheque.
				// NUBCODEST is the original payment movement, and the link type is 'T'.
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
				contasCheques.remove(nuFinCheques);

			}

		}

	}

	/**
	 * Running state of the group being built: its source account and the sum of its cheque values.
	 * transferirCheques resets both fields whenever a new group starts.
	 */
	private static class QuebraTranferenciaInfo {
		BigDecimal codCtaBcoInt = BigDecimal.ZERO;
		BigDecimal valorTotal = BigDecimal.ZERO;
	}

	/**
	 * Parameter holder filled by the caller. This class reads the transfer operation type, both
	 * launch codes, the payment account and the payment date, and the fields are accessed
	 * directly.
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
