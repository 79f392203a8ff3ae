/*
 * Reads an OFX stream one byte at a time, splitting it at '<' and '>' into tag names and the text
 * between them. processInput feeds those pieces in stream order to a Collector, which keeps a
 * stack of open tags and starts a new Transaction at each STMTTRN. Text is written to the newest
 * transaction according to the innermost open tag. Tags may be left unclosed, since a closing tag
 * pops everything above its match. Each Transaction can then build a hash string from its fields.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/*
 * Classe Parser para leitura de arquivos OFX
 */
public class OFXParser {

	public static List<Transaction> parse(InputStream is) throws Exception {
		Collector collector = new Collector();
		processInput(is, collector);
		return collector.transactions;
	}

	private static void processInput(InputStream is, Collector collector)
			throws Exception {
		// Bytes are cast straight to char, so multi-byte characters arrive split until this flag
		// triggers re-decoding.
		boolean utf8 = false;
		boolean readingTag = false;
		StringBuilder buf = new StringBuilder();

		int currentChar;
		while ((currentChar = is.read()) > -1) {
			if (currentChar == '<') {
				String text;
				// After a text containing "UTF-8" has been seen, later texts are turned back into
				// bytes with ISO-8859-1 and decoded as UTF-8. The text that set
				// the flag is passed on unchanged.
				if (utf8) {
					text = new String(buf.toString().trim().getBytes("ISO-8859-1"), "UTF-8");	
				}
				else {
					text = buf.toString().trim();
				}

				if (!text.isEmpty()) {
					collector.text(text);
					if (!utf8 && text.contains("UTF-8")) {
						utf8 = true;
					}
				}

				buf.setLength(0);

				// The byte after '<' decides between a closing tag and an opening one, and it is
				// consumed here.
				readingTag = true;
				continue;
			}

			if (readingTag) {
				if (currentChar == '/') {
					collector.closeTag(getTagName(is));
				} else {
					// The first letter of the name was already read, so it is put back in front of
					// the rest.
					collector.openTag((char) currentChar + getTagName(is));
				}

				readingTag = false;
				continue;
			}

			buf.append((char) currentChar);
		}

		// Text after the last tag would otherwise be lost.
		String text = buf.toString().trim();
		if (!text.isEmpty()) {
			collector.text(text);
		}

		collector.end();
	}

	/**
	 * Returns everything up to '>'; a '<' or the end of the stream before it raises the registered
	 * IllegalStateException.
	 */
	private static String getTagName(InputStream is) throws Exception {
		StringBuilder buf = new StringBuilder();

		int currentChar;
		while ((currentChar = is.read()) > -1) {
			if ((currentChar == '<')) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
						"FIN_E00113",
						new IllegalStateException("Tag não fechada: "
								+ buf.toString()));
			}

			if (currentChar == '>') {
				return buf.toString();
			}

