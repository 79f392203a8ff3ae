/*
 * Settles the financial titles listed in the listaNuFins attribute of an XML element, or only
 * validates their release requirements. One BaixaHelper is built per title and kept in a map, so
 * every later pass reuses it. In grouped mode with several titles, a first pass sums the signed
 * totals and keeps the document numbers of the first expense and the first revenue. A second pass
 * fills bank and extra data from the XML options, then either settles each title or collects them
 * all and settles the group on the last one. The release requests gathered from the helpers are
 * returned.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.parameter.client.ListBuilder;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * Helper que realiza as baixas automáticas nos títulos.
 * 
 * */
public class BaixaAutomaticaHelper {

    /**
     * Uses the current moment as the settlement date.
     */
    public static Collection<LiberacaoSolicitada> efetuaBaixaAutomatica(Element dadosBaixaXml, BigDecimal userID, EntityFacade dwfEntityFacade, boolean paramUtilizaEmpresaUnica) throws Exception {
        return efetuaBaixaAutomatica(dadosBaixaXml, userID, dwfEntityFacade, paramUtilizaEmpresaUnica, new Timestamp(System.currentTimeMillis()));
    }

    /**
     * Performs a real settlement, not just validation.
     */
    public static Collection<LiberacaoSolicitada> efetuaBaixaAutomatica(Element dadosBaixaXml, BigDecimal userID, EntityFacade dwfEntityFacade, boolean paramUtilizaEmpresaUnica, Timestamp dataBaixa) throws Exception {
        return efetuaBaixaAutomatica(dadosBaixaXml, userID, dwfEntityFacade, paramUtilizaEmpresaUnica, dataBaixa, false);
    }

    public static Collection<LiberacaoSolicitada> efetuaBaixaAutomatica(Element dadosBaixaXml, BigDecimal userID, EntityFacade dwfEntityFacade, boolean paramUtilizaEmpresaUnica, Timestamp dataBaixa, boolean somenteValidar) throws Exception {
        BaixaHelper baixaHelper = null;
        Collection<DadosBaixa> dadosBaixaItens = new ArrayList<DadosBaixa>();
        Map<BigDecimal, BaixaHelper> mapBaixaHelper = new HashMap<BigDecimal, BaixaHelper>();
        DadosBaixa.DadosAdicionais dadosAdicionais;
        DadosBaixa.DadosBancarios dadosBancarios;
        int tamLin = 0;
        double vlrLanctoBanc = 0.0D;

        String listaNuFin = XMLUtils.getRequiredAttributeAsString(dadosBaixaXml, "listaNuFins");
        Collection<BigDecimal> nuFins = ListBuilder.buildNumericListFromParameter(listaNuFin);

        BigDecimal primeiroNumDocDespesa = null;
        BigDecimal primeiroNumDocReceita = null;
        BigDecimal nossoNumeroFinRec = null;
        BigDecimal nossoNumeroFinDesp = null;
        BigDecimal numDuplicataFinDesp = null;
        BigDecimal numDuplicataFinRec = null;

        // Grouped settlement only when chkBaixaseparada is exactly "N". Any other value selects
        // settlement title by title.
        boolean paramBaixaAgrupada = "N".equals(XMLUtils.getAttributeAsString(dadosBaixaXml, "chkBaixaseparada"));
        BigDecimal tipLancReceita = XMLUtils.getAttributeAsBigDecimal(dadosBaixaXml, "tiplancRec");
        BigDecimal tipLancDespesa = XMLUtils.getAttributeAsBigDecimal(dadosBaixaXml, "tiplancDesp");
        BigDecimal paramNumDoc = XMLUtils.getAttributeAsBigDecimal(dadosBaixaXml, "txtNumDoc");
        String txtHistorico = XMLUtils.getAttributeAsString(dadosBaixaXml, "txtHistorico");
        String paramsubstituirHistFinan = XMLUtils.getAttributeAsString(dadosBaixaXml, "rbdConcatSobreporHistFin");
        boolean usarHistFinan = "S".equals(XMLUtils.getAttributeAsString(dadosBaixaXml, "chkusarHist"));
        BigDecimal codConta = XMLUtils.getRequiredAttributeAsBigDecimal(dadosBaixaXml, "contaBco");
        BigDecimal codEmpUnica = XMLUtils.getAttributeAsBigDecimal(dadosBaixaXml, "empresa");
        BigDecimal codTopBaixaRec = XMLUtils.getAttributeAsBigDecimal(dadosBaixaXml, "topBaixaRec");
        BigDecimal codTopBaixaDesp = XMLUtils.getAttributeAsBigDecimal(dadosBaixaXml, "topBaixaDesp");

        boolean paramUsarNossoNum = "S".equals(XMLUtils.getAttributeAsString(dadosBaixaXml, "chknossoNum"));
        boolean subNumeroDocumento = "S".equals(XMLUtils.getAttributeAsString(dadosBaixaXml, "chkSubInf"));

        // Helpers are created for all titles before either pass. If a number appears twice, its
        // map entry holds the last helper built for it.
        for (BigDecimal nuFin : nuFins) {
            baixaHelper = new BaixaHelper(nuFin, userID);
            mapBaixaHelper.put(nuFin, baixaHelper);
        }


        // The first pass runs only for a real grouped settlement of more than one title. A single
        // title is settled as if separate.
        if ((!somenteValidar) && (paramBaixaAgrupada)) {

            if (nuFins.size() > 1) {
                for (BigDecimal nuFin : nuFins) {
                    int i = 0;
                    DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{nuFin});
                    baixaHelper = null;
                    baixaHelper = mapBaixaHelper.get(nuFin);
                    // Each total is multiplied by RECDESP, so revenues add and expenses subtract.
                    // For example, revenue 100 and expense 30 give 70, which is positive, so the
                    // group later takes the revenue launch type and operation type.
                    vlrLanctoBanc += baixaHelper.montaDadosBaixa(dataBaixa, true).getValoresBaixa().getVlrTotal() * finVO.asInt("RECDESP");
                    // -1 = despesa, 1 = receita
                    if (finVO.asInt("RECDESP") == -1) {
                        // Only the first expense title found supplies NUMNOTA, NOSSONUM and
                        // NUMDUPL. Later expense titles are ignored here.
                        if (primeiroNumDocDespesa == null) {
                            primeiroNumDocDespesa = finVO.asBigDecimal("NUMNOTA");
                            try {
                                // A NOSSONUM that is null, not numeric or beyond int range raises
                                // NumberFormatException and becomes zero. So once a title of this
                                // side has been seen, the nosso número of that side is never null.
                                int convertNossoNumParaInt = Integer.parseInt(finVO.asString("NOSSONUM"));
                                nossoNumeroFinDesp = (BigDecimalUtil.valueOf(convertNossoNumParaInt));
                            } catch (NumberFormatException e) {
                                nossoNumeroFinDesp = (BigDecimalUtil.valueOf(0L));
                            }
                            numDuplicataFinDesp = (finVO.asBigDecimal("NUMDUPL"));
                        }
                    } else if (finVO.asInt("RECDESP") == 1) {
                        if (primeiroNumDocReceita == null) {
                            primeiroNumDocReceita = finVO.asBigDecimal("NUMNOTA");
                            try {
                                int convertNossoNumParaInt = Integer.parseInt(finVO.asString("NOSSONUM"));
                                nossoNumeroFinRec = (BigDecimalUtil.valueOf(convertNossoNumParaInt));
                            } catch (NumberFormatException e) {
                                nossoNumeroFinRec = (BigDecimalUtil.valueOf(0L));
                            }
                            numDuplicataFinRec = (finVO.asBigDecimal("NUMDUPL"));
                        }
                    } else
                        throw new IllegalArgumentException("RECDESP inválido para esta operação: " + finVO.asInt("RECDESP"));
                    i++;
                }
            }
        }


        Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
        Iterator<BigDecimal> ite = nuFins.iterator();

