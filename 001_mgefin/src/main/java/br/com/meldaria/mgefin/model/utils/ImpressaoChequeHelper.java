/*
 * Turns the financial titles or bank movements of one bank account into Cheque objects and renders
 * them as Jasper prints, PDF bytes or plain text. The constructor reads the account's cheque model
 * configuration once and keeps the report models, text template and line widths that later calls
 * share. A usual flow groups titles with groupTitulosIntoCheques, optionally numbers them with
 * numerarCheques, renders them through a build method, and can pass each cheque's titles to
 * BaixaAutomaticaHelper through baixaTitulosCheques. The inner ReimpressaoChequeHelper rebuilds
 * cheques for a nosso número range with its own grouped query, computing date, value and text
 * fields from the current result row.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.utils.ChequeDataSource.Cheque;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.util.ChequeUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportException;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Extenso;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.jdom.Element;

/**
 * Each instance serves the single account passed to the constructor; after construction only
 * ordemQuebra can change.
 */
public class ImpressaoChequeHelper {

	private static final int PDF = 0;

	private static final int JASPER_PRINT = 1;

	private static final Pattern PADRAO_ORDER_BY = Pattern.compile("\\/\\*orderby\\*\\/[^/]*\\/\\*orderby\\*\\/");

	/**
	 * Account whose linked model configures this helper and whose NUMCHEQ receives the last cheque
	 * number when numbering is saved.
	 */
	private BigDecimal codigoConta;

	/**
	 * Widths, in characters, of the first and second lines of the cheque's amount text, read from
	 * the model configuration in initHelper.
	 */
	private int primeiraLinhaLen;

	private int segundaLinhaLen;

	/**
	 * Jasper cheque model; it stays null when the configuration has a modelotxt entry, i.e. in
	 * plain-text mode.
	 */
	private Report chequeReport;

	private Report copiaChequeReport;

	private Report copiaMovBancario;

	/**
	 * Used for entity lookups, the account update and, in reprints, the JDBC wrapper and database
	 * dialect.
	 */
	private EntityFacade dwfFacade;

	/**
	 * Runs the title query and supplies the connection used to fill every report.
	 */
	private JdbcWrapper jdbc;

	/**
	 * Supplies the user for write-offs and the request body read by
	 * groupMovimentosBancariosIntoCheques.
	 */
	private ServiceContext context;

	/**
	 * Full bytes of the text template; non-null is what marks plain-text mode.
	 */
	private InputStream modeloTxtIS;

	private String tipoImpressora;

	private String ordemQuebra = null;

	/**
	 * Null checks run before any field is set, and initHelper runs last because it reads dwfFacade
	 * and codigoConta; codigoConta itself is not checked here and is first used by the account
	 * lookup in initHelper.
	 */
	public ImpressaoChequeHelper(JdbcWrapper jdbc, EntityFacade dwfFacade, ServiceContext ctx, BigDecimal codigoConta)
			throws Exception {
		if (jdbc == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00376",
					new IllegalArgumentException("ImpressaoChequeHelper: JdbcWrapper não pode ser nulo!"));
		if (dwfFacade == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00377",
					new IllegalArgumentException("ImpressaoChequeHelper: O DWF Facade não pode ser nulo!"));
		if (ctx == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00378",
					new IllegalArgumentException("ImpressaoChequeHelper: O contexto do serviço não pode ser nulo!"));
		this.jdbc = jdbc;
		this.dwfFacade = dwfFacade;
		this.context = ctx;
		this.codigoConta = codigoConta;
		initHelper();
	}

	/**
	 * Delegates with somenteValidar false.
	 */
	public Collection<LiberacaoSolicitada> baixaTitulosCheques(Collection<Cheque> chequesCollection,
			ParametrosImpressao parametros) throws Exception {
		return baixaTitulosCheques(chequesCollection, parametros, false);
	}

	/**
	 * Requires both operation types and the launch code, then makes one BaixaAutomaticaHelper call
	 * per cheque with that cheque's titles and date, collecting every release request those calls
	 * return into one list; somenteValidar is passed through unchanged.
	 */
	public Collection<LiberacaoSolicitada> baixaTitulosCheques(Collection<Cheque> chequesCollection,
			ParametrosImpressao parametros, boolean somenteValidar) throws Exception {
		if (chequesCollection == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00379",
					new IllegalArgumentException("Coleção de cheques para baixa automática não pode ser nula!"));
		if (parametros.topDespesa == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00380",
					new IllegalArgumentException(
							"Tipo de operação de despesa não pode ser nula para baixa de cheques!"));
		if (parametros.topReceita == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00381",
					new IllegalArgumentException("Tipo de operação de receita não pode ser nula para baixa de cheques!"));
		if (parametros.codigoLancamento == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00382", new IllegalArgumentException(
					"Código do lançamento não pode ser nulo!"));

		// The user ID comes from the service context's authentication and is the same for every
		// cheque in the batch.
		BigDecimal userID = ((AuthenticationInfo) this.context.getAutentication()).getUserID();

