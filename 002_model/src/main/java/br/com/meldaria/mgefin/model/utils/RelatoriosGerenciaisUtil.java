/*
 * Computes bank account balances and converts financial values between currencies using stored
 * quotes, for management reports. The constructor opens the JDBC session, loads every currency's
 * type into a cache, and prepares three quote queries that precoMoeda2 reuses on each call.
 * Balance methods load SQL templates, fill the {ctasBcos} placeholder with account and company
 * filters, and add movements after each account's reference date to the stored balance.
 * montaSaldoOutrasContas stores the company filter in instance fields that montarDataSetSaldos
 * later reads, so call order changes the SQL produced. Both value converters act only when the
 * title currency differs from the target and is cached with type "V".
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.resources.QueryLoader;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JasperReport;

@SuppressWarnings({"rawtypes", "unchecked"})
public class RelatoriosGerenciaisUtil {

	// Holder for two amounts that atualizarValoresEmMoeda rewrites in place, so the caller reads
	// both converted values from the same object it passed in.
	public static class Valores {

		private double vlrDesdob;
		private double vlrLiquido;

		public Valores(double vlrDesdob, double vlrLiquido) {
			this.vlrDesdob = vlrDesdob;
			this.vlrLiquido = vlrLiquido;
		}

		public double getVlrDesdob() {
			return vlrDesdob;
		}

		public double getVlrLiquido() {
			return vlrLiquido;
		}

		public void setVlrDesdob(double vlrDesdob) {
			this.vlrDesdob = vlrDesdob;
		}

		public void setVlrLiquido(double vlrLiquido) {
			this.vlrLiquido = vlrLiquido;
		}

	}

	// Fixed context of 64 digits with HALF_UP, used for the add, multiply and divide steps in
	// calculaCamposSaldos; with a bounded precision, divide rounds a quotient such as 1/3 instead
	// of throwing ArithmeticException.
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	
	// Currency code to its TIPMOEDA, filled once by the constructor; the converters compare this
	// value with "V" to decide whether to convert at all.
	private HashMap<BigDecimal, String> cacheMoedas;
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;

	// Prepared once against the session opened in the constructor and reused by every precoMoeda2
	// call, which only resets their parameters.
	private PreparedStatement pstmQueMoeda;
	private PreparedStatement pstmQueMoedaAnt;
	private PreparedStatement pstmQueMoedaProx;

	// Company filter written by montaSaldoOutrasContas and read by adicionaFiltroEmpresa; until
	// that method runs on this instance both stay null and no company condition is added.
	private BigDecimal empresa1;
	private BigDecimal empresa2;

	public RelatoriosGerenciaisUtil(JdbcWrapper jdbcWrapper) throws Exception {
		if (jdbcWrapper == null) {
			throw new IllegalArgumentException(I18nServerSideBundle.getString("msgErroInterno", RelatoriosGerenciaisUtil.class) + " " + this.getClass().getName() + I18nServerSideBundle.getString("msgJdbcWrapperNaoInformado", RelatoriosGerenciaisUtil.class));
		}
		// The session is opened before the cache is loaded and before the three statements are
		// prepared from the same wrapper.
		jdbcWrapper.openSession();
		this.jdbcWrapper = jdbcWrapper;
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Montando cache de moeda
		this.montaCacheMoeda();

		this.pstmQueMoeda = jdbcWrapper.getPreparedStatementForSearch(ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queMoeda.sql").toString());
		this.pstmQueMoedaAnt = jdbcWrapper.getPreparedStatementForSearch(ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queMoedaAnt.sql").toString());
		this.pstmQueMoedaProx = jdbcWrapper.getPreparedStatementForSearch(ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queMoedaProx.sql").toString());
	}

	/**
	 * Método que formata uma linha de um dataset virtual SEM setar o campo linha, ou seja, sem $linha$.
	 */
	public static void adicionaLinhaDatasetVirtual(DataSetVirtual dataSet, ResultSet rset, Map columnsTypesByName) throws SQLException {
		Map.Entry entry;
		int columnType;
		String columnName;
		// Reads each value by column label, starts the row first and saves it last; temporal types
		// arrive as Timestamp and every integer or floating type arrives as BigDecimal, so later
		// code can cast numeric fields to BigDecimal.
		dataSet.novaLinha();
		for (Iterator ite = columnsTypesByName.entrySet().iterator(); ite.hasNext();) {
			entry = (Map.Entry) ite.next();
			columnType = ((Integer) entry.getValue()).intValue();
			columnName = (String) entry.getKey();
			switch (columnType) {
			case Types.TIMESTAMP:
			case Types.TIME:
			case Types.DATE:
				dataSet.set(columnName, rset.getTimestamp(columnName));
				break;
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
				dataSet.set(columnName, rset.getBigDecimal(columnName));
				break;
			default:
				dataSet.set(columnName, rset.getObject(columnName));
				break;
			}
		}
		dataSet.salvar();
	}
	
	public void validaCamposNaView(String whereFiltro) throws Exception {
		if (whereFiltro != null) {
			// Each word that follows "TGFFIN" up to the next whitespace is looked up as a column
			// of ViewFinanceiro; in "TGFFIN.VLRDESDOB > 0" the name checked is VLRDESDOB, and a
			// null filter skips the check.
			Pattern p = Pattern.compile("\\bTGFFIN.([^\\s]*)");
			Matcher m = p.matcher(whereFiltro);
			EntityDAO dao = dwfEntityFacade.getDAOInstance("ViewFinanceiro");
			while (m.find()) {
				if (!dao.columnExistsAtDatabase(m.group(1))) {
					throw new Exception(I18nServerSideBundle.getString("msgCampo", RelatoriosGerenciaisUtil.class) + " " + m.group(1) + " " + I18nServerSideBundle.getString("msgNaoEncontrNaViewCrie", RelatoriosGerenciaisUtil.class));
				}
			}
		}
	}

	public static void substituiTabelasPorApelidos(StringBuffer sql) {
		// TGFCAB columns are mapped to the FIN alias too, so after this step both tables' columns
		// are read from FIN.
		StringUtils.replaceString("TGFFIN.", "FIN.", sql, true);
		StringUtils.replaceString("TGFCAB.", "FIN.", sql, true);
		StringUtils.replaceString("TGFVEN.", "VEN.", sql, true);
		StringUtils.replaceString("TGFPAR.", "PAR.", sql, true);
		StringUtils.replaceString("TGFNAT.", "NAT.", sql, true);
		StringUtils.replaceString("TGFTIT.", "TIT.", sql, true);
		StringUtils.replaceString("TSICUS.", "CUS.", sql, true);
		StringUtils.replaceString("TSIEMP.", "EMP.", sql, true);
		StringUtils.replaceString("TSIBCO.", "BCO.", sql, true);
	}

	// Rebases the value from the negotiation rate to the conversion date, then divides it into the
	// target currency; with valor 100, payment rate 5 and conversion rate 6 it becomes 100/5*6 =
	// 120, and a target rate of 4 gives 30.
	public double atualizarValorEmMoedaBaixado(double vlrMoeda, double vlrMoedaBaixa, int codMoedaTit, int codMoedaConv, Timestamp dtNeg, Timestamp dtBaixa, Timestamp dtConv, int fProcMoeda, int fProcMoedaInexistente, double valor)
			throws Exception {
		if ((codMoedaTit != codMoedaConv) && ("V".equals(cacheMoedas.get(BigDecimal.valueOf(codMoedaTit))))) {
			if (codMoedaTit != 0) {
				// When the conversion date equals the payment date, the value stays at the payment
				// rate and only the target division below applies.
				if (dtConv.getTime() != dtBaixa.getTime()) {
					double curMoeda = vlrMoedaBaixa;
					verificaValorMoeda(curMoeda, codMoedaTit, dtBaixa);
					double curMoeda2;
					// The negotiation rate vlrMoeda is reused when conversion happens on the
					// negotiation date, which avoids a quote lookup.
					if (dtConv.getTime() == dtNeg.getTime()) {
						curMoeda2 = vlrMoeda;
					}
					else {
						curMoeda2 = this.precoMoeda2(codMoedaTit, dtConv, fProcMoeda, fProcMoedaInexistente);
					}
					verificaValorMoeda(curMoeda2, codMoedaTit, dtConv);
					valor = ((valor / curMoeda) * curMoeda2);
				}
			}
			// Code 0 as target means the value stays in local currency, so no division is done.
			if (codMoedaConv != 0) {
				double curMoeda = this.precoMoeda2(codMoedaConv, dtConv, fProcMoeda, fProcMoedaInexistente);

				verificaValorMoeda(curMoeda, codMoedaConv, dtConv);
				valor = valor / curMoeda;
			}
		}
		return valor;
	}

	public static void validaIntervaloDatas(Timestamp t1, Timestamp t2, String data) throws Exception {
		// A null bound skips the check, and equal timestamps pass because only a strictly later
		// start fails.
		if ((t1 != null) && (t2 != null)) {
			if (t1.getTime() > t2.getTime()) {
				throw new Exception(I18nServerSideBundle.getString("msgIntervaloInvalidoInformadopPeriod", RelatoriosGerenciaisUtil.class) + " " + data + " " + I18nServerSideBundle.getString("msgDataInitDeveSerMaiorqueDtFinal", RelatoriosGerenciaisUtil.class));
			}
		}
	}

	public Map montaSaldoOutrasContas(Timestamp dtSaldo, BigDecimal empresa1, BigDecimal empresa2, int codMoedaAux, int fProcMoeda, int fProcMoedaInexistente) throws Exception {
		this.empresa1 = empresa1;
		this.empresa2 = empresa2;
		// Altera a data para o final do dia
		dtSaldo = new Timestamp(TimeUtils.getDayEnd(dtSaldo.getTime()));
		// Stored balance totals across all accounts of the selected companies; each account's
		// reference balance is added to the movement after its reference date up to the end of
		// dtSaldo.
		NativeSql queSaldos = new NativeSql(jdbcWrapper);
		queSaldos.loadSql(QueryLoader.class, "queSaldos.sql");
		NativeSql queSaldoReal = new NativeSql(jdbcWrapper);
		queSaldoReal.loadSql(QueryLoader.class, "queSaldoDiasReal.sql");
		NativeSql queSaldoBco = new NativeSql(jdbcWrapper);
		queSaldoBco.loadSql(QueryLoader.class, "queSaldoDiasBco.sql");

		// The placeholder is emptied so no account restriction applies, and the company condition
		// is then appended to the end of the SQL text.
		StringUtils.replaceString("{ctasBcos}", "", queSaldos.getSqlBuf(), false);
		adicionaFiltroEmpresa(queSaldos.getSqlBuf());
		queSaldos.setNamedParameter("DTREF", dtSaldo);

		ResultSet rset = queSaldos.executeQuery();

		BigDecimal saldoReal = BigDecimal.ZERO;
		BigDecimal saldoBco = BigDecimal.ZERO;
		// An account whose daily query returns no row adds nothing to that total, not even its
		// stored balance; a row with null VALOR counts as zero movement.
		while (rset.next()) {
			BigDecimal codcta = rset.getBigDecimal("CODCTABCOINT");
			Timestamp referencia = rset.getTimestamp("REFERENCIA");

			queSaldoReal.setNamedParameter("CODCTA", codcta);
			queSaldoReal.setNamedParameter("REFERENCIA", referencia);
			queSaldoReal.setNamedParameter("DTREF", dtSaldo);

			queSaldoBco.setNamedParameter("CODCTA", codcta);
			queSaldoBco.setNamedParameter("REFERENCIA", referencia);
			queSaldoBco.setNamedParameter("DTREF", dtSaldo);

			ResultSet resultReal = queSaldoReal.executeQuery();
			if (resultReal.next()) {
				saldoReal = saldoReal.add(rset.getBigDecimal("SALDOREAL").add(BigDecimalUtil.getValueOrZero(resultReal.getBigDecimal("VALOR"))));
			}
			ResultSet resultBco = queSaldoBco.executeQuery();
			if (resultBco.next()) {
				saldoBco = saldoBco.add(rset.getBigDecimal("SALDOBCO").add(BigDecimalUtil.getValueOrZero(resultBco.getBigDecimal("VALOR"))));
			}
		}

		// The result always has the keys REAL and BCO, both zero when no account matched.
		HashMap<String, BigDecimal> saldos = new HashMap<String, BigDecimal>();
		saldos.put("REAL", saldoReal);
		saldos.put("BCO", saldoBco);
		return saldos;
	}

	private void adicionaFiltroEmpresa(StringBuffer sb) {
		// With empresa1 = 1 and empresa2 = 3 this appends " AND CTA.CODEMP IN (1,3)"; with one of
		// them set it appends an equality, and with neither the buffer is unchanged.
		if ((empresa1 != null) && (empresa2 != null)) {
			sb.append(" AND CTA.CODEMP IN (");
			sb.append(empresa1.toString());
			sb.append(",");
			sb.append(empresa2.toString());
			sb.append(")");
		}
		else if (empresa1 != null) {
			sb.append(" AND CTA.CODEMP = ");
			sb.append(empresa1.toString());
		}
		else if (empresa2 != null) {
			sb.append(" AND CTA.CODEMP = ");
			sb.append(empresa2.toString());
		}
	}

	public Map montarDataSetSaldos(List contas, Timestamp dtSaldos, DataSetVirtual dsvSaldo, int codMoedaAux, int fProcMoeda, int fProcMoedaInexistente) throws Exception {
		// An empty account list is rejected before any query runs.
		if (contas.size() == 0) {
			throw new Exception(I18nServerSideBundle.getString("msgImprimirSaldos", RelatoriosGerenciaisUtil.class));
		}
		NativeSql queSaldos = new NativeSql(jdbcWrapper);
		queSaldos.loadSql(QueryLoader.class, "queSaldos.sql");

		StringBuffer andContas = new StringBuffer();
		if ((empresa1 != null) || (empresa2 != null)) {
			adicionaFiltroEmpresa(andContas);
		}
		andContas.append(" AND ( SBC.CODCTABCOINT in ( ");
		int contaContas = 0;
		for (int i = 0; i < contas.size(); i++) {
			// Oracle-style IN lists are capped, so ids are split into OR-joined IN groups; with
			// 992 accounts the first IN gets 990 ids, then ") OR SBC.CODCTABCOINT in (" opens a
			// second group for the remaining two.
			if (++contaContas > 990) { // Divide a lista de contas em varios IN de no maximo 990 itens
				andContas.append(") OR SBC.CODCTABCOINT in (");
				contaContas = 0;
			}
			andContas.append(contas.get(i));
			// No comma is written after the last id or after the id that fills a group, because
			// the next group opens with its own parenthesis.
			if ((i < contas.size() - 1) && (contaContas < 990)) {
				andContas.append(", ");
			}
		}
		// The first parenthesis closes the last IN group, the second closes the OR group opened
		// before the loop.
		andContas.append(")) ORDER BY 1, 2");
		StringUtils.replaceString("{ctasBcos}", andContas.toString(), queSaldos.getSqlBuf(), false);
		queSaldos.setNamedParameter("DTREF", dtSaldos);
		ResultSet rset = queSaldos.executeQuery();
		double totalSaldo = 0;
		try {
			Map columnsTypesByName = getColumnsTypesByName(rset);
			while (rset.next()) {
				// The dataset is created on the first row, so a null dataset with no matching rows
				// ends in the exception below.
				if (dsvSaldo == null) {
					dsvSaldo = new DataSetVirtual(ConstantesRelGerFin.fieldsDSVSaldo, null, false);
				}
				adicionaLinhaDatasetVirtual(dsvSaldo, rset, columnsTypesByName);

				calculaCamposSaldos(dsvSaldo, dtSaldos, codMoedaAux, fProcMoeda, fProcMoedaInexistente);
				// REAL is read after calculaCamposSaldos has adjusted it, so the total adds
				// converted balances, including any -9999999999 marker rows.
				totalSaldo += ((BigDecimal) dsvSaldo.get("REAL")).doubleValue();
			}
		} finally {
			rset.close();
		}
		if (dsvSaldo == null) {
			throw new IllegalArgumentException(I18nServerSideBundle.getString("msgNaoForamEncontrSaldoContaSelected", RelatoriosGerenciaisUtil.class));
		}
		Map valores = new HashMap();
		valores.put("QUE_SALDO", dsvSaldo.getRows());
		valores.put("TOTAL_SALDO", BigDecimal.valueOf(totalSaldo));
		return valores;
	}

	public static void saveJasperReportToFile(File dir, String filename, JasperReport report) throws Exception {
		File file = new File(dir, filename);
		// The file stream is closed in finally even if serialization fails; closing oos already
		// closes fos, and a second close of a FileOutputStream has no effect.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(report);
			oos.flush();
			oos.close();
		} finally {
			fos.close();
		}
	}

	// A zero rate is how precoMoeda2 reports a missing quote, so this is the check that stops a
	// division by zero.
	public static void verificaValorMoeda(double curValorMoeda, int codMoeda, Timestamp datMoeda) throws Exception {
		if (curValorMoeda == 0) {
			StringBuffer sb = new StringBuffer();
			// The message carries the currency code and the date as dd/MM/yyyy so the user can
			// register the missing quote.
			sb.append(I18nServerSideBundle.getString("msgMoedaCodigo", RelatoriosGerenciaisUtil.class)).append(codMoeda);
			sb.append(I18nServerSideBundle.getString("msgData", RelatoriosGerenciaisUtil.class)).append(new SimpleDateFormat("dd/MM/yyyy").format(datMoeda));
			sb.append("\n").append(I18nServerSideBundle.getString("msgCotacaoZeradaOuNaoEncontr", RelatoriosGerenciaisUtil.class));
			throw new Exception(sb.toString());
		}
	}

	public void atualizarValoresEmMoeda(double vlrMoeda, int codMoedaTit, int codMoedaConv, Timestamp dtNeg, Timestamp dtConv, int fProcMoeda, int fProcMoedaInexistente, Valores valores) throws Exception {
		// Unlike atualizarValorEmMoedaBaixado, the base rate is vlrMoeda when positive, otherwise
		// it is looked up for dtNeg; both fields of valores are updated with the same factors.
		if ((codMoedaTit != codMoedaConv) && (("V".equals(cacheMoedas.get(BigDecimal.valueOf(codMoedaTit)))))) {
			if (codMoedaTit != 0) {
				// The rebase runs only when conversion and negotiation dates differ; with
				// vlrDesdob 200, vlrLiquido 180, base rate 4 and conversion rate 5 they become 250
				// and 225.
				if (dtConv.getTime() != dtNeg.getTime()) {
					double curMoeda;
					if (vlrMoeda > 0) {
						curMoeda = vlrMoeda;
					}
					else {
						curMoeda = this.precoMoeda2(codMoedaTit, dtNeg, fProcMoeda, fProcMoedaInexistente);
						verificaValorMoeda(curMoeda, codMoedaTit, dtNeg);
					}
					double curMoeda2 = precoMoeda2(codMoedaTit, dtConv, fProcMoeda, fProcMoedaInexistente);
					verificaValorMoeda(curMoeda2, codMoedaTit, dtConv);
					valores.setVlrDesdob(new Double(((Double.valueOf(valores.getVlrDesdob()).doubleValue() / curMoeda) * curMoeda2)));
					valores.setVlrLiquido(new Double(((Double.valueOf(valores.getVlrLiquido()).doubleValue() / curMoeda) * curMoeda2)));
				}
			}
			// The division into the target currency runs even when the rebase was skipped, as long
			// as the target code is not 0.
			if (codMoedaConv != 0) {
				double curMoeda = precoMoeda2(codMoedaConv, dtConv, fProcMoeda, fProcMoedaInexistente);
				verificaValorMoeda(curMoeda, codMoedaConv, dtConv);
				valores.setVlrDesdob(new Double(Double.valueOf(valores.getVlrDesdob()).doubleValue() / curMoeda));
				valores.setVlrLiquido(new Double(Double.valueOf(valores.getVlrLiquido()).doubleValue() / curMoeda));
			}
		}
	}

	public static Map getColumnsTypesByName(ResultSet rset) throws Exception {
		Map columnsTypesByName = new HashMap();
		ResultSetMetaData rsmd = rset.getMetaData();
		// JDBC metadata is 1-based, hence i + 1; when two columns share a label, the later one's
		// type is kept.
		for (int i = 0; i < rsmd.getColumnCount(); i++) {
			columnsTypesByName.put(rsmd.getColumnLabel(i + 1), new Integer(rsmd.getColumnType(i + 1)));
		}
		return columnsTypesByName;
	}

	// Returns 0 when no quote is found or when fProcMoedaInexistente is not 0, 1 or 2; a failed
	// query is rethrown unchecked.
	public double precoMoeda2(int codMoeda, Timestamp datNegoc, int fProcMoeda, int fProcMoedaInexistente) {
		double curMoeda1 = 0;
		double curMoeda2 = 0;
		Timestamp datMoeda = null;
		// fProcMoeda 0 or 1 uses the business date, unless that date is the epoch value 0, which
		// counts as missing; other modes take today's date, moved to month start for 3 or month
		// end for 4.
		if ((fProcMoeda < 2) && (datNegoc.getTime() != 0L)) {
			// Cotação utilizada será a do mesmo dia do negócio
			datMoeda = datNegoc;
		}
		else {
			// Será utilizada apenas uma cotação
			datMoeda = new Timestamp(System.currentTimeMillis());
			if (fProcMoeda == 3) {
				// se é o primeiro dia do mês
				datMoeda = new Timestamp(TimeUtils.getMonthStart(datMoeda.getTime()));
			}
			else if (fProcMoeda == 4) {
				// se é o último dia do mês
				datMoeda = new Timestamp(TimeUtils.getMonthEnd(datMoeda.getTime()));
			}
		}

		// Stays 0 when no quote is found, which callers turn into an error through
		// verificaValorMoeda.
		double valorMoeda = 0;

		/*
		 * Este array é utilizado para guardar os objetos ResultSet que forem sendo obtidos em consultas no BD. Podem haver rsets que não serão fechados a tempo no caso do primeiro rset da query não ter sido aberto
		 * ainda e haver gerado exception por exemplo. Desse modo, ao final do método, os rsets que deverão ser fechados, o serão neste finally.
		 */
		Collection rsetsToClose = new ArrayList();
		try {
			PreparedStatement pstm = pstmQueMoeda;
			pstm.setInt(1, codMoeda);
			pstm.setTimestamp(2, datMoeda);
			ResultSet rset = pstm.executeQuery();
			rsetsToClose.add(rset);
			if (rset.next()) {
				valorMoeda = rset.getDouble("COTACAO");
			}
			else {
				if (fProcMoedaInexistente == 0) {
					pstm = pstmQueMoedaAnt;
					// The previous and next quote queries take the currency code twice and the
					// date third.
					pstm.setInt(1, codMoeda);
					pstm.setInt(2, codMoeda);
					pstm.setTimestamp(3, datMoeda);
					ResultSet rsMoedaAnt = pstm.executeQuery();
					rsetsToClose.add(rsMoedaAnt);
					if (rsMoedaAnt.next()) {
						valorMoeda = rsMoedaAnt.getDouble("COTACAO");
					}
				}
				else if (fProcMoedaInexistente == 1) { // Utiliza cotacao seguinte
					pstm = pstmQueMoedaProx;
					pstm.setInt(1, codMoeda);
					pstm.setInt(2, codMoeda);
					pstm.setTimestamp(3, datMoeda);
					ResultSet rsMoedaProx = pstm.executeQuery();
					rsetsToClose.add(rsMoedaProx);
					if (rsMoedaProx.next()) {
						valorMoeda = rsMoedaProx.getDouble("COTACAO");
					}
				}
				else if (fProcMoedaInexistente == 2) { // Utiliza media entre cotacao anterior e seguinte
					pstm = pstmQueMoedaAnt;
					pstm.setInt(1, codMoeda);
					pstm.setInt(2, codMoeda);
					pstm.setTimestamp(3, datMoeda);
					ResultSet rsMoedaAnt = pstm.executeQuery();
					rsetsToClose.add(rsMoedaAnt);
					if (rsMoedaAnt.next()) {
						curMoeda1 = rsMoedaAnt.getDouble("COTACAO");
					}
					pstm = pstmQueMoedaProx;
					pstm.setInt(1, codMoeda);
					pstm.setInt(2, codMoeda);
					pstm.setTimestamp(3, datMoeda);
					ResultSet rsMoedaProx = pstm.executeQuery();
					rsetsToClose.add(rsMoedaProx);
					if (rsMoedaProx.next()) {
						curMoeda2 = rsMoedaProx.getDouble("COTACAO");
					}

					// Mode 2 averages the two neighbours, e.g. 5.0 and 5.4 give 5.2; when only one
					// side exists its rate is used, and when neither exists the result stays 0.
					if (curMoeda1 == 0) {
						valorMoeda = curMoeda2;
					}
					else if (curMoeda2 == 0) {
						valorMoeda = curMoeda1;
					}
					else {
						valorMoeda = (curMoeda1 + curMoeda2) / 2;
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			// Each result set is closed separately and close errors are dropped, so one failing
			// close neither stops the others nor replaces an exception already thrown.
			Iterator ite = rsetsToClose.iterator();
			while (ite.hasNext()) {
				try {
					((ResultSet) ite.next()).close();
				} catch (SQLException ignored) {
				}
			}
		}
		return valorMoeda;
	}

	private void calculaCamposSaldos(DataSetVirtual dsv, Timestamp dtSaldos, int codMoedaAux, int fProcMoeda, int fProcMoedaInexistente) throws Exception {
		// REAL and BANCO are the stored balances plus the movements from REFERENCIA to the end of
		// dtSaldos; a failed query puts -9999999999 in that field so the row is still listed.
		Timestamp datAux = (Timestamp) dsv.get("REFERENCIA");
		try {
			// A fresh query is loaded for each row, so named parameters from earlier rows are not
			// carried over.
			NativeSql queSaldoDiasReal = new NativeSql(jdbcWrapper);
			queSaldoDiasReal.loadSql(QueryLoader.class, "queSaldoDiasReal.sql");
			dsv.set("REAL", ((BigDecimal) dsv.get("SALDOREAL")).add(calculaSaldo((BigDecimal) dsv.get("CODCTABCOINT"), datAux, queSaldoDiasReal, dtSaldos),mathCtx));
		} catch (Exception e) {
			dsv.set("REAL", BigDecimalUtil.valueOf(-9999999999D));
		}
		try {
			NativeSql queSaldoDiasBco = new NativeSql(jdbcWrapper);
			queSaldoDiasBco.loadSql(QueryLoader.class, "queSaldoDiasBco.sql");
			dsv.set("BANCO", ((BigDecimal) dsv.get("SALDOBCO")).add(calculaSaldo((BigDecimal) dsv.get("CODCTABCOINT"), datAux, queSaldoDiasBco, dtSaldos),mathCtx));
		} catch (Exception e) {
			dsv.set("BANCO", BigDecimalUtil.valueOf(-9999999999D));
		}

		double curMoeda = 0.0;
		// A null account currency is treated as code 0, the local currency.
		BigDecimal codMoeda = (dsv.get("CODMOEDA") == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsv.get("CODMOEDA"));
		// Rows whose two balances are both zero skip conversion, which spares quote lookups that
		// could fail.
		if (!((BigDecimal) dsv.get("REAL")).equals(BigDecimalUtil.ZERO_VALUE) || !((BigDecimal) dsv.get("BANCO")).equals(BigDecimalUtil.ZERO_VALUE)) {
			if (codMoeda.compareTo(BigDecimalUtil.valueOf(codMoedaAux)) != 0) {
				if (!codMoeda.equals(BigDecimalUtil.ZERO_VALUE)) {
					curMoeda = precoMoeda2(((BigDecimal) dsv.get("CODMOEDA")).intValue(), dtSaldos, fProcMoeda, fProcMoedaInexistente);
					// A missing account-currency quote leaves the balances unconverted, while a
					// missing target quote below throws; with REAL 1000, account rate 5 and target
					// rate 4, REAL becomes 5000 and then 1250.
					if (curMoeda != 0) {
						dsv.set("REAL", ((BigDecimal) dsv.get("REAL")).multiply(BigDecimalUtil.valueOf(curMoeda),mathCtx));
						dsv.set("BANCO", ((BigDecimal) dsv.get("BANCO")).multiply(BigDecimalUtil.valueOf(curMoeda),mathCtx));
					}
				}
				if (codMoedaAux != 0) {
					curMoeda = precoMoeda2(codMoedaAux, dtSaldos, fProcMoeda, fProcMoedaInexistente);
					verificaValorMoeda(curMoeda, codMoedaAux, dtSaldos);
					dsv.set("REAL", ((BigDecimal) dsv.get("REAL")).divide(BigDecimalUtil.valueOf(curMoeda),mathCtx));
					dsv.set("BANCO", ((BigDecimal) dsv.get("BANCO")).divide(BigDecimalUtil.valueOf(curMoeda),mathCtx));
				}
			}
		}

	}

	private BigDecimal calculaSaldo(BigDecimal conta, Timestamp referencia, NativeSql query, Timestamp dtSaldos) throws Exception {
		query.setNamedParameter("CODCTA", conta);
		query.setNamedParameter("REFERENCIA", referencia);
		// DTREF is moved to the end of the day so movements on the balance date itself are
		// counted.
		query.setNamedParameter("DTREF", new Timestamp(TimeUtils.getDayEnd(dtSaldos.getTime())));

		ResultSet rset = query.executeQuery();
		BigDecimal valor = BigDecimalUtil.ZERO_VALUE;
		try {
			if (rset.next()) {
				// No row and a null VALOR both give zero, so callers can add the result without a
				// null check.
				valor = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR"));
			}
		} finally {
			rset.close();
		}
		return valor;
	}

	private void montaCacheMoeda() throws Exception {
		cacheMoedas = new HashMap<BigDecimal, String>();
		// The empty finder condition loads every Moeda record; a null CODMOEDA is stored under key
		// zero, and a repeated code keeps the last record read.
		Collection<?> moedas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Moeda", ""));
		Iterator<?> iterator = moedas.iterator();
		while (iterator.hasNext()) {
			DynamicVO moedaVO = (DynamicVO) iterator.next();
			cacheMoedas.put(moedaVO.asBigDecimalOrZero("CODMOEDA"), moedaVO.asString("TIPMOEDA"));
		}
	}

}
