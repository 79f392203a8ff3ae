/*
 * Records the discount of a batch of receivable titles against one bank account, in a single
 * container-managed transaction. The request's "dadosBaixa" element gives the title numbers and
 * the settings. For each title, the code settles the record, links it to a bank movement and
 * records it under one shared settlement number. Optional interest and card-fee totals then each
 * become a new expense record with its own movement and settlement row. Any failure marks the
 * transaction for rollback. The only output is a "retorno" element holding apportionment data.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.DateTimeUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.cheque.RastreabilidadeChequeUtil;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Session bean whose container must call setSessionContext before descontarTitulos, because the
 * rollback path reads the stored context.
 */
public class DescontoTitulosSPBean implements SessionBean {

	/**
	 * Set by the container and used only to mark the current transaction for rollback when
	 * descontarTitulos fails.
	 */
	private SessionContext context;
	
	
	/**
	 * Desconto de títulos
	 *  
	 * @throws MGEModelException
	 */
	public void descontarTitulos(ServiceContext ctx) throws MGEModelException{
		// Both handles start as null so the finally block can close whatever was actually opened
		// before a failure.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			// Set right after the Jape session opens, so every entity change made later in this
			// call runs with this session property present.
			JapeSession.putProperty("br.com.meldaria.mgecore.ignorar.parametro.alterafin", Boolean.TRUE);

			// Holds only the rateioTotalJuro and rateioCartaoDesc elements and is attached to the
			// response body after all persistence succeeds.
			Element retorno = new Element("retorno");
			
			AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
			
			Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "dadosBaixa");

			String listaNuFin = XMLUtils.getRequiredAttributeAsString(parameters, "listaNuFins");
			// Parses the listaNuFins attribute into title numbers; the loop below processes them
			// in this collection's iteration order.
			Collection<BigDecimal> nuFins = ListBuilder.buildNumericListFromParameter(listaNuFin);

			// Only the exact value "S" turns on separate settlement; any other value or a missing
			// attribute means one shared bank movement for the whole batch.
			boolean ehBaixaSeparada = "S".equals(XMLUtils.getAttributeAsString(parameters, "baixaSeparada"));
			boolean usarHistFinan = XMLUtils.getAttributeAsBoolean(parameters, "usarHistFinanceiro");
			boolean prefereNossoNum  = XMLUtils.getAttributeAsBoolean(parameters, "preferirNossoNum");
			

			BigDecimal codLancReceita = XMLUtils.getAttributeAsBigDecimal(parameters, "codLancRec");
			BigDecimal codLancDespesa = XMLUtils.getAttributeAsBigDecimal(parameters, "codLancJur");
			BigDecimal codConta = XMLUtils.getRequiredAttributeAsBigDecimal(parameters, "codContaBancaria");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(parameters, "empresa");
			BigDecimal codCenCus = XMLUtils.getAttributeAsBigDecimal(parameters, "codCenCus");

			BigDecimal codNat = XMLUtils.getAttributeAsBigDecimal(parameters, "codNat");
			BigDecimal codTipTit = XMLUtils.getAttributeAsBigDecimal(parameters, "codTipTit");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(parameters, "codPar");

			BigDecimal codTopBaixaRec = XMLUtils.getAttributeAsBigDecimal(parameters, "topRec");
			BigDecimal codTopBaixaJur = XMLUtils.getAttributeAsBigDecimal(parameters, "topJur");

			BigDecimal codCriterio = XMLUtils.getAttributeAsBigDecimal(parameters, "codCriterio");

			BigDecimal vlrTotalJuros = XMLUtils.getAttributeAsBigDecimal(parameters, "vlrTotalJuros");

			BigDecimal vlrTotalCartaoDesc = XMLUtils.getAttributeAsBigDecimal(parameters, "vlrTotalCartaoDesc");

