/*
 * Turns financial titles or bank movements of one bank account into cheque records and renders
 * them either as JasperReports output (PDF bytes or JasperPrint) or as plain text. It can also
 * number the cheques, save the last number on the account and settle their titles. The constructor
 * loads the account's cheque model configuration once, and every later call depends on the
 * reports, text model and line lengths it stores. A typical path groups titles into
 * ChequeDataSource.Cheque objects with groupTitulosIntoCheques, numbers them with numerarCheques,
 * renders them through buildChequeOutput or buildChequesTextPlain and settles them with
 * baixaTitulosCheques. Reprinting by nosso número range goes through the inner
 * ReimpressaoChequeHelper, which builds its own grouped query and computes amount, date and payee
 * text per row.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.util.ChequeUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportException;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Extenso;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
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

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.jdom.Element;

/**
 * Classe auxiliar para impressão de cheques.
 */
public class ImpressaoChequeHelper {

	/**
	 * Constante que indica a saida do método buildChequeOutput como PDF.
	 */
	private static final int PDF = 0;
	
	/**
	 * Constante que indica a saida do método buildChequeOutput como JasperPrint.
	 */
	private static final int JASPER_PRINT = 1;

	
	/**
	 * Código da conta que está emitindo cheques.
	 */
	private BigDecimal codigoConta;
	
	/**
	 * Quantidade de caracteres da primeira linha do extenso do cheque.
	 */
	private int primeiraLinhaLen;
	
	/**
	 * Quantidade de caracteres da segunda linha do extenso do cheque.
	 */
	private int segundaLinhaLen;
	
	/**
	 * Report de cheque presente no modelo do cheque.
	 */
	private Report chequeReport;

	/**
	 * Report de cópia cheque presente no modelo do cheque.
	 */
	private Report copiaChequeReport;
	
	/**
	 * Report de cópia movimento bancário presente no modelo do cheque.
	 */
	private Report copiaMovBancario;
	
	/**
	 * DWFFacade usado pela classe.
	 */
	private EntityFacade dwfFacade;
	
	/**
	 * JdbcWrapper usado pela classe.
	 */
	private JdbcWrapper jdbc;

	/**
	 * ServiceContext usado pela classe.
	 */
	private ServiceContext context;

	/**
	 * Stream over the text model bytes; here it only serves as the flag tested by
	 * imprimirChequeComoTextoPlano, and it is non-null only when the configuration names a
	 * modelotxt file.
	 */
	private InputStream modeloTxtIS;

	/**
	 * Full content of the text model file, kept in memory so each buildChequesTextPlain call can
	 * hand out a fresh stream; null when the Jasper cheque report is used instead.
	 */
	private byte[] modeloTxtBytes;

	/**
	 * Printer type read from the account's TIPOIMPRESSORA column, set only together with the text
	 * model and passed on to the text renderer.
	 */
	private String tipoImpressora;
	
	/**
	 * Construtor padrão.
	 * 
	 * @param jdbc JdbcWrapper que será usado pela classe.
	 * @param dwfFacade DWFFacade que será usado pela classe.
	 * @param ctx ServiceContext que será usado pela classe.
	 * @param codigoConta código da conta que está emitindo cheques.
	 */
	public ImpressaoChequeHelper(JdbcWrapper jdbc, EntityFacade dwfFacade, ServiceContext ctx, BigDecimal codigoConta) throws Exception {
		if (jdbc == null)
			throw new IllegalArgumentException("ImpressaoChequeHelper: JdbcWrapper não pode ser nulo!");

		if (dwfFacade == null)
			throw new IllegalArgumentException("ImpressaoChequeHelper: O DWF Facade não pode ser nulo!");
		
		if (ctx == null)
			throw new IllegalArgumentException("ImpressaoChequeHelper: O contexto do serviço não pode ser nulo!");
		
		this.jdbc = jdbc;
		this.dwfFacade = dwfFacade;
		this.context = ctx;
		this.codigoConta = codigoConta;
		// initHelper must run after the assignments above, because it reads dwfFacade and
		// codigoConta to load the account. It then fills chequeReport or the text model, the
		// optional copy reports and both line lengths.
		initHelper();
	}

	
	/**
	 * Efetua a baixa automática dos títulos dos cheques passados como parâmetro.
	 * 
	 * @param chequesCollection Cheques que devem ter os títulos baixados.
	 * @param parametros Parâmetros da baixa dos títulos.
	 * 
	 * @return A coleção de liberações solicitadas.
	 * 
	 * @throws Exception
	 */
	public Collection<LiberacaoSolicitada> baixaTitulosCheques(Collection<ChequeDataSource.Cheque> chequesCollection, ParametrosImpressao parametros) throws Exception {
		// Delegates with somenteValidar false, so the settlement is carried out rather than only
		// checked.
		return baixaTitulosCheques(chequesCollection, parametros, false);
	}
	
	/**
	 * Efetua a baixa automática dos títulos dos cheques passados como parâmetro.
	 * 
	 * @param chequesCollection Cheques que devem ter os títulos baixados.
	 * @param parametros Parâmetros da baixa dos títulos.
	 * @param somenteValidar true para apenas validar a baixa.
	 * @return A coleção de liberações solicitadas.
	 * 
	 * @throws Exception
	 */
	public Collection<LiberacaoSolicitada> baixaTitulosCheques(Collection<ChequeDataSource.Cheque> chequesCollection, ParametrosImpressao parametros, boolean somenteValidar) throws Exception {
		if (chequesCollection == null)
			throw new IllegalArgumentException("Coleção de cheques para baixa automática não pode ser nula!");
		
		// These checks cover the values copied into every settlement element below; the account
		// code comes from the helper itself, so parametros.codigoConta plays no part here.
		if (parametros.topDespesa == null)
			throw new IllegalArgumentException("Tipo de operação de despesa não pode ser nula para baixa de cheques!");

		if (parametros.topReceita == null)
			throw new IllegalArgumentException("Tipo de operação de receita não pode ser nula para baixa de cheques!");

		if (parametros.codigoLancamento == null)
			throw new IllegalArgumentException("Código do lançamento não pode ser nulo!");
		
		// The logged-in user's ID is taken once from the service context and passed to every
		// settlement call.
		BigDecimal userID = ((AuthenticationInfo)context.getAutentication()).getUserID();
		
		// One DadosBaixaAutomatica is shared by the whole loop: account, operation types and
		// launch code stay fixed, and only the title list and document number are overwritten per
		// cheque. getDadosAsDOMElement builds a new element from the current values on each call.
		DadosBaixaAutomatica dadosBaixa = new DadosBaixaAutomatica();
		dadosBaixa.codigoContaBancaria = codigoConta;
		dadosBaixa.topDespesa = parametros.topDespesa;
		dadosBaixa.topReceita = parametros.topReceita;
		dadosBaixa.codigoLancamento = parametros.codigoLancamento;

		Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
		
		// Each cheque is settled separately with its own title list, its NUMERO_CHEQUE attribute
		// as document number and its date, and the release requests of all calls are accumulated
		// in cheque order. An empty collection yields an empty result with no settlement.
		for (ChequeDataSource.Cheque cheque : chequesCollection) {
			dadosBaixa.listaNuFins = cheque.getListaTitulosAsString();
			dadosBaixa.numeroDocumento = (String)cheque.getAttributes().get("NUMERO_CHEQUE");
			liberacoesSolicitadas.addAll(BaixaAutomaticaHelper.efetuaBaixaAutomatica(dadosBaixa.getDadosAsDOMElement(), userID, dwfFacade, false, cheque.getData(), somenteValidar));
		}
		
		return liberacoesSolicitadas;
	}

