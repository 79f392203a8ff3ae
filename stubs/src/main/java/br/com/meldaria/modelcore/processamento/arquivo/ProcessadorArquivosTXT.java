package br.com.meldaria.modelcore.processamento.arquivo;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.jdom.Element;

/**
 * Stands in for the platform's TXT file layouts: a layout (ArquivoRetornoCartao, TGFARC) has
 * records (RegistroRetornoCartao, TGFRRC, by SEQREG) made of fields (CampoRetornoCartao, TGFCRC, by
 * SEQCAMPO).
 *
 * Exporting a layout writes, for each record in turn, one line per row of its query (the record's
 * QUERYEXPORTACAO, else the layout's), its :NAME parameters bound from the values given. A field
 * holds its VALORIDENT when it has one, else the row's column named CAMPO, written by its TIPO: "N"
 * a number (MASCARA a decimal pattern such as "0.00"), "D" a date (MASCARA a date pattern, by
 * default ddMMyyyy), else text. A layout of TIPARQ "D" joins the fields by CARACTERESEP; any other
 * places each at INICIO (from 1) in LARGURA characters (numbers zero-filled on the left, the rest
 * blank-filled on the right) in a line of LARGTOTAL. Lines end with CHRTERMREG when TIPOTERMREG is
 * "C", else with a line break. The file is ISO-8859-1.
 */
public final class ProcessadorArquivosTXT {

	private ProcessadorArquivosTXT() {
	}

	/** Writes the layout's lines to the stream, flushed and left open (a caller may add more lines). */
	public static void exportData(OutputStream out, JdbcWrapper jdbc, BigDecimal nuArc, Map<String, Object> params) throws Exception {
		Writer writer = new OutputStreamWriter(out, StandardCharsets.ISO_8859_1);
		try {
			DynamicVO layout = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ArquivoRetornoCartao", nuArc);
			boolean delimitado = "D".equals(layout.asString("TIPARQ"));
			String fim = "C".equals(layout.asString("TIPOTERMREG")) && layout.asString("CHRTERMREG") != null ? layout.asString("CHRTERMREG") : "\n";
			for (DynamicVO registro : registros(nuArc)) {
				String query = registro.asString("QUERYEXPORTACAO") != null ? registro.asString("QUERYEXPORTACAO") : layout.asString("QUERYEXPORTACAO");
				if (query == null) {
					continue;
				}
				Collection<DynamicVO> campos = campos(nuArc, registro.asBigDecimal("SEQREG"));
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(query);
				for (Map.Entry<String, Object> param : params.entrySet()) {
					sql.setNamedParameter(param.getKey(), param.getValue());
				}
				ResultSet rs = sql.executeQuery();
				while (rs.next()) {
					writer.write(linha(rs, campos, delimitado, layout.asString("CARACTERESEP"), registro.asBigDecimalOrZero("LARGTOTAL").intValue()));
					writer.write(fim);
				}
				rs.close();
			}
		} finally {
			writer.flush();
		}
	}

	/**
	 * The layout as an element (LEIAUTE: DESCRICAO, TIPARQ, ..., REGISTROS of REGISTRO, each with its
	 * CAMPOS of CAMPO, the field's name as text and the rest as attributes), empty values left out;
	 * null when there is no such layout.
	 */
	public static Element getLayoutInformation(JdbcWrapper jdbc, BigDecimal nuArc) throws Exception {
		Collection<DynamicVO> layouts = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ArquivoRetornoCartao", "this.NUARC = ?", nuArc));
		if (layouts.isEmpty()) {
			return null;
		}
		DynamicVO layout = layouts.iterator().next();
		Element leiaute = new Element("LEIAUTE");
		for (String coluna : new String[] { "DESCRICAO", "TIPARQ", "CARACTERESEP", "TIPOTERMREG", "CHRTERMREG", "QUERYEXPORTACAO", "SQLPARAMS", "DATASOURCE" }) {
			filho(leiaute, coluna, layout.getProperty(coluna));
		}
		Element registros = new Element("REGISTROS");
		leiaute.addContent(registros);
		for (DynamicVO registro : registros(nuArc)) {
			Element registroElem = new Element("REGISTRO");
			for (String coluna : new String[] { "TIPO", "LARGTOTAL", "OBRIGATORIO", "QUERYEXPORTACAO", "SQLPARAMS" }) {
				filho(registroElem, coluna, registro.getProperty(coluna));
			}
			Element campos = new Element("CAMPOS");
			registroElem.addContent(campos);
			for (DynamicVO campo : campos(nuArc, registro.asBigDecimal("SEQREG"))) {
				Element campoElem = new Element("CAMPO").setText(campo.asString("CAMPO") == null ? "" : campo.asString("CAMPO"));
				for (String coluna : new String[] { "TIPO", "INICIO", "LARGURA", "MASCARA", "VALORIDENT" }) {
					if (campo.getProperty(coluna) != null) {
						campoElem.setAttribute(coluna, texto(campo.getProperty(coluna)));
					}
				}
				campos.addContent(campoElem);
			}
			registros.addContent(registroElem);
		}
		return leiaute;
	}

