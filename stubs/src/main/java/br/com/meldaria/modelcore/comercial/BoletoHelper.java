package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import host.Database;

import com.meldaria.util.TimeUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

/**
 * Stands in for the business core's boleto engine: the bar code and the typeable line of a
 * title's boleto in the banks' common layout. The bar code's 44 digits are the bank (CODBCO of the
 * title's account, 3), the currency (9), the check digit (modulo 11), the due date factor (days
 * since 07/10/1997, restarting at 1000 after 9999), the value in cents (10) and the free field
 * (25): the account's agency (4), the title's nosso numero (13) and the account number (8), each
 * by its digits, zero padded. The typeable line is the bar code in five fields, the first three
 * with a modulo 10 check digit each.
 *
 * Issuing boletos (gerarBoleto): each title chosen, with its own bank account, keeps its nosso
 * numero or takes the account's next (the highest numeric one of the account's titles, plus one),
 * gets its bar code and typeable line for its net value, and its boleto is written as a text
 * document where files go (the directory of the setting mge.files.dir), answered as a requested
 * printing. E-mail is not sent: the document names the addresses it would go to (the partner's,
 * TGFPAR.EMAIL, or the partner's contacts that receive boletos by e-mail, TGFCTT).
 */
public final class BoletoHelper {

	private static final LocalDate BASE_FATOR = LocalDate.of(1997, 10, 7);

	public BoletoHelper() {
	}

	/** Fills the boleto's bar code and typeable line from the title, its account, due date and total; answers the boleto. */
	public static Boleto calcularLinDigitavelCodBarra(InfoBoleto info, Boleto boleto) throws Exception {
		if (info.contaBancariaVO == null) {
			throw new Exception("Conta bancária do título " + info.finVO.asBigDecimal("NUFIN") + " não encontrada.");
		}
		String banco = digitos(info.contaBancariaVO.asString("CODBCO"), 3);
		String livre = digitos(info.contaBancariaVO.asString("CODAGE"), 4) + digitos(info.finVO.asString("NOSSONUM"), 13)
				+ digitos(info.contaBancariaVO.asString("CODCTABCO"), 8);
		long dias = info.finVO.asTimestamp("DTVENC").toLocalDateTime().toLocalDate().toEpochDay() - BASE_FATOR.toEpochDay();
		String fator = digitos(String.valueOf(dias > 9999 ? (dias - 10000) % 9000 + 1000 : dias), 4);
		String valor = digitos(info.vlrTotBoleto.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString(), 10);
		String semDv = banco + "9" + fator + valor + livre;
		String dv = String.valueOf(modulo11(semDv));
		boleto.codBarra = semDv.substring(0, 4) + dv + semDv.substring(4);

		String campo1 = banco + "9" + livre.substring(0, 5);
		String campo2 = livre.substring(5, 15);
		String campo3 = livre.substring(15);
		campo1 += modulo10(campo1);
		campo2 += modulo10(campo2);
		campo3 += modulo10(campo3);
		boleto.linhaDigitavel = campo1.substring(0, 5) + "." + campo1.substring(5) + " " + campo2.substring(0, 5) + "." + campo2.substring(5)
				+ " " + campo3.substring(0, 5) + "." + campo3.substring(5) + " " + dv + " " + fator + valor;
		return boleto;
	}

	/** The text's digits, the rightmost size of them, zero padded on the left. */
	private static String digitos(String texto, int tamanho) {
		String digitos = texto == null ? "" : texto.replaceAll("\\D", "");
		if (digitos.length() > tamanho) {
			return digitos.substring(digitos.length() - tamanho);
		}
		return "0".repeat(tamanho - digitos.length()) + digitos;
	}

	/** Weights 2 to 9 from the right; 11 minus the remainder, and 1 in place of 0, 10 and 11. */
	private static int modulo11(String numero) {
		int soma = 0;
		int peso = 2;
		for (int i = numero.length() - 1; i >= 0; i--) {
			soma += (numero.charAt(i) - '0') * peso;
			peso = peso == 9 ? 2 : peso + 1;
		}
		int dv = 11 - soma % 11;
		return dv == 0 || dv == 10 || dv == 11 ? 1 : dv;
	}

	/** Weights 2 and 1 from the right, the digits of each product summed; what takes the sum to a ten. */
	private static int modulo10(String numero) {
		int soma = 0;
		int peso = 2;
		for (int i = numero.length() - 1; i >= 0; i--) {
			int produto = (numero.charAt(i) - '0') * peso;
			soma += produto / 10 + produto % 10;
			peso = peso == 2 ? 1 : 2;
		}
		return (10 - soma % 10) % 10;
	}

