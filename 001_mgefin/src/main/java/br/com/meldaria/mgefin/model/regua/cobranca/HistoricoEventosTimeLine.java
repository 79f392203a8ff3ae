/*
 * Builds the billing-rule timeline of one financial title for the title-event framework. Two
 * queries run on one JDBC session. The first reads executions already recorded for the title. The
 * second reads the steps of the title's rule that are still ahead and turns them into pending
 * events with a computed date. Each row becomes an EvtRegua, which supplies the description, icon,
 * text and source label that the framework displays.
 */
package br.com.meldaria.mgefin.model.regua.cobranca;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgefin.model.utils.ReguaCobrancaUtils;
import br.com.meldaria.modelcore.financeiro.util.EventosTitulo.EventoTitulo;
import br.com.meldaria.modelcore.financeiro.util.EventosTitulo.EventoTituloProvider;
import br.com.meldaria.modelcore.financeiro.util.EventosTitulo.StatusEvento;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;

public class HistoricoEventosTimeLine implements EventoTituloProvider { 

	
	public HistoricoEventosTimeLine() {
	}
	
	/**
	 * Returns the recorded history first and then the pending steps, each in the order its query
	 * yields rows. The list is not sorted by date.
	 */
	@Override
	public Collection<EventoTitulo> getEventos(final EntityFacade dwfFacade, final BigDecimal nuFin) throws Exception {
		
		final ArrayList<EventoTitulo> eventos = new ArrayList<EventoTitulo>();
		NativeSql query = null;
		JdbcWrapper jdbc = null;
		
		try {

			jdbc = dwfFacade.getJdbcWrapper();
			
			query = new NativeSql(jdbc);
			query.appendSql(getQueryHistorico());
			query.setReuseStatements(true);
			// The second query, run after resetSqlBuf, uses :NUFIN without binding it again, so it
			// relies on this binding staying in place.
			query.setNamedParameter("NUFIN", nuFin);
			ResultSet rs = query.executeQuery();

			while (rs.next()) {
				
				final EvtRegua evt = new EvtRegua (rs.getInt("TIPOEVENTO"), StatusEvento.fromString(rs.getString("STATUS")) );
				evt.setDescricao(rs.getString("DESCRICAO"));
				evt.setDataEvento(rs.getTimestamp("DHEXEC"));
				
				// Only failed executions get an explanatory text; other statuses leave it null.
				if( evt.getStatus() == StatusEvento.FALHA) {
					evt.setTexto("Ocorreu uma falha na execução do evento");
				}
				
				eventos.add(evt);
			}
			
			// Pending steps are those of the rule linked to the title whose DIAEXEC is not below
			// diffdays between the due date and the database date.
			query.resetSqlBuf();
			query.appendSql(getQueryRegua());
			
			rs = query.executeQuery();

			while (rs.next()) {
				
				final EvtRegua evt = new EvtRegua (rs.getInt("TIPO"), StatusEvento.PENDENTE);
				evt.setDescricao(rs.getString("DESCRICAO"));
				// The expected date is the due date shifted by DIAEXEC days. For example, a due
				// date on the 10th with DIAEXEC -3 gives the 7th.
				evt.setDataEvento( buildDataEvento(rs.getTimestamp("DTVENC"), rs.getInt("DIAEXEC")));
				
				// A step with a filter may not apply to this title, so it carries a localized
				// warning text.
				if( rs.getString("FILTRO") != null) {
					evt.setTexto(I18nServerSideBundle.getString("estepodenaoocorrer", ReguaCobrancaUtils.class) );
				}
				
				eventos.add(evt);
			}
			
		} finally {
			// Runs even when a query or row mapping throws: the statement resources are released
			// first, then the session is closed.
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return eventos;
	}

	/**
	 * Executions recorded for the title, joined to the rule's execution rows by rule code and
	 * execution sequence.
	 */
	private String getQueryHistorico() {
		
		final StringBuffer query = new StringBuffer();

		query.append(" SELECT ");
		query.append("		EXR.TIPOEVENTO, ");
		query.append("		EXR.DESCRICAO, ");
		query.append("		EXR.DHEXEC, ");
		query.append("		TXE.STATUS ");
		query.append(" 	FROM ");
		query.append(" 		TGFTXE TXE ");
		query.append("		INNER JOIN TGFEXR EXR ON EXR.CODREGUA = TXE.CODREGUA AND EXR.SEQEXEC = TXE.SEQEXEC ");
		query.append("	WHERE ");
		query.append("		TXE.NUFIN =:NUFIN ");
		
		return query.toString();
	}
	
	private String getQueryRegua() {
		
		final StringBuffer query = new StringBuffer();

		query.append(" SELECT ");
		query.append("     ECB.DESCRICAO, ");
		query.append("     ECB.TIPO, ");
		query.append("     ECB.DIAEXEC, ");
		query.append("     ECB.FILTRO, ");
		query.append("     FIN.DTVENC ");
		query.append(" FROM ");
		query.append("    TGFECB ECB "); 
		query.append("    INNER JOIN TGFFIN FIN ON FIN.CODREGUA = ECB.CODREGUA ");
		query.append(" WHERE ");
		query.append("   FIN.NUFIN = :NUFIN");
		query.append("   AND ECB.DIAEXEC >= diffdays(FIN.DTVENC, dbdate())");
		
		return query.toString();
	}

	/**
	 * One timeline entry. setDescricao reads tipo, so the constructor must run before it, as it
	 * does here.
	 */
	private class EvtRegua implements EventoTitulo {

		private Timestamp dataEvento;
		private String descricao;
		private String texto;
		private StatusEvento status;
		private int tipo;

		public EvtRegua(final int tipo, final StatusEvento status) {
			this.tipo = tipo;
			this.status = status;
		}

		public void setDataEvento(final Timestamp dataEvento) {
			this.dataEvento = dataEvento;
		}
		
		/**
		 * A null description falls back to the option label registered for this tipo on
		 * EventosCobranca.TIPO. If that lookup fails, the stack trace is printed and the
		 * description is left empty.
		 */
		public void setDescricao(final String descricao) {

			String desc;
			
			if (descricao == null) {

				try {

						FieldMetadata fm = DataDictionaryUtils.getFieldMetadata("EventosCobranca", "TIPO");
						desc = fm.getOption(String.valueOf(this.tipo)).getDescription();
				} catch (Exception e) {
					desc = "";
					e.printStackTrace();
				}				
				
			} else {
				desc = descricao;
			}

			this.descricao = desc;
		}

		public void setTexto(final String texto) {
			this.texto = texto;
		}

		@Override
		public String getTexto() {
			return this.texto;
		}

		@Override
		public StatusEvento getStatus() {
			return this.status;
		}


		/**
		 * Maps tipo 0 to 6 to icon names; any other tipo returns null.
		 */
		@Override
		public String getIconeEvento() {
			String nomeIcone = null;
			
			if( this.tipo == 0) {
				nomeIcone = "email";
			} else if( this.tipo == 1) {
				nomeIcone = "enviosms";
			} else if( this.tipo == 2) {
				nomeIcone = "transferenciadados";
			} else if( this.tipo == 3) {
				nomeIcone = "registocobranca";
			} else if( this.tipo == 4) {
				nomeIcone = "alertabloqueio";
			} else if( this.tipo == 5) {
				nomeIcone = "agendarecurso";
			} else if( this.tipo == 6) {
				nomeIcone = "acaoprogramada";
			}
			
			
			return nomeIcone; 
		}

		@Override
		public String getDescricaoEvento() {			
			return this.descricao;
		}

		@Override
		public Timestamp getDataEvento() {
			return this.dataEvento;
		}
		
		/**
		 * Returns the same billing-rule label for every event, whatever its tipo.
		 */
		@Override
		public String getTipo() {
			return I18nServerSideBundle.getString("reguadecobranca", ReguaCobrancaUtils.class);
		}		
	}

	/**
	 * Adds diaexec calendar days to the given timestamp and keeps its time of day. A negative
	 * value moves the date back.
	 */
	private Timestamp buildDataEvento(final Timestamp dtExecucao, final int diaexec) {

		final GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dtExecucao.getTime());
		cal.add(Calendar.DAY_OF_MONTH, diaexec);

		return new Timestamp(cal.getTimeInMillis());
	}
}
