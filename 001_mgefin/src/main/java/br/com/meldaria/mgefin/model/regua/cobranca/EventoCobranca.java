/*
 * Base class for a billing-rule event: it groups FinanceiroCobranca titles by company and partner,
 * runs the subclass's executaTarefaRegua and renders message templates from the titles of one
 * group. Callers fill pacoteTitulos through addFinanceiroCobranca, then call execute, which
 * collects the outcome in a ResumoExecReguaCobranca. For a message, compileListaTitulos turns the
 * template into a column map, and buildEnvironmentProcessor uses that map and one group of titles
 * to build template variables. textPlainProcessor then renders the processed text with those
 * variables. getContatoParceiro picks which active contacts of a partner should receive the
 * message.
 */
package br.com.meldaria.mgefin.model.regua.cobranca;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgefin.model.utils.ReguaCobrancaUtils;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

public abstract class EventoCobranca implements ResumoExecReguaCobranca.LogSource {
	/**
	 * Matches "&{LISTA_TITULOS}" or "&{LISTA_TITULOS:field list}". Group 1 holds the text after
	 * the colon and is null when there is no colon.
	 */
	private static final Pattern LISTA_PATTERN = Pattern.compile("\\&\\{LISTA_TITULOS(?:\\:([^}]+))?\\}");
	/**
	 * Reverses getChaveAgrupamento: for "CODEMP:1_CODPARC:25", group 1 is "1" and group 2 is "25".
	 * The pattern is anchored at both ends, so a key in any other shape does not match.
	 */
	private static final Pattern CHAVE_AGRUPAMENTO_PATTERN = Pattern.compile( "^CODEMP:(.*?)_CODPARC:(.*?)$", Pattern.DOTALL );

	private BigDecimal codRegua;
	private BigDecimal codEvento;
	private int tipo;
	private int diaExecucao;
	private String filtro;
	private BigDecimal executaApos;
	private Timestamp dataAlteracao;
	private String descricao;
	/**
	 * Grouping key to titles, filled only by addFinanceiroCobranca. As a HashMap it gives the
	 * groups back in no fixed order.
	 */
	private Map<String, Collection<FinanceiroCobranca>> pacoteTitulos = new HashMap<>();
	private boolean execDiasUteis;
	private boolean filtroPersonalizado;

	public boolean isFiltroPersonalizado() {
		return filtroPersonalizado;
	}

	public void setFiltroPersonalizado(boolean filtroPersonalizado) {
		this.filtroPersonalizado = filtroPersonalizado;
	}

	public BigDecimal getCodRegua() {
		return codRegua;
	}

	public void setCodRegua(BigDecimal codRegua) {
		this.codRegua = codRegua;
	}

	public BigDecimal getCodEvento() {
		return codEvento;
	}

	public void setCodEvento(BigDecimal codEvento) {
		this.codEvento = codEvento;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}


	public int getDiaExecucao() {
		return diaExecucao;
	}

	public void setDiaExecucao(int diaExecucao) {
		this.diaExecucao = diaExecucao;
	}

	public String getFiltro() {
		return filtro;
	}

	public void setFiltro(String filtro) {
		this.filtro = filtro;
	}

	public BigDecimal getExecutaApos() {
		return executaApos;
	}

	public void setExecutaApos(BigDecimal executaApos) {
		this.executaApos = executaApos;
	}

	public Timestamp getDataAlteracao() {
		return dataAlteracao;
	}

	public void setDataAlteracao(Timestamp dataAlteracao) {
		this.dataAlteracao = dataAlteracao;
	}
	
	public void setDescricao(String value) {
		descricao = value;
	}
	
	/**
	 * The description is resolved lazily from the data-dictionary option of the TIPO field for the
	 * current tipo, then cached. On any failure "" is cached, so the lookup is not retried.
	 * Changing tipo later does not refresh a cached description.
	 */
	public String getDescricao() {
		if ( descricao == null ) {
			try {
				FieldMetadata fm = DataDictionaryUtils.getFieldMetadata( "EventosCobranca", "TIPO" );
				descricao = fm.getOption( String.valueOf( tipo ) ).getDescription();
			} catch ( Exception e ) {
				descricao = "";
				e.printStackTrace();
			}
		}
		
		return descricao;
	}
	