	/** What the boleto is made from: the title, its bank account and the boleto's total. */
	public static class InfoBoleto {
		private DynamicVO contaBancariaVO;
		private DynamicVO finVO;
		private BigDecimal vlrTotBoleto;

		public void setContaBancariaVO(DynamicVO contaBancariaVO) {
			this.contaBancariaVO = contaBancariaVO;
		}

		public void setFinVO(DynamicVO finVO) {
			this.finVO = finVO;
		}

		public BigDecimal getVlrTotBoleto() {
			return vlrTotBoleto;
		}

		public void setVlrTotBoleto(BigDecimal vlrTotBoleto) {
			this.vlrTotBoleto = vlrTotBoleto;
		}

		/** The partner, the print queue and "against presentation" change nothing in the bar code. */
		public void setCodParc(int codParc) {
		}

		public void setFilaImpressaoVO(DynamicVO filaImpressaoVO) {
		}

		public void setContraApresentacao(boolean contraApresentacao) {
		}
	}

	/** A computed boleto. */
	public static class Boleto {
		private String codBarra;
		private String linhaDigitavel;

		public String getCodBarra() {
			return codBarra;
		}

		public String getLinhaDigitavel() {
			return linhaDigitavel;
		}

		private String nossoNumero;

		public String getNossoNumero() {
			return nossoNumero;
		}
	}

	/**
	 * The title's nosso numero: one past the highest of the titles of its bank account; the boleto's
	 * total is the title's value when none was given.
	 */
	public static void calcularNossoNumero(br.com.meldaria.jape.EntityFacade dwfFacade, InfoBoleto info, Boleto boleto) throws Exception {
		try (java.sql.PreparedStatement st = host.Database.connection().prepareStatement(
				"SELECT NVL(MAX(CAST(NOSSONUM AS NUMBER)), 0) + 1 FROM TGFFIN WHERE CODCTABCOINT = ? AND NOSSONUM IS NOT NULL")) {
			st.setBigDecimal(1, info.contaBancariaVO.asBigDecimal("CODCTABCOINT"));
			try (java.sql.ResultSet rs = st.executeQuery()) {
				rs.next();
				boleto.nossoNumero = rs.getBigDecimal(1).toPlainString();
			}
		}
		if (info.vlrTotBoleto == null) {
			info.vlrTotBoleto = info.finVO.asBigDecimal("VLRDESDOB");
		}
	}

	/** The street (TSIEND.NOMEEND) with its number and complement; empty without an address. */
	public static String formataEndereco(java.sql.Connection conn, BigDecimal codEnd, String numero, String complemento) throws Exception {
		String rua = nome(conn, "SELECT NOMEEND FROM TSIEND WHERE CODEND = ?", codEnd);
		StringBuilder endereco = new StringBuilder(rua);
		if (numero != null && !numero.trim().isEmpty()) {
			endereco.append(", ").append(numero.trim());
		}
		if (complemento != null && !complemento.trim().isEmpty()) {
			endereco.append(" ").append(complemento.trim());
		}
		return endereco.toString();
	}

	/** The district's name (TSIBAI.NOMEBAI); empty without one. */
	public static String formataBairro(java.sql.Connection conn, BigDecimal codBai) throws Exception {
		return nome(conn, "SELECT NOMEBAI FROM TSIBAI WHERE CODBAI = ?", codBai);
	}

	/** The city's name (TSICID.NOMECID); empty without one. */
	public static String formataCidade(java.sql.Connection conn, BigDecimal codCid) throws Exception {
		return nome(conn, "SELECT NOMECID FROM TSICID WHERE CODCID = ?", codCid);
	}

	/** The city's state (TSIUFS.UF of TSICID.CODUF), two characters. */
	public static String formataEstado(java.sql.Connection conn, BigDecimal codCid) throws Exception {
		return padr2(nome(conn, "SELECT UFS.UF FROM TSICID CID, TSIUFS UFS WHERE CID.CODCID = ? AND UFS.CODUF = CID.CODUF", codCid));
	}

	private static String padr2(String uf) {
		return (uf + "  ").substring(0, 2);
	}

	private static String nome(java.sql.Connection conn, String sql, BigDecimal codigo) throws Exception {
		if (codigo == null) {
			return "";
		}
		try (java.sql.PreparedStatement st = conn.prepareStatement(sql)) {
			st.setBigDecimal(1, codigo);
			try (java.sql.ResultSet rs = st.executeQuery()) {
				return rs.next() && rs.getString(1) != null ? rs.getString(1) : "";
			}
		}
	}

