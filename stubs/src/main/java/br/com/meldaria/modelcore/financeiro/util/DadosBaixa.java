package br.com.meldaria.modelcore.financeiro.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Stands in for the business core's DadosBaixa holder: what the settlement engine (BaixaHelper)
 * computed for settling one title and what the caller changed before settling it: the title's
 * data, the values, the bank data (account, entry type, document, history), the additional data
 * (title, company, operation types) and the settlement's decisions.
 */
public class DadosBaixa implements Serializable {

	private int recdesp;
	private Timestamp dtBaixa;
	private String nossoNum;
	private BigDecimal numDuplicata;
	private String histFin;
	private String nomeParc;
	private String razaoSocial;
	private String tipMarcacaoCheque;
	private boolean imprimeRecibo;
	private boolean temFiltroAntecipacaoBx;
	private BigDecimal nuAntecipa;
	private BigDecimal codParcAntecipa;
	private BigDecimal antBxTop;
	private BigDecimal antBxTipTit;
	private BigDecimal antBxNatureza;
	private BigDecimal antBxCenCus;
	private BigDecimal antBxContaBaixa;
	private BigDecimal antBxTopBaixa;
	private BigDecimal antBxLancBaixa;
	private String antBxHistBaixa;
	private String antBxImpressora;
	private final ValoresBaixa valoresBaixa = new ValoresBaixa();
	private final DadosBancarios dadosBancarios = new DadosBancarios();
	private final DadosAdicionais dadosAdicionais = new DadosAdicionais();
	private final DescisaoBaixa descisaoBaixa = new DescisaoBaixa();

	public int getRecdesp() {
		return recdesp;
	}

	public void setRecdesp(int recdesp) {
		this.recdesp = recdesp;
	}

	public Timestamp getDtBaixa() {
		return dtBaixa;
	}

	public void setDtBaixa(Timestamp dtBaixa) {
		this.dtBaixa = dtBaixa;
	}

	public String getNossoNum() {
		return nossoNum;
	}

	public void setNossoNum(String nossoNum) {
		this.nossoNum = nossoNum;
	}

	public BigDecimal getNumDuplicata() {
		return numDuplicata;
	}

	public void setNumDuplicata(BigDecimal numDuplicata) {
		this.numDuplicata = numDuplicata;
	}

	public String getHistFin() {
		return histFin;
	}

	public void setHistFin(String histFin) {
		this.histFin = histFin;
	}

	public String getNomeParc() {
		return nomeParc;
	}

	public void setNomeParc(String nomeParc) {
		this.nomeParc = nomeParc;
	}

	public String getRazaoSocial() {
		return razaoSocial;
	}

	public void setRazaoSocial(String razaoSocial) {
		this.razaoSocial = razaoSocial;
	}

	/** How the title's cheques are marked ("D": settled together with others). */
	public void setTipMarcacaoCheque(String tipMarcacaoCheque) {
		this.tipMarcacaoCheque = tipMarcacaoCheque;
	}

	public void setImprimeRecibo(boolean imprimeRecibo) {
		this.imprimeRecibo = imprimeRecibo;
	}

	public void setTemFiltroAntecipacaoBx(boolean temFiltroAntecipacaoBx) {
		this.temFiltroAntecipacaoBx = temFiltroAntecipacaoBx;
	}

	public void setNuAntecipa(BigDecimal nuAntecipa) {
		this.nuAntecipa = nuAntecipa;
	}

	public void setCodParcAntecipa(BigDecimal codParcAntecipa) {
		this.codParcAntecipa = codParcAntecipa;
	}

	public void setAntBxTop(BigDecimal antBxTop) {
		this.antBxTop = antBxTop;
	}

	public void setAntBxTipTit(BigDecimal antBxTipTit) {
		this.antBxTipTit = antBxTipTit;
	}

	public void setAntBxNatureza(BigDecimal antBxNatureza) {
		this.antBxNatureza = antBxNatureza;
	}

	public void setAntBxCenCus(BigDecimal antBxCenCus) {
		this.antBxCenCus = antBxCenCus;
	}

	public void setAntBxContaBaixa(BigDecimal antBxContaBaixa) {
		this.antBxContaBaixa = antBxContaBaixa;
	}

	public void setAntBxTopBaixa(BigDecimal antBxTopBaixa) {
		this.antBxTopBaixa = antBxTopBaixa;
	}

	public void setAntBxLancBaixa(BigDecimal antBxLancBaixa) {
		this.antBxLancBaixa = antBxLancBaixa;
	}

	public void setAntBxHistBaixa(String antBxHistBaixa) {
		this.antBxHistBaixa = antBxHistBaixa;
	}