        // An explicit iterator is used so the grouped branch can tell when it reaches the last
        // title.
        while (ite.hasNext()) {
            BigDecimal nuFin = ite.next();
            baixaHelper = null;
            baixaHelper = mapBaixaHelper.get(nuFin);

            // Every option set below is written onto this DadosBaixa before it is settled or added
            // to the group.
            DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dataBaixa, true);
            dadosAdicionais = dadosBaixa.getDadosAdicionais();
            dadosBancarios = dadosBaixa.getDadosBancarios();

            // Validation only: the title is loaded, given the settlement operation type of its
            // side, and checked for releases. Nothing is settled.
            if (somenteValidar) {
                FinanceiroVO finVO = (FinanceiroVO) ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin)).wrapInterface(FinanceiroVO.class);
                finVO.setCODTIPOPERBAIXA(dadosBaixa.getRecdesp() == 1 ? codTopBaixaRec : codTopBaixaDesp);

                baixaHelper.validarLiberacaoBxAutomatica(dadosBaixa, finVO, userID);
                liberacoesSolicitadas.addAll(baixaHelper.getLiberacoesSolicitadas());
            } else {
                String complementoHistorico = null;
                // The title's own history wins when chkusarHist is "S" and the history exists.
                // Otherwise the partner name is used, but only for separate settlement; a grouped
                // settlement without history gets no complement.
                if ((usarHistFinan) && (dadosBaixa.getHistFin() != null)) {
                    complementoHistorico = dadosBaixa.getHistFin();
                } else if (!paramBaixaAgrupada) {
                    complementoHistorico = dadosBaixa.getNomeParc();
                }

                // For example, text "Baixa" with complement "Loja" becomes "Baixa - Loja". With no
                // text, the complement alone (possibly null) is the history.
                if (txtHistorico != null) {
                    dadosBancarios.setHistorico(txtHistorico + (complementoHistorico == null ? "" : new StringBuilder().append(" - ").append(complementoHistorico).toString()));
                } else {
                    dadosBancarios.setHistorico(complementoHistorico);
                }
                dadosBancarios.setCodConta(codConta);


                dadosBaixa.getDescisaoBaixa().setConcatSobreporHistFin(paramsubstituirHistFinan);

                if (subNumeroDocumento) {
                    dadosBaixa.getDescisaoBaixa().setSubstNossoNumFinac(paramNumDoc);
                }

                // Document number precedence: an explicit txtNumDoc always wins, then the grouped
                // rules, then the per-title rules.
                if (paramNumDoc != null) {
                    dadosBancarios.setNumDocumento(paramNumDoc);
                    dadosBancarios.setCodLancamento(dadosBaixa.getRecdesp() == 1 ? tipLancReceita : tipLancDespesa);
                    dadosAdicionais.setCodTipoOperacao(dadosBaixa.getRecdesp() == 1 ? codTopBaixaRec : codTopBaixaDesp);
                } else if ((paramBaixaAgrupada) && (nuFins.size() > 1)) {
                    // With nosso número enabled and at least one side seen, the sign of the net
                    // value picks the side. A net of zero or below picks the expense value, which
                    // is null when the group has no expense.
                    if (paramUsarNossoNum && (nossoNumeroFinRec != null || nossoNumeroFinDesp != null)) {
                        dadosBancarios.setNumDocumento(vlrLanctoBanc > 0.0D ? nossoNumeroFinRec : nossoNumeroFinDesp);
                    } else if ((nossoNumeroFinRec != null && nossoNumeroFinDesp != null) || (numDuplicataFinDesp == null && numDuplicataFinRec == null)) {
                        dadosBancarios.setNumDocumento(primeiroNumDocDespesa == null ? primeiroNumDocReceita : primeiroNumDocDespesa);
                    } else {
                        dadosBancarios.setNumDocumento(vlrLanctoBanc > 0.0D ? numDuplicataFinRec : numDuplicataFinDesp);
                    }
                    // The whole group takes the revenue launch type and operation type only when
                    // the net is positive; zero counts as expense.
                    dadosBancarios.setCodLancamento(vlrLanctoBanc > 0.0D ? tipLancReceita : tipLancDespesa);
                    dadosAdicionais.setCodTipoOperacao(vlrLanctoBanc > 0.0D ? codTopBaixaRec : codTopBaixaDesp);
                } else {
                    // A title with a nosso número but chknossoNum off skips its duplicate and
                    // falls through to the NUMNOTA attribute of the XML.
                    if (paramUsarNossoNum && dadosBaixa.getNossoNum() != null) {
                        dadosBancarios.setNumDocumento(BigDecimalUtil.valueOf(dadosBaixa.getNossoNum()));
                    } else if ((dadosBaixa.getNossoNum() == null) && (dadosBaixa.getNumDuplicata() != null)) {
                        dadosBancarios.setNumDocumento(dadosBaixa.getNumDuplicata());
                    } else {
                        dadosBancarios.setNumDocumento(XMLUtils.getAttributeAsBigDecimal(dadosBaixaXml, "NUMNOTA"));
                    }
                    dadosBancarios.setCodLancamento(dadosBaixa.getRecdesp() == 1 ? tipLancReceita : tipLancDespesa);
                    dadosAdicionais.setCodTipoOperacao(dadosBaixa.getRecdesp() == 1 ? codTopBaixaRec : codTopBaixaDesp);
                }

                dadosAdicionais.setNufin(nuFin);

                // The company from the XML replaces the title's company only when the
                // single-company parameter is on and the attribute is present. Otherwise the title
                // keeps its own company.
                if ((paramUtilizaEmpresaUnica) && (codEmpUnica != null)) {
                    dadosAdicionais.setCodEmpresa(codEmpUnica);

                } else {
                    dadosAdicionais.setCodEmpresa(dadosAdicionais.getCodEmpresa());

                }

                // Grouped titles are only collected. On the last title, that title's helper
                // settles the whole collection using the signed net value.
                if ((paramBaixaAgrupada) && (nuFins.size() > 1)) {
                    dadosBaixaItens.add(dadosBaixa);
                    if (!ite.hasNext()) {
                        baixaHelper.baixaAgrupada(dadosBaixaItens, vlrLanctoBanc);
                    }
                }
                else
                    baixaHelper.baixar(dadosBaixa);
                // Release requests are read from each title's helper right after it is processed,
                // in both modes.
                liberacoesSolicitadas.addAll(baixaHelper.getLiberacoesSolicitadas());
            }
        }
        return liberacoesSolicitadas;
    }
}