	public Map<String, Collection<FinanceiroCobranca>> getPkgTitulos() {
		return pacoteTitulos;
	}
	
	/**
	 * A group list is created the first time its key appears. The same title added twice is stored
	 * twice, since nothing checks for duplicates.
	 */
	public void addFinanceiroCobranca(final FinanceiroCobranca fin) {
		String chaveAgrupamento = getChaveAgrupamento(fin);
		Collection<FinanceiroCobranca> finList = pacoteTitulos.get(chaveAgrupamento);

		if (finList == null) {
			finList = new ArrayList<FinanceiroCobranca>();
			pacoteTitulos.put(chaveAgrupamento, finList);
		}

		finList.add(fin);
	}

	/**
	 * Titles are grouped per company and partner, for example "CODEMP:1_CODPARC:25". A null CODEMP
	 * or CODPARC makes toString throw NullPointerException.
	 */
	public String getChaveAgrupamento(final FinanceiroCobranca fin) {
		return "CODEMP:" + fin.asBigDecimal("CODEMP").toString() + "_CODPARC:" + fin.asBigDecimal("CODPARC").toString();
	}

	/**
	 * Returns null for a null key or one that does not match. A non-numeric CODPARC part makes the
	 * BigDecimal constructor throw NumberFormatException.
	 */
	public BigDecimal getCodParcFromKey(String key) throws Exception {
		if (key != null) {
			Matcher m = CHAVE_AGRUPAMENTO_PATTERN.matcher(key);
			if (m.matches()) {
				return new BigDecimal(m.group(2));
			}
		}

		return null;
	}
	
	
	public abstract void executaTarefaRegua(ResumoExecReguaCobranca resumo, EntityFacade ef) throws Exception;

	/**
	 * Any Throwable from the subclass is caught and recorded on the summary instead of
	 * propagating. finalizaExecucao runs in the finally block, so it runs on both the normal and
	 * the early error return.
	 */
	public ResumoExecReguaCobranca execute() {
		ResumoExecReguaCobranca resumo = new ResumoExecReguaCobranca();
		try {
			executaTarefaRegua(resumo, EntityFacadeFactory.getDWFFacade());
		} catch (Throwable t) {
			t.printStackTrace();
			resumo.criaMensagemErro(t);
			return resumo;
		} finally {
			resumo.finalizaExecucao(this);
		}

		return resumo;
	}

	public String i18n(String key) {
		return i18n(key, (Object[]) null);
	}
	
	public String i18n(String key, Object... params) {
		return I18nServerSideBundle.getString(key, ReguaCobrancaUtils.class, params);
	}

	/**
	 * Each placeholder occurrence is rewritten to a bare "&{LISTA_TITULOS}", but columns are read
	 * only from the first one. Example: "Hi &{LISTA_TITULOS:NUFIN,DTVENC=Due}" gives {NUFIN:
	 * dictionary label, DTVENC: "Due", __PROCESSEDMSG: "Hi &{LISTA_TITULOS}"}. With no
	 * placeholder, only __PROCESSEDMSG, holding the unchanged source, is returned.
	 */
	public Map<String,String> compileListaTitulos(String source) throws Exception {
		LinkedHashMap<String,String> values = new LinkedHashMap<>();

		StringBuffer buf = new StringBuffer();
		Matcher m = LISTA_PATTERN.matcher(source);
		boolean first=true;

		while (m.find()) {
			m.appendReplacement(buf, Matcher.quoteReplacement("&{LISTA_TITULOS}"));

			if (first) {
				// An empty or missing field list falls back to the default columns: due date, net
				// value, digitable line and title number.
				String listaCampos = StringUtils.getEmptyAsNull(m.group(1));
				if (listaCampos==null) listaCampos = "DTVENC,VLRLIQUIDO,LINHADIGITAVEL,NUFIN";

				for (String campo : listaCampos.split(",")) {
					if (campo.indexOf("=")>-1) {
						// The limit -1 keeps a trailing empty label, so "NUFIN=" maps NUFIN to "".
						// With more than one "=", text after the second one is dropped.
						String[] parts = campo.split("=", -1);
						values.put(StringUtils.getNullAsEmpty(parts[0]).trim(),StringUtils.getNullAsEmpty(parts[1]).trim());
					} else {
						String fieldName = StringUtils.getNullAsEmpty(campo).trim();
						String label = fieldName;
						// Without an explicit label, the dictionary description is used if one is
						// found, otherwise the field name itself. A repeated field keeps its first
						// position in the LinkedHashMap, but its label is overwritten by the later
						// entry.
						FieldMetadata fm = ReguaCobrancaUtils.getFieldMetadata(fieldName);
						if (fm!=null) label = fm.getDescription();

						values.put(fieldName,label);
					}
				}
			}

			first=false;
		}

		m.appendTail(buf);
		// The "__" prefix makes buildEnvironmentProcessor skip this entry when it builds columns.
		values.put("__PROCESSEDMSG", buf.toString());
		return values;
	}

