package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

/** PENDING: placeholder, replaced by its real stand-in in this issue. */
public final class EventosTitulo {
	public static Collection<EventoTitulo> getEventos(EntityFacade dwf, BigDecimal nuFin) throws Exception {
		throw new UnsupportedOperationException();
	}

	public enum Status {
		PENDENTE;

		public String getText() {
			throw new UnsupportedOperationException();
		}
	}

	public static class EventoTitulo {
		public Timestamp getDataEvento() {
			throw new UnsupportedOperationException();
		}

		public String getIconeEvento() {
			throw new UnsupportedOperationException();
		}

		public Status getStatus() {
			throw new UnsupportedOperationException();
		}

		public String getDescricaoEvento() {
			throw new UnsupportedOperationException();
		}

		public String getTexto() {
			throw new UnsupportedOperationException();
		}

		public String getTipo() {
			throw new UnsupportedOperationException();
		}
	}
}
