/*
 * Records how each title fared in one run of a cobrança event, times the stages of its processing,
 * and saves a header record with one record per title. Callers mark titles as succeeded or failed
 * as work proceeds, keyed by NUFIN, and a failure replaces an earlier success. The stage timers
 * share one mark, pausa, so resetTitulo, then the registra* methods, then addSucesso(nuFin) yield
 * per-title durations while the running totals keep growing. finalizaExecucao settles unmarked
 * titles, derives the overall status and builds the summary text. persistir stores everything in
 * one transaction and calls finalizaExecucao first when it has not yet run and the source is an
 * EventoCobranca.
 */
package br.com.meldaria.mgefin.model.regua.cobranca;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.utils.ReguaCobrancaUtils;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ResumoExecReguaCobranca {

	/**
	 * Supplies the header fields of the ExecReguaCobranca record; getTipo is stored as a
	 * BigDecimal in TIPOEVENTO.
	 */
	public interface LogSource {
		public Object getCodRegua();

		public Object getDataAlteracao();

		public Object getDescricao();

		public int getTipo();

		public Object getCodEvento();

	}

	/**
	 * One row per title: its NUFIN and the message saved as MENSAGEM, which addFalha may extend.
	 */
	private static class TituloPorEventoRegua {
		private String mensagem;
		private BigDecimal nuFin;

		public TituloPorEventoRegua(String mensagem, BigDecimal nuFin) {
			this.mensagem = mensagem;
			this.nuFin = nuFin;
		}
	}

	/**
	 * addFalha removes the NUFIN from sucesso, so a later failure overrides an earlier success for
	 * the same title.
	 */
	private Map<BigDecimal, TituloPorEventoRegua> sucesso = new HashMap<BigDecimal, TituloPorEventoRegua>();
	private Map<BigDecimal, TituloPorEventoRegua> falha = new HashMap<BigDecimal, TituloPorEventoRegua>();
	/**
	 * Every recorded title in first-insertion order; putting an existing key again keeps its
	 * position, so persistir writes titles in the order they were first seen.
	 */
	private LinkedHashMap<BigDecimal, TituloPorEventoRegua> todos = new LinkedHashMap<BigDecimal, TituloPorEventoRegua>();
	private long tempoInicial;
	private long tempoFinal;
	private StatusExecucao status;
	private String mensagem;
	private boolean finalizado;

	private long tempoTotalBoleto;
	private long tempoTotalNota;
	private long tempoTotalRelatorioFormatado;
	private long tempoTotalEnviandoFila;

	/**
	 * Time of the last stage mark; each registra* method measures from it and then moves it to
	 * now.
	 */
	private long pausa;

	private long tempoBoleto;
	private long tempoNota;
	private long tempoRelatorio;

	private boolean sucessoPorPadrao;

	/**
	 * Starts both the whole-run clock and the first stage interval at construction.
	 */
	public ResumoExecReguaCobranca() {
		tempoFinal = 0;
		tempoInicial = pausa = System.currentTimeMillis();
	}

	public void setSucessoPorPadrao(boolean sucessoPorPadrao) {
		this.sucessoPorPadrao = sucessoPorPadrao;
	}

	/**
	 * With no event there are no titles, so the run is a success with a not-found message.
	 * Otherwise each title in the event's packages that is not yet marked gets the default
	 * outcome. Example: three titles, one failed and two succeeded, gives PARCIAL; all failed
	 * gives FALHA; none failed gives SUCESSO.
	 */
	public void finalizaExecucao(EventoCobranca evt) {
		tempoFinal = System.currentTimeMillis();
		if (evt == null) {
			this.status = StatusExecucao.SUCESSO;
			this.mensagem = i18n("naoencontradotitulo");
		} else {
			for (Collection<FinanceiroCobranca> titulos : evt.getPkgTitulos().values()) {
				for (FinanceiroCobranca f : titulos) {
					if (!sucesso.containsKey(f.asBigDecimal("NUFIN")) && !falha.containsKey(f.asBigDecimal("NUFIN"))) {
						if (sucessoPorPadrao) {
							this.addSucesso(f.asBigDecimal("NUFIN"), i18n("semRegistroResumo"));
						} else {
							this.addFalha(f.asBigDecimal("NUFIN"), i18n("titulonaoprocessado"));
						}
					}
				}
			}
			if (falha.isEmpty()) {
				this.status = StatusExecucao.SUCESSO;
			} else {
				this.status = (sucesso.isEmpty() ? StatusExecucao.FALHA : StatusExecucao.PARCIAL);
			}
			// getMensagemResumo switches on status, so it must come after the status is set; any
			// message set earlier, for example by criaMensagemErro, is appended below the summary
			// before being replaced.
			this.mensagem = getMensagemResumo(evt);
		}
		finalizado = true;
	}

	private String getMensagemResumo(EventoCobranca evt) {
		StringBuffer buf = new StringBuffer();
		try {
			buf.append(i18n("tempoexecucao")).append(": ");
			buf.append(TimeUtils.milisegundos2HHmmss(tempoFinal - tempoInicial)).append("\n");
			switch (status) {
				case SUCESSO:
					buf.append(i18n("execucaobemsucedida")).append(".\n");
					buf.append(i18n("qtdtitulos")).append(": ");
					buf.append(todos.size()).append(".\n");
					break;
				case FALHA:
					buf.append("A execução falhou.\n");
					buf.append(i18n("qtdtitulos")).append(": ");
					buf.append(todos.size()).append(".\n");
					break;
				case PARCIAL:
					buf.append(i18n("execparcialsuc")).append(".\n");
					buf.append(i18n("qtdprocessados") + ": ").append(sucesso.size()).append(".\n");
					buf.append(i18n("qtdnoprocessados") + ": ").append(falha.size()).append(".\n");
					break;
			}

		} catch (Exception e) {
			// Any failure while formatting is logged under code FIN_E00294 and rethrown unchecked.
			throw (RuntimeException) SKError.registry(TSLevel.ERROR, "FIN_E00294", new RuntimeException(e));
		}

		if (mensagem != null) {
			buf.append("\n").append(mensagem);
		}
		return buf.toString();
	}

	public void addSucesso(BigDecimal nuFin, String mensagem) {
		TituloPorEventoRegua t = new TituloPorEventoRegua(mensagem, nuFin);
		sucesso.put(nuFin, t);
		todos.put(nuFin, t);
	}

	/**
	 * For a title already recorded, the old and new messages are joined with a newline, with null
	 * taken as empty: old "A" plus new "B" gives "A\nB". Otherwise a new entry is created.
	 */
	public void addFalha(BigDecimal nuFin, String mensagem) {
		TituloPorEventoRegua t = todos.get(nuFin);
		StringBuffer buf = new StringBuffer();
		if (t == null) {
			t = new TituloPorEventoRegua(mensagem, nuFin);
		} else {
			if (buf.length() > 0) {
				buf.append("\n");
			}
			buf.append(StringUtils.getNullAsEmpty(t.mensagem));
			if (StringUtils.getNullAsEmpty(t.mensagem).length() > 0)
				buf.append("\n");
			buf.append(StringUtils.getNullAsEmpty(mensagem));
			t.mensagem = buf.toString();
		}

		falha.put(nuFin, t);
		sucesso.remove(nuFin);
		todos.put(nuFin, t);
	}

	/**
	 * The header is inserted first because each title row copies CODREGUA and SEQEXEC from the
	 * saved header VO. status is read here and is only set by finalizaExecucao.
	 */
	public void persistir(final EntityFacade dwfFacade, final LogSource logSource) throws Exception {
		if (!finalizado && logSource instanceof EventoCobranca) {
			this.finalizaExecucao((EventoCobranca) logSource);
		}

		JapeSession.getCurrentSession().getTopMostHandle().execWithTX(new JapeSession.TXBlock() {
			public void doWithTx() throws Exception {
				DynamicVO execVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ExecReguaCobranca");
				execVO.setProperty("CODREGUA", logSource.getCodRegua());
				execVO.setProperty("CODEVENTO", logSource.getCodEvento());
				execVO.setProperty("TIPOEVENTO", new java.math.BigDecimal(logSource.getTipo()));
				execVO.setProperty("DESCRICAO", logSource.getDescricao());
				execVO.setProperty("DHEXEC", new Timestamp(tempoInicial));
				execVO.setProperty("QTDTITULOSUCESSO", new BigDecimal(sucesso.size()));
				execVO.setProperty("QTDTITULOFALHA", new BigDecimal(falha.size()));
				// Whole-run duration in milliseconds, from construction to finalizaExecucao.
				execVO.setProperty("TEMPOEXECUCAO", new BigDecimal(tempoFinal - tempoInicial));
				execVO.setProperty("RESULTADO", status.valor);
				execVO.setProperty("RESUMO", mensagem);
				execVO.setProperty("ULTIMAALTERACAOEVENTO", logSource.getDataAlteracao());
				PersistentLocalEntity localEntity = dwfFacade.createEntity("ExecReguaCobranca", (EntityVO) execVO);
				execVO = (DynamicVO) localEntity.getValueObject();

				for (TituloPorEventoRegua t : todos.values()) {
					DynamicVO titVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TituloPorEventoRegua");
					titVO.setProperty("CODREGUA", execVO.asBigDecimal("CODREGUA"));
					titVO.setProperty("SEQEXEC", execVO.asBigDecimal("SEQEXEC"));
					titVO.setProperty("NUFIN", t.nuFin);
					// Title status comes only from membership in falha.
					titVO.setProperty("STATUS", falha.containsKey(t.nuFin) ? "F" : "S");
					titVO.setProperty("MENSAGEM", t.mensagem);
					dwfFacade.createEntity("TituloPorEventoRegua", (EntityVO) titVO);
				}
			}

		});
	}

	public void setMensagem(String texto) {
		this.mensagem = texto;
	}

	public void appendMensagem(String texto) {
		// A null message becomes empty, so the first append starts with a newline.
		this.mensagem = StringUtils.getNullAsEmpty(mensagem) + "\n" + texto;
	}

	public void criaMensagemErro(Throwable t) {
		mensagem = formataMensagem(t, i18n("falhaprocessarevento"));
	}

	/**
	 * Falls back to the exception's class name when no message is found, or to the not-processed
	 * text when t is null. The result is the prefix line followed by the error line, each ending
	 * in a newline.
	 */
	public static String formataMensagem(Throwable t, String prefixo) {
		String strMensagem = ExceptionNavigator.getFirstNotEmptyMessage(t);
		if (strMensagem == null) {
			strMensagem = (t == null ? i18n("titulonaoprocessado") : t.getClass().toString());
		}

		StringBuffer buf = new StringBuffer();
		buf.append(prefixo).append("\n");
		buf.append(i18n("erroprocessartitulo")).append(": ").append(strMensagem).append("\n");
		return buf.toString();
	}

	public void addSucessoAll(Collection<FinanceiroCobranca> titulos, String mensagem) {
		for (FinanceiroCobranca fin : titulos) {
			this.addSucesso(fin.asBigDecimal("NUFIN"), mensagem);
		}
	}

	/**
	 * A failed grouped title also marks each of its grouped NUFINs as failed, skipping its own
	 * NUFIN so that its message is not added twice.
	 */
	public void addFalhaAll(Collection<FinanceiroCobranca> titulos, String mensagem) {
		for (FinanceiroCobranca fin : titulos) {
			BigDecimal nuFin = fin.asBigDecimal("NUFIN");
			this.addFalha(nuFin, mensagem);
			if (fin.isAgrupado()) {
				for (BigDecimal n : fin.getTitulosAgrupados()) {
					if (!n.equals(nuFin)) {
						this.addFalha(n, mensagem);
					}
				}
			}
		}
	}

	public boolean isFalha(BigDecimal nuFin) {
		return falha.containsKey(nuFin);
	}

	/**
	 * Call before each title so that its stage times start from zero and are measured from this
	 * moment.
	 */
	public void resetTitulo() {
		pausa = System.currentTimeMillis();
		tempoRelatorio = tempoNota = tempoBoleto = 0;
	}

	/**
	 * Replaces mensagem with the nonzero stage totals, one per line. finalizaExecucao appends the
	 * current mensagem to its summary, so totals set here before it runs appear there.
	 */
	public void setUpdateMensagemResumo() throws Exception {
		StringBuffer buf = new StringBuffer();
		if (tempoTotalBoleto > 0) {
			if (buf.length() > 0) {
				buf.append("\n");
			}
			buf.append(i18n("gastoanexboletos")).append(": ");
			buf.append(TimeUtils.milisegundos2HHmmss(tempoTotalBoleto));
		}
		if (tempoTotalNota > 0) {
			if (buf.length() > 0) {
				buf.append("\n");
			}
			buf.append(i18n("gastoanexnotas")).append(": ");
			buf.append(TimeUtils.milisegundos2HHmmss(tempoTotalNota));
		}
		if (tempoTotalRelatorioFormatado > 0) {
			if (buf.length() > 0) {
				buf.append("\n");
			}
			buf.append(i18n("gastoanexrelatorios")).append(": ");
			buf.append(TimeUtils.milisegundos2HHmmss(tempoTotalRelatorioFormatado));
		}
		if (tempoTotalEnviandoFila > 0) {
			if (buf.length() > 0) {
				buf.append("\n");
			}
			buf.append(i18n("gastoenviandofila")).append(": ");
			buf.append(TimeUtils.milisegundos2HHmmss(tempoTotalEnviandoFila));
		}
		setMensagem(buf.toString());
	}

	/**
	 * Builds a message from this title's nonzero stage times, as set since the last resetTitulo,
	 * and records the title as a success.
	 */
	public void addSucesso(BigDecimal nuFin) throws Exception {
		StringBuffer buf = new StringBuffer();
		if (tempoBoleto > 0) {
			buf.append(i18n("gastoanexboletos")).append(": ");
			buf.append(TimeUtils.milisegundos2HHmmss(tempoBoleto));
		}
		if (tempoNota > 0) {
			if (buf.length() > 0) {
				buf.append("\n");
			}
			buf.append(i18n("gastoanexnotas")).append(": ");
			buf.append(TimeUtils.milisegundos2HHmmss(tempoNota));
		}
		if (tempoRelatorio > 0) {
			if (buf.length() > 0) {
				buf.append("\n");
			}
			buf.append(i18n("gastoanexrelatorios")).append(": ");
			buf.append(TimeUtils.milisegundos2HHmmss(tempoRelatorio));
		}
		this.addSucesso(nuFin, buf.toString());
	}

	/**
	 * Example: with pausa at 1000 and the call at 1500, tempoRelatorio is 500, the total grows by
	 * 500 and pausa moves to 1500.
	 */
	public void registraRelatorioFormatado() {
		tempoRelatorio = System.currentTimeMillis() - pausa;
		tempoTotalRelatorioFormatado += tempoRelatorio;
		pausa = System.currentTimeMillis();
	}

	public void registraAnexoNotas() {
		tempoNota = System.currentTimeMillis() - pausa;
		tempoTotalNota += tempoNota;
		pausa = System.currentTimeMillis();
	}

	public void registraBoleto() {
		tempoBoleto = System.currentTimeMillis() - pausa;
		tempoTotalBoleto += tempoBoleto;
		pausa = System.currentTimeMillis();
	}

	/**
	 * Sets the queue-sending total to the interval since the last mark, replacing any earlier
	 * value.
	 */
	public void registraFilaEnvio() {
		tempoTotalEnviandoFila = System.currentTimeMillis() - pausa;
		pausa = System.currentTimeMillis();
	}

	/**
	 * Looks up keys in the bundle tied to ReguaCobrancaUtils.
	 */
	private static String i18n(String key) {
		return I18nServerSideBundle.getString(key, ReguaCobrancaUtils.class);
	}

}