	public void setAntBxImpressora(String antBxImpressora) {
		this.antBxImpressora = antBxImpressora;
	}

	public ValoresBaixa getValoresBaixa() {
		return valoresBaixa;
	}

	public DadosBancarios getDadosBancarios() {
		return dadosBancarios;
	}

	public DadosAdicionais getDadosAdicionais() {
		return dadosAdicionais;
	}

	public DescisaoBaixa getDescisaoBaixa() {
		return descisaoBaixa;
	}

	/** The settlement's values: interest, fine and discount taken, and the total paid. */
	public static class ValoresBaixa implements Serializable {
		private BigDecimal vlrJuro = BigDecimal.ZERO;
		private BigDecimal vlrMulta = BigDecimal.ZERO;
		private BigDecimal vlrDesconto = BigDecimal.ZERO;
		private BigDecimal vlrBaixa = BigDecimal.ZERO;

		public BigDecimal getVlrJuro() {
			return vlrJuro;
		}

		public void setVlrJuro(BigDecimal vlrJuro) {
			this.vlrJuro = vlrJuro;
		}

		public BigDecimal getVlrMulta() {
			return vlrMulta;
		}

		public void setVlrMulta(BigDecimal vlrMulta) {
			this.vlrMulta = vlrMulta;
		}

		public BigDecimal getVlrDesconto() {
			return vlrDesconto;
		}

		public void setVlrDesconto(BigDecimal vlrDesconto) {
			this.vlrDesconto = vlrDesconto;
		}

		public BigDecimal getVlrBaixa() {
			return vlrBaixa;
		}

		public void setVlrBaixa(BigDecimal vlrBaixa) {
			this.vlrBaixa = vlrBaixa;
		}

		/** The total paid, unsigned. */
		public double getVlrTotal() {
			return vlrBaixa.doubleValue();
		}

		private BigDecimal taxaAdm;

		public void setVlrDesconto(double vlrDesconto) {
			this.vlrDesconto = valor(vlrDesconto);
		}

		public void setVlrMulta(double vlrMulta) {
			this.vlrMulta = valor(vlrMulta);
		}

		public void setVlrJuros(double vlrJuros) {
			this.vlrJuro = valor(vlrJuros);
		}

		public void setVlrBaixa(double vlrBaixa) {
			this.vlrBaixa = valor(vlrBaixa);
		}

		/** The total paid: the same value as the settled one (vlrBaixa). */
		public void setVlrTotal(double vlrTotal) {
			this.vlrBaixa = valor(vlrTotal);
		}

		/** The card's administration fee kept by the acquirer; null when the caller gave none. */
		public BigDecimal getTaxaAdm() {
			return taxaAdm;
		}

		public void setTaxaAdm(double taxaAdm) {
			this.taxaAdm = valor(taxaAdm);
		}

		private static BigDecimal valor(double valor) {
			return BigDecimal.valueOf(valor).setScale(2, java.math.RoundingMode.HALF_UP);
		}

		private BigDecimal vlrDesdob;

		/** The title's value the settlement covers, written as the title's VLRDESDOB; null keeps the title's. */
		public void setVlrDesdob(double vlrDesdob) {
			this.vlrDesdob = BigDecimal.valueOf(vlrDesdob);
		}

		public BigDecimal getVlrDesdob() {
			return vlrDesdob;
		}
	}

	/** The bank data of the settlement's movement. */
	public static class DadosBancarios implements Serializable {
		private BigDecimal codConta;
		private BigDecimal codLancamento;
		private BigDecimal numDocumento;
		private String historico;

		public BigDecimal getCodConta() {
			return codConta;
		}

		public void setCodConta(BigDecimal codConta) {
			this.codConta = codConta;
		}

		public BigDecimal getCodLancamento() {
			return codLancamento;
		}

		public void setCodLancamento(BigDecimal codLancamento) {
			this.codLancamento = codLancamento;
		}

		public BigDecimal getNumDocumento() {
			return numDocumento;
		}

		public void setNumDocumento(BigDecimal numDocumento) {
			this.numDocumento = numDocumento;
		}

		public String getHistorico() {
			return historico;
		}

		public void setHistorico(String historico) {
			this.historico = historico;
		}

		private BigDecimal codBanco;
		private String conciliado;
		private Timestamp dataConciliacao;

		public void setCodBanco(BigDecimal codBanco) {
			this.codBanco = codBanco;
		}

		/** "S" when the movement is written reconciled. */
		public String getConciliado() {
			return conciliado;
		}

		public void setConciliado(String conciliado) {
			this.conciliado = conciliado;
		}

		public Timestamp getDataConciliacao() {
			return dataConciliacao;
		}

