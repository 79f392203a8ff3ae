/*
 * Closes seller commissions: callers add ValorComissao rows, call setReferencia, then
 * fecharComissoes groups the rows by seller and formula. It recomputes each value against the
 * ValorComissaoVendedor table (discount rows, residues, late-payment adjustments) and posts each
 * group total as a Financeiro title or a MovimentoPessoal payroll entry, stamping the collected
 * commission rows with the result. The per-group list comissoesFinanceiro and ajusteEntity are
 * shared scratch state: the calculation helpers fill them and stamping reads them back. A second
 * flow, after setPreferenciasAjuste, builds a renegotiation temp table, lists pending commission
 * residues and lets gerarAjuste create written-off title and bank movement copies for them.
 */
package br.com.meldaria.mgefin.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgefin.model.listeners.FechamentoComissaoCrudListener;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.temporaytable.TemporaryTable;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * State falls into three kinds: configuration read once in the constructor, lookup caches filled
 * lazily while posting, and scratch state (comissoesFinanceiro, ajusteEntity) that fecharComissoes
 * resets for every seller/formula group, so one instance carries the state of one closing run.
 */
public class FechamentoComissaoHelper {

    /**
     * Integration codes compared with tipoIntegracaoUsuario and with each
     * ValorComissao.tipoIntegracao: FINANCEIRO posts a Financeiro title, FOLHA_PAGAMENTO a
     * MovimentoPessoal entry, and NENHUM only stamps the commission rows with user, time and
     * closing number.
     */
    public static final String FINANCEIRO          = "F";

    public static final String FOLHA_PAGAMENTO     = "P";

    public static final String NENHUM              = "N";

    /**
     * Sign markers written to RECDESP and TIPEVENTO; insertFinanceiroComissao maps a negative
     * total to RECEITA and a positive one to DESPESA, while the payroll entry uses RECEITA for a
     * positive value.
     */
    private static final BigDecimal    RECEITA     = BigDecimal.ONE;

    /**
     * Also used by atualizaAjuste to store the negated title number on the adjustment row: title
     * 1234 gives NUFIN -1234, and the -1 placeholder used when no title was created gives 1.
     */
    private static final BigDecimal    DESPESA     = RECEITA.negate();

    /**
     * SITUACAO value that insertFolhaPagamentoComissao treats as a dismissed employee; the default
     * finder in buscaCodigoFuncionario excludes the same value.
     */
    public static final String DEMITIDO            = "0";

    /**
     * TIPMOV for a regular payroll entry; MOV_RESCISAO_COMPLEMENTAR replaces it only when the
     * employee is dismissed and lancarRescisaoComp allows posting.
     */
    public static final String MOV_MENSAL          = "M";

    public static final String MOV_RESCISAO_COMPLEMENTAR = "C";

    /**
     * 64 significant digits with HALF_UP for the divisions in calculaAjuste and
     * buscaNotasOriginais; without a MathContext, BigDecimal.divide throws ArithmeticException on
     * a non-terminating quotient such as 10/3.
     */
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * Session property read as a string and parsed with Boolean.valueOf, so an absent value means
     * false; when true the renegotiation cache table is emptied completely and rows are inserted
     * instead of merged.
     */
    private static final String LIMPAR_CACHE_RENEGOCIACOES = "br.com.meldaria.fin.fechamentoComissao.limparCacheRenegociacoes";

    /**
     * Session property holding the set of note numbers already handled; calcularValorComissao
     * spells the same key as a literal.
     */
    private static final String NOTAS_PROCESSADAS = "fechamento.comissao.helper.notas.processadas";

    /**
     * Both histories are upper-cased once at class load and written on the title and bank movement
     * copies created by gerarAjuste.
     */
    private static final String HISTORICO_RESIDUO_FINANCEIRO = "Título não deve ser estornado! Financeiro gerado automaticamente pelo fechamento de comissão para ajustar comissões pendentes!".toUpperCase();

    private static final String HISTORICO_RESIDUO_MBC = "Gerado automaticamente pelo fech. comissão!".toUpperCase();

    /**
     * Created on first use in buscaNotasOriginais and reused by every recursion level, so each
     * level must finish reading its results before recursing.
     */
    private NativeSql queNotasOrigSql;

    private NativeSql queRenTempSql;

    private NativeSql updRenTempSql;

    private NativeSql insRenTempSql;

    private final PreferenciasFechamento preferencias;

    private PreferenciasAjuste preferenciasAjuste;

    private final EntityFacade dwfFacade;

    private final GregorianCalendar referencia;

    private final GregorianCalendar fimMesReferencia;

    /**
     * Raw input in insertion order; buildMapVendedorFormulaComissionados regroups all of it on
     * every fecharComissoes call, so rows added after a close are processed together with the
     * earlier ones on the next close.
     */
    private final Collection<ValorComissao> listaComissionados;

    /**
     * Seller code mapped to a map of formula code to the List of ValorComissao for that pair; raw
     * types, so keys and lists are cast back in fecharComissoes.
     */
    private final Map mapVendedorFormulaComissionados;

    /**
     * Entities touched while computing the current group (rows updated, discount rows created);
     * fecharComissoes clears it per group and afterwards writes NUFIN or payroll keys plus the
     * common fields into each one.
     */
    private final Collection<PersistentLocalEntity> comissoesFinanceiro;

    /**
     * Read once in the constructor; the Boolean casts unbox, so a missing boolean parameter makes
     * construction fail with NullPointerException.
     */
    private final boolean paramTratarPremiacao;

    private final boolean paramAjustarComissao;

    /**
     * paramDiasAjuste is the gap limit and paramPercentualAjuste the capping rate that
     * calculaAjuste applies to the recomputed base.
     */
    private final BigDecimal paramDiasAjuste;

    private final BigDecimal paramPercentualAjuste;

    /**
     * When true each seller's own TIPFECHCOM decides the integration type and groups of type N are
     * still processed, with REFERENCIA left null; when false the user preference applies to all
     * and N groups are skipped.
     */
    private final boolean paramFechComVend;

    /**
     * Written as CODUSU on every stamped row and created title, and as CODUSUBAIXA on the
     * adjustment copies.
     */
    private final BigDecimal usuarioLogado;

    /**
     * Caches keyed by event, partner and formula; a cached null or empty unit or description is
     * fetched again, while partner accounts are cached even when zero.
     */
    private final Map<BigDecimal,String> mapEventoUnidade;

    private final Map<BigDecimal,BigDecimal> mapParceiroConta;

    private final Map<BigDecimal,String> mapFormulaDescr;

    /**
     * Adjustment row created by calculaAjuste; it is reset at the start of every calculaAjuste
     * call and of every group, and atualizaAjuste gives it the group's negated title number.
     */
    private PersistentLocalEntity ajusteEntity;

    /**
     * Trimmed entries of the comma-separated negotiation-type parameter; calculaAjuste matches
     * codigoTipoNegociacao.toString() against them.
     */
    private Set<String> setNegociacoes;

    /**
     * NURENEG:NUFIN keys on the current recursion path of buscaNotasOriginais; meeting one again
     * means a cycle. Recreated by each buildTabelaTempRenegociacao call.
     */
    private Set<String> setRenegociacoes;

    /**
     * Parallel stack of the same path, printed only in the cycle dump.
     */
    private Stack<RenegInfo> pilhaReneg;

    /**
     * Accumulated shares per NUNOTA:NUFIN, written to the temp table in one batch after all
     * recursion ends.
     */
    private Map<String,TgfRenRecord> registrosTGFREN;

    /**
     * Filled by consultarResiduoComPendente and rendered by buildComElementFromCollection;
     * gerarAjuste reads PreferenciasAjuste.comissoesPendentes instead.
     */
    private Collection<ComissaoPendente> comissoesPendentes = null;

    /**
     * Counts residues for which gerarAjuste created a title copy.
     */
    private int qtdeFinGerados = 0;

    /**
     * Reads all closing parameters up front; usuarioLogado must be non-null because intValue is
     * called on it, and the negotiation list parameter must be present because split is called on
     * it.
     */
    public FechamentoComissaoHelper(Integer usuarioLogado, PreferenciasFechamento preferencias, EntityFacade dwfFacade) throws Exception {
        this.usuarioLogado = BigDecimal.valueOf(usuarioLogado.intValue());
        this.dwfFacade = dwfFacade;
        this.preferencias = preferencias;
        listaComissionados = new ArrayList<ValorComissao>();
        referencia = new GregorianCalendar();
        fimMesReferencia = new GregorianCalendar();
        mapVendedorFormulaComissionados = new HashMap();
        comissoesFinanceiro = new ArrayList<PersistentLocalEntity>();
        mapEventoUnidade = new HashMap<BigDecimal,String>();
        mapParceiroConta = new HashMap<BigDecimal,BigDecimal>();
        mapFormulaDescr = new HashMap<BigDecimal,String>();
        setNegociacoes = new HashSet<String>();
        paramTratarPremiacao = (Boolean) MGECoreParameter.getParameter("com.trata.premiacao");
        paramAjustarComissao = (Boolean) MGECoreParameter.getParameter("fin.fechamento.comissao.ajustar");
        paramDiasAjuste = (BigDecimal) MGECoreParameter.getParameter("fin.fechamento.comissao.ajuste.dias");
        paramPercentualAjuste = (BigDecimal) MGECoreParameter.getParameter("fin.fechamento.comissao.ajuste.percentual");
        paramFechComVend = (Boolean) MGECoreParameter.getParameter("mgefin.usar.fechamento.comissao.conforme.vendedor");
        comissoesPendentes = new ArrayList<ComissaoPendente>();

        String paramListaNegociacoes = (String) MGECoreParameter.getParameter("fin.fechamento.comissao.ajuste.negociacoes");
        // Split on commas without a limit: "1, 3 ,7" gives three entries that are trimmed to 1, 3
        // and 7; duplicates collapse in the set.
        String[] arrayNegociacoes = paramListaNegociacoes.split(",");

        for( String negociacao : arrayNegociacoes ){
          setNegociacoes.add(negociacao.trim());
        }
    }

    public void addValorComissao(ValorComissao valorComissao) {
        listaComissionados.add(valorComissao);
    }

    /**
     * Normalizes referencia to the first day of ref's month at 00:00:00.000 (the numeric fields
     * are the Calendar constants YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE, SECOND,
     * MILLISECOND). Must run before fecharComissoes, because validarDatas, the payroll REFERENCIA
     * and getReferencia read these calendars, which otherwise still hold construction time.
     */
    public void setReferencia(Timestamp ref) {
        referencia.setTimeInMillis(ref.getTime());
        referencia.set(1, referencia.get(1));
        referencia.set(2, referencia.get(2));
        referencia.set(5, 1);
        referencia.set(11, 0);
        referencia.set(12, 0);
        referencia.set(13, 0);
        referencia.set(14, 0);

        // Month plus one relies on the lenient calendar: for December it rolls into January of the
        // next year, and the day subtraction below returns to the last day of December.
        fimMesReferencia.set(1, referencia.get(1));
        fimMesReferencia.set(2, referencia.get(2) + 1);
        fimMesReferencia.set(5, 1);
        fimMesReferencia.set(11, 0);
        fimMesReferencia.set(12, 0);
        fimMesReferencia.set(13, 0);
        fimMesReferencia.set(14, 0);

        // First day of the next month minus one day gives that month's last day, at midnight: 28,
        // 29, 30 or 31 depending on the month.
        fimMesReferencia.add(5, -1);
    }