			BigDecimal idUsuarioLogado = authInfo.getUserID();
			BigDecimal valorLiquido = XMLUtils.getAttributeAsBigDecimal(parameters, "valorLiquido");
			Timestamp dhTipoPerRec = XMLUtils.getAttributeAsTimestamp(parameters, "dhTipoPerRec");
			Timestamp dhTipoPerJur = XMLUtils.getAttributeAsTimestamp(parameters, "dhTipoPerJur");
			Timestamp dtBaixaJur = XMLUtils.getAttributeAsTimestamp(parameters, "dtBaixa");

			Timestamp horaAtualDB = DateTimeUtil.getCurrentDateTimeFromDB(jdbc);
			String textoHistorico = StringUtils.getEmptyAsNull( XMLUtils.getContentChildAsString(parameters, "historico"));
			String complementoHistorico = null;
			// A missing numDoc becomes zero, which tells buscarNumDoc to derive a document number
			// from each title.
			BigDecimal numDoc = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(parameters, "numDoc"));
			// Zero means no bank movement has been created yet; it is replaced by the NUBCO of the
			// most recently created movement.
			BigDecimal nuBco = BigDecimal.ZERO;

			// Null totals become zero and are rounded to two decimals, so the interest and card
			// blocks below run only for a nonzero amount.
			vlrTotalJuros = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrTotalJuros), 2);
			vlrTotalCartaoDesc = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrTotalCartaoDesc), 2);

			DynamicVO contaBanciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
					new Object[] { codConta });
			// The bank code of the chosen account is copied onto the interest and card-fee records
			// created at the end.
			BigDecimal codBco = contaBanciaVO.asBigDecimal("CODBCO");

			// Declared outside the loop, so after the loop it still holds the last title
			// processed; the interest and card blocks read CODEMP from it, and the interest block
			// also uses it for the document number.
			DynamicVO financeiroVO = null;

			// Falls back to the JVM clock when the database returns no current time.
			if (horaAtualDB == null) {
				horaAtualDB = new Timestamp(System.currentTimeMillis());
			}

			// A nonzero parameter puts the partner's RAZAOSOCIAL into the bank history; zero puts
			// NOMEPARC.
			int paramApresRazaoSocial = ((BigDecimal) MGECoreParameter
					.getParameter("fin.apresenta.nome.ou.razao.social")).intValue();

			// Fetched once, so every AcertoFrete row created in this request shares the same
			// NUACERTO and groups the batch as one settlement.
			BigDecimal codAcerto = BaixaHelper.getProximoNumeroAcertoFrete(dwfEntityFacade);

			for (BigDecimal nuFin : nuFins) {
				boolean podeGerarAntecipacao = false;
				PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
						new Object[] { nuFin });
				financeiroVO = (DynamicVO) financeiroEntity.getValueObject();

				// A title linked to a credit-card invoice aborts the whole request; the catch
				// block rolls back any titles already processed.
				if (financeiroVO.asBigDecimal("NUFTC") != null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00144", new Exception(
							"Financeiro nro único: [ " + financeiroVO.asBigDecimal("NUFIN")
									+ " ] pertence a uma fatura de cartão de crédito. \nEste título não pode ser descontado!"));
				}

				financeiroVO.setProperty("CODTIPOPERBAIXA", codTopBaixaRec);
				financeiroVO.setProperty("DHTIPOPERBAIXA", dhTipoPerRec);
				financeiroVO.setProperty("CODUSUBAIXA", idUsuarioLogado);
				financeiroVO.setProperty("DTALTER", horaAtualDB);

				// Replaces the title's VLRDESC with the amount BaixaHelper.getValorLiberado
				// returns for this title, using the stored discount and the constant 29.
				BigDecimal vlrDesc = BigDecimal.valueOf(BaixaHelper.getValorLiberado(
						financeiroVO.asBigDecimal("VLRDESC"), financeiroVO.asBigDecimal("NUFIN"), 29, dwfEntityFacade));

				financeiroVO.setProperty("VLRDESC", vlrDesc);

				// Net settled amount: a VLRDESDOB of 1000.00 with a released discount of 50.00
				// gives 950.00, which is used for VLRBAIXA and VLRCHEQUE.
				BigDecimal curVlrBaixa = BigDecimalUtil.getValueOrZero(financeiroVO.asBigDecimal("VLRDESDOB"))
						.subtract(vlrDesc);

				DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { financeiroVO.asBigDecimal("CODPARC") });

				// The title's own history wins only when the request asks for it and the history
				// is not empty; otherwise the partner's name is used.
				if (usarHistFinan && !StringUtils.isEmpty(financeiroVO.asString("HISTORICO"))) {
					complementoHistorico = financeiroVO.asString("HISTORICO");
				} else {
					if (paramApresRazaoSocial != 0) {
						complementoHistorico = parceiroVO.asString("RAZAOSOCIAL");						
					} else {
						complementoHistorico = parceiroVO.asString("NOMEPARC");
					}
				}

				// Built on every pass so the history is filled in, but it is only persisted when a
				// movement is needed for this title.
				DynamicVO movimentacaoBancariaoVO = this.buildDefaultMovimentacaoBancariaVO(dwfEntityFacade,
						codTopBaixaRec, dhTipoPerRec, idUsuarioLogado, horaAtualDB, dtBaixaJur, codConta, valorLiquido,
						codLancReceita);

				if (textoHistorico != null) {
					// Example: history "Desconto" and partner "Cliente X" give "Desconto - Cliente
					// X", which is then limited with StringUtils.copy(..., 1, 45).
					String historico = textoHistorico + (complementoHistorico == null ? "" : " - " + complementoHistorico);
					movimentacaoBancariaoVO.setProperty("HISTORICO", StringUtils.copy(historico, 1, 45));
				} else {
					movimentacaoBancariaoVO.setProperty("HISTORICO", StringUtils.copy(complementoHistorico, 1, 45));
				}

				// In shared mode nuBco is zero only on the first title, so that title creates the
				// single movement, valued at valorLiquido, and later titles reuse its NUBCO. In
				// separate mode every title creates its own movement.
				if (ehBaixaSeparada || BigDecimalUtil.getValueOrZero(nuBco).intValue() == 0) {
					movimentacaoBancariaoVO.setProperty("RECDESP", financeiroVO.asBigDecimal("RECDESP"));
					movimentacaoBancariaoVO.setProperty("NUMDOC", this.buscarNumDoc(numDoc, financeiroVO, prefereNossoNum));

					if (ehBaixaSeparada) {
						// A separate movement carries this title's net value instead of the
						// batch's valorLiquido set by the builder.
						movimentacaoBancariaoVO.setProperty("VLRLANC", curVlrBaixa);
					}

					nuBco = ((DynamicVO) dwfEntityFacade.createEntity("MovimentoBancario",
							(EntityVO) movimentacaoBancariaoVO).getValueObject()).asBigDecimal("NUBCO");

					// Marks that a movement was created on this pass, so cheque traceability is
					// registered once per created movement.
					podeGerarAntecipacao = true;
				}

				financeiroVO.setProperty("VLRBAIXA", curVlrBaixa);
				financeiroVO.setProperty("VLRCHEQUE", curVlrBaixa);

				// Esta propriedade obrigatoria não devia ser preenchido pelo usuario no JAPE?
				financeiroVO.setProperty("DHBAIXA", financeiroVO.asTimestamp("DTVENC"));
				financeiroVO.setProperty("NUBCO", nuBco);
				// Writes the changed value object back to the loaded entity, which persists the
				// settlement fields.
				financeiroEntity.setValueObject((EntityVO) financeiroVO);

				DynamicVO acertoFreteVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("AcertoFrete");
				acertoFreteVO.setProperty("NUACERTO", codAcerto);
				acertoFreteVO.setProperty("CODUSU", idUsuarioLogado);
				acertoFreteVO.setProperty("DHALTER", horaAtualDB);
				acertoFreteVO.setProperty("NUFIN", financeiroVO.asBigDecimal("NUFIN"));
				acertoFreteVO.setProperty("TIPACERTO", "D");
				dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);
				// Cheque traceability receives the movement value object built on this pass, and
				// only when the traceability feature is enabled.
				if (podeGerarAntecipacao && RastreabilidadeChequeUtil.usaRastreabilidadeCheque())
					RastreabilidadeChequeUtil.registrarAntecipacao(movimentacaoBancariaoVO, dtBaixaJur);
			}
			
			// ================================================ JUROS ==============================================================
			
			if (BigDecimalUtil.getValueOrZero(vlrTotalJuros).signum() != 0) {

				// In shared mode, once at least one title was processed, nuBco already points to
				// the batch movement, so the interest record is linked to it. Otherwise a separate
				// expense movement (RECDESP -1) is created for the interest total.
				if (ehBaixaSeparada || BigDecimalUtil.getValueOrZero(nuBco).intValue() == 0) {
					DynamicVO movimentacaoBancariaoVO = this.buildDefaultMovimentacaoBancariaVO(dwfEntityFacade,
							codTopBaixaRec, dhTipoPerRec, idUsuarioLogado, horaAtualDB, dtBaixaJur, codConta,
							valorLiquido, codLancReceita);					
					
					movimentacaoBancariaoVO.setProperty("RECDESP", new BigDecimal(-1));
					movimentacaoBancariaoVO.setProperty("VLRLANC", vlrTotalJuros);
					// The document number is derived from the last title of the loop when numDoc
					// is zero.
					movimentacaoBancariaoVO.setProperty("NUMDOC", this.buscarNumDoc(numDoc, financeiroVO, prefereNossoNum));
					movimentacaoBancariaoVO.setProperty("CODLANC", codLancDespesa);
					nuBco = ((DynamicVO) dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO) movimentacaoBancariaoVO)
							.getValueObject()).asBigDecimal("NUBCO");
				}			
				
				DynamicVO newFinanceiroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
				// A request company of zero or null falls back to the company of the last title
				// processed.
				if (BigDecimalUtil.getValueOrZero(codEmp).intValue() != 0) {
					newFinanceiroVO.setProperty("CODEMP", codEmp);
				} else {
					newFinanceiroVO.setProperty("CODEMP", financeiroVO.asBigDecimal("CODEMP"));	
				}
				
				newFinanceiroVO.setProperty("NUBCO", nuBco);
				newFinanceiroVO.setProperty("RECDESP", new BigDecimal(-1));
				newFinanceiroVO.setProperty("NUMNOTA", BigDecimal.ZERO);
				newFinanceiroVO.setProperty("SERIENOTA", "DT");
				newFinanceiroVO.setProperty("PROVISAO", "N");
				newFinanceiroVO.setProperty("DTNEG", dtBaixaJur);
				newFinanceiroVO.setProperty("VLRDESDOB", vlrTotalJuros);
				newFinanceiroVO.setProperty("CODTIPOPER", BigDecimal.ZERO);
				newFinanceiroVO.setProperty("DTVENC", dtBaixaJur);
				newFinanceiroVO.setProperty("CODPARC", codParc);
				newFinanceiroVO.setProperty("HISTORICO", "Juros de Desconto");
				newFinanceiroVO.setProperty("CODBCO", codBco);				
				newFinanceiroVO.setProperty("CODTIPTIT", codTipTit);	
				newFinanceiroVO.setProperty("CODNAT", codNat);
				newFinanceiroVO.setProperty("CODCENCUS", codCenCus);				
				newFinanceiroVO.setProperty("DHBAIXA", dtBaixaJur);
				newFinanceiroVO.setProperty("CODCTABCOINT", codConta);
				newFinanceiroVO.setProperty("CODTIPOPERBAIXA", codTopBaixaJur);
				newFinanceiroVO.setProperty("DHTIPOPERBAIXA", dhTipoPerJur);
				newFinanceiroVO.setProperty("DHMOV", horaAtualDB);
				newFinanceiroVO.setProperty("ORIGEM", "F");
				newFinanceiroVO.setProperty("VLRBAIXA", vlrTotalJuros);
				newFinanceiroVO.setProperty("VLRCHEQUE", vlrTotalJuros);
				newFinanceiroVO.setProperty("DTALTER", horaAtualDB);				
				
				// The saved value object is read back because NUFIN and the other keys come from
				// the created entity, not from the template.
				DynamicVO financeiroVOSaved = (DynamicVO) dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinanceiroVO)
						.getValueObject();	
				
				// Links the interest record to the same settlement number as the discounted
				// titles.
				DynamicVO acertoFreteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
				acertoFreteVO.setProperty("NUACERTO", codAcerto);
				acertoFreteVO.setProperty("CODUSU", idUsuarioLogado);
				acertoFreteVO.setProperty("DHALTER", horaAtualDB);
				acertoFreteVO.setProperty("NUFIN", financeiroVOSaved.asBigDecimal("NUFIN"));
				acertoFreteVO.setProperty("TIPACERTO", "D");
				dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);
				
				
				// Apportionment data is returned only when a criterion code is given; every
				// attribute is read from the saved record, so it reflects what was stored.
				if (BigDecimalUtil.getValueOrZero(codCriterio).intValue() != 0) {
					Element rateioTotaljuro = new Element("rateioTotalJuro");
					rateioTotaljuro.setAttribute("nuFin", financeiroVOSaved.asBigDecimal("NUFIN").toString());					
					rateioTotaljuro.setAttribute("valor", financeiroVOSaved.asBigDecimal("VLRDESDOB").toString());
					rateioTotaljuro.setAttribute("codNat", financeiroVOSaved.asBigDecimal("CODNAT").toString());
					rateioTotaljuro.setAttribute("codCenCus", financeiroVOSaved.asBigDecimal("CODCENCUS").toString());
					rateioTotaljuro.setAttribute("codProj", financeiroVOSaved.asBigDecimal("CODPROJ").toString());				
					rateioTotaljuro.setAttribute("recDesp", financeiroVOSaved.asBigDecimal("RECDESP").toString());
					retorno.addContent(rateioTotaljuro);
				}
			}			
			
			// ================================================ CARTAO ==============================================================
			
			if (BigDecimalUtil.getValueOrZero(vlrTotalCartaoDesc).signum() != 0) {

				// Same movement rule as the interest block. If an interest movement was just
				// created, nuBco already points to it, so in shared mode the card fee joins that
				// movement.
				if (ehBaixaSeparada || nuBco.intValue() == 0) {
					DynamicVO movimentacaoBancariaoVO = this.buildDefaultMovimentacaoBancariaVO(dwfEntityFacade,
							codTopBaixaRec, dhTipoPerRec, idUsuarioLogado, horaAtualDB, dtBaixaJur, codConta,
							valorLiquido, codLancReceita);					
					
					movimentacaoBancariaoVO.setProperty("RECDESP", new BigDecimal(-1));
					movimentacaoBancariaoVO.setProperty("VLRLANC", vlrTotalCartaoDesc);
					// Uses numDoc as received, or zero, without the per-title lookup done for the
					// other movements.
					movimentacaoBancariaoVO.setProperty("NUMDOC", numDoc);
					movimentacaoBancariaoVO.setProperty("CODLANC", codLancDespesa);
					nuBco = ((DynamicVO) dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO) movimentacaoBancariaoVO)
							.getValueObject()).asBigDecimal("NUBCO");
				}			
				
				DynamicVO newFinanceiroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
				if (BigDecimalUtil.getValueOrZero(codEmp).intValue() != 0) {
					newFinanceiroVO.setProperty("CODEMP", codEmp);
				} else {
					newFinanceiroVO.setProperty("CODEMP", financeiroVO.asBigDecimal("CODEMP"));	
				}
				
				newFinanceiroVO.setProperty("NUBCO", nuBco);
				newFinanceiroVO.setProperty("RECDESP", new BigDecimal(-1));
				newFinanceiroVO.setProperty("NUMNOTA", BigDecimal.ZERO);
				newFinanceiroVO.setProperty("SERIENOTA", "DT");
				newFinanceiroVO.setProperty("PROVISAO", "N");
				newFinanceiroVO.setProperty("DTNEG", dtBaixaJur);
				newFinanceiroVO.setProperty("VLRDESDOB", vlrTotalCartaoDesc);
				newFinanceiroVO.setProperty("CODTIPOPER", BigDecimal.ZERO);
				newFinanceiroVO.setProperty("DTVENC", dtBaixaJur);
				newFinanceiroVO.setProperty("CODPARC", codParc);
				newFinanceiroVO.setProperty("HISTORICO", "Taxas de Desconto");
				newFinanceiroVO.setProperty("CODBCO", codBco);				
				newFinanceiroVO.setProperty("CODTIPTIT", codTipTit);	
				newFinanceiroVO.setProperty("CODNAT", codNat);
				newFinanceiroVO.setProperty("CODCENCUS", codCenCus);				
				newFinanceiroVO.setProperty("DHBAIXA", dtBaixaJur);
				newFinanceiroVO.setProperty("CODCTABCOINT", codConta);
				// The card-fee record uses the interest operation type and its timestamp for its
				// settlement.
				newFinanceiroVO.setProperty("CODTIPOPERBAIXA", codTopBaixaJur);
				newFinanceiroVO.setProperty("DHTIPOPERBAIXA", dhTipoPerJur);
				newFinanceiroVO.setProperty("DHMOV", horaAtualDB);
				newFinanceiroVO.setProperty("ORIGEM", "F");
				newFinanceiroVO.setProperty("VLRBAIXA", vlrTotalCartaoDesc);
				newFinanceiroVO.setProperty("VLRCHEQUE", vlrTotalCartaoDesc);
				newFinanceiroVO.setProperty("DTALTER", horaAtualDB);				
				
				DynamicVO financeiroVOSaved = (DynamicVO) dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinanceiroVO)
						.getValueObject();	
				
				DynamicVO acertoFreteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
				acertoFreteVO.setProperty("NUACERTO", codAcerto);
				acertoFreteVO.setProperty("CODUSU", idUsuarioLogado);
				acertoFreteVO.setProperty("DHALTER", horaAtualDB);
				acertoFreteVO.setProperty("NUFIN", financeiroVOSaved.asBigDecimal("NUFIN"));
				acertoFreteVO.setProperty("TIPACERTO", "D");
				
				if (BigDecimalUtil.getValueOrZero(codCriterio).intValue() != 0) {
					// Named rateioCartaoDesc so the caller can tell card-fee apportionment apart
					// from interest apportionment.
					Element rateioTotaljuro = new Element("rateioCartaoDesc");
					rateioTotaljuro.setAttribute("nuFin", financeiroVOSaved.asBigDecimal("NUFIN").toString());					
					rateioTotaljuro.setAttribute("valor", financeiroVOSaved.asBigDecimal("VLRDESDOB").toString());
					rateioTotaljuro.setAttribute("codNat", financeiroVOSaved.asBigDecimal("CODNAT").toString());
					rateioTotaljuro.setAttribute("codCenCus", financeiroVOSaved.asBigDecimal("CODCENCUS").toString());
					rateioTotaljuro.setAttribute("codProj", financeiroVOSaved.asBigDecimal("CODPROJ").toString());				
					rateioTotaljuro.setAttribute("recDesp", financeiroVOSaved.asBigDecimal("RECDESP").toString());
					retorno.addContent(rateioTotaljuro);
				}
				// The card-fee settlement row is created only after the response element is built,
				// still inside the same transaction.
				dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);
			}
			
			// Reached only after all records are persisted; on failure no "retorno" element is
			// added.
			ctx.getBodyElement().addContent(retorno);
		} catch (Exception e) {
			// Any exception, including the card-invoice error, marks the transaction rollback-only
			// and is rethrown as MGEModelException.
			throwExceptionRollingBack(e);
			return;
		} finally {
			// Runs on success and on failure, closing the JDBC session before the Jape session
			// opened first.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Returns an unsaved template holding the fields shared by every movement. Callers override
	 * VLRLANC, RECDESP, NUMDOC or CODLANC as needed before creating the entity.
	 */
	private DynamicVO buildDefaultMovimentacaoBancariaVO(EntityFacade dwfEntityFacade, BigDecimal codTopBaixaRec,
			Timestamp dhTipoPerRec, BigDecimal idUsuarioLogado, Timestamp horaAtualDB, Timestamp dtBaixaJur,
			BigDecimal codConta, BigDecimal valorLiquido, BigDecimal codLancReceita) throws Exception {
		DynamicVO movimentacaoBancariaoVO = (DynamicVO) dwfEntityFacade
				.getDefaultValueObjectInstance("MovimentoBancario");
		movimentacaoBancariaoVO.setProperty("CODTIPOPER", codTopBaixaRec);
		movimentacaoBancariaoVO.setProperty("DHTIPOPER", dhTipoPerRec);
		movimentacaoBancariaoVO.setProperty("CODUSU", idUsuarioLogado);
		movimentacaoBancariaoVO.setProperty("DTALTER", horaAtualDB);
		// The launch date and the pre-date both take the request's dtBaixa.
		movimentacaoBancariaoVO.setProperty("DTLANC", dtBaixaJur);
		movimentacaoBancariaoVO.setProperty("CODCTABCOINT", codConta);
		movimentacaoBancariaoVO.setProperty("VLRLANC", valorLiquido);
		movimentacaoBancariaoVO.setProperty("CODLANC", codLancReceita);
		movimentacaoBancariaoVO.setProperty("CONCILIADO", "N");
		movimentacaoBancariaoVO.setProperty("ORIGMOV", "F");
		movimentacaoBancariaoVO.setProperty("PREDATA", dtBaixaJur);
		return movimentacaoBancariaoVO;
	}

	/**
	 * 
	 * @param preferirNossoNumero
	 *            Quando definido como true e o nosso numero estiver preenchido com
	 *            algum valor, sera utilizado como o numdoc caso seja um numero
	 *            valido (sem letras)
	 * 
	 */
	private BigDecimal buscarNumDoc(BigDecimal numDoc, DynamicVO financeiroVO, boolean preferirNossoNumero) {
		// numDoc must be non-null here; callers pass it already defaulted to zero. intValue
		// truncates, so a fractional value below one also counts as absent.
		if (numDoc.intValue() == 0) {
			// Example: numDoc 0, preference on, NOSSONUM "12A" fails to parse and falls through; a
			// NUMDUPL of 345 then returns 345.
			if (preferirNossoNumero && !StringUtils.isEmpty(financeiroVO.asString("NOSSONUM"))) {
				try {
					return new BigDecimal(financeiroVO.asString("NOSSONUM"));
				} catch (NumberFormatException e) {
					// Continua na busca por caso o nossonum tenha valores alfanumericos
				}
			}
			if (financeiroVO.asInt("NUMDUPL") != 0) {
				return financeiroVO.asBigDecimal("NUMDUPL");
			}
			// Last resort when there is no usable NOSSONUM and NUMDUPL is zero.
			return financeiroVO.asBigDecimal("NUMNOTA");
		}
		return numDoc;
	}

	public void ejbActivate() throws EJBException, RemoteException {

	}

	public void ejbCreate() throws CreateException {

	}

	public void ejbPassivate() throws EJBException, RemoteException {

	}

	public void ejbRemove() throws EJBException, RemoteException {

	}

	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		// Kept so that throwExceptionRollingBack can call setRollbackOnly on the active
		// transaction.
		context = ctx;
	}
	
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		// The rollback flag is set before MGEModelException.throwMe is called with the cause, so
		// the container discards every entity change made in descontarTitulos.
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

}