	private static Collection<DynamicVO> registros(BigDecimal nuArc) throws Exception {
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("RegistroRetornoCartao", "this.NUARC = ? ORDER BY this.SEQREG", nuArc));
	}

	private static Collection<DynamicVO> campos(BigDecimal nuArc, BigDecimal seqReg) throws Exception {
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
				new FinderWrapper("CampoRetornoCartao", "this.NUARC = ? AND this.SEQREG = ? ORDER BY this.SEQCAMPO", nuArc, seqReg));
	}

	private static String linha(ResultSet rs, Collection<DynamicVO> campos, boolean delimitado, String separador, int largTotal) throws Exception {
		StringBuilder linha = new StringBuilder();
		for (DynamicVO campo : campos) {
			String tipo = campo.asString("TIPO");
			Object valor = campo.getProperty("VALORIDENT") != null ? campo.getProperty("VALORIDENT") : rs.getObject(campo.asString("CAMPO"));
			String texto = formata(valor, tipo, campo.asString("MASCARA"));
			if (delimitado) {
				linha.append(linha.length() == 0 || separador == null ? "" : separador).append(texto);
				continue;
			}
			int largura = campo.asBigDecimalOrZero("LARGURA").intValue();
			int inicio = Math.max(campo.asBigDecimalOrZero("INICIO").intValue(), 1) - 1;
			texto = texto.length() > largura ? texto.substring(0, largura)
					: "N".equals(tipo) ? "0".repeat(largura - texto.length()) + texto : texto + " ".repeat(largura - texto.length());
			while (linha.length() < inicio + largura) {
				linha.append(' ');
			}
			linha.replace(inicio, inicio + largura, texto);
		}
		while (!delimitado && linha.length() < largTotal) {
			linha.append(' ');
		}
		return linha.toString();
	}

	private static String formata(Object valor, String tipo, String mascara) {
		if (valor == null) {
			return "";
		}
		if ("N".equals(tipo) && mascara != null) {
			return new DecimalFormat(mascara, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(new BigDecimal(valor.toString().trim()));
		}
		if ("D".equals(tipo) && valor instanceof java.util.Date) {
			return new SimpleDateFormat(mascara != null ? mascara : "ddMMyyyy").format((java.util.Date) valor);
		}
		return texto(valor);
	}

	private static String texto(Object valor) {
		return valor instanceof BigDecimal ? ((BigDecimal) valor).toPlainString() : valor.toString();
	}

	private static void filho(Element pai, String nome, Object valor) {
		if (valor != null && !valor.toString().isEmpty()) {
			pai.addContent(new Element(nome).setText(texto(valor)));
		}
	}

	/**
	 * Reads a file through the layout (ISO-8859-1, lines ended as the layout's lines end): each line
	 * that matches a record, the first by SEQREG whose fields with a VALORIDENT hold that value,
	 * becomes a Row of that record's fields, each cut at INICIO in LARGURA characters, or the line
	 * split by CARACTERESEP for a layout of TIPARQ "D" (the fields in SEQCAMPO order). Blank lines
	 * and lines that match no record are left out.
	 */
	public static Collection<br.com.meldaria.modelcore.fileparser.Row> parse(JdbcWrapper jdbc, BigDecimal nuArc,
			org.apache.commons.fileupload.FileItem arquivo) throws Exception {
		DynamicVO layout = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ArquivoRetornoCartao", nuArc);
		boolean delimitado = "D".equals(layout.asString("TIPARQ"));
		String separador = layout.asString("CARACTERESEP") != null ? layout.asString("CARACTERESEP") : ";";
		String fim = "C".equals(layout.asString("TIPOTERMREG")) && layout.asString("CHRTERMREG") != null ? layout.asString("CHRTERMREG") : "\n";
		String texto = new String(arquivo.get(), StandardCharsets.ISO_8859_1);
		String[] linhas = texto.split("\n".equals(fim) ? "\r?\n" : java.util.regex.Pattern.quote(fim));
		java.util.List<Collection<DynamicVO>> registros = new java.util.ArrayList<Collection<DynamicVO>>();
		for (DynamicVO registro : registros(nuArc)) {
			registros.add(campos(nuArc, registro.asBigDecimal("SEQREG")));
		}
		Collection<br.com.meldaria.modelcore.fileparser.Row> rows = new java.util.ArrayList<br.com.meldaria.modelcore.fileparser.Row>();
		for (String linha : linhas) {
			if (linha.trim().isEmpty()) {
				continue;
			}
			String[] partes = linha.split(java.util.regex.Pattern.quote(separador), -1);
			for (Collection<DynamicVO> campos : registros) {
				br.com.meldaria.modelcore.fileparser.Row row = new br.com.meldaria.modelcore.fileparser.Row();
				boolean confere = true;
				int i = 0;
				for (DynamicVO campo : campos) {
					String valor;
					if (delimitado) {
						valor = i < partes.length ? partes[i] : "";
					} else {
						int inicio = Math.max(campo.asBigDecimalOrZero("INICIO").intValue(), 1) - 1;
						int largura = campo.asBigDecimalOrZero("LARGURA").intValue();
						valor = inicio >= linha.length() ? "" : linha.substring(inicio, Math.min(linha.length(), inicio + largura));
					}
					i++;
					String ident = campo.asString("VALORIDENT");
					confere &= ident == null || ident.trim().equals(valor.trim());
					row.put(campo.asString("CAMPO"), valor, "D".equals(campo.asString("TIPO")) ? campo.asString("MASCARA") : null);
				}
				if (confere) {
					rows.add(row);
					break;
				}
			}
		}
		return rows;
	}
}
