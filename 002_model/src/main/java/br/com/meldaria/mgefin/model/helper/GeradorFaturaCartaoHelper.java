/*
 * Forms monthly credit-card invoices for partners, builds the print-shop files and the invoice
 * report, previews purchases not yet invoiced, and undoes invoices. processaTitulosFatura drives
 * the run. For each partner it works out the cut and due dates and gathers purchases, previous
 * payments, unpaid balance, credits and renegotiations into shared instance lists while summing
 * vlrFatura. It queues the fine, interest and credit-split writes in execLaterOnTX, then, inside
 * one transaction, runs that queue and folds the gathered titles into one renegotiated title with
 * a FaturaCartao header and ItemFaturaCartao rows. setConfigProcessaFatura must come before the
 * public entry points that read its fields; generated invoices collect in mapFaturasGeradas, which
 * geraArquivoFaturasGrafica turns into zipped per-city text files.
 */
package br.com.meldaria.mgefin.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.FinderException;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Element;

/**
 * Keeps each run's state in instance fields that the selection methods, the queued runnables and
 * geraFaturaCartao read and write in a fixed sequence, so calls on one instance must not overlap
 * and each public entry point expects the configuration object to be set first.
 */
public class GeradorFaturaCartaoHelper {
	private EntityFacade dwfFacade;
	private BigDecimal codUsuLogado;
	/**
	 * RECDESP value written on every title this class creates: fine, interest and the invoice
	 * title built by montaDadosRenegociacao, whatever the RECDESP of the cloned origin title was.
	 */
	private static final BigDecimal RECEITA = BigDecimal.ONE;
	/**
	 * Item type codes stored in ItemFaturaCartao.TIPO: C purchase, F the invoice title itself, P
	 * payment of the previous invoice, D compensated credit, S unpaid balance carried over, J
	 * interest, M fine, R renegotiation; removeItemFaturaCartao uses J and M to decide which
	 * Financeiro rows are deleted with their items.
	 */
	public static final String COMPRA = "C";
	public static final String FATURA = "F";
	public static final String PAGAMENTO = "P";
	public static final String CREDITO_COMPENSAR = "D";
	public static final String SALDO_ANTERIOR = "S";
	public static final String JURO = "J";
	public static final String MULTA = "M";
	public static final String RENEGOCIACAO = "R";
	public static final int QTDE_DIAS_RETROAGIR_CORTE = 10;
	/**
	 * Days per month used by visualizarRelatorio to turn the daily interest rate into the monthly
	 * rate printed on the report.
	 */
	public static final int QTDE_DIAS_MES = 30;
    /**
     * The first formatter produces fourteen digits including seconds and stamps file names; the
     * other two format dates for the boleto instructions and for the eight-digit date fields of
     * the print-shop records.
     */
    private final DateFormat yyyyMMddHHmm = new SimpleDateFormat("yyyyMMddHHmmss");
    private final DateFormat ddMMyyyyBarra = new SimpleDateFormat("dd/MM/yyyy");
    private final DateFormat yyyyMMdd = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Taken from the current authentication at construction; its user id becomes CODUSU on created
	 * titles, bank movements and renegotiation rows.
	 */
	private AuthenticationInfo authInfo = null;
	//Parâmetros
	private BigDecimal paramCtaBancariaBoletoFaturaCartao;
	private BigDecimal paramNaturezaJuro;
	private BigDecimal paramCentroResultadoJuro;
	private BigDecimal paramProjetoJuro;
	private BigDecimal paramTipoTituloJuro;
	private BigDecimal paramTipoOperacaoJuro;
	private BigDecimal paramNaturezaMulta;
	private BigDecimal paramCentroResultadoMulta;
	private BigDecimal paramProjetoMulta;
	private BigDecimal paramTipoTituloMulta;
	private BigDecimal paramTipoOperacaoMulta;
	private BigDecimal paramNaturezaFatura;
	private String paramNaturezaRenegociacao;
	private BigDecimal paramCentroResultadoFatura;
	private BigDecimal paramProjetoFatura;
	private BigDecimal paramTipoTituloFatura;
	private BigDecimal paramTipoOperacaoFatura;
	private BigDecimal paramTipoOperacaoBaixaFatura;
	private BigDecimal paramPercentualMultaCartao;
	private BigDecimal paramPercentualJuroDiaCartao;
	/**
	 * Minimum-payment percentage as a plain number, e.g. 15 means 15%; used by pagtoAbaixoMin, the
	 * card record and the boleto instructions.
	 */
	private double paramPercentualPagamentoMinimoCartao;
	private int paramQtdDiasCorte;
	private BigDecimal paramCtaBancariaBaixaFatura;
	/**
	 * Row of the settlement account, read for its CODCTABCOINT when a zero-value invoice is
	 * settled at once.
	 */
	private DynamicVO contaBancariaBxVO;
	private BigDecimal paramLancamentoBaixaFatura;
	private BigDecimal paramModeloRelatorioFormatadoFaturaCartao;
	private String paramHistoricoBaixaFatura;
	private boolean paramAceitaValorBaixaIgualZero;
	private BigDecimal paramValorMinimoParaGerarFaturaCartao;
	private String paramMensagem01;
	private String paramMensagem02;
	//Fim parâmetros
	private Collection<BigDecimal> lstTitulosCompraCartao = new ArrayList<BigDecimal>();
	private Collection<BigDecimal> lstTitulosBxAnterior = new ArrayList<BigDecimal>();
	private Collection<BigDecimal> lstTitulosResiduoFatura = new ArrayList<BigDecimal>();
	private Collection<BigDecimal> lstTitulosCredito = new ArrayList<BigDecimal>();
	private Collection<BigDecimal> lstTitulosJuro = new ArrayList<BigDecimal>();
	private Collection<BigDecimal> lstTitulosMulta = new ArrayList<BigDecimal>();
	private Collection<BigDecimal> lstTitulosRenegociacao = new ArrayList<BigDecimal>();
	/**
	 * Writes deferred until the partner's transaction: fine and interest title creation and the
	 * split of a partially used credit. Cleared before each partner so nothing leaks to the next
	 * one.
	 */
	private Collection<Runnable> execLaterOnTX = new ArrayList<Runnable>();
	/**
	 * Keyed by CODPARC, each value a StringBuffer of error text; it lives for the whole run, is
	 * rewritten to LogFaturaCartao after every partner and its size is the failure count in
	 * getMensagemFaturaCartao.
	 */
	private Map mapLogFatCartao = new HashMap();
	/**
	 * Running invoice total; every addend passes through addVlrFatura rounded to cents, credits
	 * are added negated, and the final value becomes VLRDESDOB of the invoice title.
	 */
	private BigDecimal vlrFatura = BigDecimalUtil.ZERO_VALUE;	
	/**
	 * Account of the invoice boleto; supplies CODBCO for every generated title and the bank data
	 * used by preparaBoleto.
	 */
	private DynamicVO contaBancariaVO = null;
	private DynamicVO topVOMulta = null;
	private DynamicVO topVOJuro = null;
	private DynamicVO topVOFatura = null;
	private DynamicVO topVOBxFatura = null;

	/**
	 * DIAPAG of the partner being processed; validaDiaPagamento only accepts 5, 10, 15 and 25, the
	 * days getDatasParaFatura and calculaDataCorte know how to map.
	 */
	private int diaPagParceiro = 0;
	private ConfigProcessaFatura configProcessaFatura = null;
	//contadores utilizados na mensagem de resposta
	private int qtdClienteProcessados;
	private int qtdFaturas;
	private boolean ignorouCliente = false;
	private int qtdFaturasExcluidas;

	/**
	 * Set once incluiMulta has queued a fine, so a partner gets at most one fine even when both
	 * the payment check and the unpaid-balance check call for it.
	 */
	private boolean multaGerada;
	/**
	 * Statements prepared by inicializaQueries on the run's JDBC session and reused for every
	 * partner with new named parameters.
	 */
	private NativeSql queComprasCartao;
	private NativeSql queBaixasFatAnterior;
	/**
	 * Cut and due dates of the invoice being formed; the due date becomes DTVENC of the invoice
	 * title and of the fine and interest titles.
	 */
	private GeradorFaturaCartaoHelper.DatasFatura dataFutura = null;
	private NativeSql queResiduoFatAnterior;
	/**
	 * DHBAIXA of the last non-zero payment of the previous invoice, or null when none; set by
	 * selecionaReceitaBxFatAnterior and read by selecionaReceitaResiduoFatura, so those two must
	 * run in that order.
	 */
	private Timestamp dtUltBaixa;
	private NativeSql queCreditoCompensar;
	private NativeSql queRenegociacao;
	private NativeSql queDadosRenegociacao;
	private NativeSql queDadosCompras;
	/**
	 * Single interest title per partner; calculaJuroAtraso adds every late amount into it and
	 * processaTitulosFatura queues it once after all selections.
	 */
	private TituloFinanceiro finJuro = null;	
	/**
	 * In manual runs an invoice already formed for the due month may be skipped instead of failing
	 * the partner, depending on ignoraFaturaGerada.
	 */
	private boolean geracaoManual = false;
	private SimpleDateFormat sdfData = new SimpleDateFormat("dd/MM/yyyy");
	private SimpleDateFormat formatMesAno = new SimpleDateFormat("MM/yyyy");
	/**
	 * Sorted map keyed "CITY:CEP:NUFTC", so geraArquivoFaturasGrafica meets invoices grouped by
	 * city and can write one file per city.
	 */
	private Map mapFaturasGeradas = new TreeMap();
	/**
	 * Prefix for the zip temp file; getNomeArquivo appends ".zip" to it.
	 */
	private String nomeArqZip = "faturas_cartao";	
	
	/**
	 * Needs a current authenticated user and loads every parameter plus the account and
	 * operation-type rows they point to, so parameter problems surface when the helper is built
	 * rather than during a run.
	 */
	public GeradorFaturaCartaoHelper() throws Exception {
		this.dwfFacade = EntityFacadeFactory.getDWFFacade();
		this.authInfo = AuthenticationInfo.getCurrent();
		this.codUsuLogado = authInfo.getUserID();		
		inicializaParams();
	}
	