	private final Collection<ImpressaoSolicitada> impressoes = new ArrayList<ImpressaoSolicitada>();

	/** What gerarBoleto issues: the titles chosen, on their own accounts, and to whom it is e-mailed. */
	public static class ConfiguracaoBoleto {
		private boolean usaContaBcoFinanceiros;
		private Collection<BigDecimal> financeirosSelecionados;
		private int tipoSaidaBoleto;
		private boolean enviarEmail;
		private boolean enviarEmailParceiro;
		private String tipoEnvioContatoParceiro;

		/** Each title's boleto on the title's own bank account (the only way the stand-in issues them). */
		public void setUsaContaBcoFinanceiros(boolean usaContaBcoFinanceiros) {
			this.usaContaBcoFinanceiros = usaContaBcoFinanceiros;
		}

		public void setFinanceirosSelecionados(Collection<BigDecimal> financeirosSelecionados) {
			this.financeirosSelecionados = financeirosSelecionados;
		}

		/** 0: printed (the only output the stand-in gives). */
		public void setTipoSaidaBoleto(int tipoSaidaBoleto) {
			this.tipoSaidaBoleto = tipoSaidaBoleto;
		}

		public void setEnviarEmail(boolean enviarEmail) {
			this.enviarEmail = enviarEmail;
		}

		/** With the e-mail, to the partner's address. */
		public void setEnviarEmailParceiro(boolean enviarEmailParceiro) {
			this.enviarEmailParceiro = enviarEmailParceiro;
		}

		/** With the e-mail, to the partner's contacts of that kind (EMAIL_CONTATO_RECEBEBOLETOEMAIL: those that receive boletos by e-mail). */
		public void setTipoEnvioContatoParceiro(String tipoEnvioContatoParceiro) {
			this.tipoEnvioContatoParceiro = tipoEnvioContatoParceiro;
		}

		private boolean gerarNumeroBoleto = true;
		private int agrupamentoBoleto;
		private boolean reimprimirBoleta;

		/** Whether a title without nosso numero gets one (true by default). */
		public void setGerarNumeroBoleto(boolean gerarNumeroBoleto) {
			this.gerarNumeroBoleto = gerarNumeroBoleto;
		}

		/** How the titles are grouped into boletos (the caller's code). */
		public void setAgrupamentoBoleto(int agrupamentoBoleto) {
			this.agrupamentoBoleto = agrupamentoBoleto;
		}

		/** Whether a title already issued is issued again. */
		public void setReimprimirBoleta(boolean reimprimirBoleta) {
			this.reimprimirBoleta = reimprimirBoleta;
		}
	}