	/**
	 * Efetua a construção do JasperPrint para impressão.
	 * 
	 * @param chequesCollection = coleção de cheques para impressão.
	 * 
	 * @return JasperPrint para geração de PDF.
	 * @throws Exception
	 */
	public JasperPrint buildChequeJasperPrint(Collection<ChequeDataSource.Cheque> chequesCollection) throws Exception {
		// Renders the main cheque report; chequeReport is set only when the model has no text
		// file, so this path serves Jasper-based models.
		return (JasperPrint) buildChequeOutput(chequesCollection, chequeReport, JASPER_PRINT);
	}
	
	/**
	 * Efetua a construção do PDF para impressão.
	 * 
	 * @param chequesCollection = coleção de cheques para impressão.
	 * 
	 * @return PDF em um array de bytes.
	 */
	public byte[] buildChequePDF(Collection<ChequeDataSource.Cheque> chequesCollection) throws IllegalStateException, IllegalArgumentException, ReportException, JRException {
		return (byte[]) buildChequeOutput(chequesCollection, chequeReport, PDF);
	}


	/**
	 * Efetua a construção do JasperPrint da cópia do cheque para impressão.
	 * 
	 * @param chequesCollection = coleção de cheques para impressão.
	 * 
	 * @return JasperPrint para geração de PDF.
	 * @throws Exception
	 */
	public JasperPrint buildCopiaChequeJasperPrint(Collection<ChequeDataSource.Cheque> chequesCollection) throws Exception {
		// Each copy builder checks its optional report first, giving a message that names the
		// account instead of failing inside buildChequeOutput.
		if (copiaChequeReport == null)
			throw new IllegalStateException("Conta " + this.codigoConta + " não possui modelo de cópia de cheque cadastrado.");

		return (JasperPrint) buildChequeOutput(chequesCollection, copiaChequeReport, JASPER_PRINT);
	}
	
	
	/**
	 * Efetua a construção da cópia do cheque para impressão.
	 * 
	 * @param chequesCollection coleção de cheques que serão copiados.
	 * @return  PDF em um array de bytes.
	 */
	public byte[] buildCopiaChequePDF(Collection<ChequeDataSource.Cheque> chequesCollection) throws IllegalStateException, IllegalArgumentException, ReportException, JRException {
		if (copiaChequeReport == null)
			throw new IllegalStateException("Conta " + this.codigoConta + " não possui modelo de cópia de cheque cadastrado.");

		return (byte[]) buildChequeOutput(chequesCollection, copiaChequeReport, PDF);
	}
	
	
	/**
	 * Retorna a coleção de Entidades dos títulos no formato de VO indexado pelo NUFIN
	 * 
	 * @param titulosChequeEntityMap a coleção de entidades dos títulos indexado pelo NUFIN
	 * @return os VOs dos títulos indexados pelo NUFIN.
	 * @throws PersistenceException
	 */
	public Map<BigDecimal, DynamicVO> getTitulosChequeAsVOMap(Map<BigDecimal, PersistentLocalEntity> titulosChequeEntityMap) throws PersistenceException {
		// A LinkedHashMap is used so the VOs keep the iteration order of the given entity map.
		Map<BigDecimal, DynamicVO> titulosChequeVOMap = new LinkedHashMap<BigDecimal, DynamicVO>();
		
		for (Map.Entry<BigDecimal, PersistentLocalEntity> entry : titulosChequeEntityMap.entrySet()) {
			titulosChequeVOMap.put(entry.getKey(), (DynamicVO)entry.getValue().getValueObject());
		}
		
		return titulosChequeVOMap;
	}
	
	/**
	 * Agrupa títulos financeiros em um cheque.
	 * 
	 * @param numerosFinanceiroCollection Coleção de elementos XML que contêm os NUFIN´s dos títulos.
	 * @param tipoData Tipo data definida para o cheque a ser gerado
	 * @param tipoValor Tipo valor definida para o cheque a ser gerado
	 * @param dataFixa Data fixa definida para o cheque a ser gerado
	 * @return Uma coleção de cheques com os títulos financeiros agrupados.
	 * 
	 * @throws Exception.
	 */
	public Collection<ChequeDataSource.Cheque> groupTitulosIntoCheques(Collection<Element> numerosFinanceiroCollection, BigDecimal tipoData, BigDecimal tipoValor, Timestamp dataFixa) throws Exception {
		// Chooses the column set from the model: key columns when a text model is configured,
		// report fields otherwise.
		return groupTitulosIntoCheques(numerosFinanceiroCollection, tipoData, tipoValor, dataFixa, imprimirChequeComoTextoPlano());
	}
	