    /**
     * Returns the count of posted entries: one per FINANCEIRO or FOLHA_PAGAMENTO group even when
     * its total is zero, and one per stamped row for other groups. Validation runs before any
     * write, so invalid dates, TOP or event stop the run before anything is written.
     */
    public int fecharComissoes() throws Exception {
        int lancamentosGerados = 0;
        validarDatas();
        // The TOP is checked whenever titles may be created: user type FINANCEIRO, or premiação
        // mode, where each commission keeps its own type.
        if ((FINANCEIRO.equals(preferencias.tipoIntegracaoUsuario)) || (paramTratarPremiacao)) {
            validarTop(preferencias.codigoTipoOperacao);
        }

        if ((FOLHA_PAGAMENTO.equals(preferencias.tipoIntegracaoUsuario)) || (paramTratarPremiacao)) {
            validarEvento(preferencias.codigoEvento);
        }

        buildMapVendedorFormulaComissionados();

        // One closing number per seller, drawn the first time the seller comes up; every formula
        // group of that seller shares it.
        BigDecimal nuFechamento = null;
        Map mapNuFechamentoVendedor = new HashMap();
        Iterator iteVend = mapVendedorFormulaComissionados.entrySet().iterator();
        while (iteVend.hasNext()) {
            Map.Entry entryVend = (Map.Entry) iteVend.next();
            Map mapFormulaComissionados = (Map) entryVend.getValue();
            BigDecimal codVend = (BigDecimal) entryVend.getKey();
            nuFechamento = (BigDecimal) mapNuFechamentoVendedor.get(codVend);
            if (nuFechamento == null) {
                nuFechamento = getProximoNuFechamento();
                mapNuFechamentoVendedor.put(codVend, nuFechamento);
            }

            Iterator iteForm = mapFormulaComissionados.entrySet().iterator();
            while (iteForm.hasNext()) {
                Map.Entry entry = (Map.Entry) iteForm.next();
                BigDecimal codigoFormula = (BigDecimal) entry.getKey();

                List listaComissionados = (List) entry.getValue();
                // Grouping adds each list together with the commission that created it, so index 0
                // always exists; the first commission decides the skip, employee and event for the
                // whole group.
                ValorComissao primeiraComissao = (ValorComissao) listaComissionados.get(0);

                // Without per-seller mode, type N groups are left untouched and their rows get no
                // closing number.
                if ( !paramFechComVend && NENHUM.equals(primeiraComissao.tipoIntegracao)) {
                    continue;
                }
                BigDecimal codigoFuncionario = BigDecimal.ZERO;
                BigDecimal codigoEvento = BigDecimal.ZERO;
                // Payroll groups need exactly one employee for the seller's partner; a premiação
                // commission with its own non-zero event overrides the preference event.
                if (FOLHA_PAGAMENTO.equals(primeiraComissao.tipoIntegracao)) {
                    codigoFuncionario = buscaCodigoFuncionario(primeiraComissao);
                    if ((paramTratarPremiacao) && (BigDecimalUtil.getValueOrZero(primeiraComissao.codigoEvento).intValue() != 0)) {
                        codigoEvento = primeiraComissao.codigoEvento;
                    } else {
                        codigoEvento = preferencias.codigoEvento;
                    }

                }

                String tipoIntegracaoFormula = NENHUM;

                BigDecimal totalComissoes = BigDecimal.ZERO;
                // Reset the group scratch state before the helpers below add to it.
                comissoesFinanceiro.clear();
                ajusteEntity = null;
                BigDecimal codigoParceiro = BigDecimal.ZERO;
                // tipoIntegracaoFormula and codigoParceiro end up holding the last commission's
                // values.
                for (Iterator ite = listaComissionados.iterator(); ite.hasNext();) {
                    ValorComissao comissao = (ValorComissao) ite.next();

                    tipoIntegracaoFormula = comissao.tipoIntegracao;
                    codigoParceiro = comissao.codigoParceiroVendedor;
                    BigDecimal valorComissao = calcularValorComissao(comissao, codigoFuncionario, codigoEvento);

                    totalComissoes = totalComissoes.add(valorComissao);
                }
                // Rounded to two decimals before the zero test, so a total that rounds to zero
                // creates no title or payroll entry.
                totalComissoes = BigDecimalUtil.getRounded(totalComissoes, 2);
                if (FINANCEIRO.equals(tipoIntegracaoFormula)) {
                    // -1 marks the stamped rows as having no title when the total is zero.
                    BigDecimal numeroFinanceiro = new BigDecimal(-1);
                    if (totalComissoes.doubleValue() != 0.0D) {
                        numeroFinanceiro = insertFinanceiroComissao(totalComissoes, codigoParceiro, codigoFormula);
                    }

                    // Every row collected for this group, including discount rows, is linked to
                    // the title and to the closing.
                    for (PersistentLocalEntity valorComissaoEntity : comissoesFinanceiro) {
                        DynamicVO valorComissaoVO = (DynamicVO) valorComissaoEntity.getValueObject();
                        valorComissaoVO.setProperty("NUFIN", numeroFinanceiro);
                        insereCamposComuns(valorComissaoVO, nuFechamento);
                        valorComissaoEntity.setValueObject(valorComissaoVO);
                    }

                    // Runs after stamping and uses the adjustment left by the last calculaAjuste
                    // call in this group.
                    atualizaAjuste(numeroFinanceiro);
                    lancamentosGerados++;
                } else if (FOLHA_PAGAMENTO.equals(tipoIntegracaoFormula)) {
                    // -1 marks no movement; otherwise the SEQUENCIA returned by the created
                    // MovimentoPessoal links the rows to it.
                    BigDecimal sequencia = new BigDecimal(-1);
                    if (totalComissoes.doubleValue() != 0.0D) {
                        sequencia = insertFolhaPagamentoComissao(totalComissoes, codigoFuncionario, codigoEvento);
                    }

                    for (PersistentLocalEntity valorComissaoEntity : comissoesFinanceiro) {
                        DynamicVO valorComissaoVO = (DynamicVO) valorComissaoEntity.getValueObject();
                        valorComissaoVO.setProperty("CODEMP", preferencias.codigoEmpresa);
                        valorComissaoVO.setProperty("CODFUNC", codigoFuncionario);
                        valorComissaoVO.setProperty("CODEVENTO", codigoEvento);
                        valorComissaoVO.setProperty("SEQUENCIA", sequencia);
                        insereCamposComuns(valorComissaoVO, nuFechamento);
                        valorComissaoEntity.setValueObject(valorComissaoVO);
                    }

                    lancamentosGerados++;
                } else {
                    for (PersistentLocalEntity valorComissaoEntity : comissoesFinanceiro) {
                        DynamicVO valorComissaoVO = (DynamicVO) valorComissaoEntity.getValueObject();
                        insereCamposComuns(valorComissaoVO, nuFechamento);
                        valorComissaoEntity.setValueObject(valorComissaoVO);

                        lancamentosGerados++;
                    }
                }
            }
        }
        return lancamentosGerados;
    }

    /**
     * Stamps the user, today's timestamp from TimeUtils and the closing number; applied to every
     * row a group touched.
     */
    private void insereCamposComuns(DynamicVO valorComissaoVO, BigDecimal nuFechamento) {
        valorComissaoVO.setProperty("CODUSU", usuarioLogado);
        valorComissaoVO.setProperty("DHALTER", new Timestamp(TimeUtils.getToday()));
        valorComissaoVO.setProperty("NUFECHAMENTO", nuFechamento);
    }

    /**
     * No-op when the group created no adjustment.
     */
    private void atualizaAjuste(BigDecimal numeroFinanceiro) throws PersistenceException {
        if (ajusteEntity != null) {
            DynamicVO ajusteVO = (DynamicVO) ajusteEntity.getValueObject();
            ajusteVO.setProperty("NUFIN", numeroFinanceiro.multiply(DESPESA));
            ajusteEntity.setValueObject(ajusteVO);
        }
    }

    /**
     * Checks in order: the negotiation date is required; for FINANCEIRO the due date may not
     * precede it; for FOLHA_PAGAMENTO the reference month's last day at 00:00 may not precede it,
     * so a negotiation timestamp after midnight of that last day is rejected.
     */
    private void validarDatas() {
        if (preferencias.dataNegociacao == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00077", new IllegalArgumentException("Você deve informar a data de negociação!"));
        }

        if ((FINANCEIRO.equals(preferencias.tipoIntegracaoUsuario)) && (preferencias.dataVencRef.compareTo(preferencias.dataNegociacao) < 0)) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00079", new IllegalArgumentException("Vencimento não pode ser menor que a data de negociação."));
        }