		public void setDataConciliacao(Timestamp dataConciliacao) {
			this.dataConciliacao = dataConciliacao;
		}
	}

	/** The title, the company and the operation types of the settlement. */
	public static class DadosAdicionais implements Serializable {
		private BigDecimal nufin;
		private BigDecimal codEmpresa;
		private BigDecimal codTipoOperacao;
		private BigDecimal codTipOpercaoFinanceiro;

		public BigDecimal getNufin() {
			return nufin;
		}

		public void setNufin(BigDecimal nufin) {
			this.nufin = nufin;
		}

		public BigDecimal getCodEmpresa() {
			return codEmpresa;
		}

		public void setCodEmpresa(BigDecimal codEmpresa) {
			this.codEmpresa = codEmpresa;
		}

		/** The operation type of the bank movement. */
		public BigDecimal getCodTipoOperacao() {
			return codTipoOperacao;
		}

		public void setCodTipoOperacao(BigDecimal codTipoOperacao) {
			this.codTipoOperacao = codTipoOperacao;
		}

		/** The operation type recorded on the title, when it differs from the movement's. */
		public BigDecimal getCodTipOpercaoFinanceiro() {
			return codTipOpercaoFinanceiro;
		}

		public void setCodTipOpercaoFinanceiro(BigDecimal codTipOpercaoFinanceiro) {
			this.codTipOpercaoFinanceiro = codTipOpercaoFinanceiro;
		}
	}

	/**
	 * The settlement's decisions: the title's history replaced ("1") or followed by the movement's
	 * history (any other value), and the number that replaces the title's nosso número.
	 */
	public static class DescisaoBaixa implements Serializable {
		private String concatSobreporHistFin;
		private BigDecimal substNossoNumFinac;

		public String getConcatSobreporHistFin() {
			return concatSobreporHistFin;
		}

		public void setConcatSobreporHistFin(String concatSobreporHistFin) {
			this.concatSobreporHistFin = concatSobreporHistFin;
		}

		public BigDecimal getSubstNossoNumFinac() {
			return substNossoNumFinac;
		}

		public void setSubstNossoNumFinac(BigDecimal substNossoNumFinac) {
			this.substNossoNumFinac = substNossoNumFinac;
		}

		private int descisao;
		private Timestamp dataVctoPendencia;

		/** The kind of settlement: DESCISAO_PENDENCIA settles part and leaves the rest pending (DadosPendencia). */
		public int getDescisao() {
			return descisao;
		}

		public void setDescisao(int descisao) {
			this.descisao = descisao;
		}

		public Timestamp getDataVctoPendencia() {
			return dataVctoPendencia;
		}

		public void setDataVctoPendencia(Timestamp dataVctoPendencia) {
			this.dataVctoPendencia = dataVctoPendencia;
		}
	}

	/** The decision that settles part of the title and leaves the rest as a new title (DadosPendencia). */
	public static final int DESCISAO_PENDENCIA = 4;

	private final DadosPendencia dadosPendencia = new DadosPendencia();

	public DadosPendencia getDadosPendencia() {
		return dadosPendencia;
	}

	/** The rest of a partial settlement: the value and due date of the title that keeps it. */
	public static class DadosPendencia implements Serializable {
		private Timestamp dtVencimento;
		private double vlrTotal;

		public Timestamp getDtVencimento() {
			return dtVencimento;
		}

		public void setDtVencimento(Timestamp dtVencimento) {
			this.dtVencimento = dtVencimento;
		}

		public double getVlrTotal() {
			return vlrTotal;
		}

		public void setVlrTotal(double vlrTotal) {
			this.vlrTotal = vlrTotal;
		}
	}

	private final Impostos impostos = new Impostos();

	public Impostos getImpostos() {
		return impostos;
	}

	/** The title's taxes the settlement takes: the other taxes, those of a monthly base (signed). */
	public static class Impostos implements Serializable {
		private double outrosImpostos;

		public double getOutrosImpostos() {
			return outrosImpostos;
		}

		public void setOutrosImpostos(double outrosImpostos) {
			this.outrosImpostos = outrosImpostos;
		}
	}

	/** The settlement's date (the same as setDtBaixa). */
	public void setDataBaixa(Timestamp dataBaixa) {
		this.dtBaixa = dataBaixa;
	}

	private boolean antecipacao;

	public DadosBaixa() {
	}

	/** A settlement on that date. */
	public DadosBaixa(Timestamp dtBaixa) {
		this.dtBaixa = dtBaixa;
	}

	/** Marks the settlement as one of receivables anticipation. */
	public void setAntecipacao(boolean antecipacao) {
		this.antecipacao = antecipacao;
	}

	public boolean isAntecipacao() {
		return antecipacao;
	}
}
