package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Stands in for the GNRE portal's web services, an outside server: a small HTTPS server (the JDK's
 * own) on this machine that asks each caller for a client certificate its trust store holds. A lot
 * (TLote_GNRE) it receives is kept under a new receipt number, which it answers (TRetLote_GNRE,
 * situation 100). A query of that receipt (TConsLote_GNRE) answers the lot's result (TResultLote_GNRE)
 * computed from what was sent: each guide is refused (situation 1, with its reasons) when its value
 * is not above zero or its due date is before the day the lot was received, else processed
 * (situation 0) with its bar code (collection kind, 44 digits: value, revenue, due date and guide
 * identifier, modulo 10 check digits) and typeable line; the lot is 402 when every guide was
 * processed, 403 when some were, 404 when none. An unknown receipt answers a SOAP fault. Lots live
 * as long as the server.
 *
 * java -cp mgefin.jar host.PortalGnre ADDRESS PORT KEYSTORE.p12 PASSWORD TRUSTSTORE.p12 PASSWORD
 * starts it (port 0: a free one) and prints its URL.
 */
public final class PortalGnre {

	private static final Namespace SOAP = Namespace.getNamespace("soap", "http://www.w3.org/2003/05/soap-envelope");
	private static final Namespace GNRE = Namespace.getNamespace("http://www.gnre.pe.gov.br");

	private final HttpsServer server;
	private final Map<String, Lote> lotes = new ConcurrentHashMap<String, Lote>();
	private final AtomicLong recibos = new AtomicLong();

	/** A lot received: its guides and the day it came. */
	private static final class Lote {
		final Element guias;
		final LocalDateTime recebimento;

		Lote(Element guias, LocalDateTime recebimento) {
			this.guias = guias;
			this.recebimento = recebimento;
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 6) {
			System.err.println("uso: PortalGnre ENDERECO PORTA chaves.p12 SENHA confianca.p12 SENHA");
			System.exit(2);
		}
		PortalGnre portal = new PortalGnre(InetAddress.getByName(args[0]), Integer.parseInt(args[1]), args[2], args[3], args[4], args[5]);
		System.out.println(portal.getUrl());
	}

