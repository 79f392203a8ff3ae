/*
 * Builds a typed collection-rule event from one database row. The TIPO column picks a concrete
 * EventoCobranca subclass. The CONFIG clob is parsed as JSON and its keys are copied into that
 * subclass's setters. The columns and JSON keys shared by all types are then applied to the
 * result. Once TIPO has been read, any failure is printed and surfaces as a registered FIN_E00073
 * exception that carries only a fixed message. The ResultSet must already be positioned on a row.
 */
package br.com.meldaria.mgefin.model.regua.cobranca;

import br.com.meldaria.mgefin.model.utils.ReguaCobrancaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class EventoCobrancaFactory {
	public EventoCobranca buildEvento(ResultSet rs) throws Exception {
		// TIPO is read before the try block, so a failure here propagates as thrown instead of
		// being turned into FIN_E00073.
		int tipo = rs.getInt("TIPO");
		EventoCobranca evento = null;
		try {
			JsonObject config = JsonUtils
					.convertStringToJsonObject(StringUtils.clobAsString(rs.getClob("CONFIG")));
			// Type codes 0 to 6 each map to one subclass (0 email, 1 SMS, 2 data transfer, 3
			// collection record, 4 alert/block, 5 resource agenda, 6 scheduled action); any other
			// value reaches the final else.
			if (0 == tipo) {
				EventoEmail email = new EventoEmail();
				email.setAnexarBoleto(JsonUtils.getBoolean(config, "anexarBoleto"));
				email.setUsarResponderPara(JsonUtils.getBoolean(config, "usarresponderpara"));
				email.setCodUsuRemet(JsonUtils.getBigDecimal(config, "codUsuRemet"));
				email.setAssunto(JsonUtils.getString(config, "assunto"));
				email.setColocarVendedorCopia(JsonUtils.getBoolean(config, "colocarVendedorCopia"));
				email.setContaSMTP(JsonUtils.getBigDecimal(config, "contaSMTP"));
				email.setEnviarContatoParceiro(JsonUtils.getBoolean(config, "enviarContatoParceiro"));
				email.setEnviarParceiro(JsonUtils.getBoolean(config, "enviarParceiro"));
				email.setModeloEmail(JsonUtils.getBigDecimal(config, "modeloEmail"));
				email.setRelatorioFormatado(JsonUtils.getBigDecimal(config, "relatorioFormatado"));
				email.setUsaContaSMTPModelo(JsonUtils.getBoolean(config, "usarsmtpmodelo"));
				email.setUsaContaSMTPEmpresa(JsonUtils.getBoolean(config, "usardaEmpresa"));
				email.setUsaAssuntoModelo(JsonUtils.getBoolean(config, "usarassuntomodelo"));
				email.setAnexarnotasRelacionadas(JsonUtils.getInt(config, "anexarnotasRelacionadas"));
				// The stored flag is the inverse of the JSON key: "usarUmRelatParaTodosTitulos":
				// true yields usarUmRelatorioPorTitulo false.
				email.setUsarUmRelatorioPorTitulo(!JsonUtils.getBoolean(config, "usarUmRelatParaTodosTitulos"));
				email.setFiltroPersonalizado(JsonUtils.getBoolean(config, "filtroPersonalizado"));

				JsonArray emailNotificacao = JsonUtils.getJsonArray(config, "emailNotificacao");
				if (emailNotificacao != null) {
					Collection<String> emails = new ArrayList<String>();
					// The loop body is empty; the update clause adds each element's EMAIL field in
					// array order. Each element must be a JSON object, or the cast fails and the
					// catch below rethrows. With no array, setEmails is never called.
					for (Iterator it = emailNotificacao.iterator(); it.hasNext(); emails
							.add(JsonUtils.getString((JsonObject) it.next(), "EMAIL")))
						;

					email.setEmails(emails);
				}

				evento = email;
			} else if (6 == tipo) {
				// Scheduled-action settings come from the nested acaoProgramada object, not from
				// the top level of CONFIG.
				JsonObject acaoConfig = JsonUtils.getJsonObject(config, "acaoProgramada");
				EventoAcaoProgramada.TipoAcaoProgramada tipoAcao = EventoAcaoProgramada.TipoAcaoProgramada
						.fromString(JsonUtils.getString(acaoConfig, "type"));

				EventoAcaoProgramada acaoProgramada = new EventoAcaoProgramada();
				acaoProgramada.setTipoAcao(tipoAcao);
				acaoProgramada.setTransacaoManual(JsonUtils.getBoolean(acaoConfig, "transacaoManual"));

				// Only JAVA and BANCODADOS read extra fields; other kinds keep just the type and
				// transaction flag. A null tipoAcao makes the switch throw NullPointerException,
				// which the catch rewraps.
				switch (tipoAcao) {
				case JAVA:
					acaoProgramada.setModuloJava(JsonUtils.getBigDecimal(acaoConfig, "moduloJava"));
					acaoProgramada.setClassName(JsonUtils.getString(acaoConfig, "nameClass"));
					break;
				case BANCODADOS:
					acaoProgramada.setProcName(JsonUtils.getString(acaoConfig, "procName"));
					break;
				default:
					break;
				}
				evento = acaoProgramada;
			} else if (4 == tipo) {
				EventoAlertaBloqueio alertaBloqueio = new EventoAlertaBloqueio();
				alertaBloqueio.setBloquearLancamento(JsonUtils.getBoolean(config, "bloquearLancamento"));
				alertaBloqueio.setConcatenaMensagemMotivo(JsonUtils.getBoolean(config, "concatenaMensagemMotivo"));
				alertaBloqueio.setTextoAlertaBloquio(JsonUtils.getString(config, "textoAlerta"));
				evento = alertaBloqueio;
			} else if (5 == tipo) {
				EventoAgendaRecurso agendaRecurso = new EventoAgendaRecurso();
				agendaRecurso.setInicio(JsonUtils.getString(config, "inicio"));
				agendaRecurso.setIntervalo(JsonUtils.getString(config, "intervalo"));
				agendaRecurso.setExecutante(JsonUtils.getBigDecimal(config, "executante"));
				agendaRecurso.setDiaTodo(JsonUtils.getBoolean(config, "diatodo"));
				agendaRecurso.setMotivo(JsonUtils.getString(config, "motivo"));
				agendaRecurso.setTitulo(JsonUtils.getString(config, "titulo"));
				evento = agendaRecurso;
			} else if (2 == tipo) {
				EventoTransferenciaDados transferenciaDados = new EventoTransferenciaDados();
				transferenciaDados.setCodlayout(JsonUtils.getBigDecimal(config, "codlayout"));
				transferenciaDados.setNomeArquivo(JsonUtils.getString(config, "nomeArquivo"));
				transferenciaDados.setUsarNomeLayout(JsonUtils.getBoolean(config, "usarNomeLayout"));

				new HashMap<Integer, String>();
				JsonArray jsonDestinos = JsonUtils.getJsonArray(config, "destino");
				if (jsonDestinos != null) {
					// Each destino entry passes its integer TIPO and string CONFIG to addDestinos,
					// in array order.
					for (Iterator it = jsonDestinos.iterator(); it.hasNext();) {
						JsonObject destino = (JsonObject) it.next();
						transferenciaDados.addDestinos(JsonUtils.getInt(destino, "TIPO"), JsonUtils.getString(destino, "CONFIG"));
					}
				}

				evento = transferenciaDados;
			} else if (3 == tipo) {
				EventoRegistroCobranca registroCobranca = new EventoRegistroCobranca();
				registroCobranca.setObservacoes(JsonUtils.getString(config, "observacoes"));
				registroCobranca.setOcorrencia(JsonUtils.getBigDecimal(config, "ocorrencia"));
				registroCobranca.setExecutante(JsonUtils.getBigDecimal(config, "executante"));
				registroCobranca.setDias(JsonUtils.getInt(config, "dias"));
				evento = registroCobranca;
			} else if (1 == tipo) {
				EventoSms enviosms = new EventoSms();
				enviosms.setColocarVendedorCopia(JsonUtils.getBoolean(config, "colocarVendedorCopia"));
				enviosms.setEnviarContatoParceiro(JsonUtils.getBoolean(config, "enviarContatoParceiro"));
				enviosms.setEnviarParceiro(JsonUtils.getBoolean(config, "enviarParceiro"));
				enviosms.setCodContaSMS(JsonUtils.getBigDecimal(config, "codContaSMS"));
				enviosms.setMensagem(JsonUtils.getString(config, "mensagem"));

				// Phone numbers come from the NUMERO field of each celularNotificacao entry,
				// collected the same way as the email list above.
				JsonArray emailNotificacao = JsonUtils.getJsonArray(config, "celularNotificacao");
				if (emailNotificacao != null) {
					Collection<String> numeros = new ArrayList<String>();
					for (Iterator it = emailNotificacao.iterator(); it.hasNext(); numeros
							.add(JsonUtils.getString((JsonObject) it.next(), "NUMERO")))
						;

					enviosms.setNumeros(numeros);
				}

				evento = enviosms;
			} else {
				// This FIN_E00074 exception is thrown inside the try, so the catch below registers
				// and throws FIN_E00073 in its place.
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
						"FIN_E00074",
						new IllegalStateException("Erro interno: Tipo de evento desconhecido: " + tipo));
			}
			// Every branch above either assigns evento or throws, so evento is non-null from here
			// on.
			evento.setCodEvento(rs.getBigDecimal("CODEVENTO"));
			evento.setCodRegua(rs.getBigDecimal("CODREGUA"));
			evento.setDataAlteracao(rs.getTimestamp("DHALTER"));
			evento.setTipo(tipo);

			evento.setDiaExecucao(rs.getInt("DIAEXEC"));
			evento.setExecutaApos(rs.getBigDecimal("EXECAPOS"));
			// Unlike the fields around it, the business-days flag comes from the JSON config
			// rather than from a column.
			evento.setExecDiasUteis(JsonUtils.getBoolean(config, "execdiasuteis"));

			// The FILTRO clob is converted to a string and parsed by ReguaCobrancaUtils.getFiltro
			// with a null second argument.
			evento.setFiltro(ReguaCobrancaUtils.getFiltro(StringUtils.clobAsString(rs.getClob("FILTRO")), null));
		} catch (Exception e) {
			// The stack trace is printed before the generic exception replaces the original one.
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00073",
					new Exception("Régua de cobrança: Erro interno ao construir evento"));
		}

		return evento;
	}
}