	/**
	 * Agrupa títulos financeiros em uma cópia de cheque.
	 * 
	 * @param numerosFinanceiroCollection Coleção de elementos XML que contêm os NUFIN´s dos títulos.
	 * @param tipoData Tipo data definida para o cheque a ser gerado
	 * @param tipoValor Tipo valor definida para o cheque a ser gerado
	 * @param dataFixa Data fixa definida para o cheque a ser gerado
	 * @return Uma coleção de cópias de cheques com os títulos financeiros agrupados.
	 * 
	 * @throws Exception.
	 */
	public Collection<ChequeDataSource.Cheque> groupTitulosIntoCopiaCheques(Collection<Element> numerosFinanceiroCollection, BigDecimal tipoData, BigDecimal tipoValor, Timestamp dataFixa) throws Exception {
		// Passes false so the report-field columns are selected even when a text model is
		// configured, because copies are rendered only through copiaChequeReport.
		return groupTitulosIntoCheques(numerosFinanceiroCollection, tipoData, tipoValor, dataFixa, false);
	}
	
	
	/**
	 * Agrupa títulos financeiros em um cheque.
	 * 
	 * @param numerosFinanceiroCollection Coleção de elementos XML que contêm os NUFIN´s dos títulos.
	 * @param tipoData Tipo data definida para o cheque a ser gerado
	 * @param tipoValor Tipo valor definida para o cheque a ser gerado
	 * @param dataFixa Data fixa definida para o cheque a ser gerado
	 * @param imprimeChequeComoTextoPlano True para imprimir o cheque como txt plano.
	 * @return Uma coleção de cheques com os títulos financeiros agrupados.
	 * 
	 * @throws Exception.
	 */
	public Collection<ChequeDataSource.Cheque> groupTitulosIntoCheques(Collection<Element> numerosFinanceiroCollection, BigDecimal tipoData, BigDecimal tipoValor, Timestamp dataFixa, boolean imprimeChequeComoTextoPlano) throws Exception {
		if (numerosFinanceiroCollection == null)
			throw new IllegalArgumentException("Coleção de números de títulos financeiros não pode ser nula!");

		if (numerosFinanceiroCollection.size() < 1)
			throw new IllegalArgumentException("Coleção de números de títulos financeiros não pode ser vazia!");
		
		if (tipoData == null)
			throw new IllegalArgumentException("Tipo de data do cheque não pode ser nulo!");
		
		if (tipoValor == null)
			throw new IllegalArgumentException("Tipo de valor do cheque não pode ser nulo!");
				
		// The fixed date is required only when tipoData equals the ordinal of TipoData.FIXA (0);
		// for the other types the date comes from the query.
		if (tipoData.intValue() == TipoData.FIXA.ordinal() && dataFixa == null)
			throw new IllegalArgumentException("Data fixa do cheque não pode ser nula!");

		// The list starts with "-1" so each title can be appended with a leading comma and the
		// list is never empty. For titles 10 and 25 the text becomes "-1,10,25", which replaces
		// ${titulos.lista} in the loaded query.
		StringBuffer nufinBuf = new StringBuffer(256);
		nufinBuf.append("-1");
		// Parsing each text as BigDecimal throws NumberFormatException for non-numeric content
		// before any SQL runs, and toPlainString keeps a value such as 1E+3 written as 1000.
		for (Element e : numerosFinanceiroCollection) {
			// Somente valores numéricos entram na lista de títulos da consulta.
			nufinBuf.append("," + new BigDecimal(e.getText().trim()).toPlainString());
		}
		
		// The system parameter is bound as NOMERAZAOPARC and must be configured; without it the
		// method stops before the query is built.
		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		
		if (nomeRazaoParc == null)
			throw new IllegalStateException("O parâmetro NOMERAZAOPARC deve ser configurado!");

		// The query text is loaded from queVGFFIN.sql beside this class and edited in place
		// through getSqlBuf. The title list is substituted first and then the column list, and the
		// named parameters are bound only after both substitutions.
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(ImpressaoChequeHelper.class, "queVGFFIN.sql");
		StringUtils.replaceString("${titulos.lista}", nufinBuf.toString(), sql.getSqlBuf(), true);
		
		// nomesCampos is filled by whichever builder runs below with exactly the aliases it wrote
		// into the SELECT, so each alias can later be read back by name from the result set.
		Collection<String> nomesCampos = new ArrayList<String>();
		if (imprimeChequeComoTextoPlano) {

			StringUtils.replaceString("${campo.variaveis}", getCamposVariaveisPks(nomesCampos), sql.getSqlBuf(), true);
		} else {
			StringUtils.replaceString("${campo.variaveis}", getCamposSQL(nomesCampos), sql.getSqlBuf(), true);
		}
		sql.setNamedParameter("NOMERAZAOPARC", nomeRazaoParc);
		sql.setNamedParameter("TIPODATA", tipoData);
		// The parameter is bound for every tipoData, so the current time is used when no fixed
		// date exists.
		sql.setNamedParameter("DATAFIXA", dataFixa != null ? dataFixa : new Timestamp(System.currentTimeMillis()));
		sql.setNamedParameter("TIPOVALOR", tipoValor);
		
		// Everything after the query runs inside try/finally, so the result set and its statement
		// are closed even when grouping or validation throws.
		ResultSet rset = sql.executeQuery();
		try {
		ResultSetMetaData rsetMetadata = rset.getMetaData();
		
		Map<String, ChequeDataSource.Cheque> agrupamentoChequeMap = new LinkedHashMap<String, ChequeDataSource.Cheque>();
		
		while (rset.next()) {
			// Rows whose QUEBRA1, QUEBRA2 and DATA texts match share one cheque; with QUEBRA1 "7"
			// and QUEBRA2 "A" the key is "7A." followed by the DATA text. The LinkedHashMap keeps
			// cheques in the order their first row arrives.
			String chave = rset.getString("QUEBRA1") + rset.getString("QUEBRA2") + "." + rset.getString("DATA");
			ChequeDataSource.Cheque cheque = null;
			if (agrupamentoChequeMap.containsKey(chave)) {
				cheque = agrupamentoChequeMap.get(chave);
			} else {
				// Only the first row of a group creates the cheque, so payee, date and every
				// variable attribute come from that row. A null DATA is replaced by the current
				// time for the cheque, while the key keeps the raw text.
				Timestamp dataCheque = rset.getTimestamp("DATA");
				if (dataCheque == null) {
					dataCheque = new Timestamp(System.currentTimeMillis());
				}
				
				cheque = new ChequeDataSource.Cheque(rset.getString("NOMINAL"), dataCheque);
				for (String variavel : nomesCampos) {
					// The JDBC type of the aliased column is passed along so that numeric columns
					// are stored as BigDecimal.
					cheque.getAttributes().put(variavel, getValueByType(rset, variavel, rsetMetadata.getColumnType(rset.findColumn(variavel))));
				}
				agrupamentoChequeMap.put(chave, cheque);				
			}
			// Every row, first or not, adds its VALOR and loads its Financeiro entity by NUFIN, so
			// a cheque of three titles gets three additions and three entities.
			cheque.addValor(rset.getBigDecimal("VALOR"));
			cheque.addFinanceiroEntity(dwfFacade.findEntityByPrimaryKey("Financeiro", rset.getBigDecimal("NUFIN")));
		}

		
		Collection<ChequeDataSource.Cheque> cheques = new ArrayList<ChequeDataSource.Cheque>();
		// Validation runs only after all rows are grouped, so a title below zero can be offset by
		// positive titles of the same cheque. A total of zero or less aborts the whole batch, with
		// the amount and each title's NUFIN in the message.
		for (Map.Entry<String, ChequeDataSource.Cheque> entry : agrupamentoChequeMap.entrySet()) {
			// Validando valores dos cheques.
			ChequeDataSource.Cheque cheque = entry.getValue();
			double valor = ((BigDecimal)cheque.getAttributes().get("VALOR_TOTAL")).doubleValue();
			if (valor <= 0) {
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
				
				throw new IllegalStateException(msg.toString());	
			}
			cheques.add(cheque);
		}
		
		// Splits each cheque's amount-in-words text into the two lines of the model, using the
		// configured line lengths.
		quebraExtenso(cheques);

		return cheques;
		} finally {
			fecharResultSet(rset);
		}
	}

	/**
	 * The statement is fetched before the result set is closed because JDBC allows getStatement to
	 * throw on a closed result set; it may be null, hence the check.
	 */
	private static void fecharResultSet(ResultSet rset) throws Exception {
		Statement stmt = rset.getStatement();
		rset.close();
		if (stmt != null)
			stmt.close();
	}


	/**
	 * Every numeric JDBC type, integer or floating, is read as BigDecimal so callers and reports
	 * see one number type; dates, text and everything else come back as getObject returns them.
	 */
	private Object getValueByType(ResultSet rset, String fieldName, int type) throws Exception {
		Object value = null;

		switch (type) {
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				value = rset.getBigDecimal(fieldName);
				break;
			default:
				value = rset.getObject(fieldName);
		}
		
		return value;
	}

	/**
	 * Each text gets a "### " prefix before splitting, and EXTENSO is removed from the attributes
	 * so only EXTENSOL1 and EXTENSOL2 remain.
	 */
	private void quebraExtenso(Collection<ChequeDataSource.Cheque> cheques) {
		for (ChequeDataSource.Cheque cheque : cheques) {
			String extenso = "### " + (String) cheque.getAttributes().remove("EXTENSO");
			
			String extensoL1;
			String extensoL2;
			
			// Text shorter than the first line fits entirely on it and is padded to
			// primeiraLinhaLen with the " #" filler; the second line is then filler only.
			if (extenso.length() < primeiraLinhaLen)	{
				extensoL1 = StringUtils.padr(extenso, primeiraLinhaLen, " #");
				extensoL2 = StringUtils.padr("", segundaLinhaLen, " #");
			} else {
				// Quebra o extenso no último espaço que cabe na primeira linha.
				int len = primeiraLinhaLen;
				// Scanning back from primeiraLinhaLen finds the break: with length 15 and "### mil
				// e duzentos reais", indexes 14 down to 10 are letters and index 9 is a space, so
				// len is 10. Line one is then "### mil e " and line two starts at "duzentos". The
				// prefix's own space keeps len at 4 or more whenever primeiraLinhaLen is at least
				// 4.
				while (len > 0 && extenso.charAt(len - 1) != ' ')
					len--;
				
				// Line one is left unpadded here and keeps its trailing space; only line two is
				// padded to segundaLinhaLen.
				extensoL1 = extenso.substring(0, len);
				extensoL2 = StringUtils.padr(extenso.substring(len, extenso.length()), segundaLinhaLen, " #");			
			}
			
			cheque.getAttributes().put("EXTENSOL1", extensoL1);
			cheque.getAttributes().put("EXTENSOL2", extensoL2);
		}
	}

	
	