	/** Issues the boleto of each title chosen. */
	public void gerarBoleto(ConfiguracaoBoleto cfg) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		for (BigDecimal nuFin : cfg.financeirosSelecionados) {
			PersistentLocalEntity entity = dwf.findEntityByPrimaryKey("Financeiro", nuFin);
			DynamicVO fin = (DynamicVO) entity.getValueObject();
			DynamicVO conta = fin.asDymamicVO("ContaBancaria");
			if (fin.getProperty("NOSSONUM") == null) {
				fin.setProperty("NOSSONUM", proximoNossoNumero(fin.asBigDecimal("CODCTABCOINT")));
			}
			InfoBoleto info = new InfoBoleto();
			info.setContaBancariaVO(conta);
			info.setFinVO(fin);
			info.setVlrTotBoleto(fin.asBigDecimalOrZero("VLRLIQUIDO").abs());
			Boleto boleto = new Boleto();
			calcularLinDigitavelCodBarra(info, boleto);
			DynamicVO alterado = (DynamicVO) entity.getValueObject();
			alterado.setProperty("NOSSONUM", fin.getProperty("NOSSONUM"));
			alterado.setProperty("CODIGOBARRA", boleto.getCodBarra());
			alterado.setProperty("LINHADIGITAVEL", boleto.getLinhaDigitavel());
			entity.setValueObject((EntityVO) alterado);

			String nl = System.lineSeparator();
			StringBuilder doc = new StringBuilder("Boleto do título ").append(nuFin).append(nl);
			doc.append("Banco ").append(conta.asString("CODBCO")).append(", agência ").append(conta.asString("CODAGE")).append(", conta ")
					.append(conta.asString("CODCTABCO")).append(nl);
			doc.append("Pagador: parceiro ").append(fin.asBigDecimal("CODPARC")).append(nl);
			doc.append("Vencimento: ").append(TimeUtils.formataDDMMYYYY(fin.asTimestamp("DTVENC"))).append(nl);
			doc.append("Valor: ").append(info.getVlrTotBoleto().setScale(2, RoundingMode.HALF_UP).toPlainString()).append(nl);
			doc.append("Nosso número: ").append(fin.getProperty("NOSSONUM")).append(nl);
			doc.append("Linha digitável: ").append(boleto.getLinhaDigitavel()).append(nl);
			doc.append("Código de barras: ").append(boleto.getCodBarra()).append(nl);
			if (cfg.enviarEmail) {
				doc.append("E-mail para: ").append(String.join(", ", emails(cfg, fin.asBigDecimal("CODPARC")))).append(nl);
			}
			File dir = new File(System.getProperty("mge.files.dir", "."));
			dir.mkdirs();
			File arquivo = File.createTempFile("boleto-" + nuFin + "-", ".txt", dir);
			Files.write(arquivo.toPath(), doc.toString().getBytes(StandardCharsets.UTF_8));
			impressoes.add(new ImpressaoSolicitada((String) null, arquivo.getPath()));
		}
	}

	/** The account's next nosso numero: the highest numeric one of its titles, plus one. */
	private static String proximoNossoNumero(BigDecimal codCtaBcoInt) throws Exception {
		long maior = 0;
		try (PreparedStatement st = Database.connection().prepareStatement(
				"SELECT NOSSONUM FROM TGFFIN WHERE CODCTABCOINT = ? AND NOSSONUM IS NOT NULL")) {
			st.setBigDecimal(1, codCtaBcoInt);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					if (rs.getString(1).trim().matches("\\d{1,18}")) {
						maior = Math.max(maior, Long.parseLong(rs.getString(1).trim()));
					}
				}
			}
		}
		return String.valueOf(maior + 1);
	}

	/** The addresses the boleto goes to: the partner's, or its contacts' that receive boletos by e-mail. */
	private static List<String> emails(ConfiguracaoBoleto cfg, BigDecimal codParc) throws Exception {
		String sql = cfg.enviarEmailParceiro ? "SELECT EMAIL FROM TGFPAR WHERE CODPARC = ? AND EMAIL IS NOT NULL"
				: "SELECT EMAIL FROM TGFCTT WHERE CODPARC = ? AND RECEBEBOLETOEMAIL = 'S' AND EMAIL IS NOT NULL ORDER BY CODCONTATO";
		List<String> emails = new ArrayList<String>();
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			st.setBigDecimal(1, codParc);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					emails.add(rs.getString(1));
				}
			}
		}
		return emails;
	}

	public boolean hasImpressoesPendentes() {
		return !impressoes.isEmpty();
	}

	/** An impressoes element with the boletos to print. */
	public Element getImpressoesSolicitadasElement() {
		return ImpressaoSolicitada.buildImpressoesElementFromCollection(impressoes);
	}

	/**
	 * Issues the boletos of the configuration; a title already issued (with nosso numero) only when
	 * reprinting is asked, and a title without one only when numbering is asked. The two flags of
	 * the platform's screen (preview, by job) change nothing here.
	 */
	public void gerarBoleto(ConfiguracaoBoleto cfg, boolean visualizar, boolean porJob) throws Exception {
		java.util.List<BigDecimal> escolhidos = new java.util.ArrayList<BigDecimal>();
		for (BigDecimal nuFin : cfg.financeirosSelecionados) {
			Object nossoNum = null;
			try (PreparedStatement st = Database.connection().prepareStatement("SELECT NOSSONUM FROM TGFFIN WHERE NUFIN = ?")) {
				st.setBigDecimal(1, nuFin);
				try (ResultSet rs = st.executeQuery()) {
					nossoNum = rs.next() ? rs.getString(1) : null;
				}
			}
			if (nossoNum == null ? cfg.gerarNumeroBoleto : cfg.reimprimirBoleta) {
				escolhidos.add(nuFin);
			}
		}
		Collection<BigDecimal> todos = cfg.financeirosSelecionados;
		cfg.financeirosSelecionados = escolhidos;
		try {
			gerarBoleto(cfg);
		} finally {
			cfg.financeirosSelecionados = todos;
		}
	}

	/** The documents issued so far by this helper, one after the other. */
	public byte[] getBoletosPDF() throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (ImpressaoSolicitada impressao : impressoes) {
			if (impressao.getArquivo() != null) {
				out.write(Files.readAllBytes(new File(impressao.getArquivo()).toPath()));
			}
		}
		return out.toByteArray();
	}
}
