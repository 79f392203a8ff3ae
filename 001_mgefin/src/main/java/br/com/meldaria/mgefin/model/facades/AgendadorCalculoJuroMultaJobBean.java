/*
 * Scheduled job that recalculates interest and fine on overdue records and records a new due date,
 * bar code and digitable line in HistoricoJuroMulta. onSchedule reads the XML configuration from
 * TSIPAR (key CONFIGJUROMULTA) and asks podeExecutar whether the configured time or the stored
 * next run (ParametroSistema PROXCALCJURMULT) has passed. Before processing, salvarProximaExecucao
 * moves the next run to tomorrow at the configured time. montaFinderFinanceiro then selects the
 * records. Each record is handled on its own: a failure is written to LogCalculoJuroMulta under
 * that NUFIN, and the loop goes on with the next record.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.financeiro.util.CalculoJuros;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;

import org.jdom.Document;
import org.jdom.Element;

public abstract class AgendadorCalculoJuroMultaJobBean implements SessionBean {

	public void onSchedule() throws Exception, MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			// -1 lifts the finder row limit, so every matching record is loaded in one pass.
			hnd.setFindersMaxRows(-1);
			hnd.setReuseJDBCConnection(false);
			hnd.setCanTimeout(false);

			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// A null config, meaning no parameter row or an XML error already printed by
			// getConfiguracaoExecucao, makes the whole run a no-op.
			final Element config = getConfiguracaoExecucao(jdbc);

			if (config != null && podeExecutar(config)) {
				// The next run time is saved in its own transaction before any record is touched,
				// so it stays moved forward even if processing fails later; salvarProximaExecucao
				// prints and swallows its own errors.
				hnd.execWithTX(new JapeSession.TXBlock() {

					public void doWithTx() throws Exception {
						salvarProximaExecucao(config);
					}
				});

				Collection financeiros = dwfEntityFacade.findByDynamicFinder(montaFinderFinanceiro(config));

				// A negative parameter is clamped to zero; the new due date is today plus this
				// many days, then moved past weekends and holidays.
				int diasCalcJuroMulta = MGECoreParameter.getParameterAsInt("mge.com.dias.novo.vencimento.titulos.reprocessados");

				if (diasCalcJuroMulta < 0) {
					diasCalcJuroMulta = 0;
				}

				// One timestamp shared by the business-day checks, the history DHJUR and the log
				// DHPROCESSAMENTO, so all rows of one run carry the same moment.
				final Timestamp agora = new Timestamp(System.currentTimeMillis());

				/**
				 * Utilizados para preencher o log no caso de ocorrência de erro
				 */
				final Map<String, BigDecimal> mapFinanceiro = new HashMap<String, BigDecimal>();
				// Caches, per city code, whether today is a business day, so FeriadoUtil.isDiaUtil
				// is queried at most once per city in a run.
				final Map<BigDecimal, Boolean> mapDiaUtil = new HashMap<BigDecimal, Boolean>();

				Iterator ite = financeiros.iterator();

				while (ite.hasNext()) {
					try {
						// The NUFIN is put into mapFinanceiro before any check, so the catch block
						// below can key the error log by the record being processed.
						final DynamicVO finVO = (DynamicVO) ((PersistentLocalEntity) ite.next()).getValueObject();

						/**
						 * Utilizado para preencher o log no caso de ocorrência de erro
						 */
						mapFinanceiro.put("NUFIN", finVO.asBigDecimal("NUFIN"));

						// A null NOSSONUM counts as empty; fewer than 7 characters raises
						// FIN_E00173, which the catch below logs for this record.
						if (StringUtils.getNullAsEmpty(finVO.asString("NOSSONUM")).length() < 7) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00173", new Exception("Nosso número com menos de 7 caracteres."));
						}

						BigDecimal codCid = finVO.asBigDecimal("Empresa.CODCID");
						int qtdDiasUteisVencido = FeriadoUtil.getDiasUteis("N", finVO.asTimestamp("DTVENC"), agora, codCid);

						if (qtdDiasUteisVencido == 1 && (!mapDiaUtil.containsKey(codCid))) {
							mapDiaUtil.put(codCid, FeriadoUtil.isDiaUtil(agora, codCid));
						}

						// && binds tighter than ||: a record is processed when it is overdue by
						// more than one business day, or by exactly one while today is not a
						// business day. With 2 it runs; with 1 on a business day, or with 0, it is
						// skipped. The map lookup always finds a value, because the entry was
						// filled just above whenever the count is 1.
						if (qtdDiasUteisVencido > 1 || qtdDiasUteisVencido == 1 && !mapDiaUtil.get(codCid).booleanValue()) {
							final Timestamp dtNovoVencimento = getNovoVencimento(diasCalcJuroMulta, finVO);

							// Base for the calculations is VLRDESDOB minus VLRDESC, nulls as zero,
							// e.g. 100 - 5 = 95.
							BigDecimal vlrDesdob = finVO.asBigDecimalOrZero("VLRDESDOB").subtract(finVO.asBigDecimalOrZero("VLRDESC"));

							// The old values are read before being overwritten, so they can be
							// taken out of VLRLIQUIDO when the boleto total is built.
							BigDecimal vlrJuroAntigo = finVO.asBigDecimalOrZero("VLRJURO");
							BigDecimal vlrMultaAntigo = finVO.asBigDecimalOrZero("VLRMULTA");

							// Both are rounded to two decimals and computed against the new due
							// date; DTVENC is set only after both, so finVO still holds the old
							// due date while they run.
							finVO.setProperty("VLRJURO", BigDecimalUtil.getRounded(CalculoJuros.calculaJuros(finVO, vlrDesdob.doubleValue(), dtNovoVencimento), 2));
							finVO.setProperty("VLRMULTA", BigDecimalUtil.getRounded(CalculoJuros.calculaMulta(finVO, vlrDesdob, dtNovoVencimento), 2));
							finVO.setProperty("DTVENC", dtNovoVencimento);

							final BoletoHelper.InfoBoleto infoBoleto = new BoletoHelper.InfoBoleto();
							infoBoleto.setContaBancariaVO(finVO.asDymamicVO("ContaBancaria"));
							infoBoleto.setFinVO(finVO);

							// Total = VLRLIQUIDO - old interest - old fine + new interest + new
							// fine, e.g. 110 - 3 - 2 + 4 + 2 = 111, rounded to two decimals.
							infoBoleto.setVlrTotBoleto(BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRLIQUIDO").subtract(vlrJuroAntigo).subtract(vlrMultaAntigo)
									.add(finVO.asBigDecimalOrZero("VLRJURO")).add(finVO.asBigDecimalOrZero("VLRMULTA")), 2));

							final BoletoHelper.Boleto boleto = new BoletoHelper.Boleto();
							// Fills the boleto's bar code and digitable line from the account, the
							// record and the total above.
							BoletoHelper.calcularLinDigitavelCodBarra(infoBoleto, boleto);

							// Each history row is created in its own transaction, so rows already
							// written for earlier records stay in place when a later record fails.
							hnd.execWithTX(new JapeSession.TXBlock() {

								public void doWithTx() throws Exception {
									DynamicVO historicoJurosMultasVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoJuroMulta");

									historicoJurosMultasVO.setProperty("NUFIN", finVO.asBigDecimal("NUFIN"));
									historicoJurosMultasVO.setProperty("DHJUR", agora);
									historicoJurosMultasVO.setProperty("VLRJURO", finVO.asBigDecimalOrZero("VLRJURO"));
									historicoJurosMultasVO.setProperty("VLRMULTA", finVO.asBigDecimalOrZero("VLRMULTA"));
									historicoJurosMultasVO.setProperty("VLRTOTAL", infoBoleto.getVlrTotBoleto());
									historicoJurosMultasVO.setProperty("CODBARRA", boleto.getCodBarra());
									historicoJurosMultasVO.setProperty("LINHADIGITAVEL", boleto.getLinhaDigitavel());
									historicoJurosMultasVO.setProperty("DTVENC", dtNovoVencimento);

									dwfEntityFacade.createEntity("HistoricoJuroMulta", (EntityVO) historicoJurosMultasVO);
								}
							});
						}
						// Log de erro
					} catch (final Exception e) {
						// Upsert on LogCalculoJuroMulta by NUFIN: an existing row is updated,
						// otherwise a new one is created, so each record keeps one log row holding
						// its latest error.
						try {
							hnd.execWithTX(new JapeSession.TXBlock() {

								public void doWithTx() throws Exception {
									try {
										// Tentará buscar uma entidade com a PK para atualizar os campos
										PersistentLocalEntity persistentLog = dwfEntityFacade.findEntityByPrimaryKey("LogCalculoJuroMulta",
												new Object[] { mapFinanceiro.get("NUFIN") });
										DynamicVO logVO = (DynamicVO) persistentLog.getValueObject();

										preencherLogCalculoJuroMultaVO(logVO, agora, e);

										persistentLog.setValueObject((EntityVO) logVO);
									} catch (FinderException fe) { // Caso não encontre cria um novo objeto
										DynamicVO logVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LogCalculoJuroMulta");

										logVO.setProperty("NUFIN", mapFinanceiro.get("NUFIN"));

										preencherLogCalculoJuroMultaVO(logVO, agora, e);

										dwfEntityFacade.createEntity("LogCalculoJuroMulta", (EntityVO) logVO);
									}
								}
							});
						}
						// Caso ocorra erro ao salvar registro de log
						catch (Exception ee) {
							// If writing the log also fails, both traces are printed and the loop
							// moves on to the next record.
							e.printStackTrace();
							ee.printStackTrace();
						}
					}
				}
			}
		} finally {
			// Runs on every exit path, including when the configuration is missing or an exception
			// escapes.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Preencher o VO do registro de log a qual vai ser salvo na tabela de log
	 * 
	 * @param logVO
	 * @param agora
	 * @param e
	 */
	private void preencherLogCalculoJuroMultaVO(DynamicVO logVO, Timestamp agora, Exception e) {
		// Stores the run time and the exception message; the full stack trace goes to STACKTRACE
		// below.
		logVO.setProperty("DHPROCESSAMENTO", agora);
		logVO.setProperty("MENSAGEM", e.getMessage());

		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));

		String strLog = sw.toString();

		// The trace text is copied into a char array, which is the type set on STACKTRACE.
		char[] charsLog = new char[strLog.length()];
		strLog.getChars(0, strLog.length(), charsLog, 0);

		logVO.setProperty("STACKTRACE", charsLog);
	}

	/**
	 * Upserts ParametroSistema (PROXCALCJURMULT, CODUSU 0) with tomorrow at the configured hour
	 * and minute; any error, such as a badly formatted time, is printed and swallowed.
	 */
	private void salvarProximaExecucao(Element config) throws Exception {
		try {
			Timestamp horarioExec = getHorarioExec(XMLUtils.getAttributeAsString(config, "horarioExec"), 1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			PersistentLocalEntity persistent = null;
			DynamicVO parametroVO = null;

			try {
				persistent = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] { "PROXCALCJURMULT", BigDecimal.ZERO });
				parametroVO = (DynamicVO) persistent.getValueObject();
			} catch (FinderException f) {
				parametroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
			}

			parametroVO.setProperty("DATA", horarioExec);

			// A null persistent means the finder above failed, so the key fields are filled and a
			// new row is created.
			if (persistent == null) {
				parametroVO.setProperty("CHAVE", "PROXCALCJURMULT");
				parametroVO.setProperty("CODUSU", BigDecimal.ZERO);
				parametroVO.setProperty("DESCRICAO", "Parâmetro do sistema(não alterar)");
				parametroVO.setProperty("TIPO", "D");

				dwfEntityFacade.createEntity("ParametroSistema", (EntityVO) parametroVO);
			} else {
				persistent.setValueObject((EntityVO) parametroVO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decides whether this call should process records, using the configured time on the first run
	 * and the stored next-run timestamp afterwards.
	 */
	private boolean podeExecutar(Element config) throws Exception {
		boolean podeExecutar = false;

		Timestamp horarioExec = getHorarioExec(XMLUtils.getAttributeAsString(config, "horarioExec"));

		// 11 and 12 are Calendar.HOUR_OF_DAY and Calendar.MINUTE.
		int configHour = getValueFieldTimestamp(horarioExec, 11);
		int configMinute = getValueFieldTimestamp(horarioExec, 12);

		Timestamp agora = new Timestamp(System.currentTimeMillis());

		int hour = getValueFieldTimestamp(agora, 11);
		int minute = getValueFieldTimestamp(agora, 12);

		PersistentLocalEntity persistent = null;
		DynamicVO parametroVO = null;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Timestamp proximaExecucao = null;

		try {
			persistent = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] { "PROXCALCJURMULT", BigDecimal.ZERO });
			parametroVO = (DynamicVO) persistent.getValueObject();

			proximaExecucao = parametroVO.asTimestamp("DATA");
		} catch (FinderException e) {
			/* nunca executou. */
		}

		// With no stored next run, processing starts once the clock reaches the configured hh:mm
		// today: config 0830 gives true at 08:45 and false at 08:15. With a stored value, agora
		// must be strictly after it.
		podeExecutar = ((proximaExecucao == null) && ((hour > configHour) || ((hour == configHour) && (minute >= configMinute)))) || ((proximaExecucao != null) && agora.after(proximaExecucao));

		return podeExecutar;
	}

	// precisa liberar apenas titulos, que tem codigo de conta, de recebimento com
	// nosso num
	private FinderWrapper montaFinderFinanceiro(Element configFiltro) {
		// A missing or zero attribute leaves that column unfiltered.
		BigDecimal codTipTit = XMLUtils.getAttributeAsBigDecimalOrZero(configFiltro, "tipoTitulo");
		BigDecimal codNat = XMLUtils.getAttributeAsBigDecimalOrZero(configFiltro, "natureza");
		BigDecimal codCencus = XMLUtils.getAttributeAsBigDecimalOrZero(configFiltro, "centroResultado");
		BigDecimal codProj = XMLUtils.getAttributeAsBigDecimalOrZero(configFiltro, "projeto");
		BigDecimal codConta = XMLUtils.getAttributeAsBigDecimalOrZero(configFiltro, "conta");
		Element filtroPersonalizado = configFiltro.getChild("filtroPersonalizado");

		StringBuffer where = new StringBuffer();

		where.append("this.RECDESP = 1 AND this.DTVENC < ? AND this.PROVISAO = 'N' AND this.DHBAIXA IS NULL AND this.CODCTABCOINT IS NOT NULL AND this.NOSSONUM IS NOT NULL AND length(trim(this.NOSSONUM)) > 0");
		where.append(" AND NOT EXISTS (SELECT 1 FROM TGFHJUR JUR WHERE JUR.NUFIN = this.NUFIN AND JUR.DTVENC >= ?)");

		Collection<Object> params = new ArrayList<Object>();

		// Both placeholders get today: the record must be due before today and must have no
		// history row with a due date on or after today, so records already given such a due date
		// are skipped.
		Timestamp today = new Timestamp(TimeUtils.getToday());
		params.add(today);
		params.add(today);

		if (codTipTit.intValue() != 0) {
			where.append(" AND this.CODTIPTIT = ? ");
			params.add(codTipTit);
		}

		if (codNat.intValue() != 0) {
			where.append(" AND this.CODNAT = ? ");
			params.add(codNat);
		}

		if (codCencus.intValue() != 0) {
			where.append(" AND this.CODCENCUS = ? ");
			params.add(codCencus);
		}

		if (codProj.intValue() != 0) {
			where.append(" AND this.CODPROJ = ? ");
			params.add(codProj);
		}
		if (codConta.intValue() != 0) {
			where.append(" AND this.CODCTABCOINT = ? ");
			params.add(codConta);
		}

		// Blank custom filter text is ignored; otherwise its trimmed text is added in parentheses
		// after the fixed conditions.
		if ((filtroPersonalizado != null) && (StringUtils.getEmptyAsNull(filtroPersonalizado.getText()) != null)) {
			where.append(" AND (").append(filtroPersonalizado.getTextTrim()).append(")");
		}

		StringBuffer paramBuf = new StringBuffer();
		Iterator ite = params.iterator();

		while (ite.hasNext()) {
			paramBuf.append("[" + ite.next() + "]");
		}

		FinderWrapper finder = new FinderWrapper("Financeiro", where.toString(), params.toArray());

		finder.setUseNoLock(true);

		return finder;
	}

	/**
	 * Returns the detached root element of the first TEXTO row parsed as XML, or null when no row
	 * exists or any error occurs (the error is printed); the result set is closed in finally.
	 */
	private Element getConfiguracaoExecucao(JdbcWrapper jdbc) throws Exception {
		Element resultConfig = null;

		ResultSet rs = null;

		try {
			NativeSql sqlParam = new NativeSql(jdbc);
			sqlParam.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'CONFIGJUROMULTA' AND CODUSU = 0");

			rs = sqlParam.executeQuery();

			if (rs.next()) {
				Document doc = XMLUtils.buildDocumentFromString(rs.getString(1));
				resultConfig = doc.detachRootElement();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

		return resultConfig;
	}

	/**
	 * Starts at today plus the given days and moves forward until the date is neither a weekend
	 * nor a holiday in the company's city. Example: Thursday + 2 lands on Saturday, + 2 gives
	 * Monday; if Monday is a holiday, + 1 gives Tuesday, which is checked again.
	 */
	private Timestamp getNovoVencimento(int diasCalcJuroMulta, DynamicVO finVO) throws Exception {
		java.util.Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(TimeUtils.getToday());
		cal.add(java.util.Calendar.DAY_OF_MONTH, diasCalcJuroMulta);

		int diaSemana = 0;

		while (true) {
			diaSemana = cal.get(java.util.Calendar.DAY_OF_WEEK);

			switch (diaSemana) {
			case Calendar.SUNDAY:
				cal.add(java.util.Calendar.DAY_OF_MONTH, 1);
				break;
			case Calendar.SATURDAY:
				cal.add(java.util.Calendar.DAY_OF_MONTH, 2);
				break;
			}

			// Holidays are looked up by the company's city code, the same code used for the
			// business-day count.
			if (!FeriadoUtil.isFeriado("N", new Timestamp(cal.getTimeInMillis()), null, finVO.asBigDecimal("Empresa.CODCID"))) {
				break;
			}
			cal.add(java.util.Calendar.DAY_OF_MONTH, 1);
		}

		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * field is a Calendar field constant, read in the default time zone.
	 */
	private int getValueFieldTimestamp(Timestamp timestamp, int field) throws Exception {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(timestamp.getTime());

		return calendar.get(field);
	}

	/**
	 * The last two characters are the minutes and the rest the hour, so "0830" gives 08:30. A
	 * string longer than four characters, hour above 23 or minute above 59 raises FIN_E00174; a
	 * non-numeric part makes Integer.valueOf throw. The result is today plus diasAdicionais days
	 * at that time, with seconds and milliseconds zeroed.
	 */
	private Timestamp getHorarioExec(String horarioExec, int diasAdicionais) throws Exception {
		horarioExec = StringUtils.stringZero(horarioExec, 4, false);

		int split = horarioExec.length() - 2;

		String configHour = horarioExec.substring(0, split);
		String configMinute = horarioExec.substring(split);

		if ((horarioExec.length() > 4) || (Integer.valueOf(configHour).intValue() > 23) || (Integer.valueOf(configMinute).intValue() > 59)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00174", new Exception("'Horário de execução' com formato inválido"));
		}

		java.util.Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());

		cal.add(java.util.Calendar.DAY_OF_MONTH, diasAdicionais);
		cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(configHour).intValue());
		cal.set(Calendar.MINUTE, Integer.valueOf(configMinute).intValue());
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Same parsing, with the time placed on the current day.
	 */
	private Timestamp getHorarioExec(String horarioExec) throws Exception {
		return getHorarioExec(horarioExec, 0);
	}
}