		// One DadosBaixaAutomatica is reused: account, operation types and launch code stay fixed
		// while listaNuFins and numeroDocumento are overwritten per cheque; getDadosAsDOMElement
		// builds a fresh element on each call, so each request keeps its own values.
		DadosBaixaAutomatica dadosBaixa = new DadosBaixaAutomatica();
		dadosBaixa.codigoContaBancaria = this.codigoConta;
		dadosBaixa.topDespesa = parametros.topDespesa;
		dadosBaixa.topReceita = parametros.topReceita;
		dadosBaixa.codigoLancamento = parametros.codigoLancamento;

		Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
		for (Cheque cheque : chequesCollection) {
			dadosBaixa.listaNuFins = cheque.getListaTitulosAsString();
			// The document number is the cheque's NUMERO_CHEQUE attribute, so a cheque whose
			// attributes lack that key sends null.
			dadosBaixa.numeroDocumento = (String) cheque.getAttributes().get("NUMERO_CHEQUE");

			liberacoesSolicitadas.addAll(
					BaixaAutomaticaHelper.efetuaBaixaAutomatica(dadosBaixa.getDadosAsDOMElement(), userID, this.dwfFacade,
							false, cheque.getData(), somenteValidar));
		}
		return liberacoesSolicitadas;
	}

	/**
	 * Uses the Jasper cheque model, which initHelper loads only when the configuration has no
	 * modelotxt entry; output type 1 returns the filled JasperPrint.
	 */
	public JasperPrint buildChequeJasperPrint(Collection<Cheque> chequesCollection) throws Exception {
		return (JasperPrint) buildChequeOutput(chequesCollection, this.chequeReport, 1);
	}

	/**
	 * Same model as buildChequeJasperPrint, with output type 0, which exports the filled print to
	 * PDF bytes.
	 */
	public byte[] buildChequePDF(Collection<Cheque> chequesCollection)
			throws IllegalStateException, IllegalArgumentException, ReportException, JRException {
		return (byte[]) buildChequeOutput(chequesCollection, this.chequeReport, 0);
	}

	/**
	 * Fails with FIN_E00383 when the configuration had no modelocopia entry; otherwise renders
	 * with the copy model.
	 */
	public JasperPrint buildCopiaChequeJasperPrint(Collection<Cheque> chequesCollection) throws Exception {
		if (this.copiaChequeReport == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00383",
					new IllegalStateException(
							"Conta " + this.codigoConta + " não possui modelo de cópia de cheque cadastrado."));
		}
		return (JasperPrint) buildChequeOutput(chequesCollection, this.copiaChequeReport, 1);
	}

	public byte[] buildCopiaChequePDF(Collection<Cheque> chequesCollection)
			throws IllegalStateException, IllegalArgumentException, ReportException, JRException {
		if (this.copiaChequeReport == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00384",
					new IllegalStateException(
							"Conta " + this.codigoConta + " não possui modelo de cópia de cheque cadastrado."));
		}
		return (byte[]) buildChequeOutput(chequesCollection, this.copiaChequeReport, 0);
	}

	/**
	 * Converts each entity to its value object, keeping the input keys and, through LinkedHashMap,
	 * the input iteration order.
	 */
	public Map<BigDecimal, DynamicVO> getTitulosChequeAsVOMap(Map<BigDecimal, PersistentLocalEntity> titulosChequeEntityMap)
			throws PersistenceException {
		Map<BigDecimal, DynamicVO> titulosChequeVOMap = new LinkedHashMap<BigDecimal, DynamicVO>();
		for (Map.Entry<BigDecimal, PersistentLocalEntity> entry : titulosChequeEntityMap.entrySet())
			titulosChequeVOMap.put(entry.getKey(), (DynamicVO) ((PersistentLocalEntity) entry.getValue()).getValueObject());
		return titulosChequeVOMap;
	}

	/**
	 * The field selection follows the account's mode: with a text template loaded, only key
	 * columns are selected instead of the configured report fields.
	 */
	public Collection<Cheque> groupTitulosIntoCheques(Collection<Element> numerosFinanceiroCollection,
			BigDecimal tipoData, BigDecimal tipoValor, Timestamp dataFixa) throws Exception {
		return groupTitulosIntoCheques(numerosFinanceiroCollection, tipoData, tipoValor, dataFixa,
				imprimirChequeComoTextoPlano());
	}

	/**
	 * Copies are rendered by a Jasper model, so false forces the report-field selection whatever
	 * the account's mode.
	 */
	public Collection<Cheque> groupTitulosIntoCopiaCheques(Collection<Element> numerosFinanceiroCollection,
			BigDecimal tipoData, BigDecimal tipoValor, Timestamp dataFixa) throws Exception {
		return groupTitulosIntoCheques(numerosFinanceiroCollection, tipoData, tipoValor, dataFixa, false);
	}

	public Collection<Cheque> groupTitulosIntoCheques(Collection<Element> numerosFinanceiroCollection,
			BigDecimal tipoData, BigDecimal tipoValor, Timestamp dataFixa, boolean imprimeChequeComoTextoPlano)
			throws Exception {
		return groupTitulosIntoCheques(numerosFinanceiroCollection, tipoData, tipoValor, dataFixa,
				imprimeChequeComoTextoPlano, null);
	}

	/**
	 * Builds and runs the title query, gathers all rows sharing QUEBRA1, QUEBRA2 and DATA into one
	 * Cheque, then rejects non-positive totals and splits the amount text into two lines. A
	 * tipoData of 0 means a fixed date, which is why dataFixa is required only then;
	 * dtMovBancario, when not null, is a lower bound for every cheque date.
	 */
	public Collection<Cheque> groupTitulosIntoCheques(Collection<Element> numerosFinanceiroCollection,
			BigDecimal tipoData, BigDecimal tipoValor, Timestamp dataFixa, boolean imprimeChequeComoTextoPlano,
			Timestamp dtMovBancario) throws Exception {
		if (numerosFinanceiroCollection == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00385",
					new IllegalArgumentException("Coleção de números de títulos financeiros não pode ser nula!"));
		if (numerosFinanceiroCollection.size() < 1)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00386",
					new IllegalArgumentException("Coleção de números de títulos financeiros não pode ser vazia!"));
		if (tipoData == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00387",
					new IllegalArgumentException("Tipo de data do cheque não pode ser nulo!"));
		if (tipoValor == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00388",
					new IllegalArgumentException("Tipo de valor do cheque não pode ser nulo!"));
		if (tipoData.intValue() == 0 && dataFixa == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00389",
					new IllegalArgumentException("Data fixa do cheque não pode ser nula!"));
		}

		// Os números dos títulos entram direto no SQL, por isso são validados como numéricos
		StringBuffer nufinBuf = new StringBuffer(256);
		// Starting with "0" keeps the IN list non-empty and lets each number be appended after a
		// comma; e.g. texts "15" and "1E+2" give "0,15,100", since toPlainString drops the
		// exponent. Non-numeric text fails with NumberFormatException before any SQL runs.
		nufinBuf.append("0");
		for (Element e : numerosFinanceiroCollection)
			nufinBuf.append("," + new BigDecimal(e.getTextTrim()).toPlainString());

		// Bound as NOMERAZAOPARC in the query; a missing value stops the grouping before the SQL
		// is even loaded.
		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		if (nomeRazaoParc == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00390",
					new IllegalStateException("O parâmetro NOMERAZAOPARC deve ser configurado!"));
		}

		NativeSql sql = new NativeSql(this.jdbc);
		// The base SQL is a resource loaded relative to this class; its ${titulos.lista} and
		// ${campo.variaveis} placeholders are filled below.
		sql.loadSql(ImpressaoChequeHelper.class, "queVGFFIN.sql");

		// Substitui o trecho delimitado por /*orderby*/ pela ordem de quebra informada
		if (this.ordemQuebra != null) {
			// Rebuilds the SQL buffer in place: it is emptied and refilled from the matcher, so
			// with no marker pair appendTail copies the whole text back unchanged. Only the first
			// pair is replaced, and since ordemQuebra is used as a replacement string, any '$' or
			// '\' in it is read as a group reference or escape.
			StringBuffer buf = sql.getSqlBuf();
			Matcher m = PADRAO_ORDER_BY.matcher(buf.toString());
			buf.setLength(0);
			if (m.find()) {
				m.appendReplacement(buf, this.ordemQuebra);
			}
			m.appendTail(buf);
		}

		// The title list is spliced into the SQL text itself, not bound as a parameter.
		StringUtils.replaceString("${titulos.lista}", nufinBuf.toString(), sql.getSqlBuf(), true);
		Collection<String> nomesCampos = new ArrayList<String>();
		// Both builders add to nomesCampos exactly the aliases they put into the SQL, which is how
		// the row loop later knows which columns to copy into cheque attributes.
		if (imprimeChequeComoTextoPlano) {
			StringUtils.replaceString("${campo.variaveis}", getCamposVariaveisPks(nomesCampos), sql.getSqlBuf(), true);
		} else {
			StringUtils.replaceString("${campo.variaveis}", getCamposSQL(nomesCampos), sql.getSqlBuf(), true);
		}

		sql.setNamedParameter("NOMERAZAOPARC", nomeRazaoParc);
		sql.setNamedParameter("TIPODATA", tipoData);
		// DATAFIXA is always bound; the current time is used when no fixed date exists, which
		// after the checks above only happens for tipoData values other than 0.
		sql.setNamedParameter("DATAFIXA", (dataFixa != null) ? dataFixa : new Timestamp(System.currentTimeMillis()));
		sql.setNamedParameter("TIPOVALOR", tipoValor);

		// The finally block closes this result set and its statement even when a validation below
		// throws.
		ResultSet rset = sql.executeQuery();
		try {
		ResultSetMetaData rsetMetadata = rset.getMetaData();
		// LinkedHashMap keeps cheques in the order their first row arrives, so the query's
		// ordering, including ordemQuebra, decides cheque order and therefore numbering.
		Map<String, Cheque> agrupamentoChequeMap = new LinkedHashMap<String, Cheque>();
		while (rset.next()) {
			// The key joins both trimmed break columns, a dot and the trimmed DATA text; e.g.
			// QUEBRA1 "7", QUEBRA2 "A" and DATA text "X" give "7A.X", so rows differing only by
			// title fall into the same cheque.
			String chave = StringUtils.trim(rset.getString("QUEBRA1"))
					+ StringUtils.trim(rset.getString("QUEBRA2")) + '.'
					+ StringUtils.trim(rset.getString("DATA"));
			Cheque cheque = null;
			if (agrupamentoChequeMap.containsKey(chave)) {
				cheque = agrupamentoChequeMap.get(chave);
			} else {
				// Only the first row of a group sets the payee, date and variable attributes;
				// later rows of that group only add value and title.
				Timestamp dataCheque = rset.getTimestamp("DATA");
				// A null DATA falls back to the current time for the cheque date.
				if (dataCheque == null) {
					dataCheque = new Timestamp(System.currentTimeMillis());
				}

				// Only strictly earlier dates are rejected; a cheque dated exactly at the movement
				// date passes.
				if ((dtMovBancario != null) && (dataCheque.before(dtMovBancario))) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00391",
							new IllegalArgumentException(
									"Data do lançamento do cheque não pode ser menor que a Dt. Mov. Bancário."));
				}

				cheque = new Cheque(StringUtils.trim(rset.getString("NOMINAL")), dataCheque);
				for (String variavel : nomesCampos) {
					// getValueByType reads numeric SQL types as BigDecimal, so numbers in the
					// attributes share one Java type.
					cheque.getAttributes().put(variavel,
							getValueByType(rset, variavel, rsetMetadata.getColumnType(rset.findColumn(variavel))));
				}

				agrupamentoChequeMap.put(chave, cheque);
			}

			// Runs for every row, including a group's first, so each title's VALOR is added once
			// and its Financeiro entity is loaded by NUFIN.
			cheque.addValor(rset.getBigDecimal("VALOR"));
			cheque.addFinanceiroEntity(this.dwfFacade.findEntityByPrimaryKey("Financeiro", rset.getBigDecimal("NUFIN")));
		}

		Collection<Cheque> cheques = new ArrayList<Cheque>();
		for (Map.Entry<String, Cheque> entry : agrupamentoChequeMap.entrySet()) {
			Cheque cheque = (Cheque) entry.getValue();

			// The total is read from the cheque's VALOR_TOTAL attribute as a double; zero or below
			// aborts the whole batch with FIN_E00392, listing the NUFIN of every title on that
			// cheque.
			double valor = ((BigDecimal) cheque.getAttributes().get("VALOR_TOTAL")).doubleValue();
			if (valor <= 0.0D) {
				StringBuffer msg = new StringBuffer(256);
				DecimalFormat df = new DecimalFormat("#,##0.00#");

				msg.append("O seguinte cheque é inválido por ter valor zero ou negativo!\n");
				msg.append("Valor: " + df.format(valor) + "\n");
				msg.append("Títulos: \n");

				Collection<PersistentLocalEntity> entityColl = cheque.getFinanceirosColl();

				for (PersistentLocalEntity financeiroEntity : entityColl) {
					DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();

					msg.append(financeiroVO.asBigDecimal("NUFIN") + "\n");
				}

				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00392",
						new IllegalStateException(msg.toString()));
			}

			cheques.add(cheque);
		}
		// Runs only after every cheque passed the value check, replacing each EXTENSO attribute
		// with EXTENSOL1 and EXTENSOL2.
		quebraExtenso(cheques);
		return cheques;
		} finally {
			fecharResultSet(rset);
		}
	}

	/**
	 * The statement is fetched before the result set is closed, because JDBC allows getStatement
	 * to throw on a closed ResultSet; the statement is then closed as well.
	 */
	private static void fecharResultSet(ResultSet rset) throws Exception {
		Statement stmt = rset.getStatement();
		rset.close();
		if (stmt != null)
			stmt.close();
	}

	/**
	 * Type codes are java.sql.Types values: NUMERIC (2), DECIMAL (3), INTEGER (4), SMALLINT (5),
	 * FLOAT (6), REAL (7), DOUBLE (8) and BIGINT (-5) are read as BigDecimal; every other type,
	 * dates and text included, goes through getObject.
	 */
	private Object getValueByType(ResultSet rset, String fieldName, int type) throws Exception {
		Object value = null;
		switch (type) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case -5:
			value = rset.getBigDecimal(fieldName);
			break;
		default:
			value = rset.getObject(fieldName);
		}

		return value;
	}

	/**
	 * Prefixes "### " to the EXTENSO attribute and splits it into two fixed-width lines; the
	 * attribute is removed, so only EXTENSOL1 and EXTENSOL2 remain. A missing EXTENSO becomes the
	 * text "### null" by string concatenation.
	 */
	private void quebraExtenso(Collection<Cheque> cheques) {
		for (Cheque cheque : cheques) {
			String extenso = "### " + (String) cheque.getAttributes().remove("EXTENSO");
			String extensoL1, extensoL2;
			// Text strictly shorter than the first line is padded to that width with " #", and the
			// second line is padding only; text exactly as long as the first line takes the split
			// branch.
			if (extenso.length() < this.primeiraLinhaLen) {
				extensoL1 = StringUtils.padr(extenso, this.primeiraLinhaLen, " #");
				extensoL2 = StringUtils.padr("", this.segundaLinhaLen, " #");
			} else {
				// Quebra a primeira linha no último espaço que caiba nela
				int limite = this.primeiraLinhaLen;
				// Walks back from the width until the character before limite is a space, so that
				// space ends line one; e.g. width 20 and "### cem reais e dez centavos" (28 chars)
				// find a space at index 19, giving "### cem reais e dez " and "centavos" padded to
				// segundaLinhaLen. With no space, limite reaches 0, line one is empty and the
				// whole text goes to line two.
				while (limite > 0 && extenso.charAt(limite - 1) != ' ')
					limite--;
				extensoL1 = extenso.substring(0, limite);
				extensoL2 = StringUtils.padr(extenso.substring(limite, extenso.length()), this.segundaLinhaLen,
						" #");
			}

			cheque.getAttributes().put("EXTENSOL1", extensoL1);
			cheque.getAttributes().put("EXTENSOL2", extensoL2);
		}
	}

	/**
	 * Used in plain-text mode: selects the key column of each joined table under fixed aliases and
	 * adds each alias to nomesCampos. Every entry ends with a comma and newline, the same shape
	 * getCamposSQL produces, so either can fill ${campo.variaveis}.
	 */
	private String getCamposVariaveisPks(Collection<String> nomesCampos) {
		StringBuilder fields = new StringBuilder();
		fields.append("TGFTOP.CODTIPOPER AS TOP_COD_TIPO_DE_OPERACAO,\n");
		nomesCampos.add("TOP_COD_TIPO_DE_OPERACAO");

		fields.append("TGFTOP.DHALTER AS TOP_DATA_E_HORA_ALTERACAO,\n");
		nomesCampos.add("TOP_DATA_E_HORA_ALTERACAO");

		fields.append("TSIBCO.CODBCO AS BCO_COD_BANCO,\n");
		nomesCampos.add("BCO_COD_BANCO");

		fields.append("TSICTA.CODCTABCOINT AS CTA_CODIGO_DA_CONTA_BANCARIA,\n");
		nomesCampos.add("CTA_CODIGO_DA_CONTA_BANCARIA");

		fields.append("TGFCTT.CODCONTATO AS CTT_CONTATO,\n");
		nomesCampos.add("CTT_CONTATO");

		fields.append("TGFCTT.CODPARC AS CTT_PARCEIRO,\n");
		nomesCampos.add("CTT_PARCEIRO");

		fields.append("TGFNAT.CODNAT AS NAT_NATUREZA,\n");
		nomesCampos.add("NAT_NATUREZA");

		fields.append("TGFPAR.CODPARC AS PAR_COD_PARCEIRO,\n");
		nomesCampos.add("PAR_COD_PARCEIRO");

		fields.append("TGFVEN.CODVEND AS VEN_CODIGO,\n");
		nomesCampos.add("VEN_CODIGO");

		fields.append("TSICUS.CODCENCUS AS CUS_CENTRO_DE_RESULTADO,\n");
		nomesCampos.add("CUS_CENTRO_DE_RESULTADO");

		fields.append("TSIEMP.CODEMP AS EMP_COD_EMPRESA,\n");
		nomesCampos.add("EMP_COD_EMPRESA");

		fields.append("TSIEND.CODEND AS END_CODENDERECO,\n");
		nomesCampos.add("END_CODENDERECO");

		fields.append("NUFIN AS FIN_NUFIN,\n");
		nomesCampos.add("FIN_NUFIN");

		return fields.toString();
	}

	/**
	 * Builds one "TABLE.COLUMN AS \"alias\"" line per configured cheque field, skipping fields
	 * whose table or column is null or empty; the alias from ChequeUtils.buildChequeFieldName is
	 * quoted so the database keeps it exactly, since the row loop finds the column by that same
	 * name.
	 */
	private String getCamposSQL(Collection<String> nomesCampos) throws Exception {
		StringBuffer sqlLineBuf = new StringBuffer(2048);
		Collection<DynamicVO> camposCheque = ChequeUtils.getFieldsCheque();
		for (DynamicVO campo : camposCheque) {
			String nomeTabela = campo.asString("NOMETAB");
			String nomeCampo = campo.asString("NOMECAMPO");
			String chequeName = ChequeUtils.buildChequeFieldName(campo);

			nomeTabela = StringUtils.getEmptyAsNull(nomeTabela);
			nomeCampo = StringUtils.getEmptyAsNull(nomeCampo);

			if ((nomeTabela == null) || (nomeCampo == null))
				continue;
			sqlLineBuf.append(nomeTabela);
			sqlLineBuf.append(".");
			sqlLineBuf.append(nomeCampo);
			sqlLineBuf.append(" AS \"");
			sqlLineBuf.append(chequeName);
			sqlLineBuf.append("\",\n");
			nomesCampos.add(chequeName);
		}

		return sqlLineBuf.toString();
	}

	public String getOrdemQuebra() {
		return this.ordemQuebra;
	}

	public void setOrdemQuebra(String ordemQuebra) {
		this.ordemQuebra = ordemQuebra;
	}

	/**
	 * Numbers cheques consecutively in collection order and returns the last number used; e.g.
	 * first number 100 with three cheques gives 100, 101 and 102, the counter ends at 103, and 102
	 * is returned and, when salvarNumeracao is true, stored as NUMCHEQ. An empty collection
	 * returns, and may store, the first number minus one; intValue drops any fraction.
	 */
	public BigDecimal numerarCheques(Collection<Cheque> chequeCollection, BigDecimal numeroPrimeiroCheque,
			boolean salvarNumeracao) throws Exception {
		int proximoNumeroCheque = numeroPrimeiroCheque.intValue();
		for (Cheque cheque : chequeCollection)
			cheque.setNumeroCheque(proximoNumeroCheque++);

		if (salvarNumeracao)
			persistUltimoNumeroCheque(this.codigoConta, proximoNumeroCheque - 1);

		return BigDecimal.valueOf(proximoNumeroCheque - 1);
	}

	/**
	 * Wraps the cheques in a ChequeDataSource and fills the given model with an empty parameter
	 * map and the helper's JDBC connection; tipoSaida 0 exports PDF bytes, 1 returns the
	 * JasperPrint, and any other value returns null.
	 */
	private Object buildChequeOutput(Collection<Cheque> chequesCollection, Report chequeReport, int tipoSaida)
			throws IllegalStateException, ReportException, IllegalArgumentException, JRException {
		JRDataSource dataSource = new ChequeDataSource(chequesCollection);
		Object result = chequeReport.buildJasperPrint(new HashMap(), dataSource, this.jdbc.getConnection());

		switch (tipoSaida) {
		case 0:
			return JasperExportManager.exportReportToPdf((JasperPrint) result);
		case 1:
			return result;
		}
		return null;
	}

	/**
	 * Delegates to ChequeTxtAmbienteImpressao with the template stream and printer type, which
	 * initHelper sets only when the configuration has a modelotxt entry.
	 */
	public String buildChequesTextPlain(Collection<Cheque> cheques) throws Exception {
		return ChequeTxtAmbienteImpressao.buildPrint(cheques, this.modeloTxtIS, this.tipoImpressora);
	}

	/**
	 * Reads the account's linked report record, parses its CONFIG clob as XML, and from it sets
	 * the output mode, the optional copy models and the two line widths.
	 */
	private void initHelper() throws Exception {
		DynamicVO contaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", this.codigoConta);
		DynamicVO reportVO = contaVO.asDymamicVO("Relatorio");
		if (reportVO == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00393",
					new IllegalArgumentException(
							"A conta informada não possui modelo de cheque vinculado!\nAcesse a tela 'Modelos de cheque' para vincular um modelo a uma conta."));
		}

		// CONFIG is required even in plain-text mode, because the line widths below come from it.
		char[] config = reportVO.asClob("CONFIG");
		if (config == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00394",
					new IllegalStateException(
							"Não foi possível carregar a configuração do modelo de cheques!\nUtilize a aba 'Cheque' no cadastro de modelos de cheques."));
		}

		Element configElement = XMLUtils.buildDocumentFromString(new String(config)).getRootElement();

		// A modelotxt entry selects plain-text mode and leaves chequeReport null; without it the
		// linked report, identified by NURFE, becomes the Jasper cheque model.
		String modeloTxtPath = XMLUtils.getContentChildAsString(configElement, "modelotxt");
		if (modeloTxtPath != null) {
			if (modeloTxtPath.toUpperCase().startsWith("REPO://")) {
				modeloTxtPath = modeloTxtPath.substring(7, modeloTxtPath.length());
			}
			this.tipoImpressora = contaVO.asString("TIPOIMPRESSORA");
			// The template file is read fully into memory and closed right away, so only the byte
			// stream stays in the helper.
			try (InputStream modeloTxt = new FileInputStream(SWRepositoryUtils.getFile(modeloTxtPath))) {
				this.modeloTxtIS = new ByteArrayInputStream(modeloTxt.readAllBytes());
			}
		} else {
			this.chequeReport = ReportManager.getInstance().getReport(reportVO.asBigDecimal("NURFE"), this.dwfFacade);
		}

		// A failure loading either copy model is rethrown with the model number, the screen field
		// to fix and the original message.
		BigDecimal numeroModeloCopia = XMLUtils.getContentChildAsBigDecimal(configElement, "modelocopia");
		if (numeroModeloCopia != null) {
			try {
				this.copiaChequeReport = ReportManager.getInstance().getReport(numeroModeloCopia, this.dwfFacade);
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00395",
						new Exception("Erro ao processar o modelo " + numeroModeloCopia
								+ " informado no campo \"Cópia (Financeiro)\" da tela \"Modelos de cheques\".\n"
								+ e.getMessage()));
			}
		}

		BigDecimal numeroCopiaMovBanc = XMLUtils.getContentChildAsBigDecimal(configElement, "copiamovbancario");
		if (numeroCopiaMovBanc != null) {
			try {
				this.copiaMovBancario = ReportManager.getInstance().getReport(numeroCopiaMovBanc, this.dwfFacade);
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00396",
						new Exception("Erro ao processar o modelo " + numeroCopiaMovBanc
								+ " informado no campo \"Cópia (Mov. Bancário)\" da tela \"Modelos de cheques\".\n"
								+ e.getMessage()));
			}
		}

		// Each width comes from a child element of that name or, when absent, from a root
		// attribute of the same name; e.g. a root attribute comprimentoLinha1="60" gives 60.
		Element caracteresPrimeiraLinha = configElement.getChild("comprimentoLinha1");
		if (caracteresPrimeiraLinha != null) {
			this.primeiraLinhaLen = XMLUtils.getRequiredContentAsBigDecimal(caracteresPrimeiraLinha).intValue();
		} else {
			this.primeiraLinhaLen = Integer.valueOf(configElement.getAttribute("comprimentoLinha1").getValue())
					.intValue();
		}
		Element caracteresSegundaLinha = configElement.getChild("comprimentoLinha2");
		if (caracteresSegundaLinha != null) {
			this.segundaLinhaLen = XMLUtils.getRequiredContentAsBigDecimal(caracteresSegundaLinha).intValue();
		} else
			this.segundaLinhaLen = Integer.valueOf(configElement.getAttribute("comprimentoLinha2").getValue())
					.intValue();
	}

	/**
	 * Stores the last used number in the account's NUMCHEQ through the entity's setValueObject
	 * rather than by SQL.
	 */
	private void persistUltimoNumeroCheque(BigDecimal conta, int ultimoNumeroUsado) throws Exception {
		PersistentLocalEntity contaEntity = this.dwfFacade.findEntityByPrimaryKey("ContaBancaria", conta);
		DynamicVO contaVO = (DynamicVO) contaEntity.getValueObject();

		contaVO.setProperty("NUMCHEQ", BigDecimal.valueOf(ultimoNumeroUsado));
		contaEntity.setValueObject((EntityVO) contaVO);
	}

	/**
	 * Holds the fixed and per-cheque values of one automatic write-off request and turns them into
	 * the element passed to BaixaAutomaticaHelper.efetuaBaixaAutomatica.
	 */
	private class DadosBaixaAutomatica {
		private BigDecimal codigoContaBancaria;
		private BigDecimal codigoLancamento;
		private BigDecimal topDespesa;
		private BigDecimal topReceita;
		private String listaNuFins;
		private String numeroDocumento;

		/**
		 * The one launch code fills both the income and the expense entries and the chk flags are
		 * constants, so within a batch only listaNuFins and txtNumDoc vary.
		 */
		private Element getDadosAsDOMElement() {
			Element dadosBaixaElement = new Element("dadosBaixa");
			XMLUtils.setAttibuteValue(dadosBaixaElement, "listaNuFins", this.listaNuFins);
			XMLUtils.setAttibuteValue(dadosBaixaElement, "txtNumDoc", this.numeroDocumento);
			XMLUtils.setAttibuteValue(dadosBaixaElement, "contaBco", this.codigoContaBancaria);
			XMLUtils.setAttibuteValue(dadosBaixaElement, "topBaixaRec", this.topReceita);
			XMLUtils.setAttibuteValue(dadosBaixaElement, "topBaixaDesp", this.topDespesa);
			XMLUtils.setAttibuteValue(dadosBaixaElement, "chkBaixaseparada", "N");
			XMLUtils.setAttibuteValue(dadosBaixaElement, "tiplancRec", this.codigoLancamento);
			XMLUtils.setAttibuteValue(dadosBaixaElement, "tiplancDesp", this.codigoLancamento);
			XMLUtils.setAttibuteValue(dadosBaixaElement, "chkusarHist", "S");
			XMLUtils.setAttibuteValue(dadosBaixaElement, "chknossoNum", "S");
			XMLUtils.setAttibuteValue(dadosBaixaElement, "chkSubInf", "N");
			return dadosBaixaElement;
		}
	}

	/**
	 * Reads a print request from one XML element; the DATA_* constants match the tipoData codes
	 * and the TipoData ordinal order used by reprints.
	 */
	public static class ParametrosImpressao {
		public static final int DATA_FIXA = 0;
		public static final int DATA_VENCIMENTO = 1;
		public static final int DATA_BAIXA = 2;

		public Collection<Element> numerosFinanceiroCollection;
		public BigDecimal tipoData;
		public Timestamp dataFixa;
		public BigDecimal tipoValor;
		public boolean alterarTipoTitulo;
		public BigDecimal codigoNovoTipoTitulo;
		public boolean gerarNumero;
		public BigDecimal numeroProximoCheque;
		public boolean baixarAutomatico;
		public boolean gerarCopia;
		public BigDecimal codigoConta;
		public BigDecimal topDespesa;
		public BigDecimal topReceita;
		public BigDecimal codigoLancamento;
		public boolean usaSps;
		public Timestamp dtMovBancario = null;

		public ParametrosImpressao(Element parametrosImpressao) throws Exception {
			// Each titulo child carries one title number, which groupTitulosIntoCheques later
			// parses as a number.
			this.numerosFinanceiroCollection = parametrosImpressao.getChildren("titulo");
			this.tipoData = XMLUtils.getAttributeAsBigDecimal(parametrosImpressao, "tipoData");
			// Only tipoData 0 reads valorDataFixa; any other code stores the current time instead.
			if (this.tipoData.intValue() == 0) {
				this.dataFixa = XMLUtils.getAttributeAsTimestamp(parametrosImpressao, "valorDataFixa");
			} else {
				this.dataFixa = new Timestamp(System.currentTimeMillis());
			}
			this.tipoValor = XMLUtils.getAttributeAsBigDecimal(parametrosImpressao, "tipoValor");
			this.alterarTipoTitulo = XMLUtils.getAttributeAsBoolean(parametrosImpressao, "alterarTipoTitulo");
			this.codigoNovoTipoTitulo = XMLUtils.getAttributeAsBigDecimal(parametrosImpressao, "novoTipoTitulo");
			this.gerarNumero = XMLUtils.getAttributeAsBoolean(parametrosImpressao, "gerarNumeroCheque");
			this.numeroProximoCheque = XMLUtils.getAttributeAsBigDecimal(parametrosImpressao, "numeroProximoCheque");
			this.baixarAutomatico = XMLUtils.getAttributeAsBoolean(parametrosImpressao, "baixarAutomatico");
			this.gerarCopia = XMLUtils.getAttributeAsBoolean(parametrosImpressao, "gerarCopia");
			this.codigoConta = XMLUtils.getAttributeAsBigDecimal(parametrosImpressao, "numeroConta");
			this.topDespesa = XMLUtils.getAttributeAsBigDecimal(parametrosImpressao, "topDespesa");
			this.topReceita = XMLUtils.getAttributeAsBigDecimal(parametrosImpressao, "topReceita");
			this.codigoLancamento = XMLUtils.getAttributeAsBigDecimal(parametrosImpressao, "lancamentoBaixa");
			this.usaSps = XMLUtils.getAttributeAsBoolean(parametrosImpressao, "usaSps");
			// When present, groupTitulosIntoCheques uses this as the lower bound for cheque dates.
			this.dtMovBancario = XMLUtils.getAttributeAsTimestamp(parametrosImpressao, "valorDtMovBancario");
		}
	}

	/**
	 * Builds one cheque per movimentoBancario element under cheque in the request body, each
	 * element holding a NUBCO; all movements are loaded with one dynamic finder over that number
	 * list, and the amount text is split as for titles.
	 */
	public Collection<Cheque> groupMovimentosBancariosIntoCheques() throws Exception {
		List<Element> movimentosXml = Collections.<Element>checkedList(
				context.getRequestBody().getChild("cheque").getChildren("movimentoBancario"), Element.class);

		List<BigDecimal> numerosMovimentosBancarios = new ArrayList<>();
		for (Element movBcoXml : movimentosXml) {
			numerosMovimentosBancarios.add(XMLUtils.getRequiredContentAsBigDecimal(movBcoXml));
		}

		FinderWrapper finder = new FinderWrapper("MovimentoBancario", "this.NUBCO inCollection[0]");
		finder.setFinderArguments(new Object[] { numerosMovimentosBancarios });

		Collection<PersistentLocalEntity> movimentosBancarios = Collections
				.checkedCollection(this.dwfFacade.findByDynamicFinder(finder), PersistentLocalEntity.class);

		Collection<Cheque> cheques = new ArrayList<Cheque>();
		for (PersistentLocalEntity movBancarioEntity : movimentosBancarios) {
			DynamicVO movimentoBancarioVO = (DynamicVO) movBancarioEntity.getValueObject();

			// Movements carry no payee, so NOMINAL is an empty string, and the cheque is dated by
			// the movement's DTLANC.
			Cheque cheque = new Cheque("", movimentoBancarioVO.asTimestamp("DTLANC"));
			cheque.addMovBancariaEntity(movBancarioEntity);
			// A null VLRLANC counts as zero.
			cheque.addValor(movimentoBancarioVO.asBigDecimalOrZero("VLRLANC"));
			// The MOV_* names set here are the same ones ReimpressaoChequeHelper lists in
			// ignoredFields.
			cheque.getAttributes().put("BCO_COD_BANCO", movimentoBancarioVO.asBigDecimal("ImplantacaoSaldoConta.CODBCO"));
			cheque.getAttributes().put("MOV_NUMTRANSF", movimentoBancarioVO.asBigDecimal("NUMTRANSF"));
			cheque.getAttributes().put("MOV_HISTORICO", movimentoBancarioVO.asString("HISTORICO"));
			cheque.getAttributes().put("MOV_CODCTAORG", movimentoBancarioVO.asBigDecimal("CODCTABCOINT"));
			cheque.getAttributes().put("MOV_DESCRCTAORG", movimentoBancarioVO.asString("ImplantacaoSaldoConta.DESCRICAO"));
			cheque.getAttributes().put("MOV_CODCTADEST", movimentoBancarioVO.asBigDecimal("CODCTABCOINTDEST"));
			cheque.getAttributes().put("MOV_DESCRCTADEST", movimentoBancarioVO.asString("ContaDestino.DESCRICAO"));

			cheques.add(cheque);
		}
		// Unlike title grouping, no zero-value check runs before the text split here.
		quebraExtenso(cheques);
		return cheques;
	}

	/**
	 * Requires a copiamovbancario entry in the configuration; the message matches the cheque
	 * copy's, only the code FIN_E00397 differs.
	 */
	public byte[] buildCopiaMovimentoBancarioPDF(Collection<Cheque> cheques)
			throws IllegalStateException, IllegalArgumentException, ReportException, JRException {
		if (this.copiaMovBancario == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00397", new IllegalStateException(
					"Conta " + this.codigoConta + " não possui modelo de cópia de cheque cadastrado."));
		}

		return (byte[]) buildChequeOutput(cheques, this.copiaMovBancario, 0);
	}

	public JasperPrint buildCopiaMovimentoBancarioJasperPrint(Collection<Cheque> cheques)
			throws IllegalStateException, IllegalArgumentException, ReportException, JRException {
		if (this.copiaMovBancario == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00398", new IllegalStateException(
					"Conta " + this.codigoConta + " não possui modelo de cópia de cheque cadastrado."));
		}

		return (JasperPrint) buildChequeOutput(cheques, this.copiaMovBancario, 1);
	}

	/**
	 * The presence of a loaded text template is the single switch between plain-text and Jasper
	 * cheque output.
	 */
	public boolean imprimirChequeComoTextoPlano() {
		return this.modeloTxtIS != null;
	}

	/**
	 * A new ReimpressaoChequeHelper is built per call, so its field sets and result set never
	 * carry over between reprints.
	 */
	public Collection<ChequeDataSource.Cheque> getChequesReimpressaoNoIntervalo(ParametrosImpressao parametrosImpressao,
			BigDecimal nossoNumeroInicial, BigDecimal nossoNumeroFinal) throws Exception {
		ReimpressaoChequeHelper helper = new ReimpressaoChequeHelper(parametrosImpressao.tipoData,
				parametrosImpressao.tipoValor, parametrosImpressao.dataFixa);
		return helper.getCheques(nossoNumeroInicial, nossoNumeroFinal);
	}

	/**
	 * Ordinal order matters: reprints map tipoData codes 0, 1 and 2 to FIXA, VENCIMENTO and BAIXA
	 * by index, matching ParametrosImpressao's DATA_* constants.
	 */
	public static enum TipoData {
		FIXA, VENCIMENTO, BAIXA;
	}

	/**
	 * Code 0 selects DESDOBRAMENTO and 1 LIQUIDO by ordinal; any other code makes values()
	 * indexing throw ArrayIndexOutOfBoundsException.
	 */
	public static enum TipoValor {
		DESDOBRAMENTO, LIQUIDO;
	}

	/**
	 * Rebuilds already printed cheques for a nosso número range: a grouped query over VGFFIN gives
	 * one row per cheque, plain columns are copied and derived fields are computed from that row.
	 * chequeResultSet is shared with the calculated fields, which must run while the cursor sits
	 * on the row being converted.
	 */
	private class ReimpressaoChequeHelper {
		/**
		 * Day, month name and year joined by the literal "de", in the JVM's default locale.
		 */
		private DateFormat formatoDataPorExtenso = new SimpleDateFormat("dd 'de' MMMMMMMMMM 'de' yyyy");
		private ImpressaoChequeHelper.TipoData tipoData;
		private ImpressaoChequeHelper.TipoValor tipoValor;
		private Timestamp dataFixa;
		/**
		 * One Calendar is shared by DATA_DIA, DATA_MES and DATA_ANO; each sets its time before
		 * reading, so their evaluation order does not matter.
		 */
		private Calendar calendar = Calendar.getInstance();
		private ResultSet chequeResultSet;
		private int paramNOMERAZAOPARC;
		/**
		 * Both sets start empty and are filled by getCheques and by the Jasper design scan.
		 */
		private Set<String> ignoredFields = new HashSet<String>();
		private Set<String> castedToVarcharFields = new HashSet<String>();

		public ReimpressaoChequeHelper(BigDecimal tipoData, BigDecimal tipoValor, Timestamp dataFixa)
				throws Exception {
			// The tipoData code becomes a TipoData by ordinal; dataFixa is only kept for FIXA, the
			// one case getDataCheque returns it.
			this.tipoData = ImpressaoChequeHelper.TipoData.values()[tipoData.intValue()];
			if (this.tipoData == ImpressaoChequeHelper.TipoData.FIXA) {
				this.dataFixa = dataFixa;
			}
			this.tipoValor = ImpressaoChequeHelper.TipoValor.values()[tipoValor.intValue()];
			// Read once per helper; a non-zero value makes NOMINAL prefer the partner's company
			// name for marks A and B.
			this.paramNOMERAZAOPARC = ((BigDecimal) MGECoreParameter
					.getParameter("fin.apresenta.nome.ou.razao.social")).intValue();
		}

		public Collection<Cheque> getCheques(BigDecimal nossoNumeroInicial, BigDecimal nossoNumeroFinal)
				throws Exception {
			// These bank-movement names are never copied from the row, even if a report field maps
			// to one of them.
			this.ignoredFields.addAll(Arrays.asList(new String[] { "MOV_NUMTRANSF", "MOV_HISTORICO",
					"MOV_CODCTAORG", "MOV_DESCRCTAORG", "MOV_CODCTADEST", "MOV_DESCRCTADEST" }));

			// These columns start marked for a VARCHAR cast; buildQuery applies it only under
			// dialect 1 and only to columns aggregated with MIN.
			this.castedToVarcharFields.addAll(
					Arrays.asList(new String[] { "TGFPAR.MOTBLOQ", "TGFNAT.FORMULA", "TGFPAR.OBSERVACOES" }));

			ChequeQueryBuilder queryBuilder = new ChequeQueryBuilder();
			// Fixed aliases that the calculated fields read back; a report field mapped to the
			// same TABLE.COLUMN later replaces its alias, since the map keeps one alias per
			// column.
			queryBuilder.mapFieldToAlias("VGFFIN.DTVENC", "FIN_DT_VENCIMENTO");
			queryBuilder.mapFieldToAlias("VGFFIN.DHBAIXA", "FIN_DATA_BAIXA");
			queryBuilder.mapFieldToAlias("VGFFIN.VLRDESDOB", "FIN_VLR_DESDOB");
			queryBuilder.mapFieldToAlias("VGFFIN.VLRLIQUIDO", "FIN_VLR_LIQUIDO");
			queryBuilder.mapFieldToAlias("VGFFIN.TIPMARCCHEQ", "FIN_TIPO_MARCACAO_CHEQUE");
			queryBuilder.mapFieldToAlias("VGFFIN.NOSSONUM", "FIN_NOSSO_NUMERO");
			queryBuilder.mapFieldToAlias("TGFPAR.RAZAOSOCIAL", "PAR_RAZAO_SOCIAL");
			queryBuilder.mapFieldToAlias("TGFPAR.NOMEPARC", "PAR_NOME_PARCEIRO");
			queryBuilder.mapFieldToAlias("TSIBCO.NOMEBCO", "BCO_DESCRICAO");
			queryBuilder.mapFieldToAlias("VGFFIN.HISTORICO", "FIN_HISTORICO");
			queryBuilder.mapFieldToAlias("TSIEMP.RAZAOSOCIAL", "EMP_RAZAO_SOCIAL");
			// In plain-text mode there is no Jasper model to scan, so only these fixed columns are
			// selected.
			if (!ImpressaoChequeHelper.this.imprimirChequeComoTextoPlano()) {
				mapFieldsToAliasesFromJasperDesign(queryBuilder);
			}

			// Values are summed with their sign flipped by RECDESP, as SUM(-1 * VGFFIN.RECDESP *
			// VGFFIN.VLRDESDOB); e.g. two titles with RECDESP -1 and values 50 and 30 give 80,
			// while RECDESP 1 would give -80 and be rejected below.
			queryBuilder.mapFieldToFunction("VGFFIN.VLRDESDOB", "SUM", "-1 * VGFFIN.RECDESP * ");
			queryBuilder.mapFieldToFunction("VGFFIN.VLRLIQUIDO", "SUM", "-1 * VGFFIN.RECDESP * ");

			// Grouping by NOSSONUM yields one row, and so one cheque, per nosso número; the column
			// is selected unaggregated because it also has the FIN_NOSSO_NUMERO alias.
			queryBuilder.addGroupingFields(new String[] { "VGFFIN.NOSSONUM" });

			// A session property can restrict reprints to one RECDESP value; null or zero means no
			// restriction, and the binding below uses the same test.
			BigDecimal recDesp = JapeSession.getPropertyAsBigDecimal("recdesp.impressao.cheque");

			if ((recDesp == null) || (recDesp.compareTo(BigDecimal.ZERO) == 0)) {
				// Nosso número is compared as 12-character zero-padded text on both sides, so text
				// order equals numeric order; e.g. 99 and 100 become "000000000099" and
				// "000000000100".
				queryBuilder.setWhere(
						"leftPad(TRIM(VGFFIN.NOSSONUM), '0', 12) >= :INI AND  leftPad(TRIM(VGFFIN.NOSSONUM), '0', 12) <= :FIN AND VGFFIN.CODCTABCOINT = :CONTA ");
			} else {
				queryBuilder.setWhere(
					"leftPad(TRIM(VGFFIN.NOSSONUM), '0', 12) >= :INI AND  leftPad(TRIM(VGFFIN.NOSSONUM), '0', 12) <= :FIN AND VGFFIN.CODCTABCOINT = :CONTA AND VGFFIN.RECDESP = :RECDESP");
			}

			String sqlQuery = queryBuilder.buildQuery();

			// Uses the facade's JDBC wrapper, not the outer helper's jdbc field.
			JdbcWrapper jdbc = ImpressaoChequeHelper.this.dwfFacade.getJdbcWrapper();
			NativeSql sqlVGFFIN = new NativeSql(jdbc);
			sqlVGFFIN.appendSql(sqlQuery);

			sqlVGFFIN.setNamedParameter("INI", StringUtils.stringZero(nossoNumeroInicial, 12));
			sqlVGFFIN.setNamedParameter("FIN", StringUtils.stringZero(nossoNumeroFinal, 12));
			sqlVGFFIN.setNamedParameter("CONTA", ImpressaoChequeHelper.this.codigoConta);

			if ((recDesp != null) && (recDesp.compareTo(BigDecimal.ZERO) != 0)) {
				sqlVGFFIN.setNamedParameter("RECDESP", recDesp);
			}

			// Kept in a field because getValorCheque, getDataCheque and the calculated fields read
			// its current row.
			this.chequeResultSet = sqlVGFFIN.executeQuery();
			try {
			ResultSetMetaData chequeResultSetMetaData = this.chequeResultSet.getMetaData();
			HashMap<String, CampoCalculadoCheque> camposCalculados = getCamposCalculados();

			Collection<Cheque> cheques = new ArrayList<Cheque>();
			while (this.chequeResultSet.next()) {
				// The value follows tipoValor; a non-positive one aborts the whole reprint with
				// FIN_E00399, showing the nosso número read as an int.
				double valor = getValorCheque().doubleValue();
				if (valor <= 0.0D) {
					StringBuffer msg = new StringBuffer(256);
					DecimalFormat df = new DecimalFormat("#,##0.00#");

					msg.append("O seguinte cheque é inválido por ter valor zero ou negativo!\n");
					msg.append("Valor: " + df.format(valor) + "\n");
					msg.append("Nosso Número: " + this.chequeResultSet.getInt("FIN_NOSSO_NUMERO"));

					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00399",
							new IllegalStateException(msg.toString()));
				}

				// No payee or date is passed here; NOMINAL and the date fields come from the
				// calculated fields instead.
				Cheque cheque = new Cheque(null, null);
				// Column names from the metadata are the aliases set in buildQuery; calculated
				// names are skipped here so the computed values are the ones stored.
				for (int i = 1; i <= chequeResultSetMetaData.getColumnCount(); i++) {
					String columnName = chequeResultSetMetaData.getColumnName(i);
					if ((this.ignoredFields.contains(columnName)) || (camposCalculados.containsKey(columnName))) {
						continue;
					}
					cheque.getAttributes().put(columnName, ImpressaoChequeHelper.this.getValueByType(this.chequeResultSet,
							columnName, chequeResultSetMetaData.getColumnType(i)));
				}

				// Every calculated value is computed now, while the cursor is on this row.
				for (Map.Entry<String, ImpressaoChequeHelper.CampoCalculadoCheque> campo : camposCalculados.entrySet()) {
					cheque.getAttributes().put(campo.getKey(), ((ImpressaoChequeHelper.CampoCalculadoCheque) campo.getValue()).getValor());
				}

				cheques.add(cheque);
			}

			return cheques;
			} finally {
				ImpressaoChequeHelper.fecharResultSet(this.chequeResultSet);
			}
		}

		/**
		 * Each entry derives one attribute from the current row of chequeResultSet when called;
		 * the keys double as the column names excluded from plain copying.
		 */
		private HashMap<String, ImpressaoChequeHelper.CampoCalculadoCheque> getCamposCalculados() throws Exception {
			HashMap<String, ImpressaoChequeHelper.CampoCalculadoCheque> result = new HashMap<String, ImpressaoChequeHelper.CampoCalculadoCheque>();

			result.put("VALOR_TOTAL", new CampoCalculadoCheque() {
				@Override
				public Object getValor() throws Exception {
					return ImpressaoChequeHelper.ReimpressaoChequeHelper.this.getValorCheque();
				}
			});

			result.put("NUMERO_CHEQUE", new CampoCalculadoCheque() {
				@Override
				public Object getValor() throws Exception {
					// On a reprint the cheque number is the title's nosso número as stored.
					return ImpressaoChequeHelper.ReimpressaoChequeHelper.this.chequeResultSet.getObject("FIN_NOSSO_NUMERO");
				}
			});

			result.put("DATA_EXTENSO", new CampoCalculadoCheque() {
				@Override
				public Object getValor() throws Exception {
					return ImpressaoChequeHelper.ReimpressaoChequeHelper.this.formatoDataPorExtenso
							.format(ImpressaoChequeHelper.ReimpressaoChequeHelper.this.getDataCheque());
				}
			});

			result.put("DATA_DIA", new CampoCalculadoCheque() {
				@Override
				public Object getValor() throws Exception {
					ImpressaoChequeHelper.ReimpressaoChequeHelper.this.calendar
							.setTime(ImpressaoChequeHelper.ReimpressaoChequeHelper.this.getDataCheque());
					// Calendar field 5 is DAY_OF_MONTH, so the day comes without zero padding,
					// e.g. "5".
					return String.valueOf(ImpressaoChequeHelper.ReimpressaoChequeHelper.this.calendar.get(5));
				}
			});

			result.put("DATA_MES", new CampoCalculadoCheque() {
				@Override
				public Object getValor() throws Exception {
					ImpressaoChequeHelper.ReimpressaoChequeHelper.this.calendar
							.setTime(ImpressaoChequeHelper.ReimpressaoChequeHelper.this.getDataCheque());
					// Arguments 2 and 2 are MONTH and LONG, giving the full month name in the
					// default locale.
					return ImpressaoChequeHelper.ReimpressaoChequeHelper.this.calendar.getDisplayName(2, 2,
							Locale.getDefault());
				}
			});

			result.put("DATA_ANO", new CampoCalculadoCheque() {
				@Override
				public Object getValor() throws Exception {
					ImpressaoChequeHelper.ReimpressaoChequeHelper.this.calendar
							.setTime(ImpressaoChequeHelper.ReimpressaoChequeHelper.this.getDataCheque());
					// Calendar field 1 is YEAR.
					return String.valueOf(ImpressaoChequeHelper.ReimpressaoChequeHelper.this.calendar.get(1));
				}
			});

			result.put("EXTENSOL1", new CampoCalculadoCheque() {
				@Override
				public Object getValor() throws Exception {
					// Same break rule as quebraExtenso, except that text exactly as long as
					// primeiraLinhaLen also splits here; e.g. width 20 and a 28-character text
					// with a space at index 19 returns its first 20 characters.
					String extenso = "### " + Extenso.getExtenso(
							ImpressaoChequeHelper.ReimpressaoChequeHelper.this.getValorCheque());
					if (extenso.length() >= ImpressaoChequeHelper.this.primeiraLinhaLen) {
						int len = ImpressaoChequeHelper.this.primeiraLinhaLen;
						while (len > 0 && extenso.charAt(len - 1) != ' ')
							len--;
						return extenso.substring(0, len);
					}
					return StringUtils.padr(extenso, ImpressaoChequeHelper.this.primeiraLinhaLen, " #");
				}
			});

			result.put("EXTENSOL2", new CampoCalculadoCheque() {
				@Override
				public Object getValor() throws Exception {
					// Recomputes the text and the same break point as EXTENSOL1, so both lines
					// meet at the same space; text shorter than the first line gives padding only.
					String extenso = "### " + Extenso.getExtenso(
							ImpressaoChequeHelper.ReimpressaoChequeHelper.this.getValorCheque());
					if (extenso.length() >= ImpressaoChequeHelper.this.primeiraLinhaLen) {
						int len = ImpressaoChequeHelper.this.primeiraLinhaLen;
						while ((len > 0) && (extenso.charAt(len - 1) != ' '))
							len--;
						return StringUtils.padr(extenso.substring(len, extenso.length()),
								ImpressaoChequeHelper.this.segundaLinhaLen, " #");
					}

					return StringUtils.padr("", ImpressaoChequeHelper.this.segundaLinhaLen, " #");
				}

			});

			result.put("NOMINAL", new CampoCalculadoCheque() {
				@Override
				public Object getValor() throws Exception {
					// The payee source is the first character of the cheque marking: A or B take
					// the partner's company or plain name, C or D the bank name, G or H the title
					// history, J or K the company's name; an empty marking gives "" and any other
					// letter null.
					String marcacao = ImpressaoChequeHelper.ReimpressaoChequeHelper.this.chequeResultSet
							.getString("FIN_TIPO_MARCACAO_CHEQUE");
					if (StringUtils.isEmpty(marcacao))
						return "";
					switch (marcacao.charAt(0)) {
					case 'A':
					case 'B':
						if (ImpressaoChequeHelper.ReimpressaoChequeHelper.this.paramNOMERAZAOPARC != 0) {
							return ImpressaoChequeHelper.ReimpressaoChequeHelper.this.chequeResultSet
									.getString("PAR_RAZAO_SOCIAL");
						}
						return ImpressaoChequeHelper.ReimpressaoChequeHelper.this.chequeResultSet
								.getString("PAR_NOME_PARCEIRO");
					case 'C':
					case 'D':
						return ImpressaoChequeHelper.ReimpressaoChequeHelper.this.chequeResultSet
								.getString("BCO_DESCRICAO");
					case 'G':
					case 'H':
						return ImpressaoChequeHelper.ReimpressaoChequeHelper.this.chequeResultSet
								.getString("FIN_HISTORICO");
					case 'J':
					case 'K':
						return ImpressaoChequeHelper.ReimpressaoChequeHelper.this.chequeResultSet
								.getString("EMP_RAZAO_SOCIAL");
					}

					return null;
				}
			});

			return result;
		}

		/**
		 * Maps each Jasper field with NOME_TABELA and NOME_CAMPO properties to a select alias
		 * equal to the field name, so query columns match report fields. The column is also marked
		 * for a VARCHAR cast when CONVERTER_TEXT is "S" or when, under dialect 1,
		 * INFORMATION_SCHEMA reports it as type text, which costs one COUNT query per mapped
		 * field.
		 */
		private void mapFieldsToAliasesFromJasperDesign(ImpressaoChequeHelper.ReimpressaoChequeHelper.ChequeQueryBuilder queryBuilder)
				throws Exception {
			JasperDesign chequeReportDesign = ImpressaoChequeHelper.this.chequeReport.getRootNode().getDesign();

			JRField[] camposCheque = chequeReportDesign.getFields();
			for (JRField jrField : camposCheque) {
				String nomeTabela = jrField.getPropertiesMap().getProperty("NOME_TABELA");
				String nomeCampo = jrField.getPropertiesMap().getProperty("NOME_CAMPO");

				nomeTabela = StringUtils.getEmptyAsNull(nomeTabela);
				nomeCampo = StringUtils.getEmptyAsNull(nomeCampo);

				if ((nomeTabela != null) && (nomeCampo != null)) {
					queryBuilder.mapFieldToAlias(nomeTabela + "." + nomeCampo, jrField.getName());

					boolean isTypeText = (
							(ImpressaoChequeHelper.this.dwfFacade.getDSDescriptor().getDialect() == 1) &&
							(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(*)",
									"INFORMATION_SCHEMA.COLUMNS",
									"TABLE_NAME = ? AND COLUMN_NAME = ? AND DATA_TYPE='text'",
									new Object[] { nomeTabela, nomeCampo })).compareTo(BigDecimal.ZERO) != 0));

					boolean castToVarchar = (
							("S".equals(jrField.getPropertiesMap().getProperty("CONVERTER_TEXT"))) || (isTypeText));

					if (castToVarchar) {
						this.castedToVarcharFields.add(nomeTabela + "." + nomeCampo);
					}
				}
			}
		}

		/**
		 * FIXA returns the stored date, VENCIMENTO the due-date column, and BAIXA the
		 * FIN_DATA_BAIXA column, falling back to the due date when that is null.
		 */
		private Timestamp getDataCheque() throws Exception {
			Timestamp dataCheque = null;
			switch (this.tipoData) {
			case FIXA:
				dataCheque = this.dataFixa;
				break;
			case VENCIMENTO:
				dataCheque = this.chequeResultSet.getTimestamp("FIN_DT_VENCIMENTO");
				break;
			case BAIXA:
				Timestamp dataBaixa = this.chequeResultSet.getTimestamp("FIN_DATA_BAIXA");
				if (dataBaixa != null)
					dataCheque = dataBaixa;
				else {
					dataCheque = this.chequeResultSet.getTimestamp("FIN_DT_VENCIMENTO");
				}
			}

			return dataCheque;
		}

		/**
		 * Reads the summed value column chosen by tipoValor; the throw below is reached only for a
		 * constant that neither case handles.
		 */
		private BigDecimal getValorCheque() throws Exception {
			switch (this.tipoValor) {
			case LIQUIDO:
				return this.chequeResultSet.getBigDecimal("FIN_VLR_LIQUIDO");
			case DESDOBRAMENTO:
				return this.chequeResultSet.getBigDecimal("FIN_VLR_DESDOB");
			}
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00490",
					new IllegalArgumentException("Tipo de Valor desconhecido"));
		}

		/**
		 * Collects column-to-alias, column-to-aggregate and column-to-prefix maps plus grouping
		 * columns, and assembles one SELECT over VGFFIN with fixed LEFT JOINs. Select order
		 * follows HashMap iteration and is unspecified, which works because rows are read by
		 * alias.
		 */
		private class ChequeQueryBuilder {
			private final Map<String, String> mapFieldsAliases = new HashMap<String, String>();
			private final Map<String, String> mapFieldsFunctions = new HashMap<String, String>();
			private final Map<String, String> mapFieldToExpressionPart = new HashMap<String, String>();
			private final List<String> quebra = new ArrayList<String>();
			private String where;

			public void setWhere(String where) {
				this.where = where;
			}

			public void mapFieldToAlias(String field, String alias) {
				this.mapFieldsAliases.put(field, alias);
			}

			/**
			 * The expression part goes inside the aggregate, before the column: "SUM" with "-1 *
			 * VGFFIN.RECDESP * " turns VGFFIN.VLRDESDOB into SUM(-1 * VGFFIN.RECDESP *
			 * VGFFIN.VLRDESDOB).
			 */
			public void mapFieldToFunction(String field, String function, String expressionPart) {
				this.mapFieldToExpressionPart.put(field, expressionPart);
				mapFieldToFunction(field, function);
			}

			public void mapFieldToFunction(String field, String function) {
				this.mapFieldsFunctions.put(field, function);
			}

			public void addGroupingFields(String... fields) {
				for (String f : fields)
					this.quebra.add(f);
			}

			/**
			 * Only aliased columns appear in the SELECT list; a grouping column without an alias
			 * is grouped but not selected. setWhere must be called before this.
			 */
			public String buildQuery() throws Exception {
				StringBuilder chequeQuery = new StringBuilder(1024);
				chequeQuery.append(" SELECT ");

				// Campos de quebra vão puros; os demais são agregados (função mapeada ou MIN)
				Iterator<String> ite = this.mapFieldsAliases.keySet().iterator();
				while (ite.hasNext()) {
					String nomeCampo = (String) ite.next();
					String nomeCampoCasted = null;

					if (this.quebra.contains(nomeCampo)) {
						chequeQuery.append(nomeCampo);
					} else {
						if (this.mapFieldsFunctions.containsKey(nomeCampo)) {
							chequeQuery.append(this.mapFieldsFunctions.get(nomeCampo));
						} else {
							// The cast applies only on the MIN path, so grouped or function-mapped
							// columns are never cast; e.g. TGFPAR.OBSERVACOES becomes
							// MIN(CAST(TGFPAR.OBSERVACOES AS VARCHAR)).
							if ((ImpressaoChequeHelper.ReimpressaoChequeHelper.this.castedToVarcharFields.contains(nomeCampo)) &&
									(ImpressaoChequeHelper.this.dwfFacade.getDSDescriptor().getDialect() == 1)) {
								nomeCampoCasted = "CAST(" + nomeCampo + " AS VARCHAR)";
							}

							chequeQuery.append("MIN");
						}

						if (nomeCampoCasted == null) {
							if (this.mapFieldToExpressionPart.containsKey(nomeCampo))
								chequeQuery.append("(" + ((String) this.mapFieldToExpressionPart.get(nomeCampo))
										+ nomeCampo + ")");
							else
								chequeQuery.append("(" + nomeCampo + ")");
						} else
							chequeQuery.append("(" + nomeCampoCasted + ")");
					}
					chequeQuery.append(" AS ").append((String) this.mapFieldsAliases.get(nomeCampo));

					// The separator is added only while more aliases follow, so the list never
					// ends in a comma.
					if (ite.hasNext()) {
						chequeQuery.append(", ");
					}
				}
				// Every join is LEFT, so a title lacking a partner, bank or other reference still
				// yields a row with nulls in those columns.
				chequeQuery.append(" FROM VGFFIN ");
				chequeQuery.append(" LEFT JOIN TGFPAR ON (VGFFIN.CODPARC = TGFPAR.CODPARC)");
				chequeQuery.append(" LEFT JOIN TSIEMP ON (VGFFIN.CODEMP = TSIEMP.CODEMP)");
				chequeQuery.append(" LEFT JOIN TSIBCO ON (VGFFIN.CODBCO = TSIBCO.CODBCO)");
				chequeQuery.append(" LEFT JOIN TGFNAT ON (VGFFIN.CODNAT = TGFNAT.CODNAT)");
				chequeQuery.append(" LEFT JOIN TSICTA ON (VGFFIN.CODCTABCOINT = TSICTA.CODCTABCOINT)");
				chequeQuery.append(
						" LEFT JOIN TGFCTT ON (TGFCTT.CODPARC = VGFFIN.CODPARC AND TGFCTT.CODCONTATO = VGFFIN.CODCONTATO)");
				chequeQuery.append(" LEFT JOIN TSIEND ON (TGFPAR.CODEND = TSIEND.CODEND)");
				chequeQuery.append(" LEFT JOIN TSICUS ON (VGFFIN.CODCENCUS = TSICUS.CODCENCUS)");
				chequeQuery.append(" LEFT JOIN TGFVEN ON (VGFFIN.CODVEND = TGFVEN.CODVEND)");
				chequeQuery.append(
						" LEFT JOIN TGFTOP ON (VGFFIN.CODTIPOPER = TGFTOP.CODTIPOPER AND VGFFIN.DHTIPOPER = TGFTOP.DHALTER)");
				chequeQuery.append(" WHERE ").append(this.where);
				chequeQuery.append(" GROUP BY ");

				// Grouping columns are listed in the order they were added.
				Iterator<String> iteQuebra = this.quebra.iterator();
				while (iteQuebra.hasNext()) {
					String campoQuebra = iteQuebra.next();
					chequeQuery.append(campoQuebra);
					if (iteQuebra.hasNext()) {
						chequeQuery.append(", ");
					}
				}

				return chequeQuery.toString();
			}
		}
	}

	/**
	 * Computes one cheque attribute on demand; the implementations here read the reprint helper's
	 * current result row, so a call reflects whatever row is current at that moment.
	 */
	public interface CampoCalculadoCheque {
		Object getValor() throws Exception;
	}
}
