package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;

import host.Database;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for the financial core's timeline of a title, read from the title's own rows: its
 * negotiation (DTNEG), each renegotiation it went into (TGFREN), its due date (DTVENC), and its
 * settlement (DHBAIXA), or for a provision its invoicing (TGFFPV); with the events of each module's
 * provider (an EventoTituloProvider registered as a Java service, META-INF/services); in date order.
 */
public final class EventosTitulo {

	private EventosTitulo() {
	}

	public static Collection<EventoTitulo> getEventos(EntityFacade dwf, BigDecimal nuFin) throws Exception {
		DynamicVO fin = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
		List<EventoTitulo> eventos = new ArrayList<EventoTitulo>();
		Timestamp hoje = new Timestamp(TimeUtils.getToday());
		boolean encerrado = fin.asTimestamp("DHBAIXA") != null || fin.asBigDecimalOrZero("RECDESP").signum() == 0;

		adicionar(eventos, fin.asTimestamp("DTNEG"), "negociacao", StatusEvento.CONCLUIDO, "Negociação",
				"Título " + nuFin + " negociado no valor de " + fin.asBigDecimalOrZero("VLRDESDOB").toPlainString() + ".");
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT NURENEG, DHALTER FROM TGFREN WHERE NUFIN = ?")) {
			st.setBigDecimal(1, nuFin);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					adicionar(eventos, rs.getTimestamp("DHALTER"), "renegociacao", StatusEvento.CONCLUIDO, "Renegociação",
							"Título renegociado na renegociação " + rs.getBigDecimal("NURENEG").abs().toPlainString() + ".");
				}
			}
		}
		Timestamp dtVenc = fin.asTimestamp("DTVENC");
		adicionar(eventos, dtVenc, "vencimento", encerrado ? StatusEvento.CONCLUIDO
				: dtVenc != null && dtVenc.before(hoje) ? StatusEvento.ATRASADO : StatusEvento.PENDENTE, "Vencimento",
				"Vencimento em " + (dtVenc == null ? "" : TimeUtils.formataDDMMYYYY(dtVenc)) + ".");
		if (fin.asTimestamp("DHBAIXA") != null) {
			BigDecimal faturadoEm = null;
			try (PreparedStatement st = Database.connection().prepareStatement("SELECT NUFIN FROM TGFFPV WHERE NUFINPROV = ?")) {
				st.setBigDecimal(1, nuFin);
				try (ResultSet rs = st.executeQuery()) {
					faturadoEm = rs.next() ? rs.getBigDecimal(1) : null;
				}
			}
			if (faturadoEm != null) {
				adicionar(eventos, fin.asTimestamp("DHBAIXA"), "faturamento", StatusEvento.CONCLUIDO, "Faturamento",
						"Provisão faturada no título " + faturadoEm.toPlainString() + ".");
			} else {
				adicionar(eventos, fin.asTimestamp("DHBAIXA"), "baixa", StatusEvento.CONCLUIDO, "Baixa",
						"Título baixado no valor de " + fin.asBigDecimalOrZero("VLRBAIXA").toPlainString() + ".");
			}
		}
		for (EventoTituloProvider provider : java.util.ServiceLoader.load(EventoTituloProvider.class)) {
			eventos.addAll(provider.getEventos(dwf, nuFin));
		}
		eventos.sort(Comparator.comparing(EventoTitulo::getDataEvento));
		return eventos;
	}

	/** Adds the event when its date is known. */
	private static void adicionar(List<EventoTitulo> eventos, Timestamp data, String icone, StatusEvento status, String descricao,
			String texto) {
		if (data != null) {
			eventos.add(new Evento(data, icone, status, descricao, texto));
		}
	}

	/** Where an event stands. */
	public enum StatusEvento {
		CONCLUIDO("Concluído"), PENDENTE("Pendente"), ATRASADO("Atrasado"), FALHA("Falha");

		private final String text;

		StatusEvento(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		/**
		 * The status of a code as the events' tables store it (S done, F failed, P pending, A late),
		 * or of a constant's name or text; null for none.
		 */
		public static StatusEvento fromString(String code) {
			if (code == null) {
				return null;
			}
			switch (code.trim().toUpperCase()) {
			case "S":
				return CONCLUIDO;
			case "F":
				return FALHA;
			case "P":
				return PENDENTE;
			case "A":
				return ATRASADO;
			default:
				for (StatusEvento status : values()) {
					if (status.name().equalsIgnoreCase(code.trim()) || status.text.equalsIgnoreCase(code.trim())) {
						return status;
					}
				}
				return null;
			}
		}
	}

	/** One event of a title's timeline. */
	public interface EventoTitulo {
		Timestamp getDataEvento();

		String getIconeEvento();

		StatusEvento getStatus();

		String getDescricaoEvento();

		String getTexto();

		String getTipo();
	}

	private static final class Evento implements EventoTitulo {
		private final Timestamp data;
		private final String icone;
		private final StatusEvento status;
		private final String descricao;
		private final String texto;

		Evento(Timestamp data, String icone, StatusEvento status, String descricao, String texto) {
			this.data = data;
			this.icone = icone;
			this.status = status;
			this.descricao = descricao;
			this.texto = texto;
		}

		public Timestamp getDataEvento() {
			return data;
		}

		public String getIconeEvento() {
			return icone;
		}

		public StatusEvento getStatus() {
			return status;
		}

		public String getDescricaoEvento() {
			return descricao;
		}

		public String getTexto() {
			return texto;
		}

		/** The source of the event: the title itself. */
		public String getTipo() {
			return "Título";
		}
	}

	/** A module's source of further events on a title's timeline. */
	public interface EventoTituloProvider {
		Collection<EventoTitulo> getEventos(EntityFacade dwfFacade, BigDecimal nuFin) throws Exception;
	}
}
