package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import host.Database;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the financial core's formation of duplicatas (trade bills). The chosen open titles
 * are grouped by the values of the break fields; each group, cut into lots of at most
 * quantidadeTitulosBoleto titles when the nosso número is calculated, is one duplicata worth its
 * revenues less its expenses (VLRDESDOB signed by RECDESP; the sign makes it a revenue or an
 * expense). A lot of one title is left alone when only groups of more than one are asked for.
 *
 * Forming a duplicata: with gerarRenegociacao a new title of that value takes the place of its
 * titles, which, as in a renegotiation, get RECDESP 0, the renegotiation number signed by their
 * kind (NURENEG) and a TGFREN row; without it, its titles stay open and are marked. The duplicata's
 * title(s) get its number (NUMDUPL: the next one, or for an expense the user's numbers from
 * numeroInicialDuplicata on), its due date (FIXO: the date given; MENOR, MAIOR: the earliest or the
 * latest of the lot), the bank and account, the title type when given, and, in the simplified
 * screen, the bar code and the typeable line given. With calcularNossoNumero a revenue duplicata
 * gets the account's next nosso número (the highest numeric one of its titles, plus one). With
 * imprimirDuplicata each duplicata is asked to be printed, and with the nosso número its boleto too
 * (an expense's boleto is not printed, and is flagged).
 *
 * Reprinting asks again for the duplicata of each title that belongs to one, and its boleto when it
 * has a nosso número; the others are reported as invalid.
 */
public class FormacaoDuplicataHelper {

	/** How the duplicata's due date is set: the date given, or the earliest or latest of its titles. */
	public enum AjusteVencimento {
		FIXO, MENOR, MAIOR
	}

	/** The titles chosen and how they group. */
	public static class AgrupamentoParams {
		public Collection<BigDecimal> financeiros;
		public String[] camposQuebra;
		public boolean agruparApenasSeHouverMaisDeUmTitulo;
	}

	/** The user's choices for the duplicatas formed. */
	public static class PreferenciasDuplicata {
		public AjusteVencimento ajusteVencimentos;
		public Timestamp dataVencimento;
		public BigDecimal codigoTipoTitulo;
		public BigDecimal codigoBanco;
		public BigDecimal codigoContaBancaria;
		public boolean informarNumeroDuplicataDespesa;
		public int numeroInicialDuplicata;
		public boolean imprimirDuplicata;
		public boolean gerarRenegociacao;
		public boolean preservarDesdobramentoDuplicata;
		public boolean calcularNossoNumero;
		public int quantidadeTitulosBoleto;
		public BigDecimal codigoUsuario;
		public Boolean preservarDataNegociacao;
		public boolean duplicataSimplificada;
		public String codigoBarras;
		public String linhaDigitavel;
	}

	/** The counts and values of the titles chosen and of the duplicatas they would form (signed). */
	public static class TotalizacaoDuplicatas {
		public int quantidadeReceitas;
		public BigDecimal valorReceitas = BigDecimal.ZERO;
		public int quantidadeDespesas;
		public BigDecimal valorDespesas = BigDecimal.ZERO;
		public int quantidadeDuplicatas;
		public BigDecimal valorDuplicatas = BigDecimal.ZERO;
	}

	/** One duplicata formed: its title, its number and its renegotiation (null without one). */
	public static class ResultDuplicata {
		private final BigDecimal nufin;
		private final BigDecimal numdupl;
		private final BigDecimal nureneg;

		ResultDuplicata(BigDecimal nufin, BigDecimal numdupl, BigDecimal nureneg) {
			this.nufin = nufin;
			this.numdupl = numdupl;
			this.nureneg = nureneg;
		}

		public BigDecimal getNufin() {
			return nufin;
		}

		public BigDecimal getNumdupl() {
			return numdupl;
		}

		public BigDecimal getNureneg() {
			return nureneg;
		}
	}

	private final AgrupamentoParams params;
	private final PreferenciasDuplicata preferencias;
	private final EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
	private final List<ResultDuplicata> resultDuplicata = new ArrayList<ResultDuplicata>();
	private final List<ImpressaoSolicitada> impressoes = new ArrayList<ImpressaoSolicitada>();
	private final StringBuffer infoDuplicatasInvalidas = new StringBuffer();
	private boolean temDespesaImpBoleto;
	private boolean retAgruparSeHouverMaisDeUmTitulo;

	private FormacaoDuplicataHelper(AgrupamentoParams params, PreferenciasDuplicata preferencias) {
		this.params = params;
		this.preferencias = preferencias;
	}

	public static FormacaoDuplicataHelper getInstance(AgrupamentoParams params, PreferenciasDuplicata preferencias) {
		return new FormacaoDuplicataHelper(params, preferencias);
	}

	/** For reprinting, with no preferences. */
	public static FormacaoDuplicataHelper getInstance(AgrupamentoParams params) {
		return new FormacaoDuplicataHelper(params, new PreferenciasDuplicata());
	}

	public TotalizacaoDuplicatas calcularTotais() throws Exception {
		TotalizacaoDuplicatas totais = new TotalizacaoDuplicatas();
		for (List<DynamicVO> lote : lotes()) {
			for (DynamicVO titulo : lote) {
				if (titulo.asBigDecimal("RECDESP").signum() > 0) {
					totais.quantidadeReceitas++;
					totais.valorReceitas = totais.valorReceitas.add(titulo.asBigDecimalOrZero("VLRDESDOB"));
				} else {
					totais.quantidadeDespesas++;
					totais.valorDespesas = totais.valorDespesas.add(titulo.asBigDecimalOrZero("VLRDESDOB"));
				}
			}
			if (!params.agruparApenasSeHouverMaisDeUmTitulo || lote.size() > 1) {
				totais.quantidadeDuplicatas++;
				totais.valorDuplicatas = totais.valorDuplicatas.add(saldo(lote));
			}
		}
		return totais;
	}

	/** Forms the duplicatas; answers how many. */
	public int formarDuplicatas() throws Exception {
		int formadas = 0;
		int numeroDespesa = preferencias.numeroInicialDuplicata;
		for (List<DynamicVO> lote : lotes()) {
			if (params.agruparApenasSeHouverMaisDeUmTitulo && lote.size() == 1) {
				retAgruparSeHouverMaisDeUmTitulo = true;
				continue;
			}
			BigDecimal saldo = saldo(lote);
			int recDesp = saldo.signum() < 0 ? -1 : 1;
			BigDecimal numDupl = recDesp < 0 && preferencias.informarNumeroDuplicataDespesa ? BigDecimal.valueOf(numeroDespesa++)
					: proximo("SELECT MAX(NUMDUPL) FROM TGFFIN");
			Map<String, Object> marcas = new LinkedHashMap<String, Object>();
			marcas.put("NUMDUPL", numDupl);
			marcas.put("DTVENC", vencimento(lote));
			marcas.put("CODBCO", preferencias.codigoBanco);
			marcas.put("CODCTABCOINT", preferencias.codigoContaBancaria);
			if (preferencias.codigoTipoTitulo != null) {
				marcas.put("CODTIPTIT", preferencias.codigoTipoTitulo);
			}
			if (preferencias.calcularNossoNumero && recDesp > 0) {
				marcas.put("NOSSONUM", proximoNossoNumero());
			}
			if (preferencias.duplicataSimplificada) {
				marcas.put("CODBARRA", preferencias.codigoBarras);
				marcas.put("LINHADIGITAVEL", preferencias.linhaDigitavel);
			}

			BigDecimal nuFin;
			BigDecimal nuReneg = null;
			if (preferencias.gerarRenegociacao) {
				nuReneg = proximo("SELECT MAX(ABS(NURENEG)) FROM TGFFIN");
				nuFin = criarTitulo(lote, marcas, saldo.abs(), recDesp, nuReneg);
				renegociarOrigens(lote, nuReneg);
			} else {
				nuFin = lote.get(0).asBigDecimal("NUFIN");
				for (DynamicVO titulo : lote) {
					PersistentLocalEntity entity = dwf.findEntityByPrimaryKey("Financeiro", titulo.asBigDecimal("NUFIN"));
					DynamicVO vo = (DynamicVO) entity.getValueObject();
					for (Map.Entry<String, Object> marca : marcas.entrySet()) {
						vo.setProperty(marca.getKey(), marca.getValue());
					}
					entity.setValueObject((EntityVO) vo);
				}
			}

			resultDuplicata.add(new ResultDuplicata(nuFin, numDupl, nuReneg));
			if (preferencias.imprimirDuplicata) {
				impressoes.add(new ImpressaoSolicitada("DUPLICATA", nuFin));
				if (preferencias.calcularNossoNumero) {
					if (recDesp > 0) {
						impressoes.add(new ImpressaoSolicitada("BOLETO", nuFin));
					} else {
						temDespesaImpBoleto = true;
					}
				}
			}
			formadas++;
		}
		return formadas;
	}

	/** Asks again for the duplicata, and with reimprimirBoleto the boleto, of each title chosen. */
	public void solicitarReimpressoes(boolean reimprimirBoleto) throws Exception {
		for (BigDecimal nuFin : params.financeiros) {
			DynamicVO titulo = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
			if (titulo.getProperty("NUMDUPL") == null) {
				invalida("O título " + nuFin + " não pertence a uma duplicata.");
				continue;
			}
			impressoes.add(new ImpressaoSolicitada("DUPLICATA", nuFin));
			if (reimprimirBoleto) {
				if (titulo.asBigDecimalOrZero("RECDESP").signum() < 0) {
					temDespesaImpBoleto = true;
				} else if (titulo.getProperty("NOSSONUM") == null) {
					invalida("O título " + nuFin + " não tem boleto (nosso número) para reimprimir.");
				} else {
					impressoes.add(new ImpressaoSolicitada("BOLETO", nuFin));
				}
			}
		}
	}

	public Collection<ResultDuplicata> getResultDuplicata() {
		return resultDuplicata;
	}

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return impressoes;
	}

	/** True when an expense duplicata's boleto was asked for (and not printed). */
	public boolean getTemDespesaImpBoleto() {
		return temDespesaImpBoleto;
	}

	/** True when some title was left alone, the only one of its group. */
	public boolean getRetAgruparSeHouverMaisDeUmTitulo() {
		return retAgruparSeHouverMaisDeUmTitulo;
	}

	/** The titles that could not be reprinted, one line each. */
	public StringBuffer getInfoDuplicatasInvalidas() {
		return infoDuplicatasInvalidas;
	}

	/** The chosen titles (open, in no duplicata) by group of equal break fields, cut into lots. */
	private List<List<DynamicVO>> lotes() throws Exception {
		Map<List<Object>, List<DynamicVO>> grupos = new LinkedHashMap<List<Object>, List<DynamicVO>>();
		for (BigDecimal nuFin : params.financeiros) {
			DynamicVO titulo = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
			if (titulo.getProperty("DHBAIXA") != null || titulo.asBigDecimalOrZero("RECDESP").signum() == 0) {
				throw new IllegalStateException("O título " + nuFin + " já foi baixado ou renegociado e não pode formar duplicata.");
			}
			if (titulo.getProperty("NUMDUPL") != null) {
				throw new IllegalStateException("O título " + nuFin + " já pertence à duplicata " + titulo.asString("NUMDUPL") + ".");
			}
			List<Object> chave = new ArrayList<Object>();
			for (String campo : params.camposQuebra) {
				chave.add(titulo.getProperty(campo.trim()));
			}
			grupos.computeIfAbsent(chave, k -> new ArrayList<DynamicVO>()).add(titulo);
		}
		int tamanho = preferencias.calcularNossoNumero && preferencias.quantidadeTitulosBoleto > 0 ? preferencias.quantidadeTitulosBoleto : Integer.MAX_VALUE;
		List<List<DynamicVO>> lotes = new ArrayList<List<DynamicVO>>();
		for (List<DynamicVO> grupo : grupos.values()) {
			for (int i = 0; i < grupo.size(); i += tamanho) {
				lotes.add(grupo.subList(i, (int) Math.min(grupo.size(), (long) i + tamanho)));
			}
		}
		return lotes;
	}

	/** Revenues less expenses. */
	private static BigDecimal saldo(List<DynamicVO> lote) {
		BigDecimal saldo = BigDecimal.ZERO;
		for (DynamicVO titulo : lote) {
			saldo = saldo.add(titulo.asBigDecimalOrZero("VLRDESDOB").multiply(titulo.asBigDecimal("RECDESP")));
		}
		return saldo;
	}

	private Timestamp vencimento(List<DynamicVO> lote) {
		if (preferencias.ajusteVencimentos == AjusteVencimento.FIXO) {
			return preferencias.dataVencimento;
		}
		Timestamp escolhido = null;
		for (DynamicVO titulo : lote) {
			Timestamp dtVenc = titulo.asTimestamp("DTVENC");
			if (dtVenc != null && (escolhido == null
					|| (preferencias.ajusteVencimentos == AjusteVencimento.MENOR ? dtVenc.before(escolhido) : dtVenc.after(escolhido)))) {
				escolhido = dtVenc;
			}
		}
		return escolhido;
	}

	/** The duplicata's new title, of the first title's company, partner, nature, centre and currency. */
	private BigDecimal criarTitulo(List<DynamicVO> lote, Map<String, Object> marcas, BigDecimal valor, int recDesp, BigDecimal nuReneg) throws Exception {
		DynamicVO primeiro = lote.get(0);
		DynamicVO duplicata = (DynamicVO) dwf.getDefaultValueObjectInstance("Financeiro");
		for (String coluna : new String[] { "CODEMP", "CODPARC", "CODNAT", "CODCENCUS", "CODMOEDA", "CODTIPTIT" }) {
			duplicata.setProperty(coluna, primeiro.getProperty(coluna));
		}
		Timestamp dtNeg = new Timestamp(TimeUtils.getToday());
		if (Boolean.TRUE.equals(preferencias.preservarDataNegociacao)) {
			for (DynamicVO titulo : lote) {
				if (titulo.asTimestamp("DTNEG") != null && titulo.asTimestamp("DTNEG").before(dtNeg)) {
					dtNeg = titulo.asTimestamp("DTNEG");
				}
			}
		}
		if (preferencias.preservarDesdobramentoDuplicata) {
			duplicata.setProperty("DESDOBRAMENTO", primeiro.getProperty("DESDOBRAMENTO"));
		}
		duplicata.setProperty("ORIGEM", "F");
		duplicata.setProperty("PROVISAO", "N");
		duplicata.setProperty("RECDESP", BigDecimal.valueOf(recDesp));
		duplicata.setProperty("VLRDESDOB", valor);
		duplicata.setProperty("DTNEG", dtNeg);
		duplicata.setProperty("DHMOV", TimeUtils.getNow());
		duplicata.setProperty("NURENEG", nuReneg);
		duplicata.setProperty("CODUSU", preferencias.codigoUsuario);
		StringBuilder origens = new StringBuilder();
		for (DynamicVO titulo : lote) {
			origens.append(origens.length() == 0 ? "" : ", ").append(titulo.asBigDecimal("NUFIN"));
		}
		duplicata.setProperty("HISTORICO", "Duplicata " + marcas.get("NUMDUPL") + ": títulos " + origens);
		for (Map.Entry<String, Object> marca : marcas.entrySet()) {
			duplicata.setProperty(marca.getKey(), marca.getValue());
		}
		PersistentLocalEntity criada = dwf.createEntity("Financeiro", (EntityVO) duplicata);
		return ((DynamicVO) criada.getValueObject()).asBigDecimal("NUFIN");
	}

	/** The origins leave the open titles for the duplicata, as a renegotiation's origins do. */
	private void renegociarOrigens(List<DynamicVO> lote, BigDecimal nuReneg) throws Exception {
		for (DynamicVO titulo : lote) {
			BigDecimal sinalizado = nuReneg.multiply(titulo.asBigDecimal("RECDESP"));
			try (PreparedStatement st = Database.connection().prepareStatement(
					"INSERT INTO TGFREN (NUFIN, NURENEG, NURENEGORIG, CODUSU, DHALTER) VALUES (?, ?, ?, ?, ?)")) {
				st.setBigDecimal(1, titulo.asBigDecimal("NUFIN"));
				st.setBigDecimal(2, sinalizado);
				st.setBigDecimal(3, titulo.asBigDecimalOrZero("NURENEG"));
				st.setBigDecimal(4, preferencias.codigoUsuario);
				st.setTimestamp(5, TimeUtils.getNow());
				st.executeUpdate();
			}
			PersistentLocalEntity entity = dwf.findEntityByPrimaryKey("Financeiro", titulo.asBigDecimal("NUFIN"));
			DynamicVO vo = (DynamicVO) entity.getValueObject();
			vo.setProperty("NURENEG", sinalizado);
			vo.setProperty("RECDESP", BigDecimal.ZERO);
			entity.setValueObject((EntityVO) vo);
		}
	}

	/** The account's next nosso número: its titles' highest numeric one, plus one. */
	private String proximoNossoNumero() throws Exception {
		BigDecimal maior = BigDecimal.ZERO;
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT NOSSONUM FROM TGFFIN WHERE CODCTABCOINT = ? AND NOSSONUM IS NOT NULL")) {
			st.setBigDecimal(1, preferencias.codigoContaBancaria);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					String nossoNum = rs.getString(1).trim();
					if (nossoNum.matches("\\d+") && new BigDecimal(nossoNum).compareTo(maior) > 0) {
						maior = new BigDecimal(nossoNum);
					}
				}
			}
		}
		return maior.add(BigDecimal.ONE).toPlainString();
	}

	private static BigDecimal proximo(String sql) throws Exception {
		try (PreparedStatement st = Database.connection().prepareStatement(sql); ResultSet rs = st.executeQuery()) {
			rs.next();
			return rs.getBigDecimal(1) == null ? BigDecimal.ONE : rs.getBigDecimal(1).add(BigDecimal.ONE);
		}
	}

	private void invalida(String mensagem) {
		infoDuplicatasInvalidas.append(infoDuplicatasInvalidas.length() == 0 ? "" : "\n").append(mensagem);
	}
}