	/** Starts the server at the address and port with the key store's key, trusting the trust store's certificates. */
	public PortalGnre(InetAddress endereco, int porta, String chaves, String senha, String confianca, String senhaConfianca) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(carrega(chaves, senha), senha.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(carrega(confianca, senhaConfianca));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		server = HttpsServer.create(new InetSocketAddress(endereco, porta), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters parametros = getSSLContext().getDefaultSSLParameters();
				parametros.setNeedClientAuth(true);
				params.setSSLParameters(parametros);
			}
		});
		server.createContext("/", this::atende);
		server.start();
	}

	/** The server's URL: https://ADDRESS:PORT */
	public String getUrl() {
		return "https://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static KeyStore carrega(String arquivo, String senha) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(arquivo)) {
			ks.load(in, senha.toCharArray());
		}
		return ks;
	}

	private void atende(HttpExchange troca) {
		int status = 200;
		Element resposta;
		try {
			Element envelope = new SAXBuilder().build(troca.getRequestBody()).getRootElement();
			Element lote = procura(envelope, "TLote_GNRE");
			Element consulta = procura(envelope, "TConsLote_GNRE");
			if (lote != null) {
				resposta = recebe(lote);
			} else if (consulta != null) {
				resposta = resultado(consulta);
			} else {
				throw new IllegalArgumentException("Mensagem sem lote nem consulta de lote.");
			}
		} catch (Exception e) {
			status = 500;
			resposta = new Element("Fault", SOAP);
			resposta.addContent(new Element("faultcode").setText("soap:Sender"));
			resposta.addContent(new Element("faultstring").setText(String.valueOf(e.getMessage())));
		}
		Element envelope = new Element("Envelope", SOAP).addContent(new Element("Body", SOAP).addContent(resposta));
		byte[] corpo = new XMLOutputter().outputString(envelope).getBytes(StandardCharsets.UTF_8);
		try (OutputStream out = troca.getResponseBody()) {
			troca.getResponseHeaders().set("Content-Type", "application/soap+xml;charset=UTF-8");
			troca.sendResponseHeaders(status, corpo.length);
			out.write(corpo);
		} catch (Exception e) {
			// the caller went away
		}
	}

	/** Keeps the lot under the next receipt number and answers the receipt. */
	private Element recebe(Element lote) {
		String numero = String.format("%010d", recibos.incrementAndGet());
		LocalDateTime agora = LocalDateTime.now().withNano(0);
		lotes.put(numero, new Lote((Element) filho(lote, "guias").clone(), agora));
		Element recibo = new Element("recibo", GNRE);
		recibo.addContent(new Element("numero", GNRE).setText(numero));
		recibo.addContent(new Element("dataHoraRecibo", GNRE).setText(agora.toString()));
		Element ret = new Element("TRetLote_GNRE", GNRE);
		ret.addContent(situacao("situacaoRecepcao", 100, "Lote recebido com sucesso"));
		ret.addContent(recibo);
		return ret;
	}

	/** The result of the lot of the query's receipt, computed guide by guide. */
	private Element resultado(Element consulta) {
		String numero = texto(consulta, "numeroRecibo");
		Lote lote = lotes.get(numero);
		if (lote == null) {
			throw new IllegalArgumentException("Recibo " + numero + " não encontrado.");
		}
		Element resultado = new Element("resultado", GNRE);
		int processadas = 0;
		int guias = 0;
		for (Object o : lote.guias.getChildren()) {
			Element guia = calcula((Element) o, lote.recebimento.toLocalDate());
			processadas += "0".equals(texto(guia, "situacaoGuia")) ? 1 : 0;
			guias++;
			resultado.addContent(guia);
		}
		Element result = new Element("TResultLote_GNRE", GNRE);
		result.addContent(new Element("ambiente", GNRE).setText(texto(consulta, "ambiente")));
		result.addContent(new Element("numeroRecibo", GNRE).setText(numero));
		if (processadas == guias) {
			result.addContent(situacao("situacaoProcess", 402, "Lote processado com sucesso"));
		} else if (processadas > 0) {
			result.addContent(situacao("situacaoProcess", 403, "Lote processado com pendências"));
		} else {
			result.addContent(situacao("situacaoProcess", 404, "Lote não processado: nenhuma guia válida"));
		}
		result.addContent(resultado);
		return result;
	}

	/** A guide's result: version 2.00 fields, or version 1.00's numbered ones (c06_valorPrincipal, ...). */
	private static Element calcula(Element dados, LocalDate recebimento) {
		Element item = filho(filho(dados, "itensGNRE"), "item");
		String identificador = primeiro(dados, "identificadorGuia", "c42_identificadorGuia");
		String valorTexto = primeiro(dados, "valorGNRE", "c06_valorPrincipal");
		String vencimento = item != null ? texto(item, "dataVencimento") : texto(dados, "c14_dataVencimento");
		String receita = item != null ? texto(item, "receita") : texto(dados, "c02_receita");
		BigDecimal valor = new BigDecimal(valorTexto);

		Element guia = new Element("guia", GNRE);
		Element motivos = new Element("motivosRejeicao", GNRE);
		if (valor.signum() <= 0) {
			motivos.addContent(motivo(101, "Valor da guia deve ser maior que zero", "valorGNRE"));
		}
		if (LocalDate.parse(vencimento).isBefore(recebimento)) {
			motivos.addContent(motivo(102, "Data de vencimento anterior à data de recebimento do lote", "dataVencimento"));
		}
		guia.addContent(new Element("situacaoGuia", GNRE).setText(motivos.getChildren().isEmpty() ? "0" : "1"));
		guia.addContent(new Element("identificadorGuia", GNRE).setText(identificador));
		if (motivos.getChildren().isEmpty()) {
			String barras = codigoBarras(valor, receita, vencimento, identificador);
			guia.addContent(new Element("codigoBarras", GNRE).setText(barras));
			guia.addContent(new Element("linhaDigitavel", GNRE).setText(linhaDigitavel(barras)));
		} else {
			guia.addContent(motivos);
		}
		return guia;
	}

	/**
	 * A collection bar code: 8 (collection), 5 (government), 6 (value, modulo 10), the check digit,
	 * the value in cents (11 digits), the revenue (6), the due date (yyyyMMdd) and the guide
	 * identifier (15).
	 */
	private static String codigoBarras(BigDecimal valor, String receita, String vencimento, String identificador) {
		String centavos = digitos(valor.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString(), 11);
		String semDigito = "856" + centavos + digitos(receita, 6) + vencimento.replace("-", "") + digitos(identificador, 15);
		return semDigito.substring(0, 3) + modulo10(semDigito) + semDigito.substring(3);
	}

	/** The bar code's four blocks of 11 digits, each followed by its modulo 10 check digit. */
	private static String linhaDigitavel(String barras) {
		StringBuilder linha = new StringBuilder();
		for (int i = 0; i < 44; i += 11) {
			String bloco = barras.substring(i, i + 11);
			linha.append(bloco).append(modulo10(bloco));
		}
		return linha.toString();
	}

	/** Weights 2 and 1 from the right, the digits of each product summed; what takes the sum to a ten. */
	private static int modulo10(String digitos) {
		int soma = 0;
		for (int i = digitos.length() - 1, peso = 2; i >= 0; i--, peso = 3 - peso) {
			int produto = (digitos.charAt(i) - '0') * peso;
			soma += produto / 10 + produto % 10;
		}
		return (10 - soma % 10) % 10;
	}

	/** The digits of the text in that many places: zeros on the left, or its last ones. */
	private static String digitos(String texto, int tamanho) {
		String d = "0".repeat(tamanho) + texto.replaceAll("[^0-9]", "");
		return d.substring(d.length() - tamanho);
	}

	private static Element situacao(String nome, int codigo, String descricao) {
		Element situacao = new Element(nome, GNRE);
		situacao.addContent(new Element("codigo", GNRE).setText(String.valueOf(codigo)));
		situacao.addContent(new Element("descricao", GNRE).setText(descricao));
		return situacao;
	}

	private static Element motivo(int codigo, String descricao, String campo) {
		Element motivo = new Element("motivo", GNRE);
		motivo.addContent(new Element("codigo", GNRE).setText(String.valueOf(codigo)));
		motivo.addContent(new Element("descricao", GNRE).setText(descricao));
		motivo.addContent(new Element("campo", GNRE).setText(campo));
		return motivo;
	}

	/** The first element of that name at any depth, whatever its namespace; null when none. */
	private static Element procura(Element elem, String nome) {
		if (elem.getName().equals(nome)) {
			return elem;
		}
		for (Object child : elem.getChildren()) {
			Element found = procura((Element) child, nome);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The child of that name, whatever its namespace; null when none. */
	private static Element filho(Element elem, String nome) {
		if (elem != null) {
			for (Object child : elem.getChildren()) {
				if (((Element) child).getName().equals(nome)) {
					return (Element) child;
				}
			}
		}
		return null;
	}

	private static String texto(Element elem, String nome) {
		Element child = filho(elem, nome);
		return child == null ? null : child.getTextTrim();
	}

	/** The text of the first of the children present. */
	private static String primeiro(Element elem, String nome, String outro) {
		String valor = texto(elem, nome);
		return valor != null ? valor : texto(elem, outro);
	}
}