	/**
	 * Column list for the text-model path: only the key columns of the joined tables plus NUFIN,
	 * each with a fixed alias recorded in nomesCampos in the same step. Every entry ends with a
	 * comma and newline, as in getCamposSQL, so either result fits the same ${campo.variaveis}
	 * slot.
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
	 * Método auxiliar para montagem dos campos do cheque dinamicamente na consulta SQL. 
	 * 
	 * @param nomesCampos Coleção de nomes de campos que a consulta SQL retornará.
	 * @return String que representa a lista de campos que a consulta SQL retornará.
	 * 
	 * @throws Exception
	 */
	private String getCamposSQL(Collection<String> nomesCampos) throws Exception {
		// Builds one "TABLE.COLUMN AS alias" entry per cheque field from ChequeUtils, with the
		// alias from buildChequeFieldName. Fields with an empty table or column name are skipped
		// and not recorded, so nomesCampos matches the SELECT exactly.
		StringBuffer sqlLineBuf = new StringBuffer(2048);
		Collection<DynamicVO> camposCheque = ChequeUtils.getFieldsCheque();
		
		for (DynamicVO campo : camposCheque) {
			String nomeTabela = campo.asString("NOMETAB");
			String nomeCampo = campo.asString("NOMECAMPO");
			String chequeName = ChequeUtils.buildChequeFieldName(campo);
			
			nomeTabela = StringUtils.getEmptyAsNull(nomeTabela);
			nomeCampo = StringUtils.getEmptyAsNull(nomeCampo);
			
			if (nomeTabela == null || nomeCampo == null)
				continue;
			
			sqlLineBuf.append(nomeTabela);
			sqlLineBuf.append(".");
			sqlLineBuf.append(nomeCampo);
			sqlLineBuf.append(" AS ");
			sqlLineBuf.append(chequeName);
			sqlLineBuf.append(",\n");
			
			nomesCampos.add(chequeName);
		}

		return sqlLineBuf.toString();
	}
	
	
	/**
	 * Numera uma coleção de cheques de acordo com o número do primeiro cheque passado
	 * como parâmetro. Se necessário, persiste o último número utilizado na conta.
	 * 
	 * @param chequeCollection a coleção de cheques a ser numerada.
	 * @param numeroPrimeiroCheque O número do primeiro cheque.
	 * @param salvarNumeracao true se o último número utilizado na conta deve ser persistido.
	 * @return o último número do cheque utilizado.
	 * @throws Exception
	 */
	public BigDecimal numerarCheques(Collection<ChequeDataSource.Cheque> chequeCollection, BigDecimal numeroPrimeiroCheque, boolean salvarNumeracao) throws Exception {
		// Numbers are assigned consecutively in iteration order, starting at numeroPrimeiroCheque
		// truncated to int. Starting at 100 with three cheques gives 100, 101 and 102 and leaves
		// proximoNumeroCheque at 103, so 102 is returned and, if requested, saved. An empty
		// collection returns 99 in that example.
		int proximoNumeroCheque = numeroPrimeiroCheque.intValue();
		
		for (ChequeDataSource.Cheque cheque : chequeCollection) {
			cheque.setNumeroCheque(proximoNumeroCheque++);
		}
		
		if (salvarNumeracao) {
			persistUltimoNumeroCheque(this.codigoConta, proximoNumeroCheque - 1);
		}
		
		return BigDecimal.valueOf(proximoNumeroCheque - 1);
	}

	/**
	 * Método que efetivamente constrói a saída do modelo de cheque.
	 * 
	 * @param chequesCollection coleção de cheques.
	 * @param chequeReport o report para a geração do cheque.
	 * @param tipoSaida a saída da operação (PDF ou JasperPrint)
	 * 
	 * @return a saída do modelo do cheque no tipo definido por tipoSaida.
	 * @throws ReportException
	 * @throws JRException
	 */
	private Object buildChequeOutput(Collection<ChequeDataSource.Cheque> chequesCollection, Report chequeReport, int tipoSaida) throws IllegalStateException, ReportException, IllegalArgumentException, JRException {
		// The chequeReport parameter shadows the field, so the same routine serves the cheque,
		// cheque-copy and movement-copy reports. The report is filled with an empty parameter map,
		// the cheques as data source and the helper's JDBC connection.
		JRDataSource dataSource = new ChequeDataSource(chequesCollection);
		Object result = chequeReport.buildJasperPrint(new HashMap<String, Object>(), dataSource, jdbc.getConnection());
		
		// PDF exports the filled print to bytes and JASPER_PRINT returns it unchanged; the callers
		// in this class pass only these two constants.
		switch (tipoSaida) {
		case PDF:
			return JasperExportManager.exportReportToPdf((JasperPrint)result);
		case JASPER_PRINT:
			return result;
		default:
			return null;
		}		
	}


	/**
	 * Método que efetivamente constrói a saida em modelo de texto puro de cheque.
	 * @param cheques Coleção de cheques.

	 * @return String contendo a saida em texto puro.
	 * @throws Exception
	 */
	public String buildChequesTextPlain(Collection<ChequeDataSource.Cheque> cheques) throws Exception {
		// A new stream over the model content loaded in initHelper is passed on every call; it is
		// null when no text model is configured.
		return ChequeTxtAmbienteImpressao.buildPrint(cheques, this.modeloTxtBytes == null ? null : new ByteArrayInputStream(this.modeloTxtBytes), this.tipoImpressora);
	}

