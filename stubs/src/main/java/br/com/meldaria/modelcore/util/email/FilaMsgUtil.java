// Stands in for the platform's outgoing message queue: each e-mail or SMS becomes a row of TMSFMG
// (and each attachment a row of TMSANX); sending from the queue is the platform's and is not rebuilt.
package br.com.meldaria.modelcore.util.email;

import br.com.meldaria.jape.EntityFacade;

import host.Database;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public final class FilaMsgUtil {
	private FilaMsgUtil() {
	}

	public static void enviaEmail(EntityFacade dwfFacade, Email em) throws Exception {
		em.codFila = insere("E", em.assunto, em.mensagem, em.destinatarios, em.destinatariosCopia, em.contaSMTP, em.codUsuRemet, em.mensagemUnica);
		Connection c = Database.connection();
		int seq = 0;
		for (Anexo a : em.anexos) {
			try (PreparedStatement st = c.prepareStatement("INSERT INTO TMSANX (CODFILA, SEQUENCIA, NOMEARQUIVO, TIPOCONTEUDO, ANEXO) VALUES (?, ?, ?, ?, ?)")) {
				st.setBigDecimal(1, em.codFila);
				st.setInt(2, ++seq);
				st.setString(3, a.nome);
				st.setString(4, a.tipo);
				st.setBytes(5, a.conteudo.readAllBytes());
				st.executeUpdate();
			}
		}
	}

	public static void enviaSMS(EntityFacade dwfFacade, EnvioSMS sms) throws Exception {
		sms.codFila = insere("S", null, sms.mensagem, sms.destinatarios, null, sms.contaSMS, null, sms.mensagemUnica);
	}

	private static BigDecimal insere(String tipo, String assunto, String mensagem, String dest, String copia, BigDecimal conta, BigDecimal codUsu,
			boolean unica) throws Exception {
		Connection c = Database.connection();
		BigDecimal cod;
		try (PreparedStatement st = c.prepareStatement("SELECT COALESCE(MAX(CODFILA), 0) + 1 FROM TMSFMG"); ResultSet rs = st.executeQuery()) {
			rs.next();
			cod = rs.getBigDecimal(1);
		}
		try (PreparedStatement st = c.prepareStatement("INSERT INTO TMSFMG (CODFILA, TIPOENVIO, ASSUNTO, MENSAGEM, EMAIL, EMAILCOPIA, CODCONTA, CODUSUREMET, "
				+ "MSGUNICA, STATUS, DTENTRADA) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'Pendente', ?)")) {
			st.setBigDecimal(1, cod);
			st.setString(2, tipo);
			st.setString(3, assunto);
			st.setString(4, mensagem);
			st.setString(5, dest);
			st.setString(6, copia);
			st.setBigDecimal(7, conta);
			st.setBigDecimal(8, codUsu);
			st.setString(9, unica ? "S" : "N");
			st.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			st.executeUpdate();
		}
		return cod;
	}

	/** An attachment: its content, file name and content type. */
	public static class Anexo {
		private final InputStream conteudo;
		private final String nome;
		private final String tipo;

		public Anexo(InputStream conteudo, String nome, String tipo) {
			this.conteudo = conteudo;
			this.nome = nome;
			this.tipo = tipo;
		}
	}

	/** An e-mail to queue. */
	public static class Email {
		private final Collection<Anexo> anexos = new ArrayList<Anexo>();
		private String destinatarios;
		private String destinatariosCopia;
		private String assunto;
		private String mensagem;
		private BigDecimal contaSMTP;
		private BigDecimal codUsuRemet;
		private boolean mensagemUnica;
		private BigDecimal codFila;

		public void addAll(Collection<Anexo> a) {
			if (a != null) {
				anexos.addAll(a);
			}
		}

		public void setDestinatarios(String d) {
			destinatarios = d;
		}

		public void setDestinatariosCopia(String d) {
			destinatariosCopia = d;
		}

		public void setAssunto(String a) {
			assunto = a;
		}

		public void setMensagem(String m) {
			mensagem = m;
		}

		public void setContaSMTP(BigDecimal c) {
			contaSMTP = c;
		}

		public void setCodUsuRemet(BigDecimal c) {
			codUsuRemet = c;
		}

		public void setMensagemUnica(boolean u) {
			mensagemUnica = u;
		}
	}

	/** An SMS to queue. */
	public static class EnvioSMS {
		private String destinatarios;
		private String mensagem;
		private BigDecimal contaSMS;
		private boolean mensagemUnica;
		private BigDecimal codFila;

		public void setDestinatarios(String d) {
			destinatarios = d;
		}

		public void setMensagem(String m) {
			mensagem = m;
		}

		public void setContaSMS(BigDecimal c) {
			contaSMS = c;
		}

		public void setMensagemUnica(boolean u) {
			mensagemUnica = u;
		}

		public BigDecimal getCodFila() {
			return codFila;
		}
	}
}