	/**
	 * The minimum-payment percentage, cut-days and zero-settlement values are unboxed immediately,
	 * so if any of those parameters is unset construction throws NullPointerException; the two
	 * accounts and four operation types are resolved to rows here and their DHALTER or bank codes
	 * reused later.
	 */
	private void inicializaParams() throws Exception {
		paramPercentualMultaCartao = (BigDecimal) MGECoreParameter.getParameter("mge.percentual.multa.cartao");
		paramPercentualJuroDiaCartao = (BigDecimal) MGECoreParameter.getParameter("mge.percentual.juro.ao.dia.cartao");
		paramPercentualPagamentoMinimoCartao = ((BigDecimal) MGECoreParameter.getParameter("mge.percentual.pagamento.minimo.cartao")).doubleValue();
		paramCtaBancariaBoletoFaturaCartao = (BigDecimal) MGECoreParameter.getParameter("mge.cta.bancaria.boleto.fatura.cartao");
		contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", paramCtaBancariaBoletoFaturaCartao);
		paramNaturezaJuro = (BigDecimal) MGECoreParameter.getParameter("mge.natureza.juro.cartao");
		paramCentroResultadoJuro = (BigDecimal) MGECoreParameter.getParameter("mge.centro.resultado.juro.cartao");
		paramProjetoJuro = (BigDecimal) MGECoreParameter.getParameter("mge.projeto.juro.cartao");
		paramTipoTituloJuro = (BigDecimal) MGECoreParameter.getParameter("mge.tipo.titulo.juro.cartao");
		paramTipoOperacaoJuro = (BigDecimal) MGECoreParameter.getParameter("mge.tipo.operacao.juro.cartao");
		topVOJuro = ComercialUtils.getTipoOperacao(paramTipoOperacaoJuro);
		paramNaturezaMulta = (BigDecimal) MGECoreParameter.getParameter("mge.natureza.multa.cartao");
		paramCentroResultadoMulta = (BigDecimal) MGECoreParameter.getParameter("mge.centro.resultado.multa.cartao");
		paramProjetoMulta = (BigDecimal) MGECoreParameter.getParameter("mge.projeto.multa.cartao");
		paramTipoTituloMulta = (BigDecimal) MGECoreParameter.getParameter("mge.tipo.titulo.multa.cartao");
		paramTipoOperacaoMulta = (BigDecimal) MGECoreParameter.getParameter("mge.tipo.operacao.multa.cartao");
		topVOMulta = ComercialUtils.getTipoOperacao(paramTipoOperacaoMulta);
		paramNaturezaFatura = (BigDecimal) MGECoreParameter.getParameter("mge.natureza.fatura.cartao");
		paramCentroResultadoFatura = (BigDecimal) MGECoreParameter.getParameter("mge.centro.resultado.fatura.cartao");
		paramProjetoFatura = (BigDecimal) MGECoreParameter.getParameter("mge.projeto.fatura.cartao");
		paramTipoTituloFatura = (BigDecimal) MGECoreParameter.getParameter("mge.tipo.titulo.fatura.cartao");
		paramTipoOperacaoFatura = (BigDecimal) MGECoreParameter.getParameter("mge.tipo.operacao.fatura.cartao");
		topVOFatura = ComercialUtils.getTipoOperacao(paramTipoOperacaoFatura);
		paramQtdDiasCorte = ((BigDecimal) MGECoreParameter.getParameter("mge.qtde.dias.corte.antes.vencto")).intValue();
		paramTipoOperacaoBaixaFatura = (BigDecimal) MGECoreParameter.getParameter("mge.tipo.operacao.baixa.fatura.cartao");
		topVOBxFatura = ComercialUtils.getTipoOperacao(paramTipoOperacaoBaixaFatura);
		paramCtaBancariaBaixaFatura = (BigDecimal) MGECoreParameter.getParameter("mge.cta.bancaria.baixa.fatura.cartao");
		contaBancariaBxVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", paramCtaBancariaBaixaFatura);
		paramLancamentoBaixaFatura = (BigDecimal) MGECoreParameter.getParameter("mge.lancamento.baixa.fatura.cartao");
		paramHistoricoBaixaFatura = (String) MGECoreParameter.getParameter("mge.historico.baixa.fatura.cartao");
		paramModeloRelatorioFormatadoFaturaCartao = (BigDecimal) MGECoreParameter.getParameter("mge.modelo.relatorio.formatado.fatura.cartao");
		paramAceitaValorBaixaIgualZero = ((Boolean) MGECoreParameter.getParameter("mgefin.aceita.valor.baixa.igual.zero")).booleanValue();
		paramValorMinimoParaGerarFaturaCartao = (BigDecimal) MGECoreParameter.getParameter("valor.minimo.para.gerar.fatura.cartao");
		// Only the two print messages fall back to empty strings; the record builder trims them,
		// which a null would not allow.
		paramMensagem01 = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("mensagem.arquivo.faturas"));
		paramMensagem02 = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("mensagem2.arquivo.faturas"));
		// Kept as text because inicializaQueries and faturasAbertas paste it into an SQL IN list
		// as is, e.g. "10,20" gives (TGFFIN.CODNAT IN (10,20)).
		paramNaturezaRenegociacao = (String) MGECoreParameter.getParameter("natureza.renegociacao.fatura.cartao.credito");
	}

	/**
	 * Must be called before processaTitulosFatura, selecionaFaturasArqGrafica, faturasAbertas,
	 * visualizarRelatorio and excluiTitulosFatura; only processaTitulosFatura checks for null, the
	 * others dereference it directly.
	 */
	public void setConfigProcessaFatura(ConfigProcessaFatura config) {
		this.configProcessaFatura = config;
	}
	
	/**
	 * Options for one run. A null or zero codParc is sent to the partner query as zero.
	 * dtCorteParceiro set means a manual cut date used for every partner; null means the scheduled
	 * path comparing dtExecucao with each partner's computed cut date. dtCorte is overwritten per
	 * partner by processaTitulosFatura. faturas holds NUFTCs for the report and for deletion.
	 */
	public static class ConfigProcessaFatura {
		public BigDecimal codParc = null;
		public Timestamp dtCorte = null;
		public Timestamp dtExecucao = null;
		public Timestamp dtCorteParceiro = null;
		public Timestamp dtFimSelFatArquivo = null;
		public Timestamp dtIniSelFatArquivo = null;
		public Collection<BigDecimal> faturas = null;
		public boolean ignoraFaturaGerada = true;
	}
		
	/**
	 * Processa os parceiros selecionados e gera as faturas de cartão.
	 * @throws Exception
	 */	
	public void processaTitulosFatura() throws Exception {
		if(configProcessaFatura == null) {
			throw new Exception("Erro interno! Favor setar a configura\u00e7\u00e3o do processo de fatura!"); 
		}
		
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			// A dedicated session and JDBC connection for the run; both are closed in the outer
			// finally, while a failing partner is caught inside the loop and does not end the run.
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			// Marks the session as running the card-invoice process for the whole run, before any
			// title is read or written.
			JapeSession.putProperty("processa.fatura.cartao.credito", Boolean.TRUE);
			setupContext();
			// Prepares the per-partner statements once; the loop only rebinds CODPARC and
			// DATACORTE.
			inicializaQueries(jdbc);

			NativeSql sqlSelecionaParceiros = new NativeSql(jdbc);
			sqlSelecionaParceiros.loadSql(GeradorFaturaCartaoHelper.class, "GeradorFaturaCartaoHelper_queSelecionaParceiros.sql");
			sqlSelecionaParceiros.setNamedParameter("CODPARC", BigDecimalUtil.getValueOrZero(configProcessaFatura.codParc));

			ResultSet rsetParc = sqlSelecionaParceiros.executeQuery();
			// Run-wide reset of lists, log map and counters; each selection method also clears its
			// own list per partner.
			lstTitulosCompraCartao = new ArrayList<BigDecimal>();
			lstTitulosBxAnterior = new ArrayList<BigDecimal>();
			lstTitulosResiduoFatura = new ArrayList<BigDecimal>();
			lstTitulosCredito = new ArrayList<BigDecimal>();
			lstTitulosJuro = new ArrayList<BigDecimal>();
			lstTitulosMulta = new ArrayList<BigDecimal>();
			mapLogFatCartao = new HashMap();

			qtdClienteProcessados = 0;
			qtdFaturas = 0;
			ignorouCliente = false;

			// Each partner is handled in its own try, so one failure is logged for that partner
			// and the loop continues with the next row.
			while (rsetParc.next()) {
				qtdClienteProcessados = qtdClienteProcessados + 1;
				ResourceLock.LockHandle lockHnd = null;

				try {
					// An unsupported DIAPAG throws inside the try and is logged for this partner
					// only.
					diaPagParceiro = rsetParc.getInt("DIAPAG");
					validaDiaPagamento();

					// Scheduled path: the due date comes from the execution date, then the
					// partner's own cut date for that due month is computed, and the partner goes
					// on only when that Timestamp equals dtExecucao. Example: DIAPAG 15 and
					// execution on the 5th give a due date on the 15th and a computed cut day of
					// 15 − 10 = 5 in that month.
					if (configProcessaFatura.dtCorteParceiro == null) {
						this.dataFutura = this.getDatasParaFatura(this.diaPagParceiro, configProcessaFatura.dtExecucao);
						GregorianCalendar c = new GregorianCalendar();
						c.setTimeInMillis(this.dataFutura.dtVcto.getTime());
						// GregorianCalendar.MONTH is zero-based, and calculaDataCorte keeps that
						// base when it rolls a negative month to 11.
						BigDecimal mes = new BigDecimal(c.get(GregorianCalendar.MONTH));
						BigDecimal ano = new BigDecimal(c.get(GregorianCalendar.YEAR));
						this.dataFutura.dtCorte = GeradorFaturaCartaoHelper.calculaDataCorte(rsetParc.getBigDecimal("CODPARC"), mes, ano);
						if (configProcessaFatura.dtExecucao.equals(this.dataFutura.dtCorte)) {
							configProcessaFatura.dtCorte = configProcessaFatura.dtExecucao;
						}else {
							// continue still runs the finally block below, so skipped partners
							// also release nothing and trigger the log rewrite.
							continue;
						};
					}else {
						// Manual path: the given cut date applies to every partner and each due
						// date is derived from it.
						configProcessaFatura.dtCorte = configProcessaFatura.dtCorteParceiro;
						this.dataFutura = this.getDatasParaFatura(this.diaPagParceiro, configProcessaFatura.dtCorte);
					}
					
					// At most one invoice per partner and due month and year, matched on
					// DTREFERENCIA, which incluiCabFaturaCartao fills with the invoice title's
					// DTVENC. Automatic runs always fail the partner here; manual runs fail or
					// skip according to ignoraFaturaGerada.
					if (this.isExisteFaturaFormada(rsetParc.getBigDecimal("CODPARC"), this.dataFutura.dtVcto)) {
						if(this.isGeracaoManual()) {
							if(configProcessaFatura.ignoraFaturaGerada) {
								ignorouCliente = true;
								continue;
							}else {
								throw new Exception( "J\u00e1 existe fatura formada para parceiro : " + rsetParc.getBigDecimal("CODPARC") + " com vcto: " + this.formatMesAno.format(this.dataFutura.dtVcto) + ".\nSe necess\u00e1rio gerar outra fatura para a mesma refer\u00eancia\nexclua a anterior e execute novamente." );
							}
						}else {
							throw new Exception( "J\u00e1 existe fatura formada para parceiro : " + rsetParc.getBigDecimal("CODPARC") + " com vcto: " + this.formatMesAno.format(this.dataFutura.dtVcto) + ".\nSe necess\u00e1rio gerar outra fatura para a mesma refer\u00eancia\nexclua a anterior e execute novamente." );
						}
					}
										
					// Per-partner lock keyed by CODPARC; a null handle aborts this partner with a
					// logged error before any title is read.
					lockHnd = ResourceLock.getLock("formacao.fatura.cartao.lock:" + rsetParc.getInt("CODPARC"), false);

					if (lockHnd == null) {
						throw new Exception("Lock para fatura de cart\u00e3o n\u00e3o obtido. Parceiro " + rsetParc.getInt("CODPARC"));
					}

					// Per-partner state is reset before the selections, because they add to
					// vlrFatura, queue runnables, set the fine flag and accumulate into finJuro.
					this.lstTitulosJuro.clear();
					this.lstTitulosMulta.clear();
					this.execLaterOnTX.clear();
					this.vlrFatura = BigDecimalUtil.ZERO_VALUE;
					this.multaGerada = false;
					this.finJuro = null;
					
				    // Order matters: purchases first, then previous payments (which set dtUltBaixa
				    // and may queue the fine), then unpaid balance (which reads dtUltBaixa), then
				    // credits capped by the total gathered so far, then renegotiations, which
				    // credits therefore never offset.
				    this.selecionaReceitaCompraCartao(rsetParc.getBigDecimal("CODPARC"));
				    this.selecionaReceitaBxFatAnterior(rsetParc.getBigDecimal("CODPARC"));
				    this.selecionaReceitaResiduoFatura(rsetParc.getBigDecimal("CODPARC"));
				    this.selecionaCreditoACompensar(rsetParc.getBigDecimal("CODPARC"));
				    this.selecionaReceitaRenegociacao(rsetParc.getBigDecimal("CODPARC"));
				    
				    // All late amounts have been summed into finJuro by now, so a single interest
				    // title is queued for this partner.
				    if (this.finJuro != null) {
				        this.incluiJuroAtraso(this.finJuro);
				    }
				    			    
					// One transaction per partner. The queued writes run first, so fine, interest
					// and split-credit titles exist and sit in their lists before the check and
					// geraFaturaCartao; an exception from a runnable leaves the block and reaches
					// the catch below.
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							for (Runnable r : execLaterOnTX) {
								r.run();
							}

							// An invoice needs at least one receivable title (credits and previous
							// payments alone do not count) and either some compensated credit or a
							// total of at least paramValorMinimoParaGerarFaturaCartao. Example:
							// minimum 10, total 8, no credits: no invoice.
							if (temTitulosParaFatura() && (!lstTitulosCredito.isEmpty() || validaVlrMinGerarFatura(vlrFatura) )) {
								geraFaturaCartao();
								qtdFaturas = qtdFaturas + 1;							
							} 
						}
					});
				} catch (Exception e) {
					// The error text and stack go into mapLogFatCartao for this partner; nothing
					// is rethrown, so the loop goes on.
					this.preparaLogFatCartao(e, rsetParc.getBigDecimal("CODPARC"));
					e.printStackTrace();
				} finally {
					try {
						// The lock is released whether the partner was invoiced, skipped or
						// failed.
						if (lockHnd != null) {
							lockHnd.release();
						}

						// A separate transaction rewrites the log table: rows older than 60 days
						// are purged and every partner logged so far in this run is written again,
						// on each pass of the loop.
						hnd.execWithTX(new TXBlock() {
							public void doWithTx() throws Exception {
								removeLogAnterior();
								Iterator ite = mapLogFatCartao.entrySet().iterator();
								while ((ite.hasNext())) {
									Entry entry = (Entry) ite.next();

									// pegando chaves e valores
									BigDecimal codParc = (BigDecimal) entry.getKey();
									StringBuffer msg = (StringBuffer) entry.getValue();
									gravaLogFatCartao(codParc, msg.toString());
								}
							}
						});
					} catch (Exception e) {
						// A failing log write is only reported on the console and does not stop
						// the partner loop.
						System.out.println("Erro ao gravar tabela de log para forma\u00e7\u00e3o de fatura cart\u00e3o");
					}
				}
			}

			rsetParc.close();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Remove os logs de fatura com mais de 60 dias
	 * @throws Exception
	 */
	private void removeLogAnterior() throws Exception {
		// Age is measured against the database's SYSDATE, not the application clock.
		this.dwfFacade.removeByCriteria(new FinderWrapper("LogFaturaCartao", "this.DHFAT < SYSDATE - 60"));
	}

	/**
	 * Monta a mensagem de log a partir do erro ocorrido na geração da fatura do parceiro
	 * @param e
	 * @param codParc
	 * @throws Exception
	 */
	private void preparaLogFatCartao(Exception e, BigDecimal codParc) throws Exception {
		// Produces the message, or a fixed placeholder when it is null, followed by one stack
		// frame per line.
		StackTraceElement[] stackElement = e.getStackTrace();
		StringBuffer stackBuf = new StringBuffer();
		String message = e.getMessage();
		stackBuf.append(message == null ? "Sem mensagem de erro." : message).append("\n");
		
		for (int i = 0; i < stackElement.length; i++) {
			stackBuf.append(stackElement[i].toString()).append("\n");
		}
		
		addLogFatCartao(stackBuf.toString(), codParc);
	}

	/**
	 * Grava a mensagem de log do parceiro em LogFaturaCartao
	 * @param codParc
	 * @param mensagem
	 * @throws Exception
	 */
	private void gravaLogFatCartao(BigDecimal codParc, String mensagem) throws Exception {
		// Keeps one log row per partner: the row found by CODPARC is updated, otherwise a new one
		// is created; DHFAT is always the write time, so the 60-day purge counts from the latest
		// write.
		PersistentLocalEntity logFatCartaoEntity = null;
		DynamicVO logFatCartaoVO = null;
		Timestamp agora = new Timestamp(System.currentTimeMillis());

		FinderWrapper finder = new FinderWrapper("LogFaturaCartao", "this.CODPARC = ?", new Object[] { codParc });

		Collection<?> logFat = this.dwfFacade.findByDynamicFinder(finder);
		if (!logFat.isEmpty()) {
			logFatCartaoEntity = (PersistentLocalEntity) logFat.iterator().next();
			logFatCartaoVO = (DynamicVO) logFatCartaoEntity.getValueObject();
		} else {
			logFatCartaoVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("LogFaturaCartao");
		}

		logFatCartaoVO.setProperty("DHFAT", agora);
		logFatCartaoVO.setProperty("CODPARC", codParc);
		// ERROFAT receives the text as a char array.
		logFatCartaoVO.setProperty("ERROFAT", mensagem.toCharArray());

		if (logFatCartaoEntity != null) {
			logFatCartaoEntity.setValueObject((EntityVO) logFatCartaoVO);
		} else {
			logFatCartaoEntity = dwfFacade.createEntity("LogFaturaCartao", (EntityVO) logFatCartaoVO);
		}
	}

	/**
	 * Acumula a mensagem de log por parceiro, a mais recente primeiro
	 * @param msg
	 * @param codParc
	 */
	private void addLogFatCartao(String msg, BigDecimal codParc) {
		// The first error for a partner starts its buffer; later ones are put in front with a
		// separator line, so the newest message reads first.
		StringBuffer buf = (StringBuffer) this.mapLogFatCartao.get(codParc);
		if (buf == null) {
			buf = new StringBuffer(msg);
			this.mapLogFatCartao.put(codParc, buf);
		} else {
			buf.insert(0, msg + "\n***************\n");
		}
	}

	/**
	 * Each statement loads from an SQL resource next to this class and is flagged to reuse
	 * prepared statements across partners; faturasAbertas also calls this to get the credit
	 * statement.
	 */
	private void inicializaQueries(JdbcWrapper jdbc) throws Exception {
		queComprasCartao = new NativeSql(jdbc, getClass(), "GeradorFaturaCartaoHelper_queReceitaCompraCartao.sql");
		queComprasCartao.setReuseStatements(true);
		queBaixasFatAnterior = new NativeSql(jdbc, getClass(), "GeradorFaturaCartaoHelper_queReceitaBaixadaFaturaAnterior.sql");
		queBaixasFatAnterior.setReuseStatements(true);
		queResiduoFatAnterior = new NativeSql(jdbc, getClass(), "GeradorFaturaCartaoHelper_queReceitaEmAbertoResiduoFatura.sql");
		queResiduoFatAnterior.setReuseStatements(true);
		queCreditoCompensar = new NativeSql(jdbc, getClass(), "GeradorFaturaCartaoHelper_queDespesaEmAbertoCreditoACompensar.sql");
		queCreditoCompensar.setReuseStatements(true);
		queRenegociacao = new NativeSql(jdbc, getClass(), "GeradorFaturaCartaoHelper_queRenegociacao.sql");
		queRenegociacao.setReuseStatements(true);
		
		// The ${PARAM_NATRENEGFATC} placeholder in the renegotiation SQL becomes a CODNAT IN
		// filter built from the parameter text, or disappears when the parameter is unset.
		if(this.paramNaturezaRenegociacao != null){
			StringUtils.replaceString("${PARAM_NATRENEGFATC}",
					" (TGFFIN.CODNAT IN (" + this.paramNaturezaRenegociacao + ")) ", queRenegociacao.getSqlBuf(), true);
		}else{
			StringUtils.replaceString("${PARAM_NATRENEGFATC}",
					"", queRenegociacao.getSqlBuf(), true);
		}		

		queDadosCompras = new NativeSql(jdbc, getClass(), "GeradorFaturaCartaoHelper_queDadosCompras.sql");
		queDadosCompras.setReuseStatements(true);
		queDadosRenegociacao = new NativeSql(jdbc, getClass(), "GeradorFaturaCartaoHelper_queDadosRenegociacao.sql");
		queDadosRenegociacao.setReuseStatements(true);		
	}	

	/**
	 * Seta no contexto da sessão as propriedades do usuário logado, que por padrão não estão disponíveis neste contexto.
	 * @throws Exception
	 */
	private void setupContext() throws Exception {
		// The user row is read once per run for its company; CODEMP falls back to zero when empty.
		UsuarioVO usuVO = (UsuarioVO) ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[]{this.authInfo.getUserID()})).wrapInterface(UsuarioVO.class);
		JapeSessionContext.putProperty("usuario_logado", this.authInfo.getUserID());
		JapeSessionContext.putProperty("emp_usu_logado", BigDecimalUtil.getValueOrZero(usuVO.getCODEMP()));

		// Current time and today's date are fixed once per run in the session context, alongside
		// the user and authentication objects.
		JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
		JapeSessionContext.putProperty("usuarioVO", usuVO);
		JapeSessionContext.putProperty("authInfo", this.authInfo);
	}

	/**
	 * Verifica se há títulos para gerar a fatura
	 * @return
	 */
	private boolean temTitulosParaFatura() {
		// Credits and previous payments do not count, so a partner holding only those gets no
		// invoice even with a non-zero total.
		return !this.lstTitulosCompraCartao.isEmpty() || !this.lstTitulosResiduoFatura.isEmpty() || !this.lstTitulosJuro.isEmpty() || !this.lstTitulosMulta.isEmpty() || !lstTitulosRenegociacao.isEmpty();
	}

	/**
	 * Gera a fatura em si
	 * @throws Exception
	 */
	private void geraFaturaCartao() throws Exception {
		
		// Titles folded into the invoice by the renegotiation; payments of the previous invoice
		// (lstTitulosBxAnterior) are not renegotiated and only appear as P items below.
		Collection<BigDecimal> lstTitulosFatura = new ArrayList();
		lstTitulosFatura.addAll(this.lstTitulosCompraCartao);
		lstTitulosFatura.addAll(this.lstTitulosResiduoFatura);
		lstTitulosFatura.addAll(this.lstTitulosCredito);
		lstTitulosFatura.addAll(this.lstTitulosJuro);
		lstTitulosFatura.addAll(this.lstTitulosMulta);
		lstTitulosFatura.addAll(lstTitulosRenegociacao);
		
		Collection<PersistentLocalEntity> lstTitulosFaturaOrigem = new ArrayList();
		RenegociacaoHelper helper = new RenegociacaoHelper();
		helper.setCodigoUsuario(this.authInfo.getUserID());

		Iterator iteFatura = lstTitulosFatura.iterator();
		
		BigDecimal nuFin;
		while(iteFatura.hasNext()) {
			nuFin = (BigDecimal) iteFatura.next();
			// Entities are loaded in list order, and montaDadosRenegociacao clones the first one.
			PersistentLocalEntity financeiroEntity = this.dwfFacade.findEntityByPrimaryKey("Financeiro", nuFin);
			lstTitulosFaturaOrigem.add(financeiroEntity);
		}
		
		// The renegotiation folds every origin title into the one title built by
		// montaDadosRenegociacao; its first parcelled VO is then read for NUFIN to reload the
		// persistent entity that receives the final fields.
		DadosRenegociacao dadosRenegociacao = montaDadosRenegociacao(lstTitulosFaturaOrigem);
		helper.setDadosRenegociacao(dadosRenegociacao);
		helper.renegociar(lstTitulosFaturaOrigem);
		Collection<DynamicVO> c = dadosRenegociacao.getTitParcelados();
		DynamicVO finFatVO = (DynamicVO)c.iterator().next();
		PersistentLocalEntity financeiroEntity =  this.dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] {finFatVO.asBigDecimal("NUFIN") });		
		
		// The header is created from the new title, so its VLRTOTAL is the renegotiated total and
		// its DTREFERENCIA the new due date.
		BigDecimal nuFTC = incluiCabFaturaCartao(finFatVO);
		
		Iterator iteCompras = this.lstTitulosCompraCartao.iterator();
		while(iteCompras.hasNext()) {
			nuFin = (BigDecimal)iteCompras.next();
			this.incluiItemFaturaCartao(nuFTC, nuFin, "C");
		}

		Iterator iteBxAnterior = this.lstTitulosBxAnterior.iterator();
		while(iteBxAnterior.hasNext()) {
			nuFin = (BigDecimal) iteBxAnterior.next();
			this.incluiItemFaturaCartao(nuFTC, nuFin, "P");
		}

		Iterator iteResiduo = this.lstTitulosResiduoFatura.iterator();
		while(iteResiduo.hasNext()) {
			nuFin = (BigDecimal) iteResiduo.next();
			incluiItemFaturaCartao(nuFTC, nuFin, "S");
		}

		Iterator iteCredito = this.lstTitulosCredito.iterator();
		while(iteCredito.hasNext()) {
			nuFin = (BigDecimal) iteCredito.next();
			this.incluiItemFaturaCartao(nuFTC, nuFin, "D");
		}

		Iterator iteJuro = this.lstTitulosJuro.iterator();
		while(iteJuro.hasNext()) {
			nuFin = (BigDecimal) iteJuro.next();
			this.incluiItemFaturaCartao(nuFTC, nuFin, "J");
		}

		Iterator iteMulta = this.lstTitulosMulta.iterator();
		while(iteMulta.hasNext()) {
			nuFin = (BigDecimal) iteMulta.next();
			this.incluiItemFaturaCartao(nuFTC, nuFin, "M");
		}

		Iterator iteRenegociacao = this.lstTitulosRenegociacao.iterator();
		while(iteRenegociacao.hasNext()) {
			nuFin = (BigDecimal) iteRenegociacao.next();
			this.incluiItemFaturaCartao(nuFTC, nuFin, "R");
		}

		// The invoice title itself is recorded as item F; removeItemFatura deletes exactly this
		// item when an invoice is undone.
		this.incluiItemFaturaCartao(nuFTC, finFatVO.asBigDecimal("NUFIN"), "F");
		finFatVO.setProperty("NUFTC", nuFTC);
		finFatVO.setProperty("HISTORICO", "Fatura de Cart\u00e3o nro: " + nuFTC);
		
		// A positive total gets a boleto (nosso número, digitable line, barcode). A zero or
		// negative total gets no boleto; with mgefin.aceita.valor.baixa.igual.zero on it is
		// settled at once with VLRBAIXA zero and a bank movement, otherwise it stays open.
		if (finFatVO.asDouble("VLRDESDOB")>0) {
			this.preparaBoleto(finFatVO);
		} else if (paramAceitaValorBaixaIgualZero) {
				BigDecimal nuBco = this.incluirMovimentoBancario(finFatVO);
				finFatVO.setProperty("VLRBAIXA", BigDecimalUtil.ZERO_VALUE);
				finFatVO.setProperty("CODUSUBAIXA", this.codUsuLogado);
				finFatVO.setProperty("DHBAIXA", new Timestamp(TimeUtils.getToday()));
				finFatVO.setProperty("CODTIPOPERBAIXA", this.paramTipoOperacaoBaixaFatura);
				finFatVO.setProperty("DHTIPOPERBAIXA", this.topVOBxFatura.asTimestamp("DHALTER"));
				finFatVO.setProperty("NUBCO", nuBco);
			}
		
		// One update writes the boleto or settlement fields together with NUFTC and HISTORICO.
		financeiroEntity.setValueObject((EntityVO)finFatVO);
		
		// Same key shape as selecionaFaturasArqGrafica, so both feed geraArquivoFaturasGrafica; a
		// null city or CEP becomes empty, giving e.g. ":01234000:57".
		String chaveFatura = "";
		String cidadeParc = finFatVO.asString("Parceiro.Cidade.NOMECID") == null?"":finFatVO.asString("Parceiro.Cidade.NOMECID").trim();
		String cepParc = finFatVO.asString("Parceiro.CEP") == null?"":finFatVO.asString("Parceiro.CEP").trim();
		chaveFatura = cidadeParc + ":" + cepParc + ":" + nuFTC; 
		this.mapFaturasGeradas.put(chaveFatura, nuFTC);
		
	}

	/**
	 * Settles through the baixa account with ORIGMOV F, unconciliated, dated today without time.
	 * VLRLANC copies VLRDESDOB, which in its one caller is not positive. NUMDOC is set only when
	 * NUMNOTA is non-zero. Returns the NUBCO generated on creation.
	 */
	private BigDecimal incluirMovimentoBancario(DynamicVO finVO) throws Exception {
		Timestamp dataHora = new Timestamp(System.currentTimeMillis());
		DynamicVO movBancoVO = (DynamicVO)this.dwfFacade.getDefaultValueObjectInstance("MovimentoBancario");
		movBancoVO.setProperty("DTLANC", TimeUtils.clearTime(dataHora));
		movBancoVO.setProperty("HISTORICO", paramHistoricoBaixaFatura);
		movBancoVO.setProperty("CONCILIADO", "N");
		movBancoVO.setProperty("CODTIPOPER", this.paramTipoOperacaoBaixaFatura);
		movBancoVO.setProperty("DHTIPOPER", this.topVOBxFatura.asTimestamp("DHALTER"));
		movBancoVO.setProperty("CODUSU", this.codUsuLogado);
		movBancoVO.setProperty("ORIGMOV", "F");
		movBancoVO.setProperty("CODLANC", paramLancamentoBaixaFatura);
		movBancoVO.setProperty("CODCTABCOINT", contaBancariaBxVO.asBigDecimal("CODCTABCOINT"));
		movBancoVO.setProperty("VLRLANC", finVO.asBigDecimal("VLRDESDOB"));
		movBancoVO.setProperty("RECDESP", finVO.asBigDecimal("RECDESP"));
		if (finVO.asInt("NUMNOTA") != 0) {
			movBancoVO.setProperty("NUMDOC", finVO.asBigDecimal("NUMNOTA"));
		}
		movBancoVO.setProperty("PREDATA", TimeUtils.clearTime(dataHora));
		
		PersistentLocalEntity movBancarioEntity = dwfFacade.createEntity("MovimentoBancario", (EntityVO)movBancoVO);
		movBancoVO = (DynamicVO)movBancarioEntity.getValueObject();
		return movBancoVO.asBigDecimal("NUBCO");
	}

	/**
	 * Fills the boleto fields of the invoice title in place for the caller to persist; the shared
	 * Boleto object is filled by calcularNossoNumero first and by calcularLinDigitavelCodBarra
	 * afterwards.
	 */
	private void preparaBoleto(DynamicVO renegVO) throws Exception {
		BoletoHelper.Boleto boleto = new BoletoHelper.Boleto();
		BoletoHelper.InfoBoleto infoBoleto = new BoletoHelper.InfoBoleto();
		infoBoleto.setContaBancariaVO(this.contaBancariaVO);
		infoBoleto.setFinVO(renegVO);
		infoBoleto.setCodParc(renegVO.asInt("CODPARC"));
		infoBoleto.setFilaImpressaoVO(ImpressaoUtils.getFilaImpressao(this.dwfFacade));
		infoBoleto.setContraApresentacao(true);
		BoletoHelper.calcularNossoNumero(this.dwfFacade, infoBoleto, boleto);
		renegVO.setProperty("NOSSONUM", boleto.getNossoNumero());
		BoletoHelper.calcularLinDigitavelCodBarra(infoBoleto, boleto);
		renegVO.setProperty("LINHADIGITAVEL", boleto.getLinhaDigitavel());
		renegVO.setProperty("CODIGOBARRA", boleto.getCodBarra());		
	}	

	/**
	 * The new title is a clone of the first origin title with keys, settlement, discount, fine,
	 * interest, note and boleto fields cleared and due date, accounts, nature, project, cost
	 * center, title type and operation set from the invoice parameters; VLRDESDOB and VLRFATCARTAO
	 * take vlrFatura. Each origin title is listed with two zero amounts.
	 */
	private DadosRenegociacao montaDadosRenegociacao(Collection<PersistentLocalEntity> titulosOrigem) throws Exception {
		DadosRenegociacao dadosRenegociacao = new DadosRenegociacao();
		dadosRenegociacao.setNureneg(BigDecimal.ZERO);
		dadosRenegociacao.setDescontoMultasJuros(2);
		dadosRenegociacao.setManterNossoNumero(false);
		dadosRenegociacao.setRenegContatoDif(false);
		dadosRenegociacao.setAtualizaMetas(false);
		dadosRenegociacao.setCopiarRateio(true);
		
		// Fields not overwritten below, such as CODPARC and CODEMP, come from whichever title is
		// first in geraFaturaCartao's order: purchases, residue, credits, interest, fine,
		// renegotiation. The collection is never empty because temTitulosParaFatura was checked
		// first.
		DynamicVO tituloOrigemVO =  (DynamicVO)((PersistentLocalEntity)titulosOrigem.iterator().next()).getValueObject();
		DynamicVO tituloGeradoVO = tituloOrigemVO.buildClone();
		tituloGeradoVO.setPrimaryKey(null);
		tituloGeradoVO.setProperty("NUFIN", null);
		tituloGeradoVO.setProperty("DHBAIXA", null);
		tituloGeradoVO.setProperty("CODTIPOPERBAIXA", null);
		tituloGeradoVO.setProperty("DHTIPOPERBAIXA", null);
		tituloGeradoVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
		tituloGeradoVO.setProperty("VLRDESC", BigDecimal.ZERO);
		tituloGeradoVO.setProperty("VLRMULTA", BigDecimal.ZERO);
		tituloGeradoVO.setProperty("VLRJURO", BigDecimal.ZERO);
		tituloGeradoVO.setProperty("NUNOTA", null);
		tituloGeradoVO.setProperty("NUCCR", null);
		tituloGeradoVO.setProperty("NUFTC", null);
		tituloGeradoVO.setProperty("DHMOV", TimeUtils.getNow());
		tituloGeradoVO.setProperty("DTNEG", new Timestamp(TimeUtils.getToday()));
		tituloGeradoVO.setProperty("DTVENC", this.dataFutura.dtVcto);
		tituloGeradoVO.setProperty("CODBCO", this.contaBancariaVO.asBigDecimal("CODBCO"));
		tituloGeradoVO.setProperty("CODCTABCOINT", this.paramCtaBancariaBoletoFaturaCartao);
		tituloGeradoVO.setProperty("CODNAT", this.paramNaturezaFatura);
		tituloGeradoVO.setProperty("CODPROJ", this.paramProjetoFatura);
		tituloGeradoVO.setProperty("CODCENCUS", this.paramCentroResultadoFatura);
		tituloGeradoVO.setProperty("CODTIPTIT", this.paramTipoTituloFatura);
		tituloGeradoVO.setProperty("CODTIPOPER", this.paramTipoOperacaoFatura);
		tituloGeradoVO.setProperty("DHTIPOPER", this.topVOFatura.asTimestamp("DHALTER"));
		tituloGeradoVO.setProperty("NOSSONUM", null);
		tituloGeradoVO.setProperty("CODBARRA", null);
		tituloGeradoVO.setProperty("CODIGOBARRA", null);
		tituloGeradoVO.setProperty("LINHADIGITAVEL", null);
		tituloGeradoVO.setProperty("VLRDESDOB", this.vlrFatura);
		tituloGeradoVO.setProperty("VLRFATCARTAO", this.vlrFatura);
		tituloGeradoVO.setProperty("NURENEG", null);
		tituloGeradoVO.setProperty("RECDESP", RECEITA);
		tituloGeradoVO.setProperty("CODUSU", this.codUsuLogado);
		dadosRenegociacao.addTitParcelado(tituloGeradoVO);		
		
		Iterator iteOrigem = titulosOrigem.iterator();
		DynamicVO financeiroVO;
		BigDecimal nufin;
		while (iteOrigem.hasNext()) {
			PersistentLocalEntity financeiroEntity = (PersistentLocalEntity)iteOrigem.next();
			financeiroVO = (DynamicVO)financeiroEntity.getValueObject();
			nufin = financeiroVO.asBigDecimal("NUFIN");	
			dadosRenegociacao.addTitOriginal(new DadosRenegociacao.Financeiro(nufin, BigDecimal.ZERO, BigDecimal.ZERO));
		}
		return dadosRenegociacao;
	}

	/**
	 * Seleciona o resíduo em aberto das faturas anteriores, incluindo multa e juro sobre o atraso
	 */
	private void selecionaReceitaResiduoFatura(BigDecimal codParc) throws Exception {
		// Each non-zero unpaid row of a previous invoice joins the invoice at its VLRDESDOB. When
		// the new due date is after the base date (last payment if any, else the row's DTVENC),
		// interest is charged on VLRDESDOB for those days, and a fine on VLRFATCARTAO only when no
		// payment was found. Example: 0.5% per day, balance 200, 10 days: 200 × 5 / 100 = 10.00.
		int diasAtraso;
		Timestamp dtBaseCalcJur;
		this.lstTitulosResiduoFatura.clear();
		this.queResiduoFatAnterior.setNamedParameter("DATACORTE", configProcessaFatura.dtCorte);
		this.queResiduoFatAnterior.setNamedParameter("CODPARC", codParc);

		ResultSet rset = this.queResiduoFatAnterior.executeQuery();

		while (rset.next()) {
			// Zero-value rows are skipped entirely: neither charged nor listed.
			if (rset.getDouble("VLRDESDOB")==0) continue;
			/**
			 * Incluir um juro sobre as faturas em atraso
			 */
			dtBaseCalcJur = (this.dtUltBaixa != null ? this.dtUltBaixa : rset.getTimestamp("DTVENC"));
			diasAtraso = TimeUtils.getDifference(this.dataFutura.dtVcto, dtBaseCalcJur, false);
			if (diasAtraso>0) {
				/*
				 * Incluir multa
				 */
				if (this.dtUltBaixa==null) {
					incluiMulta(rset.getBigDecimal("CODPARC"), rset.getBigDecimal("CODEMP"), rset.getBigDecimal("VLRFATCARTAO"));
				}
				calculaJuroAtraso(rset.getBigDecimal("CODPARC"), rset.getBigDecimal("CODEMP"), rset.getBigDecimal("VLRDESDOB"), diasAtraso);
			}

			lstTitulosResiduoFatura.add(rset.getBigDecimal("NUFIN"));
			addVlrFatura(rset.getBigDecimal("VLRDESDOB"));
		}

		rset.close();
	}

	/**
	 * Seleção das baixas da fatura anterior, sobre as quais é calculado o juro
	 */
	private void selecionaReceitaBxFatAnterior(BigDecimal codParc) throws Exception {
		// Walks the previous invoice's payments in result order. Interest runs from the previous
		// reference date (first the due date, then each DHBAIXA) to this payment, and applies only
		// when that gap is positive and more than one business day passed since the due date.
		// Before any on-time payment the base is the invoice value, then the unpaid remainder;
		// after an on-time payment, each late payment is charged on its own amount.
		boolean pagamentoParcialEmDia = false;		
		lstTitulosBxAnterior.clear();
		queBaixasFatAnterior.setNamedParameter("DATACORTE", configProcessaFatura.dtCorte);
		queBaixasFatAnterior.setNamedParameter("CODPARC", codParc);

		ResultSet rset = queBaixasFatAnterior.executeQuery();
		dtUltBaixa = null;
		
		if (rset.next()) {
			// Invoice value, starting date and company come from the first row only, and the fine
			// uses that value.
			BigDecimal vlrBaseCalc = rset.getBigDecimal("VLRFATCARTAO");
			double vlrFatCartao = rset.getDouble("VLRFATCARTAO");
			Timestamp dtBaseCalc = rset.getTimestamp("DTVENC");
			BigDecimal codEmp = rset.getBigDecimal("CODEMP");
			double totalPgtoEmDia = 0;
			double totalPago = 0;

			do {
				// continue inside a do-while jumps to the rset.next() test, so zero rows are
				// skipped without moving dtBaseCalc, dtUltBaixa or the list.
				if (rset.getDouble("VLRDESDOB")==0) continue;

				int diasUteis = FeriadoUtil.getDiasUteis(rset.getTimestamp("DTVENC"), rset.getTimestamp("DHBAIXA"));
				int diasAtraso = TimeUtils.getDifference(rset.getTimestamp("DHBAIXA"), dtBaseCalc, false);
				totalPago += rset.getDouble("VLRDESDOB");

				/**
				 * Incluir um juro para o valor das baixas
				 */
				if ((diasAtraso>0) && (diasUteis>1)) {
					if (pagamentoParcialEmDia) {
						vlrBaseCalc = rset.getBigDecimal("VLRDESDOB");
					}
					
					// Example: invoice 1000, first payment 400 made 5 days late at 0.5% per day
					// gives 1000 × 2.5 / 100 = 25.00; the next late payment is charged on 1000 −
					// 400 = 600.
					calculaJuroAtraso(rset.getBigDecimal("CODPARC"), rset.getBigDecimal("CODEMP"), vlrBaseCalc, diasAtraso);
					//saldo a ser pago, base do juro da próxima baixa
					vlrBaseCalc = BigDecimal.valueOf(BigDecimalUtil.getRoundedDouble(vlrFatCartao - totalPago,2) );
				}else {					
					// On-time payments add VLRBAIXA, while totalPago above adds VLRDESDOB.
					totalPgtoEmDia += rset.getDouble("VLRBAIXA");
					pagamentoParcialEmDia = true;
				}
				
				dtBaseCalc = rset.getTimestamp("DHBAIXA");
				lstTitulosBxAnterior.add(rset.getBigDecimal("NUFIN"));
				dtUltBaixa = rset.getTimestamp("DHBAIXA");
			} while (rset.next());

			//multa sobre a fatura anterior quando não houve pagamento em dia ou ele ficou abaixo do mínimo
			if ((totalPgtoEmDia <= 0) || pagtoAbaixoMin(totalPgtoEmDia, vlrFatCartao)) {
				incluiMulta(codParc, codEmp, BigDecimal.valueOf(vlrFatCartao));
			}
		}

		rset.close();
	}

	/**
	 * Both sides are rounded to cents before comparing. Example: invoice 1000 at 15% gives 150.00;
	 * a payment of 149.999 rounds to 150.00 and is not below.
	 */
	private boolean pagtoAbaixoMin(double vlrBaixa, double vlrFatCartao) {
		double pagtoMin = vlrFatCartao * this.paramPercentualPagamentoMinimoCartao / 100.0D;
		return BigDecimalUtil.getRoundedDouble(vlrBaixa, 2) < BigDecimalUtil.getRoundedDouble(pagtoMin, 2);
	}

	/**
	 * Incluir multa sobre os valores da fatura anterior, uma única vez por fatura
	 */
	private void incluiMulta(BigDecimal codParc, BigDecimal codEmp, BigDecimal vlrBase) throws Exception {
		// Second and later calls for the same partner do nothing, whichever selection method makes
		// them.
		if (multaGerada) return;
		
		// Example: base 1000 at 2% gives 20.00. The amount enters the invoice total now, but the
		// title is only created in the transaction and only when positive.
		BigDecimal vlrMulta = BigDecimalUtil.getRounded(vlrBase.multiply(paramPercentualMultaCartao).divide(BigDecimalUtil.CEM_VALUE), 2);
		addVlrFatura(vlrMulta);
		final TituloFinanceiro finMulta = new TituloFinanceiro();
		finMulta.codBco = contaBancariaVO.asBigDecimal("CODBCO");
		finMulta.codCtaBcoInt = paramCtaBancariaBoletoFaturaCartao;
		finMulta.codCenCus = paramCentroResultadoMulta;
		finMulta.codTipTit = paramTipoTituloMulta;
		finMulta.codNat = paramNaturezaMulta;
		finMulta.codProj = paramProjetoMulta;
		finMulta.recDesp = RECEITA;
		finMulta.codParc = codParc;
		finMulta.vlrDesdob = vlrMulta;
		finMulta.codEmp = codEmp;
		finMulta.codTipoPer = paramTipoOperacaoMulta;
		finMulta.dhTipoPer = topVOMulta.asTimestamp("DHALTER");
		
		this.execLaterOnTX.add(new Runnable() {
			public void run() {
				try {
					if (finMulta.vlrDesdob.doubleValue() > 0.0D) {
						lstTitulosMulta.add(incluiFinanceiro(finMulta));
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		
		multaGerada = true;
	}

	private void calculaJuroAtraso(BigDecimal codParc, BigDecimal codEmp, BigDecimal vlrBase, int diasAtraso) throws Exception {
		// Daily rate times days, applied to the base and rounded to cents: 0.5 × 10 = 5%, so 200
		// gives 10.00; the amount is added to the total immediately.
		BigDecimal percJuroAtraso = this.paramPercentualJuroDiaCartao.multiply(new BigDecimal(diasAtraso));
		BigDecimal vlrJuroAtraso = BigDecimalUtil.getRounded(vlrBase.multiply(percJuroAtraso).divide(BigDecimalUtil.CEM_VALUE), 2);
		this.addVlrFatura(vlrJuroAtraso);
		// The first late amount creates the title with that call's partner and company; later
		// calls only add to its value.
		if (finJuro==null) {
			finJuro = new TituloFinanceiro();
			finJuro.codBco = this.contaBancariaVO.asBigDecimal("CODBCO");
			finJuro.codCtaBcoInt = this.paramCtaBancariaBoletoFaturaCartao;
			finJuro.codCenCus = this.paramCentroResultadoJuro;
			finJuro.codTipTit = this.paramTipoTituloJuro;
			finJuro.codNat = this.paramNaturezaJuro;
			finJuro.codProj = this.paramProjetoJuro;
			finJuro.recDesp =  RECEITA;
			finJuro.codParc = codParc;
			finJuro.vlrDesdob = vlrJuroAtraso;
			finJuro.codEmp = codEmp;
			finJuro.codTipoPer = this.paramTipoOperacaoJuro;
		    finJuro.dhTipoPer = this.topVOJuro.asTimestamp("DHALTER");
		} else {
			finJuro.vlrDesdob = finJuro.vlrDesdob.add(vlrJuroAtraso);
		}
	}

	/**
	 * The title is created inside the partner transaction only if the accumulated value is
	 * positive; failures are wrapped in IllegalStateException so the Runnable can throw them.
	 */
	private void incluiJuroAtraso(final TituloFinanceiro finJuro) throws Exception {
		this.execLaterOnTX.add(new Runnable() {
			public void run() {
				try {
					if (finJuro.vlrDesdob.doubleValue() > 0.0D) {
						lstTitulosJuro.add(incluiFinanceiro(finJuro));
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	/**
	 * Seleção das compras
	 * @throws Exception
	 */
	private void selecionaReceitaCompraCartao(BigDecimal codParc) throws Exception {
		// Zero-value purchases are skipped; every other row joins the list and the total at its
		// VLRDESDOB.
		lstTitulosCompraCartao.clear();		
		queComprasCartao.setNamedParameter("DATACORTE", configProcessaFatura.dtCorte);
		queComprasCartao.setNamedParameter("CODPARC", codParc);

		ResultSet rset = queComprasCartao.executeQuery();
		while (rset.next()) {
			if (rset.getDouble("VLRDESDOB")==0) continue;
			lstTitulosCompraCartao.add(rset.getBigDecimal("NUFIN"));
			addVlrFatura(rset.getBigDecimal("VLRDESDOB"));
		}

		rset.close();
	}

	/**
	 * Compensa os créditos do parceiro no valor da fatura
	 * @throws Exception
	 */
	private void selecionaCreditoACompensar(BigDecimal codParc) throws Exception {
		// Credits only reduce a positive total; with nothing owed no credit is touched and the
		// list stays empty.
		lstTitulosCredito.clear();
		if (vlrFatura.doubleValue() <= 0) return;

		queCreditoCompensar.setNamedParameter("CODPARC", codParc);
		ResultSet rset = queCreditoCompensar.executeQuery();
		double vlrDesdob;
		double vlrCompNestaFatura = 0;
		// Snapshot of the total before any credit; the sum of credits taken may not exceed it.
		double vlrFaturaInicial = vlrFatura.doubleValue();
		while (rset.next()) {
			if (vlrFatura.doubleValue() <= 0) break;
			vlrDesdob = rset.getDouble("VLRDESDOB");
			// Example: total 300, credits 100 and 250. The 100 is taken whole; 100 + 250 exceeds
			// 300, so 200 is split off: a clone of the 250 title with VLRDESDOB 200 joins the
			// invoice and the original keeps 50. The total ends at 0.
			if ((vlrCompNestaFatura + vlrDesdob) <= vlrFaturaInicial) {
				lstTitulosCredito.add(rset.getBigDecimal("NUFIN"));
				addVlrFatura(rset.getBigDecimal("VLRDESDOB").negate());
				vlrCompNestaFatura += rset.getDouble("VLRDESDOB");
			} else {
				final BigDecimal residuoACompensar = BigDecimal.valueOf(vlrFaturaInicial - vlrCompNestaFatura);
				addVlrFatura(residuoACompensar.negate());
				// The entity is loaded now but changed in the queued runnable, so the split
				// happens in the partner's transaction after the clone is created.
				final PersistentLocalEntity finEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", rset.getBigDecimal("NUFIN"));
				
				this.execLaterOnTX.add(new Runnable() {
					public void run() {
						try {
							DynamicVO finVOOrig = (DynamicVO) finEntity.getValueObject();
							DynamicVO finVOComp = finVOOrig.buildClone();
							finVOComp.setPrimaryKey(null);
							finVOComp.setProperty("NUFIN", null);
							finVOComp.setProperty("VLRDESDOB", residuoACompensar);
							finVOComp = (DynamicVO)dwfFacade.createEntity("Financeiro", (EntityVO) finVOComp).getValueObject();
							lstTitulosCredito.add(finVOComp.asBigDecimal("NUFIN"));
							finVOOrig.setProperty("VLRDESDOB", finVOOrig.asBigDecimal("VLRDESDOB").subtract(residuoACompensar));
							finEntity.setValueObject((EntityVO)finVOOrig);
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
					}
				});
				// At most one credit is split per invoice; later credit rows are left untouched.
				break;
			}
		}

		rset.close();
	}

	/**
	 * Seleciona os títulos de renegociação
	 */
	private void selecionaReceitaRenegociacao(BigDecimal codParc) throws Exception {
		// Unlike the other selections, zero-value rows are not skipped here.
		lstTitulosRenegociacao.clear();
		queRenegociacao.setNamedParameter("CODPARC", codParc);
		queRenegociacao.setNamedParameter("DATACORTE", this.configProcessaFatura.dtCorte);
		ResultSet rset = queRenegociacao.executeQuery();
		while (rset.next()) {
			lstTitulosRenegociacao.add(rset.getBigDecimal("NUFIN"));
			addVlrFatura(rset.getBigDecimal("VLRDESDOB"));
		}

		rset.close();		
	}

	/**
	 * Builds a fresh Financeiro from the holder, with the current user, NUMNOTA zero, PROVISAO N,
	 * ORIGEM F, today as DTNEG and the new due date, and returns the NUFIN generated on creation.
	 */
	private BigDecimal incluiFinanceiro(TituloFinanceiro fin) throws Exception {
		PersistentLocalEntity persistentFinanceiro = null;
		DynamicVO newFinVO = (DynamicVO)this.dwfFacade.getDefaultValueObjectInstance("Financeiro");
		newFinVO.setPrimaryKey(null);
		newFinVO.clearReferences();
		newFinVO.setProperty("NUFIN", null);
		newFinVO.setProperty("RECDESP", fin.recDesp);
		newFinVO.setProperty("CODPARC", fin.codParc);
		newFinVO.setProperty("CODCTABCOINT", fin.codCtaBcoInt);
		newFinVO.setProperty("CODNAT", fin.codNat);
		newFinVO.setProperty("CODPROJ", fin.codProj);
		newFinVO.setProperty("CODCENCUS", fin.codCenCus);
		newFinVO.setProperty("CODBCO", fin.codBco);
		newFinVO.setProperty("CODTIPTIT", fin.codTipTit);
		newFinVO.setProperty("VLRDESDOB", fin.vlrDesdob);
		newFinVO.setProperty("CODUSU", this.codUsuLogado);
		newFinVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		newFinVO.setProperty("PROVISAO", "N");
		newFinVO.setProperty("ORIGEM", "F");
		newFinVO.setProperty("DTVENC", this.dataFutura.dtVcto);
		newFinVO.setProperty("CODEMP", fin.codEmp);
		newFinVO.setProperty("DTNEG", new Timestamp(TimeUtils.getToday()));
		newFinVO.setProperty("CODTIPOPER", fin.codTipoPer);
		newFinVO.setProperty("DHTIPOPER", fin.dhTipoPer);
		newFinVO.setProperty("NUCCR", null);
		persistentFinanceiro = this.dwfFacade.createEntity("Financeiro", (EntityVO)newFinVO);
		newFinVO = (DynamicVO)persistentFinanceiro.getValueObject();
		return newFinVO.asBigDecimal("NUFIN");
	}

	/**
	 * Inclui o cabeçalho da fatura
	 */
	
	private BigDecimal incluiCabFaturaCartao(DynamicVO finFatVO) throws Exception {
		// Creates the header with the partner, renegotiation number, due date as DTREFERENCIA, the
		// run's cut date as DTFECHAMENTO and the title value as total; returns the generated
		// NUFTC.
		PersistentLocalEntity persistentFatCart = null;
		DynamicVO fatCartaoVO = (DynamicVO)this.dwfFacade.getDefaultValueObjectInstance("FaturaCartao");
		fatCartaoVO.setPrimaryKey(null);
		fatCartaoVO.clearReferences();
		fatCartaoVO.setProperty("NUFTC", null);
		fatCartaoVO.setProperty("CODPARC", finFatVO.asBigDecimal("CODPARC"));
		fatCartaoVO.setProperty("NURENEG", finFatVO.asBigDecimal("NURENEG"));
		fatCartaoVO.setProperty("DTREFERENCIA", finFatVO.asTimestamp("DTVENC"));
		fatCartaoVO.setProperty("DTFECHAMENTO", this.configProcessaFatura.dtCorte);
		fatCartaoVO.setProperty("VLRTOTAL", finFatVO.asBigDecimal("VLRDESDOB"));
		persistentFatCart = this.dwfFacade.createEntity("FaturaCartao", (EntityVO)fatCartaoVO);
		fatCartaoVO = (DynamicVO)persistentFatCart.getValueObject();
		return fatCartaoVO.asBigDecimal("NUFTC");
	}

	
	/**
	 * Inclui ou atualiza um item da fatura
	 */

	private void incluiItemFaturaCartao(BigDecimal nuFTC, BigDecimal nuFin, String tipo) throws Exception {
		// Upsert keyed by (NUFTC, NUFIN): a FinderException from the lookup means the item is new.
		// VLRTOTITEM copies the title's current VLRDESDOB, so a split credit shows only its split
		// part.
		PersistentLocalEntity itemFaturaCartaoEntity = null;
		DynamicVO itemFaturaCartaoVO = null;
		DynamicVO finVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{nuFin});

		try {
			itemFaturaCartaoEntity = this.dwfFacade.findEntityByPrimaryKey("ItemFaturaCartao", new Object[]{nuFTC, nuFin});
			itemFaturaCartaoVO = (DynamicVO)itemFaturaCartaoEntity.getValueObject();
		} catch (FinderException e) {
			itemFaturaCartaoVO = (DynamicVO)this.dwfFacade.getDefaultValueObjectInstance("ItemFaturaCartao");
			itemFaturaCartaoVO.setProperty("NUFTC", nuFTC);
			itemFaturaCartaoVO.setProperty("NUFIN", nuFin);
		}

		itemFaturaCartaoVO.setProperty("TIPO", tipo);
		itemFaturaCartaoVO.setProperty("VLRTOTITEM", finVO.asBigDecimal("VLRDESDOB"));
		
		// Purchases also get installment and merchant, renegotiations only the installment; other
		// types get neither.
		if(GeradorFaturaCartaoHelper.COMPRA.equals(tipo)) {
			this.setDadosCompras(nuFin, itemFaturaCartaoVO);
		}else if(GeradorFaturaCartaoHelper.RENEGOCIACAO.equals(tipo)) {
			this.setDadosRenegociacao(nuFin, itemFaturaCartaoVO);
		}		
		
		if (itemFaturaCartaoEntity != null) {
			itemFaturaCartaoEntity.setValueObject((EntityVO)itemFaturaCartaoVO);
		} else {
			itemFaturaCartaoEntity = this.dwfFacade.createEntity("ItemFaturaCartao", (EntityVO)itemFaturaCartaoVO);
		}
	}
	
    /**
     * Seleciona as faturas do período para o arquivo da gráfica
     * @throws Exception
     */
    public void selecionaFaturasArqGrafica() throws Exception {
		// Loads into mapFaturasGeradas, under the CITY:CEP:NUFTC key geraFaturaCartao uses, the
		// invoices the selection SQL returns between dtIniSelFatArquivo and dtFimSelFatArquivo, so
		// files can be rebuilt without generating invoices; existing entries are kept.
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql sqlSelecionaFaturas = new NativeSql(jdbc);
			sqlSelecionaFaturas.setReuseStatements(true);
			sqlSelecionaFaturas.loadSql(GeradorFaturaCartaoHelper.class, "GeradorFaturaCartaoHelper_queSelecionaFaturasArqGrafica.sql");
			sqlSelecionaFaturas.setNamedParameter("DTINI", this.configProcessaFatura.dtIniSelFatArquivo);
			sqlSelecionaFaturas.setNamedParameter("DTFIM", this.configProcessaFatura.dtFimSelFatArquivo);			
			ResultSet rsSelecionaFaturas = sqlSelecionaFaturas.executeQuery();
			
			while (rsSelecionaFaturas.next()) {
				String key = StringUtils.getNullAsEmpty(rsSelecionaFaturas.getString("NOMECID")).trim() + ":" + StringUtils.getNullAsEmpty(rsSelecionaFaturas.getString("CEP")).trim() + ":" + rsSelecionaFaturas.getBigDecimal("NUFTC");
				this.mapFaturasGeradas.put(key, rsSelecionaFaturas.getBigDecimal("NUFTC"));
			}
			
			rsSelecionaFaturas.close();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}    	
    }    
	
	/**
	 * Gerar um arquivo para impressão da fatura/boleto
	 */
	public File geraArquivoFaturasGrafica() throws Exception {
		// Returns null when mapFaturasGeradas is empty. Per file: a 00 header before its first
		// invoice; per invoice 01 client, 02 message, 03 card, 04 holder with 05 spend lines,
		// further 04 and 05 groups for additional holders, then 06 boleto. Returns the zip of all
		// files.
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;	
		Map arquivosImpressao = new HashMap();
		BufferedWriter bufWriteArquivo = null;
		
	    try {
	        if (this.mapFaturasGeradas.size() == 0) {
	            return null;
	        }

	        hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql sqlBoletoFaturas = new NativeSql(jdbc);
			sqlBoletoFaturas.setReuseStatements(true);
			sqlBoletoFaturas.loadSql(GeradorFaturaCartaoHelper.class, "GeradorFaturaCartaoHelper_queBoletoFaturas.sql");
			
			NativeSql sqlCartao = new NativeSql(jdbc);
			sqlCartao.setReuseStatements(true);
			sqlCartao.loadSql(GeradorFaturaCartaoHelper.class, "GeradorFaturaCartaoHelper_queCartao.sql");
			
			NativeSql sqlPortador = new NativeSql(jdbc);
			sqlPortador.setReuseStatements(true);
			sqlPortador.loadSql(GeradorFaturaCartaoHelper.class, "GeradorFaturaCartaoHelper_quePortadorTitular.sql");			
			
			NativeSql sqlHistoricoGastos = new NativeSql(jdbc);
			sqlHistoricoGastos.loadSql(GeradorFaturaCartaoHelper.class, "GeradorFaturaCartaoHelper_queHistoricoGastos.sql");
			
			NativeSql sqlHistoricoAdicional = new NativeSql(jdbc);
			sqlHistoricoAdicional.loadSql(GeradorFaturaCartaoHelper.class, "GeradorFaturaCartaoHelper_queHistoricoAdicionais.sql");
				
	        String cidadeAnterior = "";
	        boolean criaHeader = false;
			//Número de lote, para agrupar os boletos de fatura para a gráfica
			final FinalWrapper nroLote = new FinalWrapper();
			
			//Gera o número do lote em transação
			hnd.execWithTX(new TXBlock() {
				public void doWithTx() throws Exception {
					nroLote.setWrapperReference(getNroLoteArqImpressao());
				}
			});			
	        
	        Iterator ite = this.mapFaturasGeradas.entrySet().iterator();
	        while ( ite.hasNext()) {
	    		Entry entry = (Entry)ite.next();
	
	    		//pegando chaves e valores
	    		String chaveFaturasGeradas = (String)entry.getKey();
	    		BigDecimal nuftc = (BigDecimal)entry.getValue();
	    		
	    		// City part of the key, upper-cased; a change of city closes the current file and
	    		// opens the next, relying on the sorted key order.
	    		String cidadeAtual = ((String)chaveFaturasGeradas.substring(0,chaveFaturasGeradas.indexOf(':'))).toUpperCase();
	    	
	    		StringBuffer bufcedente = new StringBuffer(); //00
	    		StringBuffer bufcliente = new StringBuffer(); //01
	    		StringBuffer bufcartao = new StringBuffer(); //03
	    		StringBuffer bufboleto = new StringBuffer(); //06
	    		
	    		StringBuffer bufportador = new StringBuffer(); //04
	    		StringBuffer bufmensagem = new StringBuffer(); //02
	    		StringBuffer bufhistoricogastos = new StringBuffer(); //05
	    		
	    		if (!cidadeAtual.equals(cidadeAnterior)) {
	                if (bufWriteArquivo != null) {
	                    bufWriteArquivo.flush();
	                    bufWriteArquivo.close();
					}
	                
	                // Name pattern FAT_<lot>_<yyyyMMddHHmmss>_CREDPAR_<CITY>; createTempFile
	                // inserts its own characters, so the map keeps this clean name for the zip
	                // entry.
	                String nomeArqFatura = "FAT_" + nroLote.getWrapperReference().toString() + "_" + this.yyyyMMddHHmm.format(new Timestamp(System.currentTimeMillis())) + "_CREDPAR_" + cidadeAtual;
	                File arquivo = File.createTempFile(nomeArqFatura, ".txt", ServiceContext.getCurrent().getTempFolder());
	                bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));
	                arquivo.deleteOnExit();                
	                arquivosImpressao.put(arquivo, nomeArqFatura);
	                criaHeader = true;
	            }
	    		
				sqlBoletoFaturas.setNamedParameter("FATURA", nuftc);
				ResultSet rsBoletoFatura = sqlBoletoFaturas.executeQuery();
				
				if (rsBoletoFatura.next()) {
					// The header comes from the first invoice written to each file, using its
					// company, agency, agreement number, today's date and the lot.
					if (criaHeader) {
						// 00 - Header
						bufcedente.append("00");
						bufcedente.append(StringUtils.padr(rsBoletoFatura.getString("RAZEMP").trim(),50));
						bufcedente.append(StringUtils.padr(rsBoletoFatura.getString("CGCEMP").trim(), 14));
						// Agency reduced to 4 characters by formatAgenciaConta.
						bufcedente.append(formatAgenciaConta(rsBoletoFatura.getString("CODAGE"), 4));
						bufcedente.append(StringUtils.padl(rsBoletoFatura.getString("CONVENIO"), 7, '0'));
						bufcedente.append(this.yyyyMMdd.format((long)TimeUtils.getToday()));
						bufcedente.append(StringUtils.padl(nroLote.getWrapperReference().toString(), 6, '0'));
					}
		    		// 01 - Cliente
		    		bufcliente.append("01");
		    		bufcliente.append(StringUtils.padr("1", 1)); // 1 - Fatura
		    		bufcliente.append(StringUtils.padr(rsBoletoFatura.getString("CGC_CPF").trim(), 14));
		    		bufcliente.append(StringUtils.padr(rsBoletoFatura.getString("RAZAOSOCIAL").trim(), 50));
		    		
		    		// endereço do cliente
		            String enderecocli = BoletoHelper.formataEndereco(jdbc.getConnection(), rsBoletoFatura.getBigDecimal("CODEND"), rsBoletoFatura.getString("NUMEND"), rsBoletoFatura.getString("COMPLEMENTO")).trim();
		            String bairrocli = BoletoHelper.formataBairro(jdbc.getConnection(), rsBoletoFatura.getBigDecimal("CODBAI")).trim();
		            String cidadecli = BoletoHelper.formataCidade(jdbc.getConnection(), rsBoletoFatura.getBigDecimal("CODCID")).trim();
		            String estadocli = BoletoHelper.formataEstado(jdbc.getConnection(), rsBoletoFatura.getBigDecimal("CODCID"));		            		    		
		    		
		    		bufcliente.append(StringUtils.padr(enderecocli, 50));
		    		bufcliente.append(StringUtils.padr(bairrocli, 30));
		    		bufcliente.append(StringUtils.padr(cidadecli, 30));
		    		bufcliente.append(estadocli); //uf
		    		bufcliente.append(StringUtils.padr(rsBoletoFatura.getString("CEP"), 8));
		    		
		    		String enderecoclicomp = (enderecocli + " " + bairrocli + " " + cidadecli + " " + estadocli);		    		
		    		
		    		// Second address, built from the receiving-address columns, fills its own
		    		// field in the boleto record.
		    		String enderecorec = BoletoHelper.formataEndereco(jdbc.getConnection(), rsBoletoFatura.getBigDecimal("CODENDRECEB"), rsBoletoFatura.getString("NUMRECEB"), rsBoletoFatura.getString("COMPLRECEB")).trim();
		            String bairrorec = BoletoHelper.formataBairro(jdbc.getConnection(), rsBoletoFatura.getBigDecimal("CODBAIRECEB")).trim();
		            String cidaderec = BoletoHelper.formataCidade(jdbc.getConnection(), rsBoletoFatura.getBigDecimal("CODCIDRECEB")).trim();
		            String estadorec = BoletoHelper.formataEstado(jdbc.getConnection(), rsBoletoFatura.getBigDecimal("CODCIDRECEB"));		                    
	            
		            String enderecoreccomp = (enderecorec + " " + bairrorec + " " + cidaderec + " " + estadorec);		            
		            
		            // 06 - Boleto
		    		bufboleto.append("06");
		    		bufboleto.append(" ");
		    		bufboleto.append(StringUtils.padl(rsBoletoFatura.getString("CODBCO"), 3, '0'));
		    		bufboleto.append("-9");
		    		bufboleto.append(StringUtils.padr("Pagar preferencialmente em agencias do " + StringUtils.getNullAsEmpty(rsBoletoFatura.getString("NOMEBCO")).trim(), 50));
		    		// Fixed layout: DTNEG twice, DTVENC before and after the nosso número, which
		    		// appears in 10- and 17-character zero-padded fields.
		    		bufboleto.append(this.yyyyMMdd.format(rsBoletoFatura.getTimestamp("DTNEG")));
		    		bufboleto.append(this.yyyyMMdd.format(rsBoletoFatura.getTimestamp("DTNEG")));
		    		bufboleto.append(this.yyyyMMdd.format(rsBoletoFatura.getTimestamp("DTVENC")));
		    		bufboleto.append(formatoNumericoZeros(rsBoletoFatura.getString("NOSSONUM"), 10, 0));
		    		bufboleto.append(formatoNumericoZeros(rsBoletoFatura.getString("NOSSONUM"), 17, 0));
		    		bufboleto.append(StringUtils.padr(rsBoletoFatura.getString("LINHADIGITAVEL").trim(), 54));
		    		bufboleto.append(this.yyyyMMdd.format(rsBoletoFatura.getTimestamp("DTVENC")));
		    		// Item value in 11 digits plus a sign character.
		    		bufboleto.append(formatoNumericoZeros(rsBoletoFatura.getDouble("VLRTOTITEM"), 11, 2));
		    		bufboleto.append(StringUtils.padr(rsBoletoFatura.getString("RAZAOSOCIAL").trim(), 50));
		    		bufboleto.append(StringUtils.padr(enderecoclicomp.trim(), 50));
		    		bufboleto.append(StringUtils.padr(enderecoreccomp.trim(), 50));
		    		bufboleto.append(StringUtils.padr(StringUtils.getNullAsEmpty(rsBoletoFatura.getString("CODIGOBARRA")).trim(), 54));
				}

	    		// 03 - Cartao
				sqlCartao.setNamedParameter("FATURA", nuftc);
				ResultSet rsCartao = sqlCartao.executeQuery();
				StringBuffer instrucaoBoleto = new StringBuffer();
				
				// Instructions are built only when the card row exists; the minimum is VLRDESDOB ×
				// percent / 100, e.g. 500.00 at 15 gives 75.00, printed with the default locale's
				// currency symbol.
				if (rsCartao.next()) {
					instrucaoBoleto.append("<BR/>Sr. Caixa, ");
					instrucaoBoleto.append("<BR/>N\u00e3o receber valor menor que ");
					instrucaoBoleto.append(new DecimalFormat("\u00a4 #,##0.00").format(rsBoletoFatura.getDouble("VLRDESDOB") * (this.paramPercentualPagamentoMinimoCartao * 0.01D)));
					instrucaoBoleto.append("<BR/>N\u00e3o receber valor maior que ");
					instrucaoBoleto.append(new DecimalFormat("\u00a4 #,##0.00").format(rsBoletoFatura.getDouble("VLRDESDOB")));
					instrucaoBoleto.append("<BR/>V\u00c1LIDO PARA PAGAMENTO AT\u00c9 " + this.ddMMyyyyBarra.format(rsBoletoFatura.getTimestamp("DTVENC")));
					instrucaoBoleto.append("<BR/><BR/>Os encargos decorrentes do pagamento ap\u00f3s o vencimento<BR/>desta fatura ser\u00e3o inclu\u00eddos na pr\u00f3xima fatura mensal.");
					instrucaoBoleto.append("<BR/>Preencher o campo a ser pago no campo valor cobrado.<BR/>");

					bufcartao.append("03");
					bufcartao.append(rsCartao.getString("NROCARTAOMASC"));
					bufcartao.append(formatoNumericoZeros(rsCartao.getDouble("LIMCRED"), 11, 2));
					bufcartao.append(formatoNumericoZeros(rsCartao.getDouble("VLRTOTALF"), 11, 2));
					// Minimum payment printed with the same formula, applied to VLRTOTALF.
					bufcartao.append(formatoNumericoZeros(rsCartao.getDouble("VLRTOTALF") * (this.paramPercentualPagamentoMinimoCartao * 0.01D), 11, 2));
			        bufcartao.append(this.yyyyMMdd.format(rsCartao.getTimestamp("DTREFERENCIA")));
			        bufcartao.append(formatoNumericoZeros(rsCartao.getDouble("VLRTOTALS"), 11, 2));
			        bufcartao.append(formatoNumericoZeros(rsCartao.getDouble("VLRTOTALP"), 11, 2));
			        bufcartao.append(formatoNumericoZeros(rsCartao.getDouble("VLRTOTALD"), 11, 2));
			        bufcartao.append(formatoNumericoZeros(rsCartao.getDouble("VLRTOTALJ"), 11, 2));
			        bufcartao.append(formatoNumericoZeros(rsCartao.getDouble("VLRTOTALM"), 11, 2));
			        // Purchases and renegotiations share one amount field.
			        bufcartao.append(formatoNumericoZeros(rsCartao.getDouble("VLRTOTALC")+rsCartao.getDouble("VLRTOTALR"), 11, 2));
			        bufcartao.append(formatoNumericoZeros(rsCartao.getDouble("VLRTOTALF"), 11, 2)); //fim parte da fatura			        

			        // Current interest and fine rates come from the parameters; the next-period
			        // rates are always printed as zero.
			        double encargoAtual = this.paramPercentualJuroDiaCartao.doubleValue();
			        double encargoProximo = 0.0D;
			        double multaAtual = this.paramPercentualMultaCartao.doubleValue();
			        double multaProximo = 0.0D;

			        // Unsigned 6-character fields, e.g. a rate of 2 with 2 decimals is rounded to
			        // 2.00 before formatting.
			        bufcartao.append(formatoNumericoZerosSemSinal(encargoAtual, 6, 2));
			        bufcartao.append(formatoNumericoZerosSemSinal(encargoProximo, 6, 2));
			        bufcartao.append(formatoNumericoZerosSemSinal(multaAtual, 6, 2));
			        bufcartao.append(formatoNumericoZerosSemSinal(multaProximo, 6, 2));
			        bufcartao.append(StringUtils.padr("1/1", 6));
				}
				
	    		// 02 - Mensagem
				bufmensagem.append("02");
				// Both messages are padded to 80 characters and the instructions to 400.
				bufmensagem.append(StringUtils.padr(this.paramMensagem01.trim(), 80));
				bufmensagem.append(StringUtils.padr(this.paramMensagem02.trim(), 80));
				bufmensagem.append(StringUtils.padr(instrucaoBoleto.toString(), 400));
	    		
	    		rsBoletoFatura.close();
	    		rsCartao.close();
	
	    		// Header written once per file, on the first invoice after a city change.
	    		if (criaHeader) {
	                addLinhas(bufWriteArquivo, bufcedente.toString());
	                criaHeader = false;
	            }
	    		
	            // Written in the order 01, 02, 03, regardless of the order the buffers were
	            // filled.
	            addLinhas(bufWriteArquivo, bufcliente.toString());
	            addLinhas(bufWriteArquivo, bufmensagem.toString());
	            addLinhas(bufWriteArquivo, bufcartao.toString());
	            
	    		//04 - Portador
				sqlPortador.setNamedParameter("FATURA", nuftc);
				ResultSet rsPortador = sqlPortador.executeQuery();
	    		
	    		if (rsPortador.next()) {
	    			bufportador.append("04");
	    			bufportador.append(StringUtils.padr(StringUtils.getNullAsEmpty(rsPortador.getString("NOMENOCARTAO")).trim(), 50));
	    			bufportador.append(rsPortador.getString("NROCARTAOMASC"));
	                addLinhas(bufWriteArquivo, bufportador.toString());
	    		}
	    		
	    		rsPortador.close();
	    		
	    		//05 - Histórico de Gastos do Titular
				sqlHistoricoGastos.setNamedParameter("FATURA", nuftc);
				ResultSet rsHistoricoGastos = sqlHistoricoGastos.executeQuery();				
	    		bufportador = new StringBuffer();
	    		
	    		while (rsHistoricoGastos.next()) {
					bufhistoricogastos = new StringBuffer();
	    			bufhistoricogastos.append("05");
	    			bufhistoricogastos.append(this.yyyyMMdd.format(rsHistoricoGastos.getTimestamp("DTREFERENCIA")));
	    			bufhistoricogastos.append(StringUtils.padr(StringUtils.getNullAsEmpty(rsHistoricoGastos.getString("TIPO")).trim(), 50));
	    			bufhistoricogastos.append(formatoNumericoZeros(rsHistoricoGastos.getDouble("VLRTOTITEM"), 11, 2));
	                addLinhas(bufWriteArquivo, bufhistoricogastos.toString());
	    		}
	    		
	    		rsHistoricoGastos.close();			
	
				// 04 - Portadores adicionais
				sqlHistoricoAdicional.setNamedParameter("FATURA", nuftc);
				ResultSet rsHistoricoGastosAdicionais = sqlHistoricoAdicional.executeQuery();
				// Rows are expected grouped by NUCCR: a 04 record opens each new NUCCR, then one
				// 05 line per row; starting at zero means the first row opens a group unless its
				// NUCCR is 0.
				BigDecimal nuccrAnt = BigDecimal.ZERO;
				while (rsHistoricoGastosAdicionais.next()) {
					if (nuccrAnt.intValue() != rsHistoricoGastosAdicionais.getInt("NUCCR")) {
						bufportador = new StringBuffer();
		    			bufportador.append("04");
		    			bufportador.append(StringUtils.padr(rsHistoricoGastosAdicionais.getString("NOMENOCARTAO").trim(),50));
		    			bufportador.append(rsHistoricoGastosAdicionais.getString("NROCARTAOMASC"));
		                addLinhas(bufWriteArquivo, bufportador.toString());	    					
					}
					//05 - Histórico de Gastos dos demais portadores
	    			bufhistoricogastos = new StringBuffer();
	    			bufhistoricogastos.append("05");
	    			bufhistoricogastos.append(this.yyyyMMdd.format(rsHistoricoGastosAdicionais.getTimestamp("DTREFERENCIA")));
	    			bufhistoricogastos.append(StringUtils.padr(StringUtils.getNullAsEmpty(rsHistoricoGastosAdicionais.getString("TIPO")).trim(), 50));
	    			bufhistoricogastos.append(formatoNumericoZeros(rsHistoricoGastosAdicionais.getDouble("VLRTOTITEM"), 11, 2));
	                addLinhas(bufWriteArquivo, bufhistoricogastos.toString());
	                nuccrAnt = rsHistoricoGastosAdicionais.getBigDecimal("NUCCR");
				}
	            rsHistoricoGastosAdicionais.close();  
	            
	            // The boleto record closes each invoice's block.
	            addLinhas(bufWriteArquivo, bufboleto.toString());
	            
	            //Atualiza na fatura o número do lote gerado para a gráfica
				hnd.execWithTX(new TXBlock() {
					public void doWithTx() throws Exception {
						atualizaNroLote(nuftc, (BigDecimal) nroLote.getWrapperReference());
					}
				});
				
				cidadeAnterior = ((String)chaveFaturasGeradas.substring(0,chaveFaturasGeradas.indexOf(':'))).toUpperCase();
	        }
	
	        if (bufWriteArquivo != null) {
	            bufWriteArquivo.flush();
	            bufWriteArquivo.close();
	        }      	        
	        
	        // ziparArquivos moves each text file into the repository folder and zips it into this
	        // temp file, which is deleted on JVM exit.
	        File arquivozip = File.createTempFile(nomeArqZip, ".zip", ServiceContext.getCurrent().getTempFolder());
	        arquivozip.deleteOnExit();
	        ziparArquivos(arquivozip, arquivosImpressao);
	        	    
	     return arquivozip;    
	        
	    } finally {
	        // Closing an already closed BufferedWriter has no effect; an IOException here is
	        // ignored so the session and connection still close.
	        if (bufWriteArquivo != null) {
	            try {
	                bufWriteArquivo.close();
	            } catch (IOException ignore) {
	            }
	        }
	        JapeSession.close(hnd);
	        JdbcWrapper.closeSession(jdbc);
	    }		
	}

	/**
	 * Sets NROLOTE only when it is empty and saves only in that case.
	 */
	private void atualizaNroLote(BigDecimal nuftc, BigDecimal nroLote) throws Exception {
		PersistentLocalEntity fatCartaoEntity = dwfFacade.findEntityByPrimaryKey("FaturaCartao", nuftc);
		DynamicVO fatCartaoVO = (DynamicVO)fatCartaoEntity.getValueObject();
		if (BigDecimalUtil.isEmpty(fatCartaoVO.asBigDecimal("NROLOTE"))) {
			fatCartaoVO.setProperty("NROLOTE", nroLote);
	        fatCartaoEntity.setValueObject((EntityVO)fatCartaoVO);							
		}
	}
	
    /**
     * One record per line, ended by the platform line separator.
     */
    private void addLinhas(BufferedWriter bufWriteArquivo, String linha) throws Exception {
        bufWriteArquivo.write(linha);
        bufWriteArquivo.newLine();
    }
    
    /**
     * Example: −12.5 with 11 and 2 is made positive, rounded to 12.50, passed through
     * StringUtils.removePontuacao and zero-padded on the left to 11, then '-' is appended;
     * positive values get a trailing space instead.
     */
    private static String formatoNumericoZeros(double valor, int tamanho, int casasDecimais) {
    	String sinal = " ";
    	if (valor < 0) {
    		sinal = "-";
    		valor = valor * -1;
    	}
        return StringUtils.padl(StringUtils.removePontuacao(BigDecimalUtil.getRounded(new BigDecimal(valor), casasDecimais).toString()), tamanho, '0') + sinal;
    }
    
    /**
     * Same formatting without the sign handling; used for the rate fields.
     */
    private static String formatoNumericoZerosSemSinal(double valor, int tamanho, int casasDecimais) {
        return StringUtils.padl(StringUtils.removePontuacao(BigDecimalUtil.getRounded(new BigDecimal(valor), casasDecimais).toString()), tamanho, '0');
    }    
    
    /**
     * The String overload ignores casasDecimais and only left-pads with zeros.
     */
    private static String formatoNumericoZeros(String valor, int tamanho, int casasDecimais) {
        return StringUtils.padl(valor, tamanho, '0');
    }    
    
    /**
     * Sign suffix as above, with the digits produced by StringUtils.formatNumeric and left-padded
     * to the given width.
     */
    private static String formatoNumericoFormatado(double valor, int tamanho, int casasDecimais) {
    	String sinal = " ";
    	if (valor < 0) {
    		sinal = "-";
    		valor = valor * -1;
    	}
        return StringUtils.padl(StringUtils.formatNumeric(Double.valueOf(valor)), tamanho) + sinal;
    }
	
    private static String formatoNumericoFormatadoSemSinal(double valor, int tamanho, int casasDecimais) {
        return StringUtils.padl(StringUtils.formatNumeric(Double.valueOf(valor)), tamanho);
    }    
   
    /**
     * The zip's base name plus ".zip", which differs from the real temp file name because
     * createTempFile inserts generated characters.
     */
    public String getNomeArquivo() {
    	return this.nomeArqZip + ".zip";
    }
    
    
    /**
     * Next lot number from the key generator over TGFFTC with TGFFTC_NROLOTEARQIMP and a
     * transaction lock; the JDBC wrapper opened here is closed in finally.
     */
    private BigDecimal getNroLoteArqImpressao() throws Exception {
    	JdbcWrapper jdbc = null;
    	try {
			EntityDAO dao = dwfFacade.getDAOInstance("FaturaCartao");
			jdbc = dao.buildJdbcWrapper();
	    	TgfNumKeyGen keyGen = new TgfNumKeyGen("FaturaCartao", "TGFFTC", "NUFTC", "TGFFTC_NROLOTEARQIMP");
	    	keyGen.setUseTxLock(true);
	    	BigDecimal nroLoteArqImpressao = (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(dao, jdbc, null));
	    	return nroLoteArqImpressao;
    	}finally {
    		if (jdbc != null) jdbc.closeSession();
    	}
    }
    
    /**
     * Each temp file is moved into "Faturas cartao" under the repository base folder before being
     * zipped; when the move fails it is zipped from the temp folder. The moved file stays there
     * after the zip is built.
     */
    private void ziparArquivos(File zipFile, Map arquivos) throws IOException {
		ZipOutputStream out = null;

		try {
			out = new ZipOutputStream(new FileOutputStream(zipFile));

			// 1 KB buffer reused for every file copied into the zip.
			byte[] buf = new byte[1024];

			//os arquivos são movidos para a pasta "Faturas cartao" do repositório
			File base = SWRepositoryUtils.getBaseFolder();
			File folder = new File(base,"Faturas cartao");

			// The repository folder is created on first use.
			if (!folder.exists()) {
				folder.mkdirs();
			}

			File file;
			String filename;
			Iterator ite = arquivos.entrySet().iterator();
			while (ite.hasNext()) {
				Entry entry = (Entry) ite.next();

				// pegando chaves e valores
				file = (File) entry.getKey();
				filename = (String) entry.getValue();

                File newFile = null;
                FileInputStream in = null;

                try {
                    newFile = new File(folder.getPath(),filename + ".txt");
                    File origem = newFile;
                    // When renameTo fails the temp file is read in place; either way the entry
                    // name is the clean name plus ".txt".
                    if (!file.renameTo(newFile)) {
                        origem = file;
                    }

                    in = new FileInputStream(origem);

                    out.putNextEntry(new ZipEntry(newFile.getName()));

                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.flush();

                    out.closeEntry();
                } finally {
                    // Each input stream is closed after its entry; the zip stream itself closes in
                    // the outer finally.
                    if (in != null) {
                        in.close();
                    }
                }
			}
		} finally {
			if (out != null) {
				out.close();
			}
		}
	} 
    
    /**
     * Example: "1234-5" with len 4 becomes "12345", which is longer and is cut to "1234"; shorter
     * values go through StringUtils.stringZero with len.
     */
    private static String formatAgenciaConta(String agencia, int len)
    {
      agencia = StringUtils.replaceString(agencia, "-", "");
      if (agencia.length() <= len)
        agencia = StringUtils.stringZero(agencia, len);
      else
        agencia = agencia.substring(0, len);

      return agencia;
    }	
    
	/**
	 * Only these four days are accepted; any other value stops the partner with an exception.
	 */
	private void validaDiaPagamento() throws Exception {
		if ( (this.diaPagParceiro != 5) && (this.diaPagParceiro != 10) && (this.diaPagParceiro != 15) && (this.diaPagParceiro != 25) ) {
			throw new Exception("Sistema n\u00e3o preparado para dia de pagamento diferente de 5 ou 10 ou 15 ou 25.");
		}
	}
	
	/**
	 * Cut and due date pair for one invoice.
	 */
	private static class DatasFatura {
		Timestamp dtCorte;
		Timestamp dtVcto;

		private DatasFatura() {
		}
	}
	
	/**
	 * Maps a cut date's day to the due date: 1 to 10, 5 to 15 and 15 to 25 in the same month, 25
	 * to the 5th of the next month; any other day leaves the date unchanged. Calendar field 5 is
	 * DAY_OF_MONTH and 2 is MONTH.
	 */
	private static GeradorFaturaCartaoHelper.DatasFatura getDatasParaFatura(int diaVcto, Timestamp dtCorte) throws Exception {
		GeradorFaturaCartaoHelper.DatasFatura result = new GeradorFaturaCartaoHelper.DatasFatura();
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(dtCorte.getTime());

		switch (c.get(5)) {
			case 1:
				c.set(5, 10);
				break;
			case 5:
				c.set(5, 15);
				break;
			case 15:
				c.set(5, 25);
				break;
			case 25:
				// From December this sets month 12, which the lenient GregorianCalendar rolls to
				// January of the next year.
				int mes = c.get(2) + 1;
				c.set(5, 5);
				c.set(2, mes);
		}

		// Time of day is kept from the cut date.
		result.dtVcto = new Timestamp(c.getTimeInMillis());
		result.dtCorte = dtCorte;
		return result;
	}
	
	/**
	 * Cut day is DIAPAG − 10 in the given zero-based month: 10 gives day 1, 15 gives 5, 25 gives
	 * 15. DIAPAG 5 gives −5, so day 30 − 5 = 25 of the previous month, with January rolling to
	 * month 11 of the previous year. DIAPAG is read from ComplementoParc.
	 */
	public static Timestamp calculaDataCorte(BigDecimal codParc, BigDecimal mesVcto, BigDecimal anoVcto) throws Exception {
		DynamicVO parcVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{codParc});
		int diaPagto = parcVO.asInt("DIAPAG");
		int diaCorte = diaPagto - 10;
		
		if (diaCorte < 0) {
			diaCorte = 30 - diaPagto;
			mesVcto = mesVcto.subtract(BigDecimal.ONE);
			if (mesVcto.intValue() < 0) {
				mesVcto = new BigDecimal(11);
				anoVcto = anoVcto.subtract(BigDecimal.ONE);
			}
		} else if (diaCorte == 0) {
			diaCorte = 1;
		}

		// TimeUtils.buildData receives the day, the zero-based month and the year; the calendar
		// step only re-wraps the same instant.
		Timestamp dtExecucao = TimeUtils.buildData(diaCorte, mesVcto.intValue(), anoVcto.intValue());
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(dtExecucao.getTime());					
		return new Timestamp(c.getTimeInMillis());
	}

	public boolean isGeracaoManual() {
		return geracaoManual;
	}

	public void setGeracaoManual(boolean geracaoManual) {
		this.geracaoManual = geracaoManual;
	}
	
	/**
	 * Checa a existência de fatura para o parceiro no mês/ano do vencimento informado
	 * @param codParc
	 * @param dtVenc
	 * @return
	 * @throws Exception
	 */
	private boolean isExisteFaturaFormada(BigDecimal codParc, Timestamp dtVenc) throws Exception {
		// Compares month and year of DTREFERENCIA with the due date using the database's TO_CHAR,
		// so the day is ignored.
		FinderWrapper finder = new FinderWrapper("FaturaCartao", "this.CODPARC = ? AND TO_NUMBER(TO_CHAR(this.DTREFERENCIA, 'MM'))=TO_NUMBER(TO_CHAR(?, 'MM')) AND TO_NUMBER(TO_CHAR(this.DTREFERENCIA, 'YYYY')) = TO_NUMBER(TO_CHAR(?, 'YYYY'))", new Object[] { codParc, dtVenc, dtVenc });
		Collection<DynamicVO> faturas = dwfFacade.findByDynamicFinderAsVO(finder);

		if (faturas.size() > 0) {
			return true;
		}
		return false;
	}	
	
	public byte[] visualizarRelatorio() throws Exception {
		// Fails before any database work when the report model parameter is empty.
		if (BigDecimalUtil.isEmpty(this.paramModeloRelatorioFormatadoFaturaCartao)) {
			throw new Exception("Favor informar o modelo do relat\u00f3rio formatado no par\u00e2metro: 'MODFATCARTAO'");
		}
		
		JdbcWrapper jdbc = null;
		
		try {

			jdbc = this.dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// Example: 0.2 per day × 30 gives a monthly rate of 6.00.
			double juroMensal = BigDecimalUtil.getRoundedDouble(BigDecimalUtil.getValueOrZero(this.paramPercentualJuroDiaCartao).doubleValue() * QTDE_DIAS_MES, 2);

			Map<String, Object> parameters = new HashMap<String, Object>();
			// Only the first NUFTC in faturas is printed; an empty collection makes
			// iterator().next() throw.
			parameters.put("FATURA", this.configProcessaFatura.faturas.iterator().next());
			parameters.put("PERPAGTOMIN", BigDecimalUtil.getValueOrZero(BigDecimal.valueOf(paramPercentualPagamentoMinimoCartao)));
			parameters.put("PERJUROMENSAL", new BigDecimal(juroMensal));
			parameters.put("PERMULTA", BigDecimalUtil.getValueOrZero(this.paramPercentualMultaCartao));
			parameters.put("PDIR_MODELO", (String) MGECoreParameter.getParameter("os.diretorio.modelos"));

			final DynamicVO relVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[] { this.paramModeloRelatorioFormatadoFaturaCartao });

			// The Relatorio row must point to a formatted report through NURFE.
			if (BigDecimalUtil.isEmpty(relVO.asBigDecimal("NURFE"))) {
				throw new Exception("Relat\u00f3rio [" + this.paramModeloRelatorioFormatadoFaturaCartao + "] n\u00e3o cadastrado em: Configura\u00e7\u00f5es \u00bb Avan\u00e7ado \u00bb Relat\u00f3rios Formatados.");
			}
			
			Report modeloImpressao = ReportManager.getInstance().getReport(relVO.asBigDecimal("NURFE"), dwfFacade);
			JasperPrint jp = modeloImpressao.buildJasperPrint(parameters, jdbc.getConnection());
			// The filled report is returned as PDF bytes.
			return JasperExportManager.exportReportToPdf(jp);
		
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}
	
	/**
	 * Summary text: no partner selected gives one line; no invoice and no error gives either the
	 * no-titles or the already-formed line according to ignorouCliente; otherwise counts of
	 * processed partners, generated invoices and logged failures.
	 */
	public String getMensagemFaturaCartao() {
		String msg = "Resumo:\n";
		if (qtdClienteProcessados==0) { 
			msg += "Cliente(s) n\u00e3o selecionado(s) para gera\u00e7\u00e3o da fatura.\n";
		}else if ( (qtdFaturas==0) && (mapLogFatCartao.size()==0) ){
			if (!this.ignorouCliente) {
				msg += "Cliente(s) sem t\u00edtulo para gera\u00e7\u00e3o da fatura.\n";
			}
			else {
				msg += "Cliente(s) com fatura j\u00e1 formada e ignorado(s) por configura\u00e7\u00e3o do usu\u00e1rio.";
			}
		}else{
			if (this.qtdClienteProcessados>0){
				msg += this.qtdClienteProcessados + " cliente(s) processado(s).\n";	
			}

			if (this.qtdFaturas>0){
				msg += this.qtdFaturas + " fatura(s) gerada(s).\n";
			}

			if (mapLogFatCartao.size()>0){
				msg += mapLogFatCartao.size() + " fatura(s) n\u00e3o gerada(s).\nVeja o log da gera\u00e7\u00e3o no bot\u00e3o 'Visualizar log'";
			}			
		}
		
		
		return msg;
	}
	
	/**
	 * Values passed to incluiFinanceiro for fine and interest titles; vlrDesdob stays mutable so
	 * interest can accumulate before the title is created.
	 */
	private class TituloFinanceiro {
		BigDecimal recDesp;
		BigDecimal codParc;
		BigDecimal vlrDesdob;
		BigDecimal codCtaBcoInt;
		BigDecimal codNat;
		BigDecimal codProj;
		BigDecimal codCenCus;
		BigDecimal codTipTit;
		BigDecimal codBco;
		BigDecimal codEmp;
		BigDecimal codTipoPer;
		Timestamp dhTipoPer;

		private TituloFinanceiro() {
		}
	}
	
	/**
	 * Each addend is rounded to cents before adding, so the total equals the sum of rounded parts
	 * that montaDadosRenegociacao writes.
	 */
	private void addVlrFatura(BigDecimal vlrAddFatura) {
		this.vlrFatura = this.vlrFatura.add(BigDecimalUtil.getRounded(vlrAddFatura, 2));
	}	

	/**
	 * Set by excluiTitulosFatura to the number of invoices fully removed.
	 */
	public int getQtdFaturasExcluidas() {
		return qtdFaturasExcluidas;
	}
	
	/**
	 * Builds an XML preview of the partner's purchases grouped by the due date they would get:
	 * purchases are grouped by DTVENC, future cut and due dates are tabulated, each purchase is
	 * placed by comparing its DTVENC with the cut dates, and each due date becomes a fatura
	 * element with its items and totals.
	 */
	public Element faturasAbertas() throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		Element faturasAbertas = null;
		
		try {
			hnd = JapeSession.open();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			setupContext();			
			inicializaQueries(jdbc);
					
			ResultSet rsSelecionaCompras;
			NativeSql sqlSelecionaCompras = new NativeSql(jdbc);
	
			sqlSelecionaCompras.loadSql(GeradorFaturaCartaoHelper.class, "GeradorFaturaCartaoHelper_queSelecionaCompras.sql");
			sqlSelecionaCompras.setNamedParameter("CODPARC", BigDecimalUtil.getValueOrZero(this.configProcessaFatura.codParc));			
			// Same CODNAT placeholder handling as the renegotiation statement in
			// inicializaQueries.
			if(this.paramNaturezaRenegociacao != null){
				StringUtils.replaceString("${PARAM_NATRENEGFATC}",
						" (TGFFIN.CODNAT IN (" + this.paramNaturezaRenegociacao + ")) ", sqlSelecionaCompras.getSqlBuf(), true);
			}else{
				StringUtils.replaceString("${PARAM_NATRENEGFATC}",
						"", sqlSelecionaCompras.getSqlBuf(), true);
			}

			rsSelecionaCompras = sqlSelecionaCompras.executeQuery();
			Map compras = new TreeMap();
	
			final Calendar cToday = new GregorianCalendar();
			cToday.setTimeInMillis(TimeUtils.getToday());
			int anoToday = cToday.get(Calendar.YEAR);
			int mesToday = cToday.get(Calendar.MONTH);
			
			final Calendar c = new GregorianCalendar();
			int ano = 0;
			int mes = 0;
			int ind = 0;
			// Up to 999 cut and due slots, filled from index 0 upward as ind advances.
			Timestamp[] arrCorte = new Timestamp[999];
			Timestamp[] arrVencto = new Timestamp[999];
			Timestamp dtCorte;
			
			final DynamicVO parcVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{configProcessaFatura.codParc});
			diaPagParceiro = parcVO.asInt("DIAPAG");

			validaDiaPagamento();

			boolean firstVencto = true;
			while (rsSelecionaCompras.next()) {
				// A fresh root element per row, so the one returned is the last created; with no
				// purchase rows the method returns null.
				faturasAbertas = new Element("faturas");
				c.setTimeInMillis(rsSelecionaCompras.getTimestamp("DTVENC").getTime());
				ano = c.get(Calendar.YEAR);
				mes = c.get(Calendar.MONTH);
				Collection itensCompras = (Collection) compras.get(rsSelecionaCompras.getTimestamp("DTVENC"));

				if (itensCompras == null) {
					itensCompras = new ArrayList();
					
					// Due months earlier in the current year are moved to the current month.
					if (mes < mesToday && ano == anoToday) {
						mes = mesToday;
					}
					
					buildCorteVencto(arrCorte, arrVencto, ind, mes,	ano);
					
					// For the first distinct DTVENC, slot ind holds the month after it (December
					// wraps to January of the following year, at least one past today's) and the
					// next slot holds its own month.
					if (firstVencto) {
						BigDecimal maxMes = new BigDecimal(mes).add(BigDecimal.ONE);
						if (maxMes.intValue() >= 12) {
							int ano_corte_inicial = ano;
							if (ano_corte_inicial <= anoToday) {
								ano_corte_inicial = anoToday + 1;
							} else {
								ano_corte_inicial = ano_corte_inicial + 1;
							}
							buildCorteVencto(arrCorte, arrVencto, ind, 0, ano_corte_inicial);
							ind++;
						} else {
							buildCorteVencto(arrCorte, arrVencto, ind, maxMes.intValue(), ano);
							ind++;
						}
						
						firstVencto = false;
					}
					
					// Each new DTVENC adds a slot for its possibly adjusted month.
					buildCorteVencto(arrCorte, arrVencto, ind, mes, ano);
					ind++;
				}
				
				ItemCompras itemCompra = new ItemCompras();
				itemCompra.nufin = rsSelecionaCompras.getBigDecimal("NUFIN");
				itemCompra.dtVenc = rsSelecionaCompras.getTimestamp("DTVENC");
				itensCompras.add(itemCompra);
				compras.put(rsSelecionaCompras.getTimestamp("DTVENC"), itensCompras);
			}
			
			rsSelecionaCompras.close();
			Map mFaturasAbertas = new TreeMap();
			Iterator iter = compras.entrySet().iterator();
			
			while (iter.hasNext())	{
				Entry entry = (Entry)iter.next();
				Timestamp chave = (Timestamp) entry.getKey();
				Collection itensCompras = (Collection) entry.getValue();
				Iterator iterator = itensCompras.iterator();
				
				while (iterator.hasNext()) {
					ItemCompras itemCompra = (ItemCompras)iterator.next();
					int indCorte = 0;
					
					// Scans every slot: a purchase lands in the first slot whose cut date is on or
					// before its DTVENC and is then marked so later slots skip it. Slot 0 sends it
					// to the due date of the month after slot 0's due month; other slots send it
					// to the previous slot's due date.
					while (indCorte < arrCorte.length) {						
						if ( (!itemCompra.faturada) && (TimeUtils.compareOnlyDates(itemCompra.dtVenc, arrCorte[indCorte])>=0)) {
							Collection finsCompras = null;
							Timestamp dtVencto = null;						
	
							if (indCorte==0) {
								c.setTimeInMillis(arrVencto[indCorte].getTime());
								ano = c.get(Calendar.YEAR);
								mes = c.get(Calendar.MONTH);
								// December rolls to January of the next year, also writing slot
								// ind.
								if (++mes>=12) {
									mes = 0;
									ano++;
									buildCorteVencto(arrCorte, arrVencto, ind, mes, ano);								
								}						
		
								dtCorte = GeradorFaturaCartaoHelper.calculaDataCorte(this.configProcessaFatura.codParc, new BigDecimal(mes), new BigDecimal(ano));
								dtVencto = GeradorFaturaCartaoHelper.getDatasParaFatura(this.diaPagParceiro, dtCorte).dtVcto;
							} else {
								dtVencto = arrVencto[indCorte - 1];
							}
							
							finsCompras = (Collection) mFaturasAbertas.get(dtVencto);
							
							if (finsCompras == null) {
								finsCompras = new ArrayList();
							}
							
							finsCompras.add(itemCompra.nufin);
							mFaturasAbertas.put(dtVencto, finsCompras);
							itemCompra.faturada = true;
						}
						indCorte++;
					}
				}
			}			
	
			NativeSql sqlInfoFaturasAbertas = new NativeSql(jdbc);
			sqlInfoFaturasAbertas.setReuseStatements(true);
			sqlInfoFaturasAbertas.loadSql(GeradorFaturaCartaoHelper.class, "GeradorFaturaCartaoHelper_queInfoFaturasAbertas.sql");
			
			boolean primeiraFatura = true;
			
			Iterator iterFaturas = mFaturasAbertas.entrySet().iterator();
			while (iterFaturas.hasNext())
			{
				Entry entry = (Entry)iterFaturas.next();
				Timestamp dtVencto = (Timestamp) entry.getKey();
				Collection finsCompras = (Collection) entry.getValue();			
						
				Element fatura = new Element("fatura");
				BigDecimal vlrFaturaAberta = BigDecimal.ZERO;
				Iterator iterator = finsCompras.iterator();
				
				while (iterator.hasNext()) {
					BigDecimal fin =(BigDecimal)iterator.next();				
					sqlInfoFaturasAbertas.setNamedParameter("NUFIN", fin);
					ResultSet rsInfoFaturasAbertas = sqlInfoFaturasAbertas.executeQuery();
					
					// Only purchases the info query returns are listed and summed.
					if (rsInfoFaturasAbertas.next()) {						
						Element itemFatura = new Element("itemFatura");

						XMLUtils.addCDATAContentElement(itemFatura, "NROCARTAO", rsInfoFaturasAbertas.getString("NROCARTAOMASC"));
						XMLUtils.addCDATAContentElement(itemFatura, "NOMECARTAO", rsInfoFaturasAbertas.getString("NOMENOCARTAO"));
						XMLUtils.addCDATAContentElement(itemFatura, "VLRCOMPRA", BigDecimalUtil.getValueOrZero(rsInfoFaturasAbertas.getBigDecimal("VLRDESDOB")).toString());
						XMLUtils.addCDATAContentElement(itemFatura, "PARCELAS", rsInfoFaturasAbertas.getString("PARCELAS"));
						XMLUtils.addCDATAContentElement(itemFatura, "NOMELOJISTA", rsInfoFaturasAbertas.getString("NOMELOJISTA"));
						XMLUtils.addCDATAContentElement(itemFatura, "DTVENC", sdfData.format(rsInfoFaturasAbertas.getTimestamp("DTVENC")));
						XMLUtils.addCDATAContentElement(itemFatura, "DTNEGOCIACAO", sdfData.format(rsInfoFaturasAbertas.getTimestamp("DTNEGOCIACAO")));
						XMLUtils.addCDATAContentElement(itemFatura, "NUMAUTORIZACAO", BigDecimalUtil.getValueOrZero(rsInfoFaturasAbertas.getBigDecimal("NUMAUTORIZACAO")).toString());
						
						fatura.addContent(itemFatura);
						vlrFaturaAberta = vlrFaturaAberta.add(rsInfoFaturasAbertas.getBigDecimal("VLRDESDOB"));
					}
					
					rsInfoFaturasAbertas.close();
				}
				
				XMLUtils.addCDATAContentElement(fatura, "VLRCOMPRA", BigDecimalUtil.getValueOrZero(vlrFaturaAberta).toString());
				XMLUtils.addCDATAContentElement(fatura, "DTVENC", sdfData.format(dtVencto));
				
				// Credits and previous payments are shown once, on the earliest due date in sorted
				// order; later invoices show zero.
				if (primeiraFatura) {
					XMLUtils.addCDATAContentElement(fatura, "CREDITOS", BigDecimalUtil.getValueOrZero(this.getCreditos(jdbc, configProcessaFatura.codParc)).toString());
					XMLUtils.addCDATAContentElement(fatura, "PAGFATANT", BigDecimalUtil.getValueOrZero(this.getPagAnterior(this.configProcessaFatura.codParc)).toString());
				} else {
					XMLUtils.addCDATAContentElement(fatura, "CREDITOS", BigDecimalUtil.getValueOrZero(BigDecimal.ZERO).toString());
					XMLUtils.addCDATAContentElement(fatura, "PAGFATANT", BigDecimalUtil.getValueOrZero(BigDecimal.ZERO).toString());
				}
						
				faturasAbertas.addContent(fatura);
				primeiraFatura = false;
			}			
			
			rsSelecionaCompras.close();
			
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return faturasAbertas;
	}
	
	/**
	 * Fills slot i with cut and due dates for the given zero-based month; if an invoice already
	 * exists for that due month it retries with the following month (December to January of the
	 * next year), still for slot i since i++ passes the old value. Recursion ends at the first
	 * month without an invoice.
	 */
	private void buildCorteVencto(Timestamp[] arrCorte, Timestamp[] arrVencto, int i, int mes, int ano) throws	Exception {
		Timestamp dtCorte = GeradorFaturaCartaoHelper.calculaDataCorte(	this.configProcessaFatura.codParc, new BigDecimal(mes), new BigDecimal(ano));
		Timestamp dtVencto = GeradorFaturaCartaoHelper.getDatasParaFatura(	this.diaPagParceiro, dtCorte).dtVcto;
		
		if (isExisteFaturaFormada(this.configProcessaFatura.codParc, dtVencto)) {
			if (++mes >= 12) {
				mes = 0;
				ano++;
				buildCorteVencto(arrCorte, arrVencto, i++, mes, ano);
			} else {
				buildCorteVencto(arrCorte, arrVencto, i++, mes, ano);
			}
		} else {
			arrCorte[i] = dtCorte;
			arrVencto[i] = dtVencto;
		}
	}
	
	/**
	 * Purchase holder during grouping; faturada is set once it is assigned to a due date.
	 */
	private class ItemCompras {
		Timestamp dtVenc;
		BigDecimal nufin;
		boolean faturada;
		
		private ItemCompras() {
			faturada = false;
		}
	}	
	
	/**
	 * Holder mirroring the itemFatura XML children built by faturasAbertas.
	 */
	@SuppressWarnings("unused")
	private class ItemFaturaAberta {
		Timestamp dtVenc;
		BigDecimal vlrCompra;
		String parcelas;
		String nomeLojista;
		String nroCartao;
		String nomeCartao;
		Timestamp dtNegociacao;
		BigDecimal nroAutorizacao;

		private ItemFaturaAberta() {}
	}	
	
	/**
	 * Inclusive comparison in double: a total equal to the minimum passes.
	 */
	private boolean validaVlrMinGerarFatura(BigDecimal vlrFatura) {
		return vlrFatura.doubleValue() >= this.paramValorMinimoParaGerarFaturaCartao.doubleValue();
	}
	
	/**
	 * For each NUFTC: refuses if the partner has an invoice with a later DTREFERENCIA, so invoices
	 * are undone newest first; returns the carried balance to the previous invoice, clears NUFTC
	 * on its titles, deletes the F item, undoes the renegotiation, deletes the remaining items
	 * with their fine and interest titles, then the header.
	 */
	public void excluiTitulosFatura() throws Exception {
		JdbcWrapper jdbc = null;
		
		try {				
			jdbc = this.dwfFacade.getJdbcWrapper();
			jdbc.openSession();	
			// Session flag set before any renegotiation is undone.
			JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);        
			RenegociacaoHelper helper = new RenegociacaoHelper();
			helper.setCodigoUsuario(this.authInfo.getUserID());
			this.qtdFaturasExcluidas = 0;
			BigDecimal nuftc;
			Iterator iterator = this.configProcessaFatura.faturas.iterator();
			while(iterator.hasNext()) {
				nuftc = (BigDecimal)iterator.next();

				DynamicVO finFatVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("FaturaCartao", new Object[]{nuftc});

				Collection faturasComVencimentoPosterior = this.dwfFacade.findByDynamicFinder(new FinderWrapper("FaturaCartao", "this.CODPARC = ? AND this.DTREFERENCIA > ?", new Object[]{finFatVO.asBigDecimal("CODPARC"), finFatVO.asTimestamp("DTREFERENCIA")}));
				if (!faturasComVencimentoPosterior.isEmpty()){
					// The first refused invoice stops the whole list with this message.
					throw new Exception(String.format("N\u00e3o \u00e9 permitido excluir a fatura ( %s ), existe uma ou mais faturas geradas com vencimento posterior a esta.", finFatVO.asBigDecimal("NUFTC")));
				}

				this.ajustaSaldoAFaturaAnterior(nuftc, finFatVO.asBigDecimal("NURENEG"));
				//limpa o NUFTC dos títulos da fatura antes de desfazer a renegociação
				FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUFTC = ?", new Object[]{nuftc});
				Collection<?> fins = this.dwfFacade.findByDynamicFinder(finder);
				Iterator iteratorFins = fins.iterator();
				while(iteratorFins.hasNext()) {
					PersistentLocalEntity finFaturaEntity = (PersistentLocalEntity)iteratorFins.next();
					DynamicVO finFaturaVO = (DynamicVO)finFaturaEntity.getValueObject();
					finFaturaVO.setProperty("NUFTC", null);
					finFaturaEntity.setValueObject((EntityVO)finFaturaVO);
				}
				this.removeItemFatura(nuftc);
				// The header is re-read after the item changes before its NURENEG is handed to
				// desfazer.
				finFatVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("FaturaCartao", new Object[] {nuftc});
				helper.desfazer(finFatVO.asBigDecimal("NURENEG"), this.dwfFacade, jdbc);
				this.removeItemFaturaCartao(nuftc);
				this.removeFaturaCartao(nuftc);			
				this.qtdFaturasExcluidas = this.qtdFaturasExcluidas + 1;
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}		
	}	
	/**
	 * Devolve o saldo anterior (item tipo 'S') da fatura à fatura anterior
	 * 
	 * @param nuftc
	 * @param nureneg
	 * @throws Exception
	 */
	private void ajustaSaldoAFaturaAnterior(BigDecimal nuftc, BigDecimal nureneg) throws Exception {
		// Handles only the first S item: it is removed, and its Renegociacao row gives
		// NURENEGORIG, which locates the FaturaCartao with that NURENEG. All Renegociacao rows of
		// the title are deleted and one new row links it to that renegotiation with NURENEGORIG 0;
		// the title gets RECDESP 1, that NURENEG and the earlier NUFTC. No earlier invoice throws.
		FinderWrapper finderSaldo = new FinderWrapper("ItemFaturaCartao", "this.NUFTC = ? AND this.TIPO = 'S'", new Object[]{nuftc});
		Collection<DynamicVO> saldos = this.dwfFacade.findByDynamicFinderAsVO(finderSaldo);
		
		if (saldos.isEmpty()) {
			return;
		}
		DynamicVO finSaldoVO = saldos.iterator().next();
		BigDecimal nurenegSaldo = nureneg;
		BigDecimal finSaldo = finSaldoVO.asBigDecimal("NUFIN");
		PersistentLocalEntity itemFaturaCartaoEntity = this.dwfFacade.findEntityByPrimaryKey("ItemFaturaCartao", new Object[]{nuftc, finSaldo});
		itemFaturaCartaoEntity.remove();
		DynamicVO renegSaldoVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("Renegociacao", new Object[]{nurenegSaldo, finSaldo});
		BigDecimal nurenegOrigSaldo = renegSaldoVO.asBigDecimal("NURENEGORIG");
		FinderWrapper finderFaturaAnt = new FinderWrapper("FaturaCartao", "this.NURENEG = ?", new Object[]{nurenegOrigSaldo});
		Collection<DynamicVO> faturaAnt = this.dwfFacade.findByDynamicFinderAsVO(finderFaturaAnt);
		if (faturaAnt.isEmpty()) {
			throw new Exception("Fatura anterior n\u00e3o encontrada!");
		} else {
			DynamicVO fatAnteriorVO = faturaAnt.iterator().next();
			BigDecimal nuftcAnterior = fatAnteriorVO.asBigDecimal("NUFTC");
			FinderWrapper finderRenegs = new FinderWrapper("Renegociacao", "this.NUFIN = ?", new Object[]{finSaldo});
			Collection<DynamicVO> renegs = this.dwfFacade.findByDynamicFinder(finderRenegs);
			Iterator iterator = renegs.iterator();

			while(iterator.hasNext()) {
				PersistentLocalEntity renegEntity = (PersistentLocalEntity)iterator.next();
				renegEntity.remove();
			}

			DynamicVO renegVO = (DynamicVO)this.dwfFacade.getDefaultValueObjectInstance("Renegociacao");
			renegVO.setProperty("CODUSU", this.codUsuLogado);
			renegVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
			renegVO.setProperty("NUFIN", finSaldo);
			renegVO.setProperty("NURENEG", nurenegOrigSaldo);
			renegVO.setProperty("NURENEGORIG", BigDecimal.ZERO);
			this.dwfFacade.createEntity("Renegociacao", (EntityVO)renegVO);
			PersistentLocalEntity finEntity = this.dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[]{finSaldo});
			finSaldoVO = (DynamicVO)finEntity.getValueObject();
			finSaldoVO.setProperty("RECDESP", BigDecimal.ONE);
			finSaldoVO.setProperty("NURENEG", nurenegOrigSaldo);
			finSaldoVO.setProperty("NUFTC", nuftcAnterior);
			finEntity.setValueObject((EntityVO)finSaldoVO);
		}
	}

	/**
	 * Deletes only the F item, the one linking the invoice title.
	 */
	private void removeItemFatura(BigDecimal nuftc) throws Exception {
		FinderWrapper finder = new FinderWrapper("ItemFaturaCartao", "this.NUFTC = ? AND this.TIPO='F'", new Object[]	{ nuftc });
		Iterator iterator = dwfFacade.findByDynamicFinder(finder).iterator();
		
		while (iterator.hasNext()) {
			((PersistentLocalEntity) iterator.next()).remove();
		}
	}

	/**
	 * Deletes every remaining item; J and M titles were created by this class during generation,
	 * so their Financeiro rows are deleted with the item.
	 */
	private void removeItemFaturaCartao(BigDecimal nuftc) throws Exception {
		FinderWrapper finder = new FinderWrapper("ItemFaturaCartao", null, "this.NUFTC = ?", new Object[] { nuftc });
		Collection titsItemFaturaCartao = dwfFacade.findByDynamicFinder(finder);
		Iterator iterator = titsItemFaturaCartao.iterator();
		
		while(iterator.hasNext()) {
			PersistentLocalEntity itemFatCartaoEntity = (PersistentLocalEntity)iterator.next();
			DynamicVO itemFatCartVO = (DynamicVO)itemFatCartaoEntity.getValueObject();
			if (!GeradorFaturaCartaoHelper.JURO.equals(itemFatCartVO.asString("TIPO")) && !GeradorFaturaCartaoHelper.MULTA.equals(itemFatCartVO.asString("TIPO"))) {
				itemFatCartaoEntity.remove();
			} else {
				itemFatCartaoEntity.remove();
				PersistentLocalEntity finEntity = this.dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[]{itemFatCartVO.asBigDecimal("NUFIN")});
				finEntity.remove();
			}
		}
	}

	private void removeFaturaCartao(BigDecimal nuftc) throws Exception {
		PersistentLocalEntity finEntity = dwfFacade.findEntityByPrimaryKey("FaturaCartao", new Object[] { nuftc });
		finEntity.remove();
	}	
	
	/**
	 * Fills PARCELA and CODPARCLOJISTA from the first row of queDadosCompras; with no row they
	 * stay unset. The statement runs on the connection bound by inicializaQueries.
	 */
	private void setDadosCompras(BigDecimal nufin, DynamicVO itemFaturaCartaoVO) throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			this.queDadosCompras.setNamedParameter("NUFIN", nufin);
			ResultSet rsDadosCompras = this.queDadosCompras.executeQuery();

			if (rsDadosCompras.next()) {
				itemFaturaCartaoVO.setProperty("PARCELA", rsDadosCompras.getString("PARCELAS"));
				itemFaturaCartaoVO.setProperty("CODPARCLOJISTA", rsDadosCompras.getBigDecimal("CODPARCLOJISTA"));
			}
			rsDadosCompras.close();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
		
	}	
	
	/**
	 * PARCELA takes PARCRENEG from the first row of queDadosRenegociacao; with no row it stays
	 * unset.
	 */
	private void setDadosRenegociacao(BigDecimal nufin, DynamicVO itemFaturaCartaoVO) throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			this.queDadosRenegociacao.setNamedParameter("NUFIN", nufin);
			ResultSet rsDadosRenegociacao = this.queDadosRenegociacao.executeQuery();

			if (rsDadosRenegociacao.next()) {
				itemFaturaCartaoVO.setProperty("PARCELA", rsDadosRenegociacao.getString("PARCRENEG"));
			}
			rsDadosRenegociacao.close();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}	
	
	/**
	 * Sums positive credit rows using queCreditoCompensar, so inicializaQueries must have run on
	 * this instance first, as faturasAbertas does.
	 */
	private BigDecimal getCreditos(JdbcWrapper jdbc, BigDecimal codParc) throws Exception {
		this.queCreditoCompensar.setNamedParameter("CODPARC", codParc);
		ResultSet rsCreditoCompensar = queCreditoCompensar.executeQuery();
		BigDecimal vlrCreditos = BigDecimal.ZERO;
		
		while (rsCreditoCompensar.next()) {
			if (rsCreditoCompensar.getDouble("VLRDESDOB") <= 0) continue;
			vlrCreditos = vlrCreditos.add(rsCreditoCompensar.getBigDecimal("VLRDESDOB"));
		}
		
		rsCreditoCompensar.close();
		
		return vlrCreditos;
	}
	
	/**
	 * Sums positive TOTPAGO rows of the previous-invoice payment query on a session of its own.
	 */
	private BigDecimal getPagAnterior(BigDecimal codParc) throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql sqlPagtoAnterior = new NativeSql(jdbc);
			sqlPagtoAnterior.loadSql(GeradorFaturaCartaoHelper.class, "GeradorFaturaCartaoHelper_quePagtoFaturaAnterior.sql");
			sqlPagtoAnterior.setNamedParameter("CODPARC", codParc);		
			ResultSet rsPagtoAnterior = sqlPagtoAnterior.executeQuery();
			BigDecimal vlrPagAnterior = BigDecimal.ZERO;
			
			while (rsPagtoAnterior.next()) {
				if (rsPagtoAnterior.getDouble("TOTPAGO") <= 0) continue;
				vlrPagAnterior = vlrPagAnterior.add(rsPagtoAnterior.getBigDecimal("TOTPAGO"));
			}
			
			rsPagtoAnterior.close();			
						
			return vlrPagAnterior;
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}		
	}
	
	/**
	 * Next run: the time built from horaExec by TimeUtils.getHorarioExec, moved to the next day
	 * when already past. Stored in ParametroSistema under PROXFATCART with CODUSU 0, created if
	 * absent. Returns the saved DATA.
	 */
	public static Timestamp salvarProximaExecucao(String horaExec) throws Exception {
		Calendar calHorarioExec = new GregorianCalendar();
		calHorarioExec.setTimeInMillis(TimeUtils.getHorarioExec(horaExec).getTime());
		Timestamp horarioExec = new Timestamp(calHorarioExec.getTimeInMillis());
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		
		if(horarioExec.before(agora)){
			//Caso a hora informada seja anterior à atual, a próxima execução fica para o dia seguinte
			calHorarioExec.add(GregorianCalendar.DAY_OF_MONTH, 1);
		}
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity entity = null;
		DynamicVO parametroVO = null;
		try{
			entity = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] { "PROXFATCART", BigDecimal.ZERO });
			parametroVO = (DynamicVO)entity.getValueObject();
		}catch (FinderException f){
			parametroVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
		}
		
		parametroVO.setProperty("DATA", new Timestamp(calHorarioExec.getTimeInMillis()));
		if(entity == null){
			parametroVO.setProperty("CHAVE", "PROXFATCART");
			parametroVO.setProperty("CODUSU", BigDecimal.ZERO);
			parametroVO.setProperty("DESCRICAO", "Par\u00e2metro do sistema(n\u00e3o alterar)");
			parametroVO.setProperty("TIPO", "D");
			entity = (PersistentLocalEntity)dwfEntityFacade.createEntity("ParametroSistema", (EntityVO)parametroVO);
		}else{
			entity.setValueObject((EntityVO)parametroVO);
		}		
		return ((DynamicVO)entity.getValueObject()).asTimestamp("DATA");
	}
	/**
	 * Reads TEXTO of AGEFATCART for CODUSU 0; empty becomes null, a query error is printed and
	 * null returned, and the result set is closed either way.
	 */
	public static String getHoraConfig(JdbcWrapper jdbc) throws Exception {
		String horaExec = null;
		ResultSet rs = null;
		
		try{
			NativeSql sqlParam = new NativeSql(jdbc);
	        sqlParam.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'AGEFATCART' AND CODUSU = 0");
			rs = sqlParam.executeQuery();
			if(rs.next()){
				horaExec = StringUtils.getEmptyAsNull(rs.getString("TEXTO"));
			}
		}catch(Exception e){
			e.printStackTrace();
			return horaExec;
		}finally{
			if (rs != null) rs.close();  
		}
		
		return horaExec;
	}
	
	/**
	 * True only when PROXFATCART exists with a DATA and now is strictly after it; a missing row
	 * gives false. horaExec must still be accepted by TimeUtils.getHorarioExec.
	 */
	public static boolean horaDeExecutar(String horaExec) throws Exception {
		boolean horaDeExecutar = false;
		Timestamp horarioExec = TimeUtils.getHorarioExec(horaExec);
		TimeUtils.getValueFieldTimestamp(horarioExec, Calendar.HOUR_OF_DAY);
		TimeUtils.getValueFieldTimestamp(horarioExec, Calendar.MINUTE);
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		
		TimeUtils.getValueFieldTimestamp(agora, Calendar.HOUR_OF_DAY);
		TimeUtils.getValueFieldTimestamp(agora, Calendar.MINUTE);
		
		PersistentLocalEntity persistent = null;
		DynamicVO parametroVO = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Timestamp proximaExecucao = null;
		try{
			persistent = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] { "PROXFATCART", BigDecimal.ZERO });
			parametroVO = (DynamicVO)persistent.getValueObject();
			proximaExecucao = parametroVO.asTimestamp("DATA");
		}catch (FinderException ignore){}
		
		horaDeExecutar = proximaExecucao != null ? agora.after(proximaExecucao) : false;
		
		return horaDeExecutar;
	}
	
	/**
	 * True when the PROXFATCART parameter exists and holds a DATA.
	 */
	public static boolean existeProxFatCartao() throws Exception {
		PersistentLocalEntity persistent = null;
		DynamicVO parametroVO = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Timestamp proximaExecucao = null;
		try{
			persistent = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] { "PROXFATCART", BigDecimal.ZERO });
			parametroVO = (DynamicVO)persistent.getValueObject();
			proximaExecucao = parametroVO.asTimestamp("DATA");
		} catch (FinderException ignore) { }
		return proximaExecucao != null;
	}
}