	/**
	 * Reads the whole stream into memory in 4096-byte chunks and closes it in finally, so the file
	 * is released even when reading fails.
	 */
	private static byte[] lerConteudo(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			is.close();
		}
	}
	
	
	/**
	 * Inicializa o helper carregando as configurações do modelo de cheque.
	 * 
	 * @throws Exception
	 */
	private void initHelper() throws Exception {
		// The account must be linked to a model through its Relatorio reference; the model's
		// CONFIG CLOB holds the XML document that drives the rest of this method.
		DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", codigoConta);
		DynamicVO reportVO = contaVO.asDymamicVO("Relatorio");
		
		
		if (reportVO == null)
			throw new IllegalArgumentException("A conta informada não possui modelo de cheque vinculado!\n" +
					"Acesse a tela 'Modelos de cheque' para vincular um modelo a uma conta.");
		
		// Configuração do Modelo de cheque.
		char[] config = reportVO.asClob("CONFIG");
		
		if (config == null)
			throw new IllegalStateException("Não foi possível carregar a configuração do modelo de cheques!\n" +
					"Utilize a aba 'Cheque' no cadastro de modelos de cheques.");
		

		Element configElement = XMLUtils.buildDocumentFromString(new String(config)).getRootElement();
		
		// A modelotxt entry selects the text model and leaves chequeReport null; without it the
		// model's report (NURFE) is loaded instead, so exactly one of the two renderers is
		// configured.
		String modeloTxtPath = XMLUtils.getContentChildAsString(configElement, "modelotxt");
		
		if (modeloTxtPath != null) {
			if(modeloTxtPath.toUpperCase().startsWith("REPO://")) {
				modeloTxtPath = modeloTxtPath.substring(7, modeloTxtPath.length());
			}
			this.tipoImpressora = contaVO.asString("TIPOIMPRESSORA");
			// The file is read once into modeloTxtBytes so later calls never reopen it, and
			// modeloTxtIS is built from the same bytes.
			this.modeloTxtBytes = lerConteudo(new FileInputStream(SWRepositoryUtils.getFile(modeloTxtPath)));
			this.modeloTxtIS = new ByteArrayInputStream(this.modeloTxtBytes);
		}		else {	
			// Carregando o report de cheque vinculado ao modelo.
			this.chequeReport =  ReportManager.getInstance().getReport(reportVO.asBigDecimal("NURFE"), dwfFacade);
			
		}
		// The cheque-copy and movement-copy reports are optional; when one is configured, a
		// loading failure is rethrown with the model number, the screen field that names it and
		// the original message.
		BigDecimal numeroModeloCopia = XMLUtils.getContentChildAsBigDecimal(configElement, "modelocopia");

		if (numeroModeloCopia != null) {
			try {
				this.copiaChequeReport =  ReportManager.getInstance().getReport(numeroModeloCopia, dwfFacade);
			} catch (Exception e) {
				throw new Exception("Erro ao processar o modelo " + numeroModeloCopia + " informado no campo \"Cópia (Financeiro)\" da tela \"Modelos de cheques\".\n" + e.getMessage());
			}
		}
		
		BigDecimal numeroCopiaMovBanc =  XMLUtils.getContentChildAsBigDecimal(configElement, "copiamovbancario");
		
		if (numeroCopiaMovBanc != null) {
			try { 
				this.copiaMovBancario =  ReportManager.getInstance().getReport(numeroCopiaMovBanc, dwfFacade);
			} catch (Exception e) {
				throw new Exception("Erro ao processar o modelo " + numeroCopiaMovBanc + " informado no campo \"Cópia (Mov. Bancário)\" da tela \"Modelos de cheques\".\n" + e.getMessage());
			}
		}

		
		// Both line lengths are mandatory elements of the configuration, read as integers;
		// quebraExtenso and the reprint line fields depend on them.
		Element caracteresPrimeiraLinha = configElement.getChild("comprimentoLinha1");
		Element caracteresSegundaLinha = configElement.getChild("comprimentoLinha2");
		this.primeiraLinhaLen = XMLUtils.getRequiredContentAsBigDecimal(caracteresPrimeiraLinha).intValue();
		this.segundaLinhaLen = XMLUtils.getRequiredContentAsBigDecimal(caracteresSegundaLinha).intValue();
	}
	
	/**
	 * Salva o último número de cheque utilizado pela a conta informada.
	 * 
	 * @param conta código da conta.
	 * @param ultimoNumeroUsado último número de cheque usado.
	 * 
	 * @throws Exception
	 */
	private void persistUltimoNumeroCheque(BigDecimal conta, int ultimoNumeroUsado) throws Exception
	{
		// Loads the account entity, changes only NUMCHEQ on its value object and writes the object
		// back to persist the change.
		PersistentLocalEntity contaEntity = dwfFacade.findEntityByPrimaryKey("ContaBancaria", conta);
		DynamicVO contaVO = (DynamicVO) contaEntity.getValueObject();
		contaVO.setProperty("NUMCHEQ", BigDecimal.valueOf(ultimoNumeroUsado));
		contaEntity.setValueObject((EntityVO)contaVO);
	}

	/**
	 * Classe para gerar o Element de parâmetros para chamar a rotina de baixa automática.
	 */
	private class DadosBaixaAutomatica {
		private BigDecimal codigoContaBancaria;
		private BigDecimal codigoLancamento;
		private BigDecimal topDespesa;
		private BigDecimal topReceita;
		private String listaNuFins;
		private String numeroDocumento;
		
		/**
		 * Builds the parameter element passed to BaixaAutomaticaHelper. The same launch code is
		 * sent for receipts and expenses, and the S/N flags are fixed for every cheque.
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
	 * Holds one print request read from XML, with codes as BigDecimal and flags as booleans; the
	 * DATA_* constants match the ordinals of TipoData.
	 */
	public static class ParametrosImpressao {
		public static final int DATA_FIXA = 0;
		public static final int DATA_VENCIMENTO = 1;
		public static final int DATA_BAIXA = 2;	
		
		public BigDecimal codigoConta;
		public BigDecimal codigoLancamento;
		public BigDecimal codigoNovoTipoTitulo;
		public BigDecimal numeroProximoCheque;
		public BigDecimal tipoData;
		public BigDecimal tipoValor;
		public BigDecimal topDespesa;
		public BigDecimal topReceita;
		public Collection<Element> numerosFinanceiroCollection;
		public Timestamp dataFixa;
		
		public boolean alterarTipoTitulo;
		public boolean baixarAutomatico;
		public boolean gerarCopia;
		public boolean gerarNumero;
		public boolean usaSps;
				
		public ParametrosImpressao(Element parametrosImpressao) throws Exception {
			// The titulo child elements are kept as they are; groupTitulosIntoCheques later parses
			// each one's text as a NUFIN.
			this.numerosFinanceiroCollection = parametrosImpressao.getChildren("titulo");
			this.tipoData = XMLUtils.getAttributeAsBigDecimal(parametrosImpressao, "tipoData");
			// Only a fixed-date request reads valorDataFixa; for any other type dataFixa holds the
			// current time.
			if (this.tipoData.intValue() == DATA_FIXA) {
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

		}
	}


	/**
	 * Builds one cheque per bank movement listed under cheque/movimentoBancario in the request
	 * body, loading all movements by NUBCO with a single dynamic finder; cheques come out in the
	 * order the finder returns them.
	 */
	public Collection<ChequeDataSource.Cheque> groupMovimentosBancariosIntoCheques() throws Exception {		
		List<Element> movimentosXml = Collections.checkedList(context.getRequestBody().getChild("cheque").getChildren("movimentoBancario"), Element.class);
		
		List<BigDecimal> numerosMovimentosBancarios = new ArrayList<BigDecimal>();
		
		for (Element movBcoXml : movimentosXml) {
			// The text of each movimentoBancario element is read as its NUBCO value.
			numerosMovimentosBancarios.add(XMLUtils.getRequiredContentAsBigDecimal(movBcoXml));
		}

		FinderWrapper finder = new FinderWrapper("MovimentoBancario", "this.NUBCO inCollection[0]");
		finder.setFinderArguments(new Object[] {numerosMovimentosBancarios});
		
		Collection<PersistentLocalEntity> movimentosBancarios = Collections.checkedCollection(dwfFacade.findByDynamicFinder(finder), PersistentLocalEntity .class );
		
		Collection<ChequeDataSource.Cheque> cheques = new ArrayList<ChequeDataSource.Cheque>();
		
		for (PersistentLocalEntity movBancarioEntity : movimentosBancarios) {
			DynamicVO movimentoBancarioVO = (DynamicVO) movBancarioEntity.getValueObject();
			
			// The payee is blank, the date is the movement's DTLANC and a missing VLRLANC counts
			// as zero. The MOV_* attributes set below are the ones the reprint path skips through
			// ignoredFields.
			ChequeDataSource.Cheque cheque = new ChequeDataSource.Cheque("",  movimentoBancarioVO.asTimestamp("DTLANC"));
			cheque.addMovBancariaEntity(movBancarioEntity);
			cheque.addValor(movimentoBancarioVO.asBigDecimalOrZero("VLRLANC"));

			cheque.getAttributes().put("BCO_COD_BANCO", movimentoBancarioVO.asBigDecimal("ImplantacaoSaldoConta.CODBCO"));
			cheque.getAttributes().put("MOV_NUMTRANSF", movimentoBancarioVO.asBigDecimal("NUMTRANSF"));
			cheque.getAttributes().put("MOV_HISTORICO", movimentoBancarioVO.asString("HISTORICO"));
			cheque.getAttributes().put("MOV_CODCTAORG", movimentoBancarioVO.asBigDecimal("CODCTABCOINT"));
			cheque.getAttributes().put("MOV_DESCRCTAORG", movimentoBancarioVO.asString("ImplantacaoSaldoConta.DESCRICAO"));
			cheque.getAttributes().put("MOV_CODCTADEST", movimentoBancarioVO.asBigDecimal("CODCTABCOINTDEST"));
			cheque.getAttributes().put("MOV_DESCRCTADEST", movimentoBancarioVO.asString("ContaDestino.DESCRICAO"));
			
			cheques.add(cheque);
		}
		
		// Movement cheques share the amount-in-words split with the title path, so they get
		// EXTENSOL1 and EXTENSOL2 the same way.
		quebraExtenso(cheques);
		
		return cheques;
	}


	/**
	 * Movement copies use the copiamovbancario report; both builders fail early when the model has
	 * none.
	 */
	public byte[] buildCopiaMovimentoBancarioPDF(Collection<ChequeDataSource.Cheque> cheques) throws IllegalStateException, IllegalArgumentException, ReportException, JRException {
		if (copiaMovBancario == null)
			throw new IllegalStateException("Conta " + this.codigoConta + " não possui modelo de cópia de cheque cadastrado.");
		
		return (byte[]) buildChequeOutput(cheques, copiaMovBancario, PDF);
	}


	public JasperPrint buildCopiaMovimentoBancarioJasperPrint(Collection<ChequeDataSource.Cheque> cheques) throws IllegalStateException, IllegalArgumentException, ReportException, JRException {
		if (copiaMovBancario == null)
			throw new IllegalStateException("Conta " + this.codigoConta + " não possui modelo de cópia de cheque cadastrado.");
		
		return (JasperPrint) buildChequeOutput(cheques, copiaMovBancario, JASPER_PRINT);
	}


	/**
	 * The text model is detected by whether initHelper created its stream, which happens only when
	 * the configuration names a modelotxt file.
	 */
	public boolean imprimirChequeComoTextoPlano() {
		return this.modeloTxtIS != null;
	}


	/**
	 * Reprints the cheques whose nosso número lies in the given range for this account. A new
	 * inner helper is created per call, so its result set and calendar are not shared between
	 * calls.
	 */
	public Collection<ChequeDataSource.Cheque> getChequesReimpressaoNoIntervalo(ParametrosImpressao parametrosImpressao, BigDecimal nossoNumeroInicial, BigDecimal nossoNumeroFinal)
	throws Exception {
		ReimpressaoChequeHelper helper = new ReimpressaoChequeHelper(parametrosImpressao.tipoData, parametrosImpressao.tipoValor, parametrosImpressao.dataFixa);
		return helper.getCheques(nossoNumeroInicial, nossoNumeroFinal);
	}
	
	private class ReimpressaoChequeHelper {
		private DateFormat formatoDataPorExtenso = new SimpleDateFormat("dd 'de' MMMMMMMMMM 'de' yyyy");
		private TipoData tipoData;
		private TipoValor tipoValor;
		private Timestamp dataFixa;
		private Calendar calendar;
		private ResultSet chequeResultSet;
		/**
		 * Copy of the name-or-company-name parameter; a non-zero value makes NOMINAL use the
		 * partner's company name.
		 */
		private int paramNOMERAZAOPARC;
		private Set<String> ignoredFields = new HashSet<String>();
		private Set<String> castedToVarcharFields;
		
		public ReimpressaoChequeHelper(BigDecimal tipoData, BigDecimal tipoValor, Timestamp dataFixa) throws Exception {
			this.calendar = Calendar.getInstance();
			this.castedToVarcharFields = new HashSet<String>();
			// Codes become enums by ordinal: tipoData 0, 1 or 2 gives FIXA, VENCIMENTO or BAIXA,
			// and tipoValor 0 or 1 gives DESDOBRAMENTO or LIQUIDO. Any other value throws
			// ArrayIndexOutOfBoundsException, and dataFixa is kept only for FIXA.
			this.tipoData = TipoData.values()[tipoData.intValue()];
			
			if (this.tipoData == TipoData.FIXA) {
				this.dataFixa = dataFixa;
			}
			
			this.tipoValor = TipoValor.values()[tipoValor.intValue()];
			this.paramNOMERAZAOPARC = ((BigDecimal)MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social")).intValue();
		}
		
		
		public Collection<ChequeDataSource.Cheque> getCheques(BigDecimal nossoNumeroInicial, BigDecimal nossoNumeroFinal) throws Exception {
			// Movement columns are skipped when columns are copied. The three listed text columns
			// are wrapped in a cast under dialect 1; buildQuery applies it.
			ignoredFields.addAll(Arrays.asList("MOV_NUMTRANSF", "MOV_HISTORICO", "MOV_CODCTAORG", "MOV_DESCRCTAORG", "MOV_CODCTADEST", "MOV_DESCRCTADEST"));
			castedToVarcharFields.addAll(Arrays.asList("TGFPAR.MOTBLOQ", "TGFNAT.FORMULA", "TGFPAR.OBSERVACOES"));
			
			// These fixed aliases are the names the calculated fields read (amounts, due and
			// settlement dates, marking, nosso número and payee sources), so they are mapped for
			// every model.
			ChequeQueryBuilder queryBuilder = new ChequeQueryBuilder();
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
			
			// With a Jasper model, each report field carrying NOME_TABELA and NOME_CAMPO
			// properties is added as a column under the field's own name. The text-model path has
			// no chequeReport and keeps only the fixed aliases.
			if (ImpressaoChequeHelper.this.imprimirChequeComoTextoPlano() == false) {
				mapFieldsToAliasesFromJasperDesign(queryBuilder);

			}
			
			// Both amounts are summed with a sign taken from RECDESP, so the item reads SUM(-1 *
			// VGFFIN.RECDESP * VGFFIN.VLRDESDOB). A row of 50 with RECDESP -1 adds 50; with
			// RECDESP 1 it subtracts 50.
			queryBuilder.mapFieldToFunction("VGFFIN.VLRDESDOB", "SUM", "-1 * VGFFIN.RECDESP * ");
			queryBuilder.mapFieldToFunction("VGFFIN.VLRLIQUIDO", "SUM", "-1 * VGFFIN.RECDESP * ");

			// Grouping by NOSSONUM yields one result row, and so one cheque, per nosso número;
			// every other column gets MIN unless a function is mapped.
			queryBuilder.addGroupingFields("VGFFIN.NOSSONUM");
			// The stored number and both bounds are brought to 12 zero-padded characters so that
			// text comparison follows numeric order: "000000000045" sorts before "000000000120".
			queryBuilder.setWhere("leftPad(TRIM(VGFFIN.NOSSONUM), '0', 12) >= :INI AND  "+
	      "leftPad(TRIM(VGFFIN.NOSSONUM), '0', 12) <= :FIN AND " +
		  "VGFFIN.CODCTABCOINT = :CONTA");

			String sqlQuery = queryBuilder.buildQuery();
			
			// This local wrapper comes from the facade and shadows the helper's jdbc field.
			JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
			NativeSql sqlVGFFIN = new NativeSql(jdbc);
			sqlVGFFIN.appendSql(sqlQuery);
			
			sqlVGFFIN.setNamedParameter("INI", StringUtils.stringZero(nossoNumeroInicial, 12));
			sqlVGFFIN.setNamedParameter("FIN", StringUtils.stringZero(nossoNumeroFinal, 12));
			sqlVGFFIN.setNamedParameter("CONTA", codigoConta);
			
			// Kept in a field because the calculated-field objects read the current row through
			// it.
			this.chequeResultSet = sqlVGFFIN.executeQuery(); 
			try {
			
			ResultSetMetaData chequeResultSetMetaData = this.chequeResultSet.getMetaData();
			HashMap<String, CampoCalculadoCheque> camposCalculados = getCamposCalculados();
			
			Collection<ChequeDataSource.Cheque> cheques = new ArrayList<ChequeDataSource.Cheque>();
			
			// Each row is checked before its cheque is built; an amount of zero or less, as chosen
			// by tipoValor, aborts the whole reprint and reports the nosso número.
			for ( ; chequeResultSet.next(); ) { 
				double valor = getValorCheque().doubleValue();
				if (valor <= 0) {
					StringBuffer msg = new StringBuffer(256);
					DecimalFormat df = new DecimalFormat("#,##0.00#");
	
					msg.append("O seguinte cheque é inválido por ter valor zero ou negativo!\n");
					msg.append("Valor: " + df.format(valor) + "\n");
					
					msg.append("Título: \n");
					msg.append(chequeResultSet.getString("FIN_NOSSO_NUMERO"));
					throw new IllegalStateException(msg.toString());	
				}
				
				ChequeDataSource.Cheque cheque = new ChequeDataSource.Cheque(null, null);
				
				// Columns are copied under their reported names, except ignored movement columns
				// and names of calculated fields, which are computed from the same row instead.
				for (int i = 1; i <= chequeResultSetMetaData.getColumnCount(); i++) {
					String columnName = chequeResultSetMetaData.getColumnName(i);
					
					if (ignoredFields.contains(columnName))
						continue;
					
					if (camposCalculados.containsKey(columnName))
						continue;
					
					cheque.getAttributes().put(columnName, getValueByType(chequeResultSet, columnName, chequeResultSetMetaData.getColumnType(i))); 
				}
				
				// Calculated fields must be evaluated here while the cursor is still on the row,
				// since each reads chequeResultSet and the shared calendar directly.
				for (Map.Entry<String, CampoCalculadoCheque> campo : camposCalculados.entrySet()) {				
					cheque.getAttributes().put(campo.getKey(), campo.getValue().getValor());
				}
				
				cheques.add(cheque);
			}
				
			return cheques;
			} finally {
				fecharResultSet(this.chequeResultSet);
			}
		}
		
		
		/**
		 * Each entry computes one attribute from the current row on demand; the map is built once
		 * per getCheques call and reused for every row.
		 */
		private HashMap<String, CampoCalculadoCheque> getCamposCalculados() throws Exception {
			HashMap<String, CampoCalculadoCheque> result = new HashMap<String, CampoCalculadoCheque>();
			
			result.put("VALOR_TOTAL", new CampoCalculadoCheque() {
				public Object getValor() throws Exception {
					return getValorCheque();
				}
			});
			
			result.put("NUMERO_CHEQUE", new CampoCalculadoCheque() {
				public Object getValor() throws Exception {
					return chequeResultSet.getObject("FIN_NOSSO_NUMERO");
				}
			});
			
			result.put("DATA_EXTENSO", new CampoCalculadoCheque() {
				public Object getValor() throws Exception {
					return formatoDataPorExtenso.format(getDataCheque());
				}
			});
			
			result.put("DATA_DIA", new CampoCalculadoCheque() {
				public Object getValor() throws Exception {
					calendar.setTime(getDataCheque());
					return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
				}
			});
			
			result.put("DATA_MES", new CampoCalculadoCheque() {
				public Object getValor() throws Exception {
					calendar.setTime(getDataCheque());
					return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
				}
			});
			
			result.put("DATA_ANO", new CampoCalculadoCheque() {
				public Object getValor() throws Exception {
					calendar.setTime(getDataCheque());
					return String.valueOf(calendar.get(Calendar.YEAR));
				}
			});
			
			// Repeats the split used by quebraExtenso on the words for getValorCheque and returns
			// only line one; EXTENSOL2 recomputes the same break and returns the rest padded to
			// segundaLinhaLen.
			result.put("EXTENSOL1", new CampoCalculadoCheque() {
				public Object getValor() throws Exception {
					int len;
					String extenso ="### " + Extenso.getExtenso(getValorCheque());
					
					if (extenso.length() >= primeiraLinhaLen)	{
						for(len = primeiraLinhaLen; len > 0 && extenso.charAt(len-1) != ' ';)
							len--;
						
						return extenso.substring(0, len);
					} else 
						return StringUtils.padr(extenso, primeiraLinhaLen, " #");
				}
			});
			
			result.put("EXTENSOL2", new CampoCalculadoCheque() {
				public Object getValor() throws Exception {
					int len;
					String extenso = "### " + Extenso.getExtenso(getValorCheque());
					
					if (extenso.length() >= primeiraLinhaLen)	{
						for(len = primeiraLinhaLen; len > 0 && extenso.charAt(len-1) != ' ';)
							len--;
						
						return StringUtils.padr(extenso.substring(len, extenso.length()), segundaLinhaLen, " #");
					}
					
					return StringUtils.padr("", segundaLinhaLen, " #");
				}
			});
			
			// Picks the payee by the first letter of FIN_TIPO_MARCACAO_CHEQUE: A or B gives the
			// partner's company or plain name per paramNOMERAZAOPARC, C or D the bank name, G or H
			// the title history, and J or K the company name. An empty marking gives an empty text
			// and any other letter gives null.
			result.put("NOMINAL", new CampoCalculadoCheque() {
				public Object getValor() throws Exception {
					String marcacao = chequeResultSet.getString("FIN_TIPO_MARCACAO_CHEQUE");
					
					if (StringUtils.isEmpty(marcacao))
						return "";
					
					switch (marcacao.charAt(0)) {
					case 'A':
					case 'B':
						if (paramNOMERAZAOPARC != 0) { 
							return chequeResultSet.getString("PAR_RAZAO_SOCIAL");
						} else {
							return chequeResultSet.getString("PAR_NOME_PARCEIRO");
						}
					case 'C':
					case 'D':
						return chequeResultSet.getString("BCO_DESCRICAO");
					case 'G':
					case 'H':
						return chequeResultSet.getString("FIN_HISTORICO");
					case 'J':
					case 'K':
						return chequeResultSet.getString("EMP_RAZAO_SOCIAL");
					default:
						return null;
					}
				};
			});
			
			return result;
		}


		/**
		 * Depends on chequeReport, which initHelper loads only when no text model exists; the
		 * guard in getCheques ensures that.
		 */
		private void mapFieldsToAliasesFromJasperDesign(ChequeQueryBuilder queryBuilder) {
			JasperDesign chequeReportDesign = ImpressaoChequeHelper.this.chequeReport.getRootNode().getDesign();
			
			JRField[] camposCheque = chequeReportDesign.getFields();
			
			for (JRField jrField : camposCheque) {
				String nomeTabela = jrField.getPropertiesMap().getProperty("NOME_TABELA");
				String nomeCampo = jrField.getPropertiesMap().getProperty("NOME_CAMPO");
				
				nomeTabela = StringUtils.getEmptyAsNull(nomeTabela);
				nomeCampo = StringUtils.getEmptyAsNull(nomeCampo);
				
				if (nomeTabela == null || nomeCampo == null)
					continue;
				
				queryBuilder.mapFieldToAlias(nomeTabela + "." + nomeCampo, jrField.getName());
			}
		}
		
		/**
		 * BAIXA uses the settlement date and falls back to the due date when the title has none;
		 * FIXA does not read the row at all.
		 */
		private Timestamp getDataCheque() throws Exception {
			Timestamp dataCheque = null;
			
			switch (tipoData) {
			case FIXA:
				dataCheque = dataFixa;
				break;
			case VENCIMENTO:
				dataCheque = chequeResultSet.getTimestamp("FIN_DT_VENCIMENTO");
				break;
			case BAIXA:
				Timestamp dataBaixa = chequeResultSet.getTimestamp("FIN_DATA_BAIXA");
				if (dataBaixa != null) {
					dataCheque = dataBaixa;
				} else {
					dataCheque = chequeResultSet.getTimestamp("FIN_DT_VENCIMENTO");
				}
				break;
			}
			
			return dataCheque;
		}

		/**
		 * Returns the summed, sign-adjusted amount chosen by tipoValor; both enum values are
		 * handled, so the default branch is not reached with the current enum.
		 */
		private BigDecimal getValorCheque() throws Exception {
			switch (tipoValor) {
			case LIQUIDO:
				return chequeResultSet.getBigDecimal("FIN_VLR_LIQUIDO");
			case DESDOBRAMENTO:
				return chequeResultSet.getBigDecimal("FIN_VLR_DESDOB");
			default:
				throw new IllegalArgumentException("Tipo de Valor desconhecido");
			}
		}

		
		/**
		 * Collects column-to-alias, column-to-function and column-to-prefix mappings, plus
		 * grouping columns and a WHERE text, then assembles one grouped SELECT over VGFFIN with
		 * fixed left joins.
		 */
		private class ChequeQueryBuilder {
			private final Map<String, String> mapFieldsAliases = new HashMap<String, String>();
			private final Map<String, String> mapFieldsFunctions = new HashMap<String, String>();
			private final Map<String, String> mapFieldToExpressionPart = new HashMap<String, String>();
			private final List<String> quebra = new ArrayList<String>();
			private String where;
			
			public ChequeQueryBuilder() {
				super();
			}
			
			public void setWhere(String where) { 
				this.where = where;
			}
			
			public void mapFieldToAlias(String field, String alias) {
				mapFieldsAliases.put(field, alias);
			}
			
			/**
			 * The prefix is written inside the function before the column name, so "SUM" with "-1
			 * * VGFFIN.RECDESP * " produces SUM(-1 * VGFFIN.RECDESP * column).
			 */
			public void mapFieldToFunction(String field, String function, String expressionPart) {
				mapFieldToExpressionPart.put(field, expressionPart);
				mapFieldToFunction(field, function);
			}
			
			public void mapFieldToFunction(String field, String function) {
				mapFieldsFunctions.put(field, function);
			}
			
			
			public void addGroupingFields(String... fields) {
				for (String f : fields) {
					quebra.add(f);
				}
			}
			
			public String buildQuery() throws Exception {
				StringBuilder chequeQuery = new StringBuilder(1024);
				chequeQuery.append(" SELECT ");

				// Columns come out in HashMap order, which is unspecified, so consumers must read
				// them by alias. Grouping columns are written bare; the others are wrapped in
				// their mapped function or in MIN.
				for (Iterator<String> ite = mapFieldsAliases.keySet().iterator(); ite.hasNext();) {
					String nomeCampo = ite.next();
					
					String nomeCampoCasted = null;
					
					if (quebra.contains(nomeCampo)) {
						chequeQuery.append(nomeCampo);
					} else {
						String function;
						if (mapFieldsFunctions.containsKey(nomeCampo)) {
							function = mapFieldsFunctions.get(nomeCampo);
						} else {
							function = "MIN"; 
							
							// Only columns in castedToVarcharFields that fall back to MIN are cast
							// to VARCHAR, and only under dialect 1; columns with a mapped function
							// are never cast.
							if (castedToVarcharFields.contains(nomeCampo) && dwfFacade.getDSDescriptor().getDialect() == 1) {
								nomeCampoCasted = "CAST(" + nomeCampo + " AS VARCHAR)";
							}
						}
						
						chequeQuery.append(function);
						
						if (nomeCampoCasted == null) {
							if (mapFieldToExpressionPart.containsKey(nomeCampo)) {
								chequeQuery.append("(" + mapFieldToExpressionPart.get(nomeCampo) + nomeCampo + ")");
							} else {
								chequeQuery.append("(" + nomeCampo + ")");
							}
						} else { 
							chequeQuery.append("(" + nomeCampoCasted + ")");
						}
					}
					
					// Every item, grouped or aggregated, gets its alias, and the separator is
					// added only when more columns follow, so the list has no trailing comma.
					chequeQuery.append(" AS ").append(mapFieldsAliases.get(nomeCampo));
					
					if (ite.hasNext()) {
						chequeQuery.append(", ");
					}
				}
				
				chequeQuery.append(" FROM VGFFIN ");
				chequeQuery.append(" LEFT JOIN TGFPAR ON (VGFFIN.CODPARC = TGFPAR.CODPARC)");
				chequeQuery.append(" LEFT JOIN TSIEMP ON (VGFFIN.CODEMP = TSIEMP.CODEMP)");
				chequeQuery.append(" LEFT JOIN TSIBCO ON (VGFFIN.CODBCO = TSIBCO.CODBCO)");
				chequeQuery.append(" LEFT JOIN TGFNAT ON (VGFFIN.CODNAT = TGFNAT.CODNAT)");
				chequeQuery.append(" LEFT JOIN TSICTA ON (VGFFIN.CODCTABCOINT = TSICTA.CODCTABCOINT)");
				chequeQuery.append(" LEFT JOIN TGFCTT ON (TGFCTT.CODPARC = VGFFIN.CODPARC AND TGFCTT.CODCONTATO = VGFFIN.CODCONTATO)");
				chequeQuery.append(" LEFT JOIN TSIEND ON (TGFPAR.CODEND = TSIEND.CODEND)");
				chequeQuery.append(" LEFT JOIN TSICUS ON (VGFFIN.CODCENCUS = TSICUS.CODCENCUS)");
				chequeQuery.append(" LEFT JOIN TGFVEN ON (VGFFIN.CODVEND = TGFVEN.CODVEND)");
				chequeQuery.append(" LEFT JOIN TGFTOP ON (VGFFIN.CODTIPOPER = TGFTOP.CODTIPOPER AND VGFFIN.DHTIPOPER = TGFTOP.DHALTER)");
				
				// The WHERE text is appended as given, and the caller binds its named parameters;
				// GROUP BY lists the grouping columns in insertion order.
				chequeQuery.append(" WHERE ").append(this.where);
				chequeQuery.append(" GROUP BY ");
	
				for (Iterator<String> ite = quebra.iterator(); ite.hasNext();) {
					String campoQuebra = ite.next();
					chequeQuery.append(campoQuebra);
					
					if (ite.hasNext()) {
						chequeQuery.append(", ");
					}
				}

				return chequeQuery.toString();
			}
		}
	}
	
	/**
	 * The ordinals are the numeric codes received in requests and ParametrosImpressao, so
	 * reordering the constants changes what each code means.
	 */
	public static enum TipoData {
		FIXA,
		VENCIMENTO,
		BAIXA;
	}
	
	/**
	 * The ordinals are the tipoValor codes: 0 selects the split value and 1 the net value in
	 * getValorCheque.
	 */
	public static enum TipoValor {
		DESDOBRAMENTO,
		LIQUIDO;
	}
	
	/**
	 * Implemented by the anonymous classes in getCamposCalculados; getValor is called once per row
	 * while the result set is on that row.
	 */
	public static interface CampoCalculadoCheque {
		public Object getValor() throws Exception;
	}
	
}