        Timestamp fimMesRef = new Timestamp(fimMesReferencia.getTimeInMillis());
        if ((FOLHA_PAGAMENTO.equals(preferencias.tipoIntegracaoUsuario)) && (fimMesRef.compareTo(preferencias.dataNegociacao) < 0)) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00078", new IllegalArgumentException("Referência não pode ser menor que a data de negociação."));
        }
    }

    /**
     * A null event skips the check; otherwise the code must exist in EventosPessoal or FIN_E00080
     * is raised.
     */
    private void validarEvento(BigDecimal codigoEvento) throws Exception {
        if (codigoEvento != null) {
            FinderWrapper finder = new FinderWrapper("EventosPessoal", "this.CODEVENTO=?");
            finder.setFinderArguments(new Object[] { codigoEvento });

            Collection result = dwfFacade.findByDynamicFinder(finder);
            if (result.isEmpty()) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00080",
                    new IllegalArgumentException("O evento para geração da folha de pagamento está inválido, verifique as preferências."));
            }
        }
    }

    /**
     * The TOP must exist in TipoOperacao or FIN_E00081 is raised; this check has no null shortcut.
     */
    private void validarTop(BigDecimal codigoTop) throws Exception {
        FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER=?");
        finder.setFinderArguments(new Object[] { codigoTop });

        Collection result = dwfFacade.findByDynamicFinder(finder);
        if (result.isEmpty()) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00081",
                new IllegalArgumentException("A TOP para geração do financeiro está inválida, verifique as preferências."));
        }
    }

    /**
     * Looks up the seller's partner as an employee of the preference company; dismissed employees
     * are excluded unless lancarRescisaoComp is on. Zero matches raise FIN_E00082 and several
     * raise FIN_E00083, so the partner must map to exactly one employee.
     */
    private BigDecimal buscaCodigoFuncionario(ValorComissao comissao) throws Exception {
        String where = "this.CODFUNC <> 0 AND this.SITUACAO <> '0' AND this.CODEMP = ? AND this.CODPARC = ? ";
        if (preferencias.lancarRescisaoComp) {
            where = "this.CODFUNC <> 0 AND this.CODEMP = ? AND this.CODPARC = ? ";
        }
        Object[] args = { preferencias.codigoEmpresa, comissao.codigoParceiroVendedor };
        FinderWrapper finderFunc = new FinderWrapper("Funcionario", where, args);
        Collection funcionarios = dwfFacade.findByDynamicFinderAsVO(finderFunc);
        if (funcionarios.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00082", new Exception("Não foram encontrados funcionários para Empresa - " + preferencias.codigoEmpresa
                + " e Parceiro - " + comissao.codigoParceiroVendedor));
        }

        if (funcionarios.size() > 1) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00083", new Exception("Foram encontrados mais de um funcionário para Empresa - " + preferencias.codigoEmpresa
                + " e Parceiro - " + comissao.codigoParceiroVendedor));
        }

        DynamicVO funcionarioVO = (DynamicVO) funcionarios.iterator().next();
        return funcionarioVO.asBigDecimal("CODFUNC");
    }

    /**
     * Rebuilds the seller, formula, list grouping from listaComissionados. Unless premiação is
     * active, each commission's tipoIntegracao is overwritten here: from the seller's TIPFECHCOM
     * (N when null) in per-seller mode, otherwise from the user preference; in premiação mode the
     * caller's value stands.
     */
    private void buildMapVendedorFormulaComissionados() throws Exception {
        mapVendedorFormulaComissionados.clear();
        for (Iterator ite = listaComissionados.iterator(); ite.hasNext();) {
            ValorComissao valor = (ValorComissao) ite.next();
            Map mapFormulaValorComissao = (Map) mapVendedorFormulaComissionados.get(valor.codigoVendedor);
            if (mapFormulaValorComissao == null) {
                mapFormulaValorComissao = new HashMap();
                mapVendedorFormulaComissionados.put(valor.codigoVendedor, mapFormulaValorComissao);
            }

            List comissoes = (List) mapFormulaValorComissao.get(valor.codigoFormula);
            if (comissoes == null) {
                comissoes = new ArrayList();
                mapFormulaValorComissao.put(valor.codigoFormula, comissoes);
            }

            if (!paramTratarPremiacao) {
                if (paramFechComVend) {
                    // Looked up for every commission, not cached per seller.
                    DynamicVO vendVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Vendedor", new Object[] { valor.codigoVendedor });
                    valor.tipoIntegracao = (vendVO.asString("TIPFECHCOM") == null ? "N" : vendVO.asString("TIPFECHCOM"));
                } else {
                    valor.tipoIntegracao = preferencias.tipoIntegracaoUsuario;
                }
            }

            comissoes.add(valor);
        }
    }

    /**
     * Returns the amount this commission adds to the group total, updating or creating
     * ValorComissaoVendedor rows along the way. Note-origin commissions (no origin title, positive
     * note) are reconciled against their stored row; title-origin commissions use valorComissao
     * directly.
     */
    private BigDecimal calcularValorComissao(ValorComissao comissao, BigDecimal codigoFuncionario, BigDecimal codigoEvento)
        throws Exception {
        BigDecimal vlrComissaoAbs = BigDecimal.ZERO;
        BigDecimal comissaoLiqAbs = BigDecimal.ZERO;

        // verificar se o parâmetro está ativo

        boolean paramPermiteComissaoNegativa = MGECoreParameter.getParameterAsBoolean("mgefin.usa.comissao.negativa.fechamento.comissao");

        // Note-origin path: the stored row for the note is the reference value, and the current
        // liquid value may move part of it into a discount or residue row.
        if ((comissao.numeroFinanceiroOrigem.intValue() == 0) && (comissao.numeroNotaOrigem.intValue() > 0)) {
            HashSet<BigDecimal> notasProcessadas = (HashSet) JapeSession.getProperty("fechamento.comissao.helper.notas.processadas", null);
            if (notasProcessadas == null) {
                // Kept in JapeSession so later calls in the same session see the notes handled by
                // earlier ones.
                JapeSession.putProperty("fechamento.comissao.helper.notas.processadas", notasProcessadas = new HashSet());
            }
            // Snapshot taken before adding the current note, so the later check tells whether an
            // earlier commission in this session already handled this note.
            Set<BigDecimal> notasProcessadasCopy = new HashSet(notasProcessadas);

            notasProcessadas.add(comissao.numeroNotaOrigem);
            
            BigDecimal saldoComissao = BigDecimal.ZERO;
            // No stored row with NUFINORIG 0 means nothing to close, and the commission
            // contributes zero.
            DynamicVO valorComissaoVO = buscaComissaoAnterior(comissao);
            if (valorComissaoVO != null) {
            	
                BigDecimal valorComissaoAnt = valorComissaoVO.asBigDecimalOrZero("VLRCOM");
                
                // The 0.009 tolerance keeps values equal to the cent from counting as larger: a
                // stored 10.005 against liquid 10 is not above 10.009.
                comissaoLiqAbs = comissao.comissaoParcelaLiquida.abs().add(BigDecimal.valueOf(0.009D));
                
                BigDecimal valorComissaoAntAbs = valorComissaoAnt;	
                // Compares magnitudes for devolutions (tipMov D), or for stored negatives when
                // negative commissions are allowed: a stored -12 becomes 12.
                if("D".equals(comissao.tipMov) || (paramPermiteComissaoNegativa && valorComissaoAntAbs.doubleValue() < 0.0D)){
                	valorComissaoAntAbs = valorComissaoAnt.negate();
                }
                
                // Enters the split path when the stored value exceeds liquid plus tolerance, or,
                // with devolution discount/fee treatment on, for a negative stored devolution
                // value larger in magnitude than the liquid.
                if (((valorComissaoAntAbs.doubleValue() > 0.0D) && (valorComissaoAntAbs.compareTo(comissaoLiqAbs) > 0))
                
                	|| (
                		preferencias.tratarDescTxDevolucao && (preferencias.considerarDesconto || preferencias.considerarTaxaCartao) && valorComissaoAnt.doubleValue() < 0.0D 
                		&& "D".equals(comissao.tipMov) 
                		&& valorComissaoAnt.abs().compareTo(comissaoLiqAbs.abs()) > 0
                	)) {
                	
                	BigDecimal novoValorComissao = BigDecimal.ZERO;
                	
                	// With a discount or card fee applicable, the discount row is the liquid value
                	// minus the smaller-magnitude of comissaoParcela and valorComissao: parcela
                	// 10, valor 12 and liquid 9 give -1, stored as a D row rounded to two places.
                	if (((this.preferencias.considerarDesconto) && (comissao.valorDesconto.doubleValue() > 0.0D))
                	   || ((this.preferencias.considerarTaxaCartao) && (comissao.valorTaxaCartao.doubleValue() > 0.0D))) {
                		
                		novoValorComissao  = comissao.comissaoParcela.abs().compareTo(comissao.valorComissao.abs()) > 0
                        ? comissao.valorComissao : comissao.comissaoParcela;
                     
                		novoValorComissao = novoValorComissao
                        .subtract(comissao.comissaoParcelaLiquida).negate();
                    	
                    	saldoComissao = saldoComissao.add(novoValorComissao);
                    	
                    	insertValorComissaoDesconto(comissao, BigDecimalUtil.getRounded(novoValorComissao, 2), null, null, false);
                    }
                    
                    // Continuing that example: 9 - (-1) = 10 goes back to the note row and the
                    // running result is -1 + 10 = 9; without a discount novoValorComissao stays
                    // zero, so the row and the result both get the liquid value.
                    novoValorComissao = comissao.comissaoParcelaLiquida.subtract(novoValorComissao);
                    saldoComissao = saldoComissao.add(novoValorComissao);
                    updateComissoesNota(comissao, novoValorComissao);

                    // The residue is how far the stored value exceeds the new one (stored 15 minus
                    // new 10 leaves 5), sign-flipped as above for devolutions or allowed
                    // negatives.
                    BigDecimal residuo = valorComissaoAnt.subtract(novoValorComissao);
                    BigDecimal residuoAbs = residuo;
                    if("D".equals(comissao.tipMov) || (paramPermiteComissaoNegativa && residuoAbs.doubleValue() < 0.0D)){
                        residuoAbs = residuoAbs.negate();
                    }

                    // Above one cent a residue row carries the remainder forward; otherwise the
                    // row just tied to the title is set back to the stored value, as with a stored
                    // 10 against the new 10 in the discount example.
                    if (residuoAbs.doubleValue() > 0.00999D) {
                        insertValorComissaoResiduo(comissao, residuo);
                    } else {
                        updateComissoesNota(comissao, valorComissaoAnt,true);
                    }
                    return saldoComissao;
                }
                // Normal path: the note row keeps its stored gross value; if the liquid differs
                // and this note was not handled earlier in the session, the difference becomes
                // residue and only the liquid counts. Stored 8 with liquid 9 gives residue -1 and
                // contributes 9.
                BigDecimal valorComissaoAntBruta = valorComissaoAnt;
                if (!(comissao.comissaoParcelaLiquida.compareTo(valorComissaoAnt) == 0)
                    && (!(notasProcessadasCopy.contains(comissao.numeroNotaOrigem)))) {
                    comissao.residuo = valorComissaoAnt.subtract(comissao.comissaoParcelaLiquida);
                    valorComissaoAnt = comissao.comissaoParcelaLiquida;
                }
                updateComissoesNota(comissao, valorComissaoAntBruta);
                // Adds any late-payment adjustment, which is zero or negative.
                return valorComissaoAnt.add(calculaAjuste(comissao));
            }
            return BigDecimal.ZERO;
        }
        // Title-origin path: when a discount or card fee applies and |valorComissao| exceeds
        // |liquid + 0.009|, a D row holds |liquid| - |valorComissao|, for example 10 - 12 = -2;
        // the method still returns the full valorComissao.
        vlrComissaoAbs = comissao.valorComissao.abs();
        comissaoLiqAbs = comissao.comissaoParcelaLiquida.add(BigDecimal.valueOf(0.009D)).abs();
        if ((((preferencias.considerarDesconto) && (comissao.valorDesconto.doubleValue() > 0.0D))
            || ((preferencias.considerarTaxaCartao) && (comissao.valorTaxaCartao.doubleValue() > 0.0D)))
            && (vlrComissaoAbs.compareTo(comissaoLiqAbs) > 0)) {

            comissaoLiqAbs = comissao.comissaoParcelaLiquida.abs();
            BigDecimal valor = comissaoLiqAbs.subtract(vlrComissaoAbs);

            // Passing true leaves company, event and employee unset on the D row.
            insertValorComissaoDesconto(comissao, valor, codigoFuncionario, codigoEvento, true);
        }

        updateComissoesFinanceiro(comissao, codigoFuncionario, codigoEvento, comissao.valorComissao);

        return comissao.valorComissao;
    }

    /**
     * Creates one payroll entry for the group total and returns its SEQUENCIA, or zero if none is
     * present. The employee must belong to the preference company; a dismissed employee is
     * rejected unless complementary termination posting is enabled, which switches TIPMOV.
     */
    private BigDecimal insertFolhaPagamentoComissao(BigDecimal valorComissao, BigDecimal codigoFuncionario, BigDecimal codigoEvento)
        throws Exception {
        String tipMov = MOV_MENSAL;
        try {
            DynamicVO funVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Funcionario", new Object[] { preferencias.codigoEmpresa, codigoFuncionario });
            if (DEMITIDO.equals(funVO.asString("SITUACAO"))) {
                if (!preferencias.lancarRescisaoComp) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00085", new Exception("Funcionário " + codigoFuncionario + " da empresa " + preferencias.codigoEmpresa + " não está ativo e não pode receber lançamentos em folha."));
                }
                tipMov = MOV_RESCISAO_COMPLEMENTAR;
            }
        } catch (FinderException e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00084",
                new Exception("O funcionário vinculado ao vendedor não pertence à empresa selecionada para os lançamentos na folha. (Empresa: " + preferencias.codigoEmpresa + ", funcionário: "
                    + codigoFuncionario + ")"));
        }

        DynamicVO movimentoVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("MovimentoPessoal");
        // A positive total is RECEITA, zero or negative DESPESA; the amount itself is stored
        // unsigned.
        if (valorComissao.doubleValue() > 0.0D) {
            movimentoVO.setProperty("TIPEVENTO", RECEITA);
        } else {
            movimentoVO.setProperty("TIPEVENTO", DESPESA);
        }
        movimentoVO.setProperty("VLRMOV", valorComissao.abs());
        movimentoVO.setProperty("REFERENCIA", new Timestamp(referencia.getTimeInMillis()));
        movimentoVO.setProperty("CODEMP", preferencias.codigoEmpresa);
        movimentoVO.setProperty("CODFUNC", codigoFuncionario);
        movimentoVO.setProperty("CODEVENTO", codigoEvento);
        movimentoVO.setProperty("TIPMOV", tipMov);

        // Unit cached per event; an empty or null cached value triggers a new lookup.
        String unidade = mapEventoUnidade.get(codigoEvento);
        if(StringUtils.getEmptyAsNull(unidade) == null) {
            unidade = buscaUnidade(codigoEvento);
            mapEventoUnidade.put(codigoEvento, unidade);
        }

        movimentoVO.setProperty("UNIDADE", unidade);

        // The remaining numeric fields are zero-filled.
        movimentoVO.setProperty("INDICE", BigDecimal.ZERO);
        movimentoVO.setProperty("CODBCO", BigDecimal.ZERO);
        movimentoVO.setProperty("PRAZO", BigDecimal.ZERO);
        movimentoVO.setProperty("NUMCHEQ", BigDecimal.ZERO);
        movimentoVO.setProperty("PRAZOTOTAL", BigDecimal.ZERO);

        // SEQUENCIA is read back from the created entity's value object.
        PersistentLocalEntity movimentoEntity = (PersistentLocalEntity) this.dwfFacade.createEntity("MovimentoPessoal", (EntityVO) movimentoVO);
        movimentoVO = (DynamicVO) movimentoEntity.getValueObject();
        return movimentoVO.asBigDecimalOrZero("SEQUENCIA");
    }

    private String buscaUnidade(BigDecimal codigoEvento) throws Exception {
        DynamicVO eventoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EventosPessoal", codigoEvento);
        return eventoVO.asString("UNIDADE");
    }

    /**
     * Title-origin rows for this commission that are not yet closed (no title, no note, no
     * reference) get the final value, reference and payroll keys, and are collected for stamping.
     * Setting REFERENCIA takes them out of this filter on later runs, unless getReferencia returns
     * null.
     */
    private void updateComissoesFinanceiro(ValorComissao comissao, BigDecimal codigoFuncionario, BigDecimal codigoEvento,
        BigDecimal valorComissao) throws Exception {
        StringBuffer whereBuf = new StringBuffer(128);
        whereBuf.append(" this.CODVEND = ? AND");
        whereBuf.append(" this.CODFORM = ? AND");
        whereBuf.append(" this.NUFINORIG = ? AND");
        whereBuf.append(" this.TIPO = ? AND ");
        whereBuf.append(" this.NUMOSORIG = ? AND");
        whereBuf.append(" this.NUMITEMORIG = ? AND");
        whereBuf.append(" this.NUFIN = 0 AND");
        whereBuf.append(" this.NUNOTAORIG = 0 AND");
        whereBuf.append(" this.REFERENCIA IS NULL");

        Object[] params = { comissao.codigoVendedor, comissao.codigoFormula, comissao.numeroFinanceiro, comissao.tipo,
            comissao.numeroOsOrigem, comissao.numeroItemOrigem };
        FinderWrapper finder = new FinderWrapper("ValorComissaoVendedor", whereBuf.toString(), params);

        Collection comissoes = dwfFacade.findByDynamicFinder(finder);
        for (Iterator ite = comissoes.iterator(); ite.hasNext();) {
            PersistentLocalEntity comissaoEntity = (PersistentLocalEntity) ite.next();
            DynamicVO comissaoVO = (DynamicVO) comissaoEntity.getValueObject();
            comissaoVO.setProperty("VLRCOM", valorComissao);
            comissaoVO.setProperty("REFERENCIA", getReferencia(comissao));
            comissaoVO.setProperty("CODEMP", preferencias.codigoEmpresa);
            comissaoVO.setProperty("CODFUNC", codigoFuncionario);
            comissaoVO.setProperty("CODEVENTO", codigoEvento);
            comissaoVO.setProperty("NUFIN", BigDecimal.ZERO);
            comissaoEntity.setValueObject(comissaoVO);

            comissoesFinanceiro.add(comissaoEntity);
        }
    }

    /**
     * Null only in per-seller mode for type N, which leaves REFERENCIA empty so that the open-row
     * filters still match those rows later; otherwise the first day of the reference month.
     */
    private Timestamp getReferencia(ValorComissao comissao){
        return (this.paramFechComVend && NENHUM.equals(comissao.tipoIntegracao)) ? null : new Timestamp(referencia.getTimeInMillis()) ;
    }

    /**
     * Creates a discount row (TIPO D) tied to the commission's title number and collects it, so
     * the group's title and closing number are stamped onto it. Payroll keys are set only for
     * note-origin calls, which pass a null employee and event.
     */
    private void insertValorComissaoDesconto(ValorComissao comissao, BigDecimal valor, BigDecimal codigoFuncionario, BigDecimal codigoEvento,
        boolean origemFinanceiro) throws Exception {
        DynamicVO comissaoVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("ValorComissaoVendedor");
        comissaoVO.setProperty("NUFINORIG", comissao.numeroFinanceiro);
        comissaoVO.setProperty("REFERENCIA", getReferencia(comissao));
        comissaoVO.setProperty("CODVEND", comissao.codigoVendedor);
        comissaoVO.setProperty("CODFORM", comissao.codigoFormula);
        comissaoVO.setProperty("NUNOTAORIG", comissao.numeroNotaOrigem);
        comissaoVO.setProperty("NUMOSORIG", comissao.numeroOsOrigem);
        comissaoVO.setProperty("NUMITEMORIG", comissao.numeroItemOrigem);

        if (!origemFinanceiro) {
            comissaoVO.setProperty("CODEMP", preferencias.codigoEmpresa);
            comissaoVO.setProperty("CODEVENTO", codigoEvento);
            comissaoVO.setProperty("CODFUNC", codigoFuncionario);
        }
        comissaoVO.setProperty("NUFIN", BigDecimal.ZERO);
        comissaoVO.setProperty("TIPO", "D");
        comissaoVO.setProperty("VLRCOM", valor);
        comissoesFinanceiro.add(this.dwfFacade.createEntity("ValorComissaoVendedor", (EntityVO) comissaoVO));
    }

    /**
     * Creates a row holding the leftover, with NUFINORIG and NUFIN zero and no reference. It is
     * not collected for stamping, and with NUFINORIG 0 it matches the criteria of
     * buscaComissaoAnterior in a later closing.
     */
    private void insertValorComissaoResiduo(ValorComissao comissao, BigDecimal valor) throws Exception {
        DynamicVO comissaoVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("ValorComissaoVendedor");
        comissaoVO.setProperty("CODVEND", comissao.codigoVendedor);
        comissaoVO.setProperty("CODFORM", comissao.codigoFormula);
        comissaoVO.setProperty("NUNOTAORIG", comissao.numeroNotaOrigem);
        comissaoVO.setProperty("NUMOSORIG", comissao.numeroOsOrigem);
        comissaoVO.setProperty("NUMITEMORIG", comissao.numeroItemOrigem);
        comissaoVO.setProperty("NUFINORIG", BigDecimal.ZERO);
        comissaoVO.setProperty("NUFIN", BigDecimal.ZERO);
        comissaoVO.setProperty("TIPO", comissao.tipo);
        comissaoVO.setProperty("VLRCOM", valor);
        this.dwfFacade.createEntity("ValorComissaoVendedor", (EntityVO) comissaoVO);
    }

    /**
     * Stored note row not yet tied to a title; when several match, the first returned is used, and
     * null means none.
     */
    private DynamicVO buscaComissaoAnterior(ValorComissao comissao) throws Exception {
        StringBuffer whereBuf = new StringBuffer(128);
        whereBuf.append(" this.NUFINORIG = 0 AND this.CODVEND = ? AND");
        whereBuf.append(" this.CODFORM = ? AND this.NUNOTAORIG = ? AND");
        whereBuf.append(" this.TIPO = ? AND this.NUMOSORIG = ? AND ");
        whereBuf.append(" this.NUMITEMORIG = ?");

        Object[] paramsAnt = { comissao.codigoVendedor, comissao.codigoFormula, comissao.numeroNotaOrigem, comissao.tipo,
            comissao.numeroOsOrigem, comissao.numeroItemOrigem };
        FinderWrapper finderAnt = new FinderWrapper("ValorComissaoVendedor", whereBuf.toString(), paramsAnt);

        Collection comissoesAnt = dwfFacade.findByDynamicFinderAsVO(finderAnt);
        if (comissoesAnt.size() > 0) {
            return (DynamicVO) comissoesAnt.iterator().next();
        }
        return null;
    }

    /**
     * Normal-mode update; see the three-argument form.
     */
    private void updateComissoesNota(ValorComissao comissao, BigDecimal novoValor) throws Exception {
        updateComissoesNota(comissao,novoValor,false);
    }

    /**
     * Updates the first matching note row. Normal mode targets the still-open row (no origin
     * title, no reference), ties it to the commission's title through NUFINORIG, then reloads it
     * by primary key and collects it. Residue-return mode targets the row already tied to that
     * title, whatever its reference, and does not collect it again.
     */
    private void updateComissoesNota(ValorComissao comissao, BigDecimal novoValor, boolean ehRetornoResiduo) throws Exception {
        StringBuffer whereBuf;
        whereBuf = new StringBuffer(128);
        whereBuf.append(" this.CODVEND = ? AND this.NUNOTAORIG = ? AND");
        whereBuf.append(" this.CODFORM = ? AND this.TIPO = ? AND ");
        whereBuf.append(" this.NUMOSORIG = ? AND this.NUMITEMORIG = ? AND ");
        whereBuf.append(" this.NUFINORIG = ? AND this.NUFIN = 0 ");
        
        if(!ehRetornoResiduo){
            whereBuf.append(" AND REFERENCIA IS NULL");
        }

        BigDecimal nufinOrig = ehRetornoResiduo ? comissao.numeroFinanceiro : BigDecimal.ZERO;

        Object[] paramsNota = { comissao.codigoVendedor, comissao.numeroNotaOrigem, comissao.codigoFormula, comissao.tipo,
            comissao.numeroOsOrigem, comissao.numeroItemOrigem, nufinOrig };
        FinderWrapper finderNota = new FinderWrapper("ValorComissaoVendedor", whereBuf.toString(), paramsNota);

        Collection comissoesNota = dwfFacade.findByDynamicFinder(finderNota);
        if (!comissoesNota.isEmpty()) {
            PersistentLocalEntity valorComissaoEntity = (PersistentLocalEntity) comissoesNota.iterator().next();

            DynamicVO comissaoNotaVO = (DynamicVO) valorComissaoEntity.getValueObject();

            comissaoNotaVO.setProperty("NUFINORIG", comissao.numeroFinanceiro);
            comissaoNotaVO.setProperty("VLRCOM", novoValor);
            comissaoNotaVO.setProperty("VLRRESIDUOCOM", BigDecimalUtil.getValueOrZero(comissao.residuo));
            comissaoNotaVO.setProperty("REFERENCIA", getReferencia(comissao));
            valorComissaoEntity.setValueObject(comissaoNotaVO);

            if (!ehRetornoResiduo) {
                // Key order is CODVEND, NUFINORIG, NUNOTAORIG, NUFIN, NUMOSORIG, NUMITEMORIG,
                // TIPO, CODFORM, with NUFINORIG now equal to numeroFinanceiro after the update
                // above.
                Object[] pk = { comissao.codigoVendedor, comissao.numeroFinanceiro, comissao.numeroNotaOrigem, BigDecimal.ZERO,
                    comissao.numeroOsOrigem, comissao.numeroItemOrigem, comissao.tipo, comissao.codigoFormula };
                comissoesFinanceiro.add(this.dwfFacade.findEntityByPrimaryKey("ValorComissaoVendedor", pk));
            }
        }
    }

    /**
     * Late-payment adjustment. It applies only when enabled, a write-off date exists, the gap from
     * negotiation exceeds the configured limit, the liquid value is positive and the negotiation
     * type is listed. It recomputes the base from the liquid value and rate, then returns the
     * negative gap to the capped value, or zero.
     */
    private BigDecimal calculaAjuste(ValorComissao comissao) throws Exception {
        this.ajusteEntity = null;
        BigDecimal ajuste = BigDecimal.ZERO;
        if ((this.paramAjustarComissao) && (comissao.dataBaixa != null)
            && (TimeUtils.getDifference(comissao.dataBaixa, comissao.dataNegociacao) > this.paramDiasAjuste.intValue())
            && (comissao.comissaoParcelaLiquida.doubleValue() > 0.0D)
            && (this.setNegociacoes.contains(comissao.codigoTipoNegociacao.toString()))) {
            BigDecimal base = BigDecimal.ZERO;
            if (comissao.percentComissao.doubleValue() != 0.0D) {
                // The base comes from the liquid value and the rate: liquid 10 at 5% gives 200. It
                // falls back to comissao when percentComissao is zero; a zero in both throws
                // ArithmeticException.
                base = comissao.comissaoParcelaLiquida.multiply(BigDecimalUtil.CEM_VALUE).divide(comissao.percentComissao, MATH_CTX);
            } else {
                base = comissao.comissaoParcelaLiquida.multiply(BigDecimalUtil.CEM_VALUE).divide(comissao.comissao, MATH_CTX);
            }

            // ajuste = base × paramPercentualAjuste / 100 − liquid. At 3% the capped value is 6,
            // so -4 is returned and a row with VLRCOM -4 is created; at 6% the result 2 is not
            // negative and becomes zero.
            ajuste = comissao.comissaoParcelaLiquida
                .subtract(base.multiply(this.paramPercentualAjuste).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX)).multiply(BigDecimal.valueOf(-1L));
            if (ajuste.doubleValue() < 0.0D) {
                DynamicVO valorComissaoVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("ValorComissaoVendedor");
                valorComissaoVO.setProperty("VLRCOM", ajuste);
                valorComissaoVO.setProperty("CODVEND", comissao.codigoVendedor);
                valorComissaoVO.setProperty("CODFORM", comissao.codigoFormula);
                valorComissaoVO.setProperty("NUNOTAORIG", comissao.numeroNotaOrigem);
                valorComissaoVO.setProperty("NUFINORIG", comissao.numeroFinanceiro);
                valorComissaoVO.setProperty("REFERENCIA", getReferencia(comissao));
                valorComissaoVO.setProperty("TIPO", comissao.tipo);
                valorComissaoVO.setProperty("NUMOSORIG", comissao.numeroOsOrigem);
                valorComissaoVO.setProperty("NUMITEMORIG", comissao.numeroItemOrigem);

                // Kept in ajusteEntity so that atualizaAjuste can link it to the group's title
                // once that title exists.
                this.ajusteEntity = this.dwfFacade.createEntity("ValorComissaoVendedor", (EntityVO) valorComissaoVO);
            } else {
                ajuste = BigDecimal.ZERO;
            }
        }
        return ajuste;
    }

    /**
     * Creates the group's Financeiro title and returns its generated NUFIN. The amount is stored
     * unsigned, with negative totals as RECEITA and positive ones as DESPESA; most other fields
     * come from the preferences.
     */
    private BigDecimal insertFinanceiroComissao(BigDecimal valorDesdob, BigDecimal codigoParceiro, BigDecimal codigoFormula) throws Exception {
        DynamicVO financeiroVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("Financeiro");
        financeiroVO.setProperty("VLRDESDOB", valorDesdob.abs());
        if (valorDesdob.doubleValue() < 0.0D) {
            financeiroVO.setProperty("RECDESP", RECEITA);
        } else {
            financeiroVO.setProperty("RECDESP", DESPESA);
        }

        financeiroVO.setProperty("CODPARC", codigoParceiro);

        // Account code 0 in the preferences means use the partner's first bank account; a partner
        // without one (0) gets no account field, and that 0 is cached too.
        if (preferencias.codigoConta.intValue() == 0) {
            BigDecimal contaParceiro = mapParceiroConta.get(codigoParceiro);
            if (contaParceiro == null) {
                contaParceiro = buscaContaPeloParceiro(codigoParceiro);
                mapParceiroConta.put(codigoParceiro, contaParceiro);
            }
            if (contaParceiro.intValue() > 0) {
                financeiroVO.setProperty("CODCTABCOINT", contaParceiro);
            }
        } else {
            financeiroVO.setProperty("CODCTABCOINT", preferencias.codigoConta);
        }

        financeiroVO.setProperty("CODEMP", preferencias.codigoEmpresa);
        financeiroVO.setProperty("DTNEG", preferencias.dataNegociacao);;
        financeiroVO.setProperty("DHMOV", preferencias.dataNegociacao);;
        financeiroVO.setProperty("DTENTSAI", preferencias.dataNegociacao);;
        financeiroVO.setProperty("DTVENC", preferencias.dataVencRef);
        financeiroVO.setProperty("DTVENCINIC", preferencias.dataVencRef);
        financeiroVO.setProperty("CODTIPOPER", preferencias.codigoTipoOperacao);
        // The TOP timestamp is looked up once and written back into the caller's preferences
        // object, so later groups reuse it.
        if (preferencias.dhTipoOperacao == null) {
            FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?");
            finder.setFinderArguments(new Object[] { preferencias.codigoTipoOperacao });
            Collection tops = dwfFacade.findByDynamicFinderAsVO(finder);
            preferencias.dhTipoOperacao = ((DynamicVO) tops.iterator().next()).asTimestamp("DHALTER");
        }
        financeiroVO.setProperty("DHTIPOPER", preferencias.dhTipoOperacao);

        // In premiação mode the history is the formula description, cached per formula; otherwise
        // it is the preference text.
        if (paramTratarPremiacao) {
            String descricaoFormula = mapFormulaDescr.get(codigoFormula);
            if(StringUtils.getEmptyAsNull(descricaoFormula) == null) {
                descricaoFormula = buscaDescricaoFormula(codigoFormula);
                mapFormulaDescr.put(codigoFormula, descricaoFormula);
            }
            financeiroVO.setProperty("HISTORICO", descricaoFormula);
        } else {
            financeiroVO.setProperty("HISTORICO", preferencias.historico);
        }

        financeiroVO.setProperty("CODBCO", preferencias.codigoBanco);
        financeiroVO.setProperty("CODTIPTIT", preferencias.codigoTipoTitulo);
        financeiroVO.setProperty("CODNAT", preferencias.codigoNatureza);
        financeiroVO.setProperty("CODCENCUS", preferencias.codigoCentroResultado);
        financeiroVO.setProperty("CODPROJ", preferencias.codigoProjeto);

        financeiroVO.setProperty("NUMNOTA", BigDecimal.ZERO);
        financeiroVO.setProperty("PROVISAO", "N");
        financeiroVO.setProperty("ORIGEM", "F");
        financeiroVO.setProperty("DESDOBRAMENTO", "0");
        financeiroVO.setProperty("ORDEMCARGA", BigDecimal.ZERO);
        financeiroVO.setProperty("CODUSU", usuarioLogado);

        PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) this.dwfFacade.createEntity("Financeiro", (EntityVO) financeiroVO);
        financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
        return financeiroVO.asBigDecimal("NUFIN");
    }

    private String buscaDescricaoFormula(BigDecimal codigoFormula) throws Exception {
        DynamicVO formulaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("FormulasComissao", codigoFormula);
        return formulaVO.asString("DESCRFORM");
    }

    /**
     * First ContaBancaria found for the partner; zero when the partner has none.
     */
    private BigDecimal buscaContaPeloParceiro(BigDecimal codigoParceiro) throws Exception {
        FinderWrapper finder = new FinderWrapper("ContaBancaria", "this.CODPARC = ? ", codigoParceiro);

        Collection<DynamicVO> contaCollection = dwfFacade.findByDynamicFinderAsVO(finder);
        if (!contaCollection.isEmpty()) {
            DynamicVO contaVO = (DynamicVO) contaCollection.iterator().next();
            return contaVO.asBigDecimalOrZero("CODCTABCOINT");
        }
        return BigDecimal.ZERO;
    }

    /**
     * Gera financeiro e movimento bancário para ajustar o resíduo das comissões pendentes
     *
     * @throws Exception
     */
    public void gerarAjuste(JdbcWrapper jdbc) throws Exception {

        // Walks the pending list held by PreferenciasAjuste, not the one
        // consultarResiduoComPendente fills, so that collection must be set on the preferences
        // before this call.
        Iterator iterator = preferenciasAjuste.comissoesPendentes.iterator();

        while (iterator.hasNext()) {
            ComissaoPendente comPendente = (ComissaoPendente) iterator.next();
            PersistentLocalEntity persistentFinanceiro = null;
            PersistentLocalEntity persistentMovimentoBancario = null;
            BigDecimal vlrDesdob = comPendente.vlrdesdobnew.abs();

            // Only a non-zero residue produces copies; its magnitude is used whatever the sign.
            if (vlrDesdob.doubleValue() > 0) {

                qtdeFinGerados++;

                // The source title's NUBCO selects the bank movement to copy.
                DynamicVO finVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { comPendente.nufin });

                DynamicVO mbcVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario",
                        new Object[] { finVO.asBigDecimal("NUBCO") });
                DynamicVO newFinVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("Financeiro");
                DynamicVO newMbcVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("MovimentoBancario");

                // The movement copy drops its key so that a new NUBCO is generated, and carries a
                // zero amount and balance.
                ValueObjectManager.getSingleton().copyValueObject(mbcVO, newMbcVO);

                newMbcVO.setPrimaryKey(null);
                newMbcVO.setProperty("NUBCO", null);
                newMbcVO.setProperty("HISTORICO", HISTORICO_RESIDUO_MBC);
                newMbcVO.setProperty("VLRLANC", BigDecimalUtil.ZERO_VALUE);
                newMbcVO.setProperty("SALDO", BigDecimalUtil.ZERO_VALUE);

                // The title copy clears its key, references and bank-slip data. VLRDESDOB and
                // VLRDESC both equal the residue, and DHBAIXA is today with zero VLRBAIXA, so the
                // copy is created already written off by its full discount.
                ValueObjectManager.getSingleton().copyValueObject(finVO, newFinVO);

                newFinVO.setPrimaryKey(null);
                newFinVO.clearReferences();
                newFinVO.setProperty("NUFIN", null);
                newFinVO.setProperty("HISTORICO", HISTORICO_RESIDUO_FINANCEIRO);
                newFinVO.setProperty("NOSSONUM", null);
                newFinVO.setProperty("LINHADIGITAVEL", null);
                newFinVO.setProperty("CODIGOBARRA", null);
                newFinVO.setProperty("VLRDESDOB", vlrDesdob.abs());
                newFinVO.setProperty("VLRDESC", vlrDesdob.abs());
                newFinVO.setProperty("VLRBAIXA", BigDecimalUtil.ZERO_VALUE);
                newFinVO.setProperty("CODUSU", usuarioLogado);
                newFinVO.setProperty("CODUSUBAIXA", usuarioLogado);
                newFinVO.setProperty("DHBAIXA", new Timestamp(TimeUtils.getToday()));
                newFinVO.setProperty("NUBCO", null);
                newFinVO.setProperty("NUDEV", null);
                newFinVO.setProperty("VLRVENDOR", BigDecimalUtil.ZERO_VALUE);
                newFinVO.setProperty("VLRJURO", BigDecimalUtil.ZERO_VALUE);
                newFinVO.setProperty("VLRMULTA", BigDecimalUtil.ZERO_VALUE);
                newFinVO.setProperty("DESPCART", BigDecimalUtil.ZERO_VALUE);
                newFinVO.setProperty("VLRVARCAMBIAL", BigDecimalUtil.ZERO_VALUE);
                newFinVO.setProperty("VLRISS", BigDecimalUtil.ZERO_VALUE);
                newFinVO.setProperty("VLRIRF", BigDecimalUtil.ZERO_VALUE);
                newFinVO.setProperty("VLRINSS", BigDecimalUtil.ZERO_VALUE);
                newFinVO.setProperty("CARTAODESC", BigDecimalUtil.ZERO_VALUE);
                newFinVO.setProperty("VLRMULTANEGOC", BigDecimalUtil.ZERO_VALUE);
                newFinVO.setProperty("VLRJURONEGOC", BigDecimalUtil.ZERO_VALUE);
                newFinVO.setProperty("VLRMULTALIB", BigDecimalUtil.ZERO_VALUE);
                newFinVO.setProperty("VLRJUROLIB", BigDecimalUtil.ZERO_VALUE);

                // The movement is created first so that its generated NUBCO can be set on the
                // title; the tax flag is removed in finally even when a create fails.
                try {
                    JapeSessionContext.putProperty("calcular.outros.impostos", "false");
                    persistentMovimentoBancario = this.dwfFacade.createEntity("MovimentoBancario", (EntityVO) newMbcVO);
                    newMbcVO = (DynamicVO) persistentMovimentoBancario.getValueObject();

                    newFinVO.setProperty("NUBCO", newMbcVO.asBigDecimal("NUBCO"));

                    persistentFinanceiro = this.dwfFacade.createEntity("Financeiro", (EntityVO) newFinVO);
                    newFinVO = (DynamicVO) persistentFinanceiro.getValueObject();

                } finally {
                    JapeSessionContext.removeProperty("calcular.outros.impostos");
                }

            }
        }
    }

    /**
     * Fills comissoesPendentes with pending note commissions and the gap between each note's value
     * and its titles. Order: temp tables, renegotiation table, the set of commissions still open
     * in the period, then the pending query filtered by that set and by single-note titles.
     */
    public void consultarResiduoComPendente(JdbcWrapper jdbc) throws Exception {

        TemporaryTable tempTable = new TemporaryTable(new String[] { "TGFREN_TEMP" }, jdbc);

        NativeSql sqlComissoesPendentes = new NativeSql(jdbc);
        NativeSql sqlComBaixaRenegociadaAberta = new NativeSql(jdbc);
        NativeSql sqlNotasOrigemFinanceiro = new NativeSql(jdbc);
        NativeSql sqlTotalFinanceiro = new NativeSql(jdbc);

        StringBuffer sqlBuf;

        try {

            //Cria tabela temporária
            tempTable.criaTabelasTemporarias();

            // Writes into the SWTMP_ name, so the DELETE step that buildTabelaTempRenegociacao
            // runs only for the plain name is skipped.
            buildTabelaTempRenegociacao(preferenciasAjuste.dataIniBx, preferenciasAjuste.dataFimBx, "SWTMP_" + "TGFREN_TEMP");

            //Pega comissoes em aberto, onde a baixa foi realizada no período informado.
            sqlComBaixaRenegociadaAberta.loadSql(this.getClass(), "queComissaoEmAberto.sql");

            sqlBuf = sqlComBaixaRenegociadaAberta.getSqlBuf();

            // The ${CODVEND} placeholder and the CODVEND binding must agree: the filter and its
            // parameter are added only when a seller is given.
            if (BigDecimalUtil.isEmpty(preferenciasAjuste.codVendedor)) {
                StringUtils.replaceString("${CODVEND}", "", sqlBuf, true);
            } else {
                StringUtils.replaceString("${CODVEND}", " AND COM.CODVEND = :CODVEND ", sqlBuf, true);
            }

            sqlComBaixaRenegociadaAberta.resetSqlBuf();
            sqlComBaixaRenegociadaAberta.appendSql(sqlBuf.toString());

            sqlComBaixaRenegociadaAberta.setNamedParameter("DATINI", preferenciasAjuste.dataIniBx);
            sqlComBaixaRenegociadaAberta.setNamedParameter("DATFIM", preferenciasAjuste.dataFimBx);

            if (!BigDecimalUtil.isEmpty(preferenciasAjuste.codVendedor)) {
                sqlComBaixaRenegociadaAberta.setNamedParameter("CODVEND", preferenciasAjuste.codVendedor);
            }

            ResultSet rsetBxReneg = sqlComBaixaRenegociadaAberta.executeQuery();

            // Used as a set: keys include FINNUFIN and values stay null.
            Map<String,String> pkComissaoEmAberto = new HashMap<String,String>();
            while (rsetBxReneg.next()) {

                StringBuffer chaveComissaoEmAberto = new StringBuffer();
                chaveComissaoEmAberto.append(rsetBxReneg.getBigDecimal("CODVEND")).append(":");
                chaveComissaoEmAberto.append(rsetBxReneg.getBigDecimal("NUFINORIG")).append(":");
                chaveComissaoEmAberto.append(rsetBxReneg.getBigDecimal("NUNOTAORIG")).append(":");
                chaveComissaoEmAberto.append(rsetBxReneg.getBigDecimal("FINNUFIN")).append(":");
                chaveComissaoEmAberto.append(rsetBxReneg.getBigDecimal("NUMOSORIG")).append(":");
                chaveComissaoEmAberto.append(rsetBxReneg.getBigDecimal("NUMITEMORIG")).append(":");
                chaveComissaoEmAberto.append(rsetBxReneg.getString("TIPO")).append(":");
                chaveComissaoEmAberto.append(rsetBxReneg.getBigDecimal("CODFORM"));

                if (!pkComissaoEmAberto.containsKey(chaveComissaoEmAberto.toString()))
                    pkComissaoEmAberto.put(chaveComissaoEmAberto.toString(), null);
            }

            rsetBxReneg.close();

            BigDecimal residuoFinanceiro = BigDecimalUtil.ZERO_VALUE;

            //Pegar notas originais da comissão que estou apurando;
            sqlNotasOrigemFinanceiro.loadSql(this.getClass(), "queNotasOrigemFinanceiro.sql");
            // These statements run once per pending row; parameters are cleaned before each run.
            sqlNotasOrigemFinanceiro.setReuseStatements(true);

            //Pegar valor orignal do financeiro e total desdobrado:
            sqlTotalFinanceiro.loadSql(this.getClass(), "queTotalFinanceiro.sql");
            sqlTotalFinanceiro.setReuseStatements(true);

            //Pega comissões ainda não baixadas
            sqlComissoesPendentes.loadSql(this.getClass(), "queComissoesPendentes.sql");
            sqlComissoesPendentes.setReuseStatements(true);

            sqlBuf = sqlComissoesPendentes.getSqlBuf();

            if (BigDecimalUtil.isEmpty(preferenciasAjuste.codVendedor)) {
                StringUtils.replaceString("${CODVEND}", "", sqlBuf, true);
            } else {
                StringUtils.replaceString("${CODVEND}", " AND COM.CODVEND = :CODVEND ", sqlBuf, true);
            }

            sqlComissoesPendentes.resetSqlBuf();
            sqlComissoesPendentes.appendSql(sqlBuf.toString());

            sqlComissoesPendentes.setNamedParameter("DATINI", preferenciasAjuste.dataIniBx);
            sqlComissoesPendentes.setNamedParameter("DATFIM", preferenciasAjuste.dataFimBx);

            if (!BigDecimalUtil.isEmpty(preferenciasAjuste.codVendedor)) {
                sqlComissoesPendentes.setNamedParameter("CODVEND", preferenciasAjuste.codVendedor);
            }

            ResultSet rsComissoesPendentes = sqlComissoesPendentes.executeQuery();

            StringBuffer pkComissaoOld = new StringBuffer();

            while (rsComissoesPendentes.next()) {

                StringBuffer pkComissao = new StringBuffer();
                pkComissao.append(rsComissoesPendentes.getBigDecimal("CODVEND")).append(":");
                pkComissao.append(rsComissoesPendentes.getBigDecimal("NUFINORIG")).append(":");
                pkComissao.append(rsComissoesPendentes.getBigDecimal("NUNOTAORIG")).append(":");
                pkComissao.append(rsComissoesPendentes.getBigDecimal("NUMOSORIG")).append(":");
                pkComissao.append(rsComissoesPendentes.getBigDecimal("NUMITEMORIG")).append(":");
                pkComissao.append(rsComissoesPendentes.getString("TIPO")).append(":");
                pkComissao.append(rsComissoesPendentes.getBigDecimal("CODFORM"));

                // Skips only repeats of the previous key, so duplicates are dropped just when the
                // query returns them next to each other; this key leaves out FINNUFIN.
                if (pkComissao.toString().equals(pkComissaoOld.toString())) {
                    continue;
                }

                pkComissaoOld = new StringBuffer();
                pkComissaoOld.append(pkComissao.toString());

                StringBuffer chaveComissaoEmAberto = new StringBuffer();
                chaveComissaoEmAberto.append(rsComissoesPendentes.getBigDecimal("CODVEND")).append(":");
                chaveComissaoEmAberto.append(rsComissoesPendentes.getBigDecimal("NUFINORIG")).append(":");
                chaveComissaoEmAberto.append(rsComissoesPendentes.getBigDecimal("NUNOTAORIG")).append(":");
                chaveComissaoEmAberto.append(rsComissoesPendentes.getBigDecimal("FINNUFIN")).append(":");
                chaveComissaoEmAberto.append(rsComissoesPendentes.getBigDecimal("NUMOSORIG")).append(":");
                chaveComissaoEmAberto.append(rsComissoesPendentes.getBigDecimal("NUMITEMORIG")).append(":");
                chaveComissaoEmAberto.append(rsComissoesPendentes.getString("TIPO")).append(":");
                chaveComissaoEmAberto.append(rsComissoesPendentes.getBigDecimal("CODFORM"));

                // Commissions still open in the period are not pending residues.
                if (pkComissaoEmAberto.containsKey(chaveComissaoEmAberto.toString())) {
                    continue;
                }

                sqlNotasOrigemFinanceiro.cleanParameters();
                sqlNotasOrigemFinanceiro.setNamedParameter("NUFIN", rsComissoesPendentes.getBigDecimal("FINNUFIN"));

                ResultSet rsNotasOrigemFin = sqlNotasOrigemFinanceiro.executeQuery();

                // Titles that cover more than one note are skipped.
                if ((rsNotasOrigemFin.next()) && (rsNotasOrigemFin.getInt("QTDE_NOTAS") > 1)) {
                    continue;
                }
                rsNotasOrigemFin.close();

                //Pegar o valor total desdobrado dessa nota

                sqlTotalFinanceiro.cleanParameters();
                sqlTotalFinanceiro.setNamedParameter("NUNOTA", rsComissoesPendentes.getBigDecimal("NUNOTAORIG"));

                ResultSet rsTotalFinanceiro = sqlTotalFinanceiro.executeQuery();

                // Residue is VLRNOTA minus the total of the note's titles: a note of 100 with
                // titles totalling 95 gives 5.
                if (rsTotalFinanceiro.next()) {
                    residuoFinanceiro = rsComissoesPendentes.getBigDecimal("VLRNOTA").subtract(BigDecimalUtil.getValueOrZero(rsTotalFinanceiro.getBigDecimal("TOTALFIN")));
                }
                rsTotalFinanceiro.close();

                // nufinnew starts at zero; vlrdesdobnew carries the residue that gerarAjuste will
                // post.
                ComissaoPendente comissaoPendente = new ComissaoPendente();
                comissaoPendente.codvend = rsComissoesPendentes.getBigDecimal("CODVEND");
                comissaoPendente.vlrcom = rsComissoesPendentes.getBigDecimal("VLRCOM");
                comissaoPendente.nunotaorig = rsComissoesPendentes.getBigDecimal("NUNOTAORIG");
                comissaoPendente.vlrnota = rsComissoesPendentes.getBigDecimal("VLRNOTA");
                comissaoPendente.nufin = rsComissoesPendentes.getBigDecimal("FINNUFIN");
                comissaoPendente.nureneg = rsComissoesPendentes.getBigDecimal("NURENEG");
                comissaoPendente.vlrdesdob = rsComissoesPendentes.getBigDecimal("VLRDESDOB");
                comissaoPendente.nufinnew = BigDecimal.ZERO;
                comissaoPendente.vlrdesdobnew = residuoFinanceiro;
                comissaoPendente.tipo = rsComissoesPendentes.getString("TIPO");
                comissaoPendente.nufinorig = rsComissoesPendentes.getBigDecimal("NUFINORIG");
                comissaoPendente.codform = rsComissoesPendentes.getBigDecimal("CODFORM");
                comissaoPendente.numosorig = rsComissoesPendentes.getBigDecimal("NUMOSORIG");
                comissaoPendente.numitemorig = rsComissoesPendentes.getBigDecimal("NUMITEMORIG");

                //Dados para efetuar o ajuste
                comissoesPendentes.add(comissaoPendente);

            }

        } finally {
            // Statements are released and temp tables removed even when a query fails.
            NativeSql.releaseResources(sqlComBaixaRenegociadaAberta);
            NativeSql.releaseResources(sqlComissoesPendentes);
            NativeSql.releaseResources(sqlNotasOrigemFinanceiro);
            NativeSql.releaseResources(sqlTotalFinanceiro);

            tempTable.removeTabelasTemporarias();

        }

    }

    /**
     * Opens its own JDBC session on the default facade, closed in finally, and reports whether the
     * count query for the note returns more than zero.
     */
    private boolean temFinanceiroPendente(BigDecimal nuNota) throws Exception {

        JdbcWrapper jdbcWrapper = null;

        boolean temFinanceiroPendente = false;

        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            NativeSql queFinPend = new NativeSql(jdbcWrapper);
            queFinPend.loadSql(this.getClass(), "queFinPend.sql");
            queFinPend.setNamedParameter("NUNOTA", nuNota);
            ResultSet rs = queFinPend.executeQuery();
            if (rs.next()) {
                temFinanceiroPendente = (rs.getInt("QTD") > 0);
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return temFinanceiroPendente;
    }

    /**
     * One financeiro element per pending commission in list order, money values formatted to two
     * decimals; an empty list gives an empty root.
     */
    public Element buildComElementFromCollection() {

        Element financeirosEl = new Element("financeiros");

        for (ComissaoPendente comPendente : comissoesPendentes) {

            Element financeiroEl = new Element("financeiro");

            XMLUtils.setAttibuteValue(financeiroEl, "CODVEND", comPendente.codvend);
            XMLUtils.setAttibuteValue(financeiroEl, "VLRCOM", BigDecimalUtil.formatCurrency(comPendente.vlrcom, 2));
            XMLUtils.setAttibuteValue(financeiroEl, "NUNOTAORIG", comPendente.nunotaorig);
            XMLUtils.setAttibuteValue(financeiroEl, "VLRNOTA", BigDecimalUtil.formatCurrency(comPendente.vlrnota, 2));
            XMLUtils.setAttibuteValue(financeiroEl, "NUFIN", comPendente.nufin);
            XMLUtils.setAttibuteValue(financeiroEl, "NURENEG", comPendente.nureneg);
            XMLUtils.setAttibuteValue(financeiroEl, "VLRDESDOB", BigDecimalUtil.formatCurrency(comPendente.vlrdesdob, 2));
            XMLUtils.setAttibuteValue(financeiroEl, "NUFINNEW", comPendente.nufinnew);
            XMLUtils.setAttibuteValue(financeiroEl, "VLRDESDOBNEW", BigDecimalUtil.formatCurrency(comPendente.vlrdesdobnew, 2));
            XMLUtils.setAttibuteValue(financeiroEl, "TIPO", comPendente.tipo);
            XMLUtils.setAttibuteValue(financeiroEl, "NUFINORIG", comPendente.nufinorig);
            XMLUtils.setAttibuteValue(financeiroEl, "NUMOSORIG", comPendente.numosorig);
            XMLUtils.setAttibuteValue(financeiroEl, "NUMITEMORIG", comPendente.numitemorig);
            XMLUtils.setAttibuteValue(financeiroEl, "CODFORM", comPendente.codform);

            financeirosEl.addContent(financeiroEl);
        }

        return financeirosEl;
    }

    public int getQtdeFinGerados() {
        return this.qtdeFinGerados;
    }

    /**
     * Row of the pending-residue report: fields are copied from the pending query, with nufin
     * taken from FINNUFIN and vlrdesdobnew holding the computed residue.
     */
    public static class ComissaoPendente {
        public BigDecimal codvend = null;
        public BigDecimal nunotaorig = null;
        public BigDecimal nufin = null;
        public String tipo = null;
        public BigDecimal vlrcom = null;
        public BigDecimal vlrnota = null;
        public BigDecimal nureneg = null;
        public BigDecimal vlrdesdob = null;
        public BigDecimal nufinnew = null;
        public BigDecimal vlrdesdobnew = null;
        public BigDecimal nufinorig = null;
        public BigDecimal numosorig = null;
        public BigDecimal numitemorig = null;
        public BigDecimal codform = null;
    }

    /**
     * Targets the shared TGFREN_TEMP table, the only name for which stale rows are deleted first.
     */
    public void buildTabelaTempRenegociacao(Timestamp dataInicial, Timestamp dataFinal) throws Exception {
        buildTabelaTempRenegociacao(dataInicial,dataFinal,"TGFREN_TEMP");
    }

    /**
     * Gera uma tabela temporária de busca acumulada para renegociação de notas
     * <p>
     * A chave desta tabela é formada por NUNOTA - NUFIN
     *
     * @param dataInicial
     *            vencimento inicial
     * @param dataFinal
     *            vencimento final
     * @throws Exception
     */
    public void buildTabelaTempRenegociacao(Timestamp dataInicial, Timestamp dataFinal,String tempTable) throws Exception {

        // Builds NUNOTA, NUFIN, VLRDESDOB rows that spread each renegotiated title of the period
        // back over its original notes. Steps: clean the cache table, list the titles, recurse
        // through renegotiations accumulating shares, then batch-write with INSERT, MERGE or
        // per-row insert/update depending on the database.
        JdbcWrapper jdbc = null;
        NativeSql queFinRenegSql = null;
        NativeSql querySaveTGFREN = null;
        NativeSql queryInsertTGFREN = null;
        NativeSql queryUpdateTGFREN = null;

        // Boolean.valueOf on a null property yields false.
        boolean limparCache = Boolean.valueOf((String) JapeSession.getProperty(LIMPAR_CACHE_RENEGOCIACOES));

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            if("TGFREN_TEMP".equals(tempTable)){
                StringBuffer buf = new StringBuffer(175);
                buf.append("DELETE FROM TGFREN_TEMP");
                // Without a full clean, the only rows deleted are those with no title that is
                // still open or was altered after the row's DHALTER.
                if (!limparCache) {
                    buf.append("	WHERE NOT EXISTS (");
                    buf.append("		SELECT 1 ");
                    buf.append("		FROM TGFFIN FIN");
                    buf.append("		WHERE TGFREN_TEMP.NUFIN = FIN.NUFIN AND(");
                    buf.append("			FIN.DHBAIXA IS NULL OR");
                    buf.append("			FIN.DTALTER > TGFREN_TEMP.DHALTER) )");
                }
                // The raw Statement is closed in finally.
                Statement stmt = jdbc.getConnection().createStatement();
                try {
                    stmt.executeUpdate(buf.toString());
                } finally {
                    stmt.close();
                }
            }

            queFinRenegSql = new NativeSql(jdbc);

            // The SQL comes from the listener class's resources; its ${TGFREN_TEMP} placeholder is
            // replaced by the target table.
            queFinRenegSql.loadSql(FechamentoComissaoCrudListener.class, "queFinReneg.sql");

            StringUtils.replaceString("${TGFREN_TEMP}", tempTable, queFinRenegSql.getSqlBuf(), true);

            queFinRenegSql.setNamedParameter("DATINI", dataInicial);
            queFinRenegSql.setNamedParameter("DATFIM", dataFinal);
            ResultSet rset = queFinRenegSql.executeQuery();

            // Recursion state restarts for each build; records accumulate across all titles of
            // this call.
            setRenegociacoes = new HashSet<String>();
            pilhaReneg = new Stack<RenegInfo>();
            registrosTGFREN = new HashMap<String,TgfRenRecord>();

            while (rset.next()) {
                BigDecimal numeroRenegociacao = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NURENEG"));
                BigDecimal numeroFinanceiro = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NUFIN"));
                BigDecimal valorDesdobramento = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB"));

                // Each title starts a recursion with its full VLRDESDOB as the amount to
                // distribute.
                buscaNotasOriginais(numeroRenegociacao, valorDesdobramento, numeroFinanceiro, jdbc,tempTable);
            }

            /*
             * Monta a query de salvamento em lote, ao invés de salvar um a um.
             */

            querySaveTGFREN = new NativeSql(jdbc);
            // Batches of 300, with statements reused between rows.
            querySaveTGFREN.setBatchUpdateSize(300);
            querySaveTGFREN.setReuseStatements(true);
            queryInsertTGFREN = new NativeSql(jdbc);
            queryInsertTGFREN.setBatchUpdateSize(300);
            queryInsertTGFREN.setReuseStatements(true);
            queryUpdateTGFREN = new NativeSql(jdbc);
            queryUpdateTGFREN.setBatchUpdateSize(300);
            queryUpdateTGFREN.setReuseStatements(true);

            // dialeto 1: SQL Server
            boolean isMSSQL = jdbc.getDialect() == 1;
            // SQL Server versions below 10 take the per-row insert/update path instead of MERGE.
            boolean isMSSQLOldVersion = false;
            if(isMSSQL) {
                isMSSQLOldVersion = dwfEntityFacade.getDSDescriptor().getDatabaseVersion() < 10;
            }

            boolean existe = false;
            // With a full clean requested, rows are inserted without checking for existing ones.
            if (limparCache) {
                querySaveTGFREN.appendSql(" INSERT INTO ");
                querySaveTGFREN.appendSql(tempTable);
                querySaveTGFREN.appendSql(" (NUNOTA, NUFIN, VLRDESDOB) VALUES (:NUNOTA, :NUFIN, :VLRDESDOB) ");
            } else if (!isMSSQLOldVersion){

                // Single-row MERGE: updates VLRDESDOB of an existing NUNOTA/NUFIN pair, otherwise
                // inserts.
                querySaveTGFREN.appendSql(" MERGE INTO ");
                querySaveTGFREN.appendSql(tempTable);
                querySaveTGFREN.appendSql(" TMP ");
                querySaveTGFREN.appendSql(" USING (SELECT :NUNOTA AS NUNOTA, :NUFIN AS NUFIN, :VLRDESDOB AS VLRDESDOB FROM DUAL) ARG ");
                querySaveTGFREN.appendSql("       ON (TMP.NUNOTA = ARG.NUNOTA AND TMP.NUFIN = ARG.NUFIN) ");
                querySaveTGFREN.appendSql("       WHEN MATCHED THEN ");
                querySaveTGFREN.appendSql("              UPDATE SET VLRDESDOB = ARG.VLRDESDOB ");
                querySaveTGFREN.appendSql("       WHEN NOT MATCHED THEN ");
                querySaveTGFREN.appendSql("              INSERT (NUNOTA, NUFIN, VLRDESDOB) VALUES (ARG.NUNOTA, ARG.NUFIN, ARG.VLRDESDOB)");
                // SQL Server requires a MERGE statement to end with a semicolon.
                if(isMSSQL) {
                    querySaveTGFREN.appendSql(";");
                }
            } else {
                queryInsertTGFREN.appendSql(" INSERT INTO ");
                queryInsertTGFREN.appendSql(tempTable);
                queryInsertTGFREN.appendSql(" (NUNOTA, NUFIN, VLRDESDOB) VALUES (:NUNOTA, :NUFIN, :VLRDESDOB); ");
                queryUpdateTGFREN.appendSql(" UPDATE ");
                queryUpdateTGFREN.appendSql(tempTable);
                queryUpdateTGFREN.appendSql(" SET VLRDESDOB = :VLRDESDOB WHERE (NUNOTA = :NUNOTA AND NUFIN = :NUFIN); ");
            }

            // Popula a tabela TGFREN_TEMP com o NUNOTA pai e o NUFIN (desdobramento)
            for (TgfRenRecord r : registrosTGFREN.values()) {
                // A per-row COUNT query decides whether the row goes into the update batch or the
                // insert batch.
                if(!limparCache && isMSSQLOldVersion) {
                    existe = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", tempTable, "NUNOTA = ? AND NUFIN = ? AND VLRDESDOB = ?",
                            new Object[] { BigDecimal.valueOf(r.nuNota), BigDecimal.valueOf(r.nuFin), BigDecimal.valueOf(r.vlrDesdob) }, jdbc)).intValue() > 0;
                    if(existe) {
                        querySaveTGFREN = queryUpdateTGFREN;
                    } else {
                        querySaveTGFREN = queryInsertTGFREN;
                    }
                }
                querySaveTGFREN.setNamedParameter("NUNOTA", BigDecimal.valueOf(r.nuNota));
                querySaveTGFREN.setNamedParameter("NUFIN", BigDecimal.valueOf(r.nuFin));
                querySaveTGFREN.setNamedParameter("VLRDESDOB", BigDecimal.valueOf(r.vlrDesdob));
                querySaveTGFREN.addBatch();
            }
            // Both batches may hold rows in that mode, so both tails are flushed.
            if(!limparCache && isMSSQLOldVersion) {
                queryInsertTGFREN.flushBatchTail();
                queryUpdateTGFREN.flushBatchTail();
            } else {
                querySaveTGFREN.flushBatchTail();
            }

        } finally {
            NativeSql.releaseResources(queFinRenegSql);
            NativeSql.releaseResources(queryInsertTGFREN);
            NativeSql.releaseResources(queryUpdateTGFREN);
            NativeSql.releaseResources(querySaveTGFREN);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Distributes valorDesdobramento over the notes behind one renegotiation, recursing into notes
     * that came from earlier renegotiations. Leaf shares accumulate in registrosTGFREN under the
     * top-level title number, which is passed down unchanged.
     */
    private void buscaNotasOriginais(BigDecimal numeroRenegociacao, BigDecimal valorDesdobramento, BigDecimal numeroFinanceiro, JdbcWrapper jdbc,String tempTable) throws Exception {
        String key = numeroRenegociacao + ":" + numeroFinanceiro;

        // The key is removed on exit, so reaching the same pair through two branches is allowed;
        // only re-entering it on the current path counts as a cycle.
        if (setRenegociacoes.contains(key)) {
            System.out.println("Dump de renegociações:\n" + pilhaReneg.toString());
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00086",
                new IllegalStateException("Erro interno: Referência cíclica. Busca de notas já realiazada para renegociação:nufin - " + key));
        }
        setRenegociacoes.add(key);

        RenegInfo ri = new RenegInfo();
        ri.nuFin = numeroFinanceiro.longValue();
        ri.nuReneg = numeroRenegociacao.longValue();
        pilhaReneg.push(ri);

        BigDecimal total = BigDecimal.ZERO;
        ResultSet rset;

        class Nota {
            BigDecimal renegociacaoOrigem;
            BigDecimal numeroNota;
            BigDecimal valorDesdobramento;
        }

        List<Nota> listaNotas = new ArrayList<Nota>(100);

        // Lista as notas em que o numeroRenegociacao possui responsabilidade
        if (queNotasOrigSql == null) {
            queNotasOrigSql = new NativeSql(jdbc);
            queNotasOrigSql.setReuseStatements(true);
            queNotasOrigSql.loadSql(FechamentoComissaoCrudListener.class, "queNotasOrig.sql");
        }

        // Bound both as the number and as its negation; rows returned with a negative NURENEG
        // reduce the total and positive ones add to it.
        queNotasOrigSql.setNamedParameter("NURENEG1", numeroRenegociacao);
        queNotasOrigSql.setNamedParameter("NURENEG2", numeroRenegociacao.negate());

        rset = queNotasOrigSql.executeQuery();

        // All rows are read and the result set is closed before recursing, because the recursion
        // re-executes the same reused statement.
        while (rset.next()) {
            BigDecimal renegociacao = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NURENEG"));
            BigDecimal vlrDesdobramento = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB"));
            if (renegociacao.doubleValue() < 0.0D) {
                total = total.subtract(vlrDesdobramento);
            } else {
                total = total.add(vlrDesdobramento);
            }
            Nota nota = new Nota();
            nota.renegociacaoOrigem = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NURENEGORIG"));
            nota.numeroNota = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NUNOTA"));
            nota.valorDesdobramento = vlrDesdobramento;
            listaNotas.add(nota);
        }
        rset.close();

        // Distribui o valor desdobrado entre as notas proporcionalmente ao total da renegociação

        for (Nota nota : listaNotas) {
            // Share = amount × note value / net total, taken as absolute and rounded to four
            // places: a title of 150 over notes of 100 and 200 (total 300) gives 50 and 100. A
            // zero total gives zero shares.
            BigDecimal peso = BigDecimal.ZERO;
            if (total.doubleValue() != 0.0D) {
                peso = BigDecimalUtil.getRounded(valorDesdobramento.multiply(nota.valorDesdobramento).divide(total, MATH_CTX).abs(), 4);
            }
            // A note that did not come from another renegotiation accumulates its share; otherwise
            // the code recurses with the share as the new amount, unless that share is zero.
            if (nota.renegociacaoOrigem.intValue() == 0) {

                // Acumula o valor por NUNOTA:NUFIN antes da gravação
                String tgfRenKey = "" + nota.numeroNota.longValue() + ":" + numeroFinanceiro.longValue();
                TgfRenRecord tgfRen = registrosTGFREN.get(tgfRenKey);
                if (tgfRen == null) {
                    tgfRen = new TgfRenRecord();
                    tgfRen.nuNota = nota.numeroNota.longValue();
                    tgfRen.nuFin = numeroFinanceiro.longValue();
                    registrosTGFREN.put(tgfRenKey, tgfRen);
                }
                // Added as a double and converted back with BigDecimal.valueOf when written.
                tgfRen.vlrDesdob += peso.doubleValue();
            } else {
                if (peso.doubleValue() != 0.0D) {
                    buscaNotasOriginais(nota.renegociacaoOrigem, peso, numeroFinanceiro, jdbc,tempTable);
                }
            }
        }

        pilhaReneg.pop();
        setRenegociacoes.remove(key);
    }

    /**
     * Input row for one commission, supplied by the caller; tipoIntegracao may be overwritten
     * during grouping, and residuo is set during calculation and written to VLRRESIDUOCOM.
     */
    public static class ValorComissao {
        public BigDecimal comissao;
        public BigDecimal percentComissao;
        public BigDecimal codigoTipoNegociacao;
        public Timestamp dataNegociacao;
        public Timestamp dataBaixa;
        public String tipo;
        public String tipoIntegracao;
        public BigDecimal codigoEvento;
        public BigDecimal codigoParceiroVendedor;
        public BigDecimal codigoVendedor;
        public BigDecimal codigoFormula;
        public BigDecimal numeroOsOrigem;
        public BigDecimal numeroNotaOrigem;
        public BigDecimal numeroItemOrigem;
        public BigDecimal numeroFinanceiroOrigem;
        public BigDecimal numeroFinanceiro;
        public BigDecimal comissaoParcela;
        public BigDecimal valorDesconto;
        public BigDecimal valorTaxaCartao;
        public BigDecimal valorComissao;
        /**
         * Liquid value that the note path compares with the stored row and the title path compares
         * with valorComissao.
         */
        public BigDecimal comissaoParcelaLiquida;
        public String tipMov;
        public BigDecimal residuo;

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer(128);
            buf.append("[");
            buf.append(this.codigoVendedor);
            buf.append(",");
            buf.append(this.codigoFormula);
            buf.append(",");
            buf.append(this.tipo);
            buf.append(",");
            buf.append(this.tipoIntegracao);
            buf.append(",");
            buf.append(this.tipoIntegracao);
            buf.append("]");
            return buf.toString();
        }
    }

    /**
     * Must be called before consultarResiduoComPendente and gerarAjuste, which both dereference
     * it.
     */
    public void setPreferenciasAjuste(PreferenciasAjuste preferenciasAjuste) {
        this.preferenciasAjuste = preferenciasAjuste;
    }

    /**
     * Filter for the residue flow: write-off period, optional seller (empty means all sellers) and
     * the pending list that gerarAjuste consumes.
     */
    public static class PreferenciasAjuste {

        public Timestamp dataIniBx;
        public Timestamp dataFimBx;
        public BigDecimal codVendedor = null;
        public Collection<ComissaoPendente> comissoesPendentes = null;

    }

    /**
     * Closing preferences supplied by the caller; insertFinanceiroComissao fills dhTipoOperacao in
     * when it is null, and codigoConta 0 means use the partner's account.
     */
    public static class PreferenciasFechamento {
        public String tipoIntegracaoUsuario;
        public BigDecimal codigoEmpresa;
        public Timestamp dataVencRef;
        public Timestamp dataNegociacao;
        public BigDecimal codigoTipoOperacao;
        public Timestamp dhTipoOperacao;
        public String historico;
        public BigDecimal codigoBanco;
        public BigDecimal codigoConta;
        public BigDecimal codigoTipoTitulo;
        public BigDecimal codigoNatureza;
        public BigDecimal codigoCentroResultado;
        public BigDecimal codigoProjeto;
        public BigDecimal codigoEvento;
        public boolean considerarDesconto;
        public boolean considerarTaxaCartao;
        public boolean tratarDescTxDevolucao;
        public boolean lancarRescisaoComp;
        public BigDecimal tipoTitulo;
    }

    /**
     * Gerando o número do fechamento das comissões
     */
    private BigDecimal getProximoNuFechamento() throws Exception {
        // Draws the next NUFECHAMENTO for TGFCOM from the numbering key generator under a
        // transaction lock, through its own JDBC wrapper closed in finally; fecharComissoes calls
        // it once per seller.
        JdbcWrapper jdbc = null;
        try {
            EntityDAO dao = dwfFacade.getDAOInstance("ValorComissaoVendedor");
            jdbc = dao.buildJdbcWrapper();
            TgfNumKeyGen keyGen = new TgfNumKeyGen("ValorComissaoVendedor", "TGFCOM", "NUFECHAMENTO");
            keyGen.setUseTxLock(true);
            BigDecimal nufechamento = (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(dao, jdbc, null));
            return nufechamento;
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Path entry pushed by buscaNotasOriginais; its toString feeds the cycle dump.
     */
    private static class RenegInfo {
        private long nuReneg;
        private long nuFin;

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("NuReneg:").append(this.nuReneg).append(", NuFin:").append(this.nuFin);
            return buf.toString();
        }
    }

    /**
     * Registro da tabela TGFREN_TEMP para ser gravado em lote.
     */
    private static class TgfRenRecord {
        /**
         * Values are kept as primitives and converted with BigDecimal.valueOf at write time;
         * vlrDesdob sums the shares from all paths.
         */
        long nuNota;
        long nuFin;
        double vlrDesdob;
    }
}