	public EnvironmentProcessor buildEnvironmentProcessor(ResumoExecReguaCobranca resumo, Map<String,String> colunas, Collection<FinanceiroCobranca> financeiros) throws Exception {
		return buildEnvironmentProcessor(resumo, colunas, financeiros, false);
	}

	/**
	 * Builds the variables NOME_PARCEIRO and the other partner and company fields, QTD_TITULOS,
	 * LISTA_TITULOS and TOTAL_DEBITO from one group of titles. Keys of colunas starting with "__"
	 * are ignored. In HTML mode each title is a table row with aligned cells. Otherwise each
	 * column becomes a "label: value" line and a blank line separates titles.
	 */
	public EnvironmentProcessor buildEnvironmentProcessor(ResumoExecReguaCobranca resumo, Map<String,String> colunas, Collection<FinanceiroCobranca> financeiros, boolean isHtml) throws Exception {
		EnvironmentProcessor environment = new EnvironmentProcessor();
		environment.setUseOnlyKnowedFunctions(true);
		environment.addStaticFunctions(StringUtils.class);
		environment.addStaticFunctions(TimeUtils.class);
		environment.addStaticFunctions(PrintModelFunctions.class);

		BigDecimal totalDebito = BigDecimal.ZERO;
		StringBuffer listaTitulos = new StringBuffer();

		if(isHtml) {
			listaTitulos.append("<table style=\"border-collapse: collapse;\"> ");
			listaTitulos.append("<thead> <tr> ");

			for (String col : colunas.keySet()) {
				if (col.startsWith("__")) continue;
				String label = (String) colunas.get(col);
				listaTitulos.append("\t" + "<th style=\"padding: 8px; text-align: center; border: 1px solid #ddd; background-color: #F0F0F0; font-weight: bold;\">\n").append(label).append("</th>");
			}
			listaTitulos.append("</tr></thead>");
		}


		// The titles are copied before sorting, so the caller's collection keeps its order. Order
		// is by DTVENC, then NUMNOTA with null treated as zero, then DESDOBRAMENTO with null
		// treated as empty. DTVENC must be non-null, because it is compared directly.
		final List<FinanceiroCobranca> financeirosOrdenados = new ArrayList<>(financeiros);
		Collections.sort(financeirosOrdenados, new Comparator<FinanceiroCobranca>() {
			public int compare(FinanceiroCobranca f1, FinanceiroCobranca f2) {
				int compare = f1.asTimestamp("DTVENC").compareTo(f2.asTimestamp("DTVENC"));
				if (compare!=0) {
					return compare;
				}

				compare = BigDecimalUtil.getValueOrZero(f1.asBigDecimal("NUMNOTA")).compareTo(BigDecimalUtil.getValueOrZero(f2.asBigDecimal("NUMNOTA")));
				if (compare!=0) {
					return compare;
				}

				return StringUtils.getNullAsEmpty(f1.asString("DESDOBRAMENTO")).compareTo(StringUtils.getNullAsEmpty(f2.asString("DESDOBRAMENTO")));
			}
		});

		int qdtTitulos = 0;
		for (FinanceiroCobranca fin : financeirosOrdenados) {
			// Titles that the summary marks as failed are left out of the list, the count and the
			// total.
			if (resumo.isFalha(fin.asBigDecimal("NUFIN"))) continue;

			// Partner and company variables come from the first title that is not skipped. They
			// are correct for the whole group because all its titles share CODEMP and CODPARC. If
			// every title is skipped, these variables are never set.
			if (qdtTitulos == 0) {
				environment.putVariable("NOME_PARCEIRO", fin.asString("Parceiro.NOMEPARC"));
				environment.putVariable("CPFCNPJ_PARCEIRO", StringUtils.formataCgcCpf(fin.asString("Parceiro.CGC_CPF")));
				environment.putVariable("NOME_EMPRESA", fin.asString("Empresa.NOMEFANTASIA"));
				environment.putVariable("EMAIL_EMPRESA", fin.asString("Empresa.EMAIL"));
				environment.putVariable("CNPJ_EMPRESA", StringUtils.formataCgcCpf(fin.asString("Empresa.CGC")));
				environment.putVariable("RAZAO_SOCIAL_EMPRESA", fin.asString("Empresa.RAZAOSOCIAL"));
				environment.putVariable("LINHA_DIGITAVEL", fin.asString("LINHADIGITAVEL"));
			}

			// A null VLRLIQUIDO counts as zero. Example: two titles of 100.00 and 50.00 give
			// TOTAL_DEBITO 150.00 and QTD_TITULOS 2.
			totalDebito = totalDebito.add(BigDecimalUtil.getValueOrZero(fin.asBigDecimal("VLRLIQUIDO")));

			if(isHtml) listaTitulos.append("<tbody> <tr>");

			for (String col : colunas.keySet()) {
				if (col.startsWith("__")) continue;

				if(isHtml) {
					listaTitulos.append("\t" + "<td style=\"padding: 8px; text-align: ").append(fin.getColumnAlignment(col)).append("; border: 1px solid #ddd;\">\n").append(fin.getFormatedValue(col)).append("</td>");
				}else {
					listaTitulos.append(colunas.get(col)).append(": ").append(fin.getFormatedValue(col)).append("\n");

				}
			}

			if(isHtml) {
				listaTitulos.append("</tr>");
			}else{
				listaTitulos.append("\n");
			}

			qdtTitulos++;
		}

		if (isHtml) {
			listaTitulos.append("</tbody> </table>");
		}

		environment.putVariable("QTD_TITULOS", qdtTitulos);
		environment.putVariable("LISTA_TITULOS", listaTitulos.toString());
		environment.putVariable("TOTAL_DEBITO", totalDebito);

		return environment;
	}

	
	public String textPlainProcessor(String texto, EnvironmentProcessor enviroment) throws Exception {
		// A fixed header line is prepended to the text before it is parsed. The rendered document
		// comes from running the processor with the given environment.
		return TextPlainProcessor.newInstance( new InputSource( new StringReader( " *** SIADE *** \n" + texto ) ) ).run( enviroment ).getDocument();
	}
	
	
	/**
	 * Penalty type, stored as the code "P" for a percentage or "V" for a value.
	 */
	public static enum TipoMulta {
		PERCENTUAL("P"),
		VALOR("V");
		
