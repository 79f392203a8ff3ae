package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosMensaisInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import host.Database;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Stands in for the platform's settlement engine (baixa) of one title, or of several into one bank
 * movement (baixaAgrupada). montaDadosBaixa computes the settlement from the title: its net value
 * (the entity's calculated VLRLIQUIDO, unsigned) as the total paid, the interest and fine that value
 * holds (TIPJURO/TIPMULTA "1"), its discount, account, company, partner's names, history and
 * numbers. An automatic settlement leaves the interest and fine out unless it calculates them or
 * keeps them (setManterJurosMulta).
 *
 * A settlement records the bank movement of the paid value (TGFMBC, origin "F", its own NUBCO;
 * reconciled, with its date, when the bank data say so) and writes the title's settlement columns:
 * date, value (and the title's value when the settlement gives one), interest, fine, discount,
 * account, movement, user, company and operation type. It refuses a title already settled, one with no account or an
 * account that does not exist and, outside the automatic settlement (whose caller checks them first,
 * validarLiberacaoBxAutomatica), a discount or a waived fine or interest above what the limit
 * releases (TSILIB) allow. The releases that an automatic settlement lacks are answered as
 * requested releases (getLiberacoesSolicitadas). Each title settled is broadcast on the message
 * bus's topic "baixatitulos" ({NUFIN}).
 */
public class BaixaHelper {

	public static final int EVENTO_DESCONTO = 29;
	public static final int EVENTO_PERDAO_MULTA = 30;
	public static final int EVENTO_PERDAO_JURO = 31;

	/** The latest release of a row's event (read by getValorLiberado). */
	public static final String SQL_LIBERACAO = "SELECT VLRLIBERADO, DHLIB, REPROVADO FROM TSILIB"
			+ " WHERE NUCHAVE = :NUCHAVE AND TABELA = :TABELA AND EVENTO = :EVENTO ORDER BY SEQUENCIA DESC";

	private final EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
	private final BigDecimal nuFin;
	private final BigDecimal codUsu;
	private final Timestamp dtBaixa;
	private final boolean baixaAutomatica;
	private boolean manterJurosMulta;
	private boolean baixandoPelaBaixaAutomatica;
	private Map<String, OutrosImpostosMensaisInfo> resumoOutrosImpostosBaixaAuto;
	private final Collection<LiberacaoSolicitada> liberacoes = new ArrayList<LiberacaoSolicitada>();

	public BaixaHelper(BigDecimal nuFin, BigDecimal codUsu) {
		this(nuFin, codUsu, null, false);
	}

	/** A settlement dated dtBaixa unless montaDadosBaixa gets a date; automatic when baixaAutomatica. */
	public BaixaHelper(BigDecimal nuFin, BigDecimal codUsu, Timestamp dtBaixa, boolean baixaAutomatica) {
		this.nuFin = nuFin;
		this.codUsu = codUsu;
		this.dtBaixa = dtBaixa;
		this.baixaAutomatica = baixaAutomatica;
	}

	public DadosBaixa montaDadosBaixa(Timestamp dtBaixa, boolean baixaAutomatica) throws Exception {
		return montaDadosBaixa(dtBaixa, baixaAutomatica, true);
	}

	public DadosBaixa montaDadosBaixa(Timestamp dtBaixa, boolean baixaAutomatica, boolean calculaJuroMulta) throws Exception {
		DynamicVO fin = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
		DadosBaixa dados = new DadosBaixa();
		dados.setDtBaixa(dtBaixa != null ? dtBaixa : this.dtBaixa != null ? this.dtBaixa : TimeUtils.getNow());
		dados.setRecdesp(fin.asInt("RECDESP"));
		dados.setNossoNum(fin.asString("NOSSONUM"));
		dados.setNumDuplicata(fin.asBigDecimal("NUMDUPL"));
		dados.setHistFin(fin.asString("HISTORICO"));
		for (DynamicVO parceiro : dwf.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CODPARC = ?", fin.asBigDecimal("CODPARC")))) {
			dados.setNomeParc(parceiro.asString("NOMEPARC"));
			dados.setRazaoSocial(parceiro.asString("RAZAOSOCIAL"));
		}
		dados.getDadosAdicionais().setNufin(nuFin);
		dados.getDadosAdicionais().setCodEmpresa(fin.asBigDecimal("CODEMP"));
		dados.getDadosAdicionais().setCodTipoOperacao(fin.asBigDecimal("CODTIPOPERBAIXA"));
		dados.getDadosBancarios().setCodConta(fin.asBigDecimal("CODCTABCOINT"));
		dados.getDadosBancarios().setNumDocumento(fin.asBigDecimal("NUMNOTA"));
		dados.getDadosBancarios().setHistorico(fin.asString("HISTORICO"));

		BigDecimal juro = "1".equals(fin.asString("TIPJURO")) ? fin.asBigDecimalOrZero("VLRJURO") : BigDecimal.ZERO;
		BigDecimal multa = "1".equals(fin.asString("TIPMULTA")) ? fin.asBigDecimalOrZero("VLRMULTA") : BigDecimal.ZERO;
		BigDecimal total = fin.asBigDecimalOrZero("VLRLIQUIDO").abs();
		boolean automatica = baixaAutomatica || this.baixaAutomatica;
		if (automatica && !calculaJuroMulta && !manterJurosMulta) {
			total = total.subtract(juro).subtract(multa);
			juro = BigDecimal.ZERO;
			multa = BigDecimal.ZERO;
		}
		dados.getValoresBaixa().setVlrJuro(juro);
		dados.getValoresBaixa().setVlrMulta(multa);
		dados.getValoresBaixa().setVlrDesconto(fin.asBigDecimalOrZero("VLRDESC"));
		dados.getValoresBaixa().setVlrBaixa(total.setScale(2, RoundingMode.HALF_UP));
		dados.getImpostos().setOutrosImpostos(outrosImpostos(nuFin).doubleValue());
		return dados;
	}

	/**
	 * Settles the title with its own bank movement. A card settlement (the caller gave the
	 * administration fee, setTaxaAdm) whose total is below the title's value (calculaValorBaixa over
	 * its VLRDESDOB) would be partial, which the stand-in does not rebuild: ValorBaixaMenorException.
	 * A settlement of decision 4 (DESCISAO_PENDENCIA) is partial by the caller's choice: the title
	 * keeps the settled part and the rest goes to a pending copy (gerarPendencia) before the
	 * movement; its card check, if any, is against the settled part.
	 */
	public void baixar(DadosBaixa dados) throws Exception {
		validarBaixa(dados);
		boolean pendencia = dados.getDescisaoBaixa().getDescisao() == DadosBaixa.DESCISAO_PENDENCIA;
		if (dados.getValoresBaixa().getTaxaAdm() != null) {
			DynamicVO fin = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Financeiro", nuFin(dados));
			double vlrDesdob = fin.asDouble("VLRDESDOB") - (pendencia ? dados.getDadosPendencia().getVlrTotal() : 0);
			double valorTitulo = calculaValorBaixa(dados, vlrDesdob, dados.getImpostos().getOutrosImpostos(), fin.asInt("CODMOEDA"));
			if (dados.getValoresBaixa().getVlrBaixa().doubleValue() < valorTitulo) {
				throw new br.com.meldaria.modelcore.financeiro.exceptions.ValorBaixaMenorException("O valor da baixa (" + dados.getValoresBaixa().getVlrBaixa().toPlainString()
						+ ") é menor que o valor do título " + nuFin(dados) + " (" + BigDecimal.valueOf(valorTitulo).setScale(2, RoundingMode.HALF_UP).toPlainString() + ").");
			}
		}
		if (pendencia) {
			gerarPendencia(dados);
		}
		BigDecimal nuBco = criarMovimento(dados, dados.getValoresBaixa().getVlrBaixa(), dados.getRecdesp());
		registrarBaixa(dados, nuBco);
	}

	public void baixaAgrupada(Collection<DadosBaixa> itens, double vlrLanctoBanc) throws Exception {
		baixaAgrupada(itens, vlrLanctoBanc, 0d);
	}

	/**
	 * Settles every title of the items with one bank movement, of the net value (receipts less
	 * expenses, signed) less the advance fee, in the first item's account.
	 */
	public void baixaAgrupada(Collection<DadosBaixa> itens, double vlrLanctoBanc, double vlrTaxaAntecipacao) throws Exception {
		for (DadosBaixa dados : itens) {
			validarBaixa(dados);
		}
		BigDecimal valor = BigDecimal.valueOf(Math.abs(vlrLanctoBanc)).subtract(BigDecimal.valueOf(vlrTaxaAntecipacao)).setScale(2, RoundingMode.HALF_UP);
		BigDecimal nuBco = criarMovimento(itens.iterator().next(), valor, vlrLanctoBanc > 0 ? 1 : -1);
		for (DadosBaixa dados : itens) {
			registrarBaixa(dados, nuBco);
		}
	}

	/**
	 * Checks the settlement's discount (event 29), waived fine (VLRMULTALIB, 30) and waived interest
	 * (VLRJUROLIB, 31) against the title's releases; each one above what is released becomes a
	 * requested release.
	 */
	public void validarLiberacaoBxAutomatica(DadosBaixa dados, FinanceiroVO finVO, BigDecimal codUsu) throws Exception {
		liberacoes.clear();
		JdbcWrapper jdbc = dwf.getJdbcWrapper();
		jdbc.openSession();
		NativeSql sql = new NativeSql(jdbc);
		try {
			sql.setReuseStatements(true);
			sql.appendSql(SQL_LIBERACAO);
			solicitar(sql, finVO.getNUFIN(), EVENTO_DESCONTO, dados.getValoresBaixa().getVlrDesconto(), codUsu);
			solicitar(sql, finVO.getNUFIN(), EVENTO_PERDAO_MULTA, finVO.asBigDecimalOrZero("VLRMULTALIB"), codUsu);
			solicitar(sql, finVO.getNUFIN(), EVENTO_PERDAO_JURO, finVO.asBigDecimalOrZero("VLRJUROLIB"), codUsu);
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
		return liberacoes;
	}

	public boolean hasLiberacoesPendentes() {
		return !liberacoes.isEmpty();
	}

	public void setManterJurosMulta(boolean manterJurosMulta) {
		this.manterJurosMulta = manterJurosMulta;
	}

	/** The automatic settlement checks the releases itself, before settling. */
	public void setBaixandoPelaBaixaAutomatica(boolean baixandoPelaBaixaAutomatica) {
		this.baixandoPelaBaixaAutomatica = baixandoPelaBaixaAutomatica;
	}

	/** The monthly taxes of the titles settled together (OutrosImpostosHelpper), kept for the settlement. */
	public void setResumoOutrosImpostosBaixaAuto(Map<String, OutrosImpostosMensaisInfo> resumoOutrosImpostosBaixaAuto) {
		this.resumoOutrosImpostosBaixaAuto = resumoOutrosImpostosBaixaAuto;
	}

	/** The title's due date. */
	public Timestamp getDataVencimento(BigDecimal codEmp) throws Exception {
		return ((DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Financeiro", nuFin)).asTimestamp("DTVENC");
	}

	/**
	 * What the latest release of the title's event allows (the query SQL_LIBERACAO, run on the
	 * statement given): the value itself when the event has no release, zero when the release was
	 * refused or is not granted yet, else the released value.
	 */
	public static double getValorLiberado(NativeSql sql, BigDecimal valor, BigDecimal nuFin, int evento) throws Exception {
		sql.cleanParameters();
		sql.setNamedParameter("NUCHAVE", nuFin);
		sql.setNamedParameter("TABELA", "TGFFIN");
		sql.setNamedParameter("EVENTO", BigDecimal.valueOf(evento));
		try (ResultSet rs = sql.executeQuery()) {
			if (!rs.next()) {
				return valor.doubleValue();
			}
			if ("S".equals(rs.getString("REPROVADO")) || rs.getTimestamp("DHLIB") == null) {
				return 0d;
			}
			return BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRLIBERADO")).doubleValue();
		}
	}

	private void solicitar(NativeSql sql, BigDecimal nuFin, int evento, BigDecimal valor, BigDecimal codUsu) throws Exception {
		if (valor.signum() > 0) {
			double liberado = getValorLiberado(sql, valor, nuFin, evento);
			if (liberado < valor.doubleValue()) {
				liberacoes.add(new LiberacaoSolicitada(nuFin, "TGFFIN", evento, valor, BigDecimal.valueOf(liberado).setScale(2, RoundingMode.HALF_UP), codUsu));
			}
		}
	}

	private BigDecimal nuFin(DadosBaixa dados) {
		return dados.getDadosAdicionais().getNufin() != null ? dados.getDadosAdicionais().getNufin() : nuFin;
	}

	private void validarBaixa(DadosBaixa dados) throws Exception {
		DynamicVO fin = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Financeiro", nuFin(dados));
		if (fin.asTimestamp("DHBAIXA") != null) {
			throw new MGEModelException("O título " + nuFin(dados) + " já está baixado.");
		}
		BigDecimal codConta = dados.getDadosBancarios().getCodConta();
		if (codConta == null) {
			throw new MGEModelException("Informe a conta bancária da baixa do título " + nuFin(dados) + ".");
		}
		if (dwf.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria", "this.CODCTABCOINT = ?", codConta)).isEmpty()) {
			throw new MGEModelException("A conta bancária " + codConta + " não está cadastrada.");
		}
		if (!baixandoPelaBaixaAutomatica && !baixandoPeloEDI) {
			FinanceiroUtils.validarDesconto(fin, BigDecimal.ZERO);
			FinanceiroUtils.validarPerdaoMulta(fin, BigDecimal.ZERO);
			FinanceiroUtils.validarPerdaoJuro(fin, BigDecimal.ZERO);
		}
	}

	/** The bank movement of the paid value; answers its NUBCO. */
	private BigDecimal criarMovimento(DadosBaixa dados, BigDecimal valor, int recdesp) throws Exception {
		DadosBaixa.DadosBancarios bancarios = dados.getDadosBancarios();
		BigDecimal codTipOper = dados.getDadosAdicionais().getCodTipoOperacao();
		DynamicVO mbc = (DynamicVO) dwf.getDefaultValueObjectInstance("MovimentoBancario");
		mbc.setProperty("CODCTABCOINT", bancarios.getCodConta());
		mbc.setProperty("DTLANC", TimeUtils.clearTime(dados.getDtBaixa()));
		mbc.setProperty("VLRLANC", valor);
		mbc.setProperty("RECDESP", BigDecimal.valueOf(recdesp));
		mbc.setProperty("ORIGMOV", "F");
		mbc.setProperty("CONCILIADO", "S".equals(bancarios.getConciliado()) ? "S" : "N");
		mbc.setProperty("DHCONCILIACAO", "S".equals(bancarios.getConciliado()) ? bancarios.getDataConciliacao() : null);
		mbc.setProperty("CODLANC", bancarios.getCodLancamento());
		mbc.setProperty("NUMDOC", bancarios.getNumDocumento());
		mbc.setProperty("HISTORICO", limitar(bancarios.getHistorico()));
		mbc.setProperty("CODTIPOPER", codTipOper);
		mbc.setProperty("DHTIPOPER", dhTipOper(codTipOper));
		mbc.setProperty("DTALTER", TimeUtils.getNow());
		PersistentLocalEntity movimento = dwf.createEntity("MovimentoBancario", (EntityVO) mbc);
		return ((DynamicVO) movimento.getValueObject()).asBigDecimal("NUBCO");
	}

	/** Writes the title's settlement columns. */
	private void registrarBaixa(DadosBaixa dados, BigDecimal nuBco) throws Exception {
		PersistentLocalEntity titulo = dwf.findEntityByPrimaryKey("Financeiro", nuFin(dados));
		DynamicVO vo = (DynamicVO) titulo.getValueObject();
		DadosBaixa.ValoresBaixa valores = dados.getValoresBaixa();
		DadosBaixa.DadosAdicionais adicionais = dados.getDadosAdicionais();
		BigDecimal codTipOper = adicionais.getCodTipOpercaoFinanceiro() != null ? adicionais.getCodTipOpercaoFinanceiro() : adicionais.getCodTipoOperacao();
		vo.setProperty("DHBAIXA", dados.getDtBaixa());
		vo.setProperty("VLRBAIXA", valores.getVlrBaixa());
		if (valores.getVlrDesdob() != null) {
			vo.setProperty("VLRDESDOB", valores.getVlrDesdob());
		}
		vo.setProperty("VLRJURO", valores.getVlrJuro());
		vo.setProperty("VLRMULTA", valores.getVlrMulta());
		vo.setProperty("VLRDESC", valores.getVlrDesconto());
		if (valores.getTaxaAdm() != null) {
			vo.setProperty("CARTAODESC", valores.getTaxaAdm());
		}
		vo.setProperty("CODCTABCOINT", dados.getDadosBancarios().getCodConta());
		vo.setProperty("NUBCO", nuBco);
		vo.setProperty("CODUSUBAIXA", codUsu);
		vo.setProperty("CODEMPBAIXA", adicionais.getCodEmpresa());
		vo.setProperty("CODTIPOPERBAIXA", codTipOper);
		vo.setProperty("DHTIPOPERBAIXA", dhTipOper(codTipOper));
		vo.setProperty("DTALTER", TimeUtils.getNow());
		BigDecimal substNossoNum = dados.getDescisaoBaixa().getSubstNossoNumFinac();
		vo.setProperty("NOSSONUM", substNossoNum != null ? substNossoNum.toPlainString() : dados.getNossoNum());
		String historico = dados.getHistFin();
		String historicoBanco = dados.getDadosBancarios().getHistorico();
		String concatSobrepor = dados.getDescisaoBaixa().getConcatSobreporHistFin();
		if (concatSobrepor != null && historicoBanco != null) {
			historico = "1".equals(concatSobrepor) || historico == null ? historicoBanco : historico.trim() + " " + historicoBanco;
		}
		vo.setProperty("HISTORICO", limitar(historico));
		titulo.setValueObject((EntityVO) vo);
		// The platform tells the titles' settlement to whoever listens (the collection ruler).
		com.meldaria.util.message.MessageBroadcaster.getSingleton().broadcast("baixatitulos",
				new com.meldaria.util.message.Message(new java.util.HashMap<String, Object>(Map.of("NUFIN", nuFin(dados)))));
	}

	/** The operation type's latest version (TGFTOP.DHALTER); null when there is none. */
	private Timestamp dhTipOper(BigDecimal codTipOper) throws Exception {
		Timestamp dhAlter = null;
		for (DynamicVO top : dwf.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", codTipOper))) {
			if (dhAlter == null || top.asTimestamp("DHALTER").after(dhAlter)) {
				dhAlter = top.asTimestamp("DHALTER");
			}
		}
		return dhAlter;
	}

	private static String limitar(String historico) {
		return historico != null && historico.length() > 255 ? historico.substring(0, 255) : historico;
	}

	private boolean baixandoPeloEDI;

	/** The settlement made from the first three arguments; the fourth, which its caller leaves null, is not read. */
	public DadosBaixa montaDadosBaixa(Timestamp dtBaixa, boolean baixaAutomatica, boolean calculaJuroMulta, Object naoLido) throws Exception {
		return montaDadosBaixa(dtBaixa, baixaAutomatica, calculaJuroMulta);
	}

	/**
	 * The total a settlement pays for a title of that value: VLRDESDOB plus interest and fine, less
	 * discount and the card's administration fee, plus the other taxes (signed), in the title's own
	 * currency (codMoeda; nothing is converted), to the cent.
	 */
	public static double calculaValorBaixa(DadosBaixa dados, double vlrDesdob, double outrosImpostos, int codMoeda) {
		DadosBaixa.ValoresBaixa valores = dados.getValoresBaixa();
		BigDecimal taxaAdm = valores.getTaxaAdm() != null ? valores.getTaxaAdm() : BigDecimal.ZERO;
		return BigDecimal.valueOf(vlrDesdob).add(valores.getVlrJuro()).add(valores.getVlrMulta()).subtract(valores.getVlrDesconto()).subtract(taxaAdm)
				.add(BigDecimal.valueOf(outrosImpostos)).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/** A settlement read from a return file (EDI): like the automatic one, it is not held to the releases (TSILIB). */
	public void setBaixandoPeloEDI(boolean baixandoPeloEDI) {
		this.baixandoPeloEDI = baixandoPeloEDI;
	}

	/** The title's other taxes, those of a monthly base (TGFIMC.CALCBASEMENSAL 'S'), signed by TIPIMP. */
	private BigDecimal outrosImpostos(BigDecimal nuFin) throws Exception {
		JdbcWrapper jdbc = dwf.getJdbcWrapper();
		jdbc.openSession();
		NativeSql sql = new NativeSql(jdbc);
		try {
			sql.appendSql("SELECT SUM(VALOR * TIPIMP) FROM TGFIMF WHERE NUFIN = :NUFIN AND CODIMP IN (SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S')");
			sql.setNamedParameter("NUFIN", nuFin);
			try (ResultSet rs = sql.executeQuery()) {
				return rs.next() ? BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1)) : BigDecimal.ZERO;
			}
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * The rest of a partial settlement (DadosPendencia): the title keeps the settled part of its
	 * value and a copy of it, unsettled, takes the rest, due on the pending date; both go into one
	 * acerto of kind "P", the split that a reversal recomposes.
	 */
	private void gerarPendencia(DadosBaixa dados) throws Exception {
		DadosBaixa.DadosPendencia pendencia = dados.getDadosPendencia();
		BigDecimal resto = BigDecimal.valueOf(pendencia.getVlrTotal()).setScale(2, RoundingMode.HALF_UP);
		PersistentLocalEntity titulo = dwf.findEntityByPrimaryKey("Financeiro", nuFin(dados));
		DynamicVO vo = (DynamicVO) titulo.getValueObject();
		DynamicVO novo = vo.buildClone();
		novo.setProperty("NUFIN", null);
		novo.setProperty("VLRDESDOB", resto);
		novo.setProperty("DTVENC", pendencia.getDtVencimento() != null ? pendencia.getDtVencimento() : dados.getDescisaoBaixa().getDataVctoPendencia());
		novo.setProperty("DTALTER", TimeUtils.getNow());
		BigDecimal nuFinPendente = ((DynamicVO) dwf.createEntity("Financeiro", (EntityVO) novo).getValueObject()).asBigDecimal("NUFIN");
		vo.setProperty("VLRDESDOB", vo.asBigDecimalOrZero("VLRDESDOB").subtract(resto));
		titulo.setValueObject((EntityVO) vo);
		BigDecimal nuAcerto = getProximoNumeroAcertoFrete(dwf);
		for (BigDecimal nufin : new BigDecimal[] { nuFin(dados), nuFinPendente }) {
			DynamicVO acerto = (DynamicVO) dwf.getDefaultValueObjectInstance("AcertoFrete");
			acerto.setProperty("NUACERTO", nuAcerto);
			acerto.setProperty("NUFIN", nufin);
			acerto.setProperty("NUFINORIG", nuFin(dados));
			acerto.setProperty("TIPACERTO", "P");
			dwf.createEntity("AcertoFrete", (EntityVO) acerto);
		}
	}

	/** The next acerto number (TGFFRE.NUACERTO). */
	public static BigDecimal getProximoNumeroAcertoFrete(EntityFacade dwf) throws Exception {
		return ComercialUtils.pegaCodigoTGFNUM("NUACERTO", "AcertoFrete", "TGFFRE", "NUACERTO", BigDecimal.ONE);
	}

	/** What the latest release of the title's event allows (as above); an empty value counts as zero. */
	public static double getValorLiberado(BigDecimal valor, BigDecimal nuFin, int evento, EntityFacade dwf) throws Exception {
		JdbcWrapper jdbc = dwf.getJdbcWrapper();
		jdbc.openSession();
		NativeSql sql = new NativeSql(jdbc);
		try {
			sql.appendSql(SQL_LIBERACAO);
			return getValorLiberado(sql, BigDecimalUtil.getValueOrZero(valor), nuFin, evento);
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	private DadosBaixa dadosBaixa;

	/** The settlement the monthly taxes are included in. */
	public void setDadosBaixa(DadosBaixa dadosBaixa) {
		this.dadosBaixa = dadosBaixa;
	}

	/**
	 * The value the title's taxes calculated on a monthly base (TGFIMF rows whose TGFIMC has
	 * CALCBASEMENSAL 'S', each signed by its TIPIMP) add to its settlement.
	 */
	public double incluirOutrosImpostosMensais(FinanceiroVO finVO) throws Exception {
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT NVL(SUM(IMF.VALOR * NVL(IMF.TIPIMP, 1)), 0)"
				+ " FROM TGFIMF IMF, TGFIMC IMC WHERE IMF.NUFIN = ? AND IMC.CODIMP = IMF.CODIMP AND IMC.CALCBASEMENSAL = 'S'")) {
			st.setBigDecimal(1, finVO.getNUFIN());
			try (ResultSet rs = st.executeQuery()) {
				rs.next();
				return rs.getDouble(1);
			}
		}
	}
}