			buf.append((char) currentChar);
		}

		throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
				"FIN_E00113",
				new IllegalStateException("Tag não fechada: "
						+ buf.toString()));
	}

	private static class Collector {
		private List<String> openTags;
		private List<Transaction> transactions;
		private SimpleDateFormat dateFormat;

		public Collector() {
			openTags = new LinkedList<String>();
			transactions = new ArrayList<Transaction>();
			dateFormat = new SimpleDateFormat("yyyyMMdd");
		}

		public void end() {

		}

		public void openTag(String tag) {
			openTags.add(tag);
			if (tag.equals("STMTTRN")) {
				transactions.add(new Transaction());
			}
		}

		public void closeTag(String tag) {
			// Pops unclosed inner tags first; for example, with OFX, STMTTRN, TRNTYPE open, the
			// tag STMTTRN pops TRNTYPE and then itself. A tag that is not open empties the whole
			// stack.
			while (openTags.size() > 0 && !lastOpenTag().equals(tag)) {
				closeTag(lastOpenTag());
			}
			int lastTagIndex = openTags.size() - 1;
			if (openTags.size() > lastTagIndex && lastTagIndex >= 0) {
				openTags.remove(lastTagIndex);
			}
		}

		public void text(String text) throws Exception {
			// Values go to the most recently opened transaction, so these tags are expected inside
			// a STMTTRN.
			if (lastOpenTag().equals("TRNTYPE")) {
				lastTransaction().setType(text);
			} else if (lastOpenTag().equals("DTPOSTED")) {
				// Only the first eight characters are parsed, so any time part is dropped; shorter
				// text fails.
				lastTransaction().setDate(dateFormat.parse(text.substring(0, 8)));
			} else if (lastOpenTag().equals("TRNAMT")) {
				// Accepts a comma as decimal mark, so "-12,50" becomes -12.50.
				text = text.replaceAll(",",".");
				if (".".equals(text)) {
					text = "0";
				}

				try {
					lastTransaction().setAmount(new BigDecimal(text));
					// A positive DEBIT such as 35.00 becomes -35.00; this works only when TRNTYPE
					// came before TRNAMT.
					if ("DEBIT".equals(lastTransaction().getType())) {
						if (lastTransaction().getAmount().compareTo(BigDecimal.ZERO) > 0)
							lastTransaction().setAmount(lastTransaction().getAmount().negate());
					}
				} catch (NumberFormatException nfe) {
					throw (IllegalStateException) SKError.registry(
							TSLevel.ERROR,
							"FIN_E00114",
							new IllegalStateException("O valor \"" + text
									+ "\" não é um número válido."));
				}
			} else if (lastOpenTag().equals("CHECKNUM")) {
				// Contorna o fato de este elemento poder conter letras
				text = text.replaceAll("\\D+", "");
				// For example "CH-00123" is stored as "00123".
				lastTransaction().setDocumentNumber(text);
			} else if (lastOpenTag().equals("MEMO")) {
				// Several MEMO texts in one transaction are joined with spaces by setDescription.
				lastTransaction().setDescription(text);
			} else if (lastOpenTag().equals("FITID")) {
				lastTransaction().setFitID(text);
			}
		}

		private Transaction lastTransaction() {
			if (transactions.size() == 0) {
				return null;
			}

			return transactions.get(transactions.size() - 1);
		}

		/**
		 * The empty string matches no tag, so text before any tag is ignored.
		 */
		private String lastOpenTag() {
			if (openTags.size() == 0) {
				return "";
			}

			return openTags.get(openTags.size() - 1);
		}
	}

	public static class Transaction {
		private String type;
		private Date date;
		private BigDecimal amount;
		private String documentNumber;
		private String description;
		private String fitID;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public Date getDate() {
			return date;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		public BigDecimal getAmount() {
			return amount;
		}

		public void setAmount(BigDecimal amount) {
			this.amount = amount;
		}

		public String getDocumentNumber() {
			return documentNumber;
		}

		public void setDocumentNumber(String documentNumber) {
			this.documentNumber = documentNumber;
		}

		public String getFitID() {
			return fitID;
		}

		public void setFitID(String fitID) {
			this.fitID = fitID;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			if (this.description != null) {
				this.description += " " + description;
			} else {
				this.description = description;
			}
		}

		/**
		 * Returns 1 for a positive amount and -1 otherwise, including zero or a missing amount.
		 */
		public BigDecimal getRecDesp() {
			return BigDecimalUtil.getValueOrZero(this.getAmount()).compareTo(BigDecimal.ZERO) > 0 ? BigDecimal.ONE
					: BigDecimal.ONE.negate();
		}

		/**
		 * The parameter is read on every call, so hashes built under different settings do not
		 * match.
		 */
		public String getHash() throws Exception {
			StringBuffer hash = new StringBuffer();
			
			// Com o parâmetro ativo o hash inclui FITID, documento, descrição e tipo,
			// permitindo importar registros do mesmo período; senão usa apenas data, valor e sinal
			if (MGECoreParameter.getParameterAsBoolean("mgefin.conciliacao.extrato.permite.importar.registros.mesmo.periodo")) {
				hash.append(fitID);
				// Leading zeros are stripped, so "00123" and "123" give the same part.
				hash.append(":"   ).append(documentNumber == null? "" : documentNumber.replaceAll("^0+",""));
				hash.append(":"   ).append(TimeUtils.formataDDMMYYYY(date));
				// The sign is lost here; in this branch it can differ only through the type part.
				hash.append(":"   ).append(StringUtils.formatNumeric("#####################0.00", amount.abs()).trim().replace(",",".")); // Apenas Valores Absolutos
				// A transaction without MEMO has no description. Type must be set here. Single quotes are doubled.
				hash.append(":"   ).append(description == null ? "" : description.trim().toUpperCase().replace("'","''"));
				hash.append(":"   ).append(type.trim());			
	
			} else {
				// The date and amount must be set; getRecDesp adds the sign that the absolute
				// value drops.
				hash.append(TimeUtils.formataDDMMYYYY(date));
				hash.append(":"   ).append(StringUtils.formatNumeric("#####################0.00", amount.abs()).trim().replace(",",".")); // Apenas Valores Absolutos
				hash.append(":"   ).append(getRecDesp());			
			}
			return hash.toString();
		}
	}
}