		private String text;
		TipoMulta( String t ) {
			this.text = t;
		}
		
		public String getText() {
			return this.text;
		}
		
		/**
		 * The match is exact and case-sensitive. A null or unknown code returns null rather than
		 * throwing.
		 */
		public static TipoMulta fromString( String s ) {
			if ( s != null ) {
				for ( TipoMulta t : TipoMulta.values() ) {
					if ( t.text.equals( s ) )
						return t;
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Loads the partner's active contacts and puts each one into exactly one bucket. A
	 * billing-responsible contact goes to the first bucket even if it also receives slips by
	 * email, a slip-by-email contact goes to the second, and all others go to the third. Only the
	 * highest-priority bucket that has contacts is returned. For example, a billing-responsible
	 * contact and a slip-receiving contact give a list with just the first one. With no active
	 * contacts, null is returned.
	 */
	public static Collection<ContatoParceiro> getContatoParceiro(JdbcWrapper jdbc, BigDecimal codParc ) throws Exception {
		Collection<ContatoParceiro> contatosParceiro = null;
		ResultSet rs = null;
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT ");
			sql.appendSql("   CODCONTATO, ");
			sql.appendSql("   RESPCOBRANCA, ");
			sql.appendSql("   RECEBEBOLETOEMAIL, ");
			sql.appendSql("   EMAIL, ");
			sql.appendSql("   CELULAR ");
			sql.appendSql(" FROM ");
			sql.appendSql("   TGFCTT ");
			sql.appendSql(" WHERE ");
			sql.appendSql("   CODPARC = :CODPARC ");
			sql.appendSql("   AND ATIVO = 'S' ");
			
			sql.setNamedParameter("CODPARC", codParc );
			
			rs = sql.executeQuery();
			
			Map<String, Collection<ContatoParceiro>> contatosAux = new HashMap<String, Collection<ContatoParceiro> >();
			while ( rs.next() ) {
				ContatoParceiro contatoParceiro = new ContatoParceiro();
				contatoParceiro.codContato = rs.getBigDecimal("CODCONTATO");
				contatoParceiro.celular = rs.getString("CELULAR");
				contatoParceiro.email = rs.getString("EMAIL");
				contatoParceiro.responsavelCobranca = StringUtils.toBoolean( rs.getString("RESPCOBRANCA") ); 
				contatoParceiro.recebeBoletoEmail = StringUtils.toBoolean( rs.getString("RECEBEBOLETOEMAIL") );
				
				if ( contatoParceiro.responsavelCobranca ) {
					Collection<ContatoParceiro> contatosRespCobranca = contatosAux.get("RESPCOBRANCA");
					if ( contatosRespCobranca == null ) {
						contatosRespCobranca = new ArrayList<ContatoParceiro>();
						contatosAux.put("RESPCOBRANCA", contatosRespCobranca);
					}
					contatosRespCobranca.add(contatoParceiro);
					
				} else if ( contatoParceiro.recebeBoletoEmail ) {
					Collection<ContatoParceiro> contatosReceBoleto = contatosAux.get("RECEBEBOLETOEMAIL");
					if ( contatosReceBoleto == null ) {
						contatosReceBoleto = new ArrayList<ContatoParceiro>();
						contatosAux.put("RECEBEBOLETOEMAIL", contatosReceBoleto);
					}
					contatosReceBoleto.add(contatoParceiro);
					
				} else {
					Collection<ContatoParceiro> contatos = contatosAux.get("CONTATO");
					if ( contatos == null ) {
						contatos = new ArrayList<ContatoParceiro>();
						contatosAux.put("CONTATO", contatos);
					}
					contatos.add(contatoParceiro);
				}
			}
			
			if  ( contatosAux.containsKey("RESPCOBRANCA") && !contatosAux.get("RESPCOBRANCA").isEmpty() )
				contatosParceiro = contatosAux.get("RESPCOBRANCA");
			else if ( contatosAux.containsKey("RECEBEBOLETOEMAIL") && !contatosAux.get("RECEBEBOLETOEMAIL").isEmpty() )
				contatosParceiro = contatosAux.get("RECEBEBOLETOEMAIL");
			else if ( contatosAux.containsKey("CONTATO") && !contatosAux.get("CONTATO").isEmpty() )
				contatosParceiro = contatosAux.get("CONTATO");
			
		} finally {
			// The result set and the statement resources are released whether the query succeeds
			// or throws.
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}	
		
		return contatosParceiro;
	}

	public boolean isExecDiasUteis() {
		return execDiasUteis;
	}

	public void setExecDiasUteis(boolean execDiasUteis) {
		this.execDiasUteis = execDiasUteis;
	}
}
