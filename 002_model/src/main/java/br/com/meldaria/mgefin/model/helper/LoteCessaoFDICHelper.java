/*
 * Builds, saves and undoes batches that assign instalment receivables to an FDIC partner.
 * montarLoteCessao selects withdrawals (saques) due in a date range and fits a monthly rate to
 * each one from its amount, instalment count and instalment value. It then discounts every
 * instalment by business days and returns an XML tree with summary rows, a per-due-day detail grid
 * carrying an MD5 of change stamps, and a payment flow. salvarCessao reads the request back from
 * ConfiguracaoCessao, creates the header and items, the quota and especie receivables with their
 * apportionment, stamps the assigned titles, and then creates the payables. idLoteFdic and the
 * three maps are instance state filled by earlier steps and read by later ones, so the call order
 * inside each public method matters.
 */
package br.com.meldaria.mgefin.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.resources.QueryLoader;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.ParameterUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

/**
 * The three maps are filled during montarLoteCessao and are never cleared, so a second build on
 * the same instance merges its days, saques and payment totals into the first one's.
 */
public class LoteCessaoFDICHelper {

	/**
	 * Every entity lookup, insert, update and removal in this class goes through this facade,
	 * which the constructor takes from EntityFacadeFactory.
	 */
	private EntityFacade dwfFacade;
	
	/**
	 * Captured once at construction and written as CODUSU on new financial and apportionment
	 * records, and as CODUSURESP on the lot header.
	 */
	private BigDecimal codUsuLogado;

	/**
	 * Parsed request parameters. Every public operation reads from it, and the constructor keeps
	 * no other input.
	 */
	private ConfiguracaoCessao configCessao;
	
	/**
	 * Day-only format. It keys the business-day and payment-flow caches, so two due times on the
	 * same day share one entry. SimpleDateFormat is not thread-safe, and these formats are per
	 * instance.
	 */
	private SimpleDateFormat sdfData = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Second-precision format used for date cells and for the MD5 input, so changes within the
	 * same second do not alter the hash.
	 */
	private SimpleDateFormat sdfDataHora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	/**
	 * Each entry holds the output element name, a label, a type code (I, S, D or F) and the
	 * result-set column to read. List order, not the C number, is the element order inside each
	 * row, which is why C11 comes before C10 and C8/C9 come last.
	 */
	public static final Collection<FieldMetadata> CAMPOS_CESSAO; 
	 
	static {
		CAMPOS_CESSAO = new ArrayList<FieldMetadata>();
		CAMPOS_CESSAO.add(new FieldMetadata("C1", "Cód. Parceiro", "I", "CODPARC"));
		CAMPOS_CESSAO.add(new FieldMetadata("C2", "Nome Parceiro", "S", "NOMEPARC"));
		CAMPOS_CESSAO.add(new FieldMetadata("C3", "CPF", "S", "CGC_CPF"));
		CAMPOS_CESSAO.add(new FieldMetadata("C4", "Cód. Parceiro Matriz", "I", "CODPARCMATRIZ"));
		CAMPOS_CESSAO.add(new FieldMetadata("C5", "Nome Parceiro Matriz", "S", "NOMEPARCMATRIZ"));
		CAMPOS_CESSAO.add(new FieldMetadata("C6", "Dt.Saque", "D", "DTSAQUE"));
		CAMPOS_CESSAO.add(new FieldMetadata("C7", "Cód.Saque", "I", "CODSAQUE"));
		CAMPOS_CESSAO.add(new FieldMetadata("C11", "Saque", "F", "VLRSAQUE"));
		CAMPOS_CESSAO.add(new FieldMetadata("C10", "Vlr.Parcela Saque", "F", "VLRPARCELA"));
		CAMPOS_CESSAO.add(new FieldMetadata("C12", "FV Original", "F", "VLRFV"));
		CAMPOS_CESSAO.add(new FieldMetadata("C13", "PV(Vlr.Cessão)", "F", "TOTCESSAO"));
		CAMPOS_CESSAO.add(new FieldMetadata("C14", "Taxa Evolução", "F", "TXEFETIVA"));
		CAMPOS_CESSAO.add(new FieldMetadata("C8", "Qtde.Parc.Cedíveis", "I", "QTDPARCCEDIVEIS"));
		CAMPOS_CESSAO.add(new FieldMetadata("C9", "Qtde.Tot.Parcelas", "I", "QTDTOTALPARCELAS"));
	}
	
	/**
	 * Written to RECDESP: 1 marks the quota and especie receivables and -1 marks the payments to
	 * the FDIC.
	 */
	private static final BigDecimal RECEITA = BigDecimal.ONE;
	private static final BigDecimal DESPESA = BigDecimal.ONE.negate();
	/**
	 * Business days per year. It is a double so that diasUteis / DIAS_UTEIS_ANUAL in
	 * calculaValorTotalCessao stays fractional instead of truncating to 0.
	 */
	private static final double DIAS_UTEIS_ANUAL = 252d;

	/**
	 * Key of the header created by inserirCabecalhoLoteFdic. It must be set before the items,
	 * receivables, title stamps and payments are written, because all of them copy it.
	 */
	private BigDecimal idLoteFdic;
	private boolean loteCessaoDesfeito = true;
	/**
	 * Cache from a dd/MM/yyyy due day to business days after the closing date. It is shared across
	 * saques because every lookup uses the same closing date and city.
	 */
	private Map<String, BigDecimal> mapDiasUteis = null;
	/**
	 * Saque code to its discounted instalments, filled by calculaValorTotalCessao and read by
	 * montaDetalhesSaque. Being a TreeMap, it makes detail rows come out in ascending code order.
	 */
	private Map<BigDecimal, Collection<CessaoFdic>> mapSaques = null;
	/**
	 * Due day to the sum of undiscounted instalment values due that day. Every saque adds to it,
	 * and montaFluxoPgto turns it into the payment flow.
	 */
	private Map<String, BigDecimal> mapFluxoPagamento = null;
	/**
	 * One digest serves every hash. digest() resets it after each call, so consecutive getMD5Check
	 * calls do not affect each other.
	 */
	private MessageDigest md5;
	/**
	 * Company loaded at the start of montarLoteCessao. Its CODCID picks the holiday calendar for
	 * business-day counts, so it must be loaded before calculaValorTotalCessao runs.
	 */
	private DynamicVO empVO = null;
	/**
	 * Optional user filter compiled against Financeiro. It stays null unless the request carried
	 * an expression, parameters and an alias.
	 */
	private EntityDAO.CompiledCriteria compiledFilter = null;

	/**
	 * Fails at construction if the MD5 algorithm is unavailable or there is no current
	 * authenticated user. The caches use String keys in dd/MM/yyyy form, which sort by day of
	 * month rather than by date, hence the later re-keying by Timestamp.
	 */
	public LoteCessaoFDICHelper(ConfiguracaoCessao configCessao) throws Exception {
		this.configCessao = configCessao;
		md5 = MessageDigest.getInstance("MD5");
		dwfFacade = EntityFacadeFactory.getDWFFacade();
		codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		mapDiasUteis = new TreeMap<String, BigDecimal>();
		mapSaques = new TreeMap<BigDecimal, Collection<CessaoFdic>>();
		mapFluxoPagamento = new TreeMap<String, BigDecimal>();
	}
 
	/**
	 * For each lot id, in collection order, it refuses when any title is settled, deletes the
	 * generated financial records, detaches the assigned titles, and deletes the items and then
	 * the header. The exception for a settled title stops the loop, and lots earlier in the
	 * collection have already been processed in this session by then.
	 */
	public void desfazerLoteCessao() throws Exception {
		JdbcWrapper jdbc = null;
		PersistentLocalEntity persistentLoteFdic = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			// The property stays TRUE in the Jape session only while the deletions and updates
			// run. The finally block sets it back to FALSE so that later work in the same session
			// does not see it.
			JapeSession.putProperty("br.com.meldaria.desfaz.lote.fdic", Boolean.TRUE);

			NativeSql sqlFinBaixado = new NativeSql(jdbc);
			sqlFinBaixado.loadSql(QueryLoader.class, "LoteCessaoFDICHelper_queFinBaixado.sql");
			
			NativeSql sqlReceitasProvisao = new NativeSql(jdbc);
			// Statement reuse pays off here because this query runs once per lot with only
			// IDLOTEFDIC changed.
			sqlReceitasProvisao.setReuseStatements(true);
			sqlReceitasProvisao.loadSql(QueryLoader.class, "LoteCessaoFDICHelper_queReceitasProvisao.sql");

			// configCessao.lotes is only filled when the request has a lotes element, so this
			// method depends on that element being sent.
			for (Iterator iterator = configCessao.lotes.iterator(); iterator.hasNext();) {
				BigDecimal loteFDIC = (BigDecimal) iterator.next();
				// Checked before anything is removed for this lot, so a lot with a settled title
				// is left untouched.
				if(temFinanceiroBaixado(sqlFinBaixado, loteFDIC)) {
					throw new Exception("O lote de cessão [ " + loteFDIC + " ] tem um ou mais título baixado não pode ser desfeito!\n"
							+ "Favor selecionar os lotes novamente para desfazer!");
				}
				
				
				// Removes the lot's financial records that have no saque code. inserirFinanceiro
				// sets no AD_CODSAQUE, so these are the quota, especie and payment records, while
				// the assigned titles keep their rows.
				FinderWrapper itensFinanceirosLoteFinder = new FinderWrapper("Financeiro", "this.IDLOTEFDIC = ? AND TGFFIN.AD_CODSAQUE IS NULL");
				itensFinanceirosLoteFinder.setMaxResults(-1);
				itensFinanceirosLoteFinder.setFinderArguments(new Object[] { loteFDIC });
				dwfFacade.removeByCriteria(itensFinanceirosLoteFinder);
				
				// Titles returned by this query are detached rather than deleted. Zeroing
				// VLRCESSAO and clearing IDLOTEFDIC reverses what atualizarFinanceirosCedidos
				// wrote.
				sqlReceitasProvisao.setNamedParameter("IDLOTEFDIC", loteFDIC);
				ResultSet rsReceitasProvisao = sqlReceitasProvisao.executeQuery();
				while(rsReceitasProvisao.next()) {
					persistentLoteFdic = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { rsReceitasProvisao.getBigDecimal("NUFIN")});
					DynamicVO persistRecProvisaoVO = (DynamicVO) persistentLoteFdic.getValueObject();
					persistRecProvisaoVO.setProperty("VLRCESSAO", BigDecimalUtil.ZERO_VALUE);
					persistRecProvisaoVO.setProperty("IDLOTEFDIC", null);
					persistentLoteFdic.setValueObject((EntityVO) persistRecProvisaoVO);
				}
				// Closed for each lot because the reused statement is executed again for the next
				// lot.
				rsReceitasProvisao.close();
				
				
				// Items are removed before the header, so the header is deleted only after
				// everything else carrying its IDLOTEFDIC.
				FinderWrapper itensLoteFinder = new FinderWrapper("ItemLoteFDIC", "this.IDLOTEFDIC = ?");
				itensLoteFinder.setMaxResults(-1);
				itensLoteFinder.setFinderArguments(new Object[] { loteFDIC });
				dwfFacade.removeByCriteria(itensLoteFinder);

				FinderWrapper lotesFinder = new FinderWrapper("LoteFDIC", "this.IDLOTEFDIC = ?");
				lotesFinder.setMaxResults(-1);
				lotesFinder.setFinderArguments(new Object[] { loteFDIC });
				dwfFacade.removeByCriteria(lotesFinder);
			}
		} finally {
			JapeSession.putProperty("br.com.meldaria.desfaz.lote.fdic", Boolean.FALSE);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public boolean isLoteCessaoDefeito() {
		return loteCessaoDesfeito;
	}
	
	/**
	 * Returns true as soon as the query yields one row for the lot. The finally block closes the
	 * result set on both return paths.
	 */
	private Boolean temFinanceiroBaixado(NativeSql sqlFinBaixado, BigDecimal loteFDIC) throws Exception {
		sqlFinBaixado.setNamedParameter("IDLOTEFDIC", loteFDIC);
		ResultSet rsSqlFinBaixado = sqlFinBaixado.executeQuery();
		try {
			if(rsSqlFinBaixado.next()) {
				return true;
			}
			return false;
		} finally {
			rsSqlFinBaixado.close();
		}
	}
	
	/**
	 * Column description for the payment-flow grid: C1 is the payment day as a date and C2 the
	 * total as a float, matching the two cells montaFluxoPgto writes per row.
	 */
	private Element buildMetadataFluxo() {
		Element metadataFluxo = new Element("metadata");
		
		Element fieldFluxo = new Element("field");
		fieldFluxo.setAttribute("n", "C1");
		fieldFluxo.setAttribute("t", "D");
		fieldFluxo.setAttribute("d", "Dt.Pagamento");
		metadataFluxo.addContent(fieldFluxo);
		
		fieldFluxo = new Element("field");
		fieldFluxo.setAttribute("n", "C2");
		fieldFluxo.setAttribute("t", "F");
		fieldFluxo.setAttribute("d", "Tot.Pagamento");
		metadataFluxo.addContent(fieldFluxo);
		
		return metadataFluxo;
	}
	
	/**
	 * Order is fixed: the header first so idLoteFdic exists, then the quota and especie
	 * receivables, then the title stamps with their MD5 check, and the payables last. An MD5
	 * mismatch throws after the header, items and receivables were created, and no payables are
	 * then created.
	 */
	public void salvarCessao() throws Exception{
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			// The property is set to "false" only for the inserts below and is removed in finally,
			// whether or not they succeed.
			JapeSessionContext.putProperty("calcular.outros.impostos", "false");

			inserirLoteFdic();

			inserirReceitaQuota();

			inserirReceitaEspecie();

			atualizarFinanceirosCedidos(jdbc);
			
			inserirPagamentosAoFdic();
		} finally {
			JapeSessionContext.removeProperty("calcular.outros.impostos");
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Creates the header, then one ItemLoteFDIC per child of the itenslote element. Attribute cd
	 * maps to CODSAQUE, vp to VLRPARCELA, vf to VLROPERACAO, vs to VLRSAQUE, tc to VLRCESSAO and
	 * te to TAXAEFETIVA.
	 */
	private void inserirLoteFdic() throws Exception {
		idLoteFdic = inserirCabecalhoLoteFdic();
		for(Iterator<Element> ite = configCessao.itensloteElem.getChildren().iterator(); ite.hasNext();) {
			Element itemLoteElem = ite.next();
			DynamicVO newItemLoteFdicVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemLoteFDIC");
			// The key and references of the default instance are cleared so that none of them is
			// carried into the insert.
			newItemLoteFdicVO.setPrimaryKey(null);
			newItemLoteFdicVO.clearReferences();
			newItemLoteFdicVO.setProperty("IDLOTEFDIC", idLoteFdic);
			newItemLoteFdicVO.setProperty("CODSAQUE", XMLUtils.getAttributeAsBigDecimal(itemLoteElem, "cd"));
			newItemLoteFdicVO.setProperty("VLRPARCELA", XMLUtils.getAttributeAsBigDecimal(itemLoteElem, "vp"));
			newItemLoteFdicVO.setProperty("VLROPERACAO", XMLUtils.getAttributeAsBigDecimal(itemLoteElem, "vf"));
			newItemLoteFdicVO.setProperty("VLRSAQUE", XMLUtils.getAttributeAsBigDecimal(itemLoteElem, "vs"));
			newItemLoteFdicVO.setProperty("VLRCESSAO", XMLUtils.getAttributeAsBigDecimal(itemLoteElem, "tc"));
			newItemLoteFdicVO.setProperty("TAXAEFETIVA", XMLUtils.getAttributeAsBigDecimal(itemLoteElem, "te"));
			dwfFacade.createEntity("ItemLoteFDIC", (EntityVO) newItemLoteFdicVO);
		}
	}
	
	/**
	 * For each saque element, each item's dt and v locate the title with that saque code and due
	 * date, and only the first matching row is used. That title is stamped with the lot id and
	 * assigned value. The DTALTER values are then hashed and compared with the da attribute, which
	 * montaDetalhesSaque produced as C4 when the lot was built.
	 */
	private void atualizarFinanceirosCedidos(JdbcWrapper jdbc) throws Exception {
		NativeSql sqlSaqueVencto = new NativeSql(jdbc);
		sqlSaqueVencto.setReuseStatements(true);
		sqlSaqueVencto.loadSql(QueryLoader.class, "LoteCessaoFDICHelper_queSaqueVencto.sql");
		for(Iterator<Element> ite = configCessao.saquesElem.getChildren().iterator(); ite.hasNext();) {
			Element saquesElem = ite.next();
			PersistentLocalEntity persistentFinanceiro = null;
			BigDecimal codSaque = XMLUtils.getAttributeAsBigDecimal(saquesElem, "cd");
			sqlSaqueVencto.setNamedParameter("AD_CODSAQUE", codSaque);
			// Keyed by NUFIN in a TreeMap, as in montaDetalhesSaque, so the hash input order
			// depends on title numbers and not on the order of the XML items.
			Map<BigDecimal, Timestamp> datas= new TreeMap<BigDecimal, Timestamp>();
			for(Iterator<Element> ite2 = saquesElem.getChildren("item").iterator(); ite2.hasNext();) {
				Element itemSaqueElem = ite2.next();
				Timestamp dtVencto = XMLUtils.getAttributeAsTimestamp(itemSaqueElem, "dt");
				BigDecimal vlrCessao = XMLUtils.getAttributeAsBigDecimal(itemSaqueElem, "v");

				sqlSaqueVencto.setNamedParameter("DTVENC", dtVencto);
				ResultSet rsSaqueVencto = sqlSaqueVencto.executeQuery();

				if(rsSaqueVencto.next()) {
					// DTALTER comes from the query row read before this update, so it is the stamp
					// that existed when the lot was built, not the one this write may produce.
					persistentFinanceiro = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { rsSaqueVencto.getBigDecimal("NUFIN")});
					DynamicVO finVO = (DynamicVO) persistentFinanceiro.getValueObject();
					datas.put(finVO.asBigDecimal("NUFIN"), rsSaqueVencto.getTimestamp("DTALTER"));
					finVO.setProperty("IDLOTEFDIC", idLoteFdic);
					finVO.setProperty("VLRCESSAO", vlrCessao);
					persistentFinanceiro.setValueObject((EntityVO) finVO);
				} 
				rsSaqueVencto.close();
			} 
			String dtalterAnt = XMLUtils.getAttributeAsString(saquesElem,"da");
			String dtalterAtual = getMD5Check(datas);
			// Both sides are trimmed before comparing. The da attribute must be present on every
			// saque element.
			if(!dtalterAnt.trim().equals(dtalterAtual.trim())){
				throw new Exception("Existe(m) título(s) do saque [ " + codSaque + " ] que foi(ram) alterado(s). "
						+ "Refaça o processo de geração do lote!");
			}
		}
	}

	// Hash das datas de alteração, usado para detectar títulos alterados entre a montagem e a gravação do lote
	private String getMD5Check(Map<BigDecimal, Timestamp> m) {
		StringBuffer buf = new StringBuffer();
		// Timestamps are taken in ascending NUFIN order, each formatted as dd/MM/yyyy HH:mm:ss and
		// followed by a space. The hex string of that text's MD5 is the check value. An empty map
		// still yields a digest.
		for (Iterator it = m.values().iterator();it.hasNext();) {
			Timestamp time = (Timestamp)it.next();
			buf.append(sdfDataHora.format(time)+" ");
		}
		return StringUtils.toHexString(md5.digest(buf.toString().getBytes()));
	}

	/**
	 * Creates one payable (RECDESP -1, RATEADO N) for each pagto child, using its v as the amount
	 * and its dt as the due date. All payables go to the FDIC partner through the configured
	 * payment bank account.
	 */
	private void inserirPagamentosAoFdic() throws Exception {
		for(Iterator<Element> ite = configCessao.pagtosElem.getChildren().iterator(); ite.hasNext();) {
			Element pagtoElem = ite.next();
			BigDecimal vlrPagto = XMLUtils.getAttributeAsBigDecimal(pagtoElem, "v");
			Timestamp dtPagto = XMLUtils.getAttributeAsTimestamp(pagtoElem, "dt");
			FinanceiroFdic pagFdic = new FinanceiroFdic();
			
			DynamicVO contaBancariaPagar = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", 
					configCessao.configConfirmaLote.pqsContaBancariaPagar);
			
			pagFdic.codBco = contaBancariaPagar.asBigDecimal("CODBCO");
			pagFdic.codCtaBcoInt = configCessao.configConfirmaLote.pqsContaBancariaPagar;
			pagFdic.codCenCus = configCessao.configPFdic.pqsCentroResultadoPFdic;
			pagFdic.codTipTit = configCessao.configPFdic.pqsTipTituloPFdic;
			pagFdic.codNat = configCessao.configPFdic.pqsNaturezaPFdic;
			pagFdic.codProj = configCessao.configPFdic.pqsProjetoPFdic;
			pagFdic.recDesp = DESPESA;
			pagFdic.codParc = configCessao.configConfirmaLote.pqsParceiroFDIC;
			pagFdic.vlrDesdob = vlrPagto;
			pagFdic.rateado = "N";
			pagFdic.dtVenc = dtPagto;
			pagFdic.idLoteFdic = idLoteFdic;
			pagFdic.codEmp = configCessao.empresa;
			pagFdic.codTipoPer = configCessao.configPFdic.pqsOperacaoPFdic;

			inserirFinanceiro(dwfFacade, pagFdic);
		}
	}

	private void inserirReceitaEspecie() throws Exception {
		// vlrEspecie defaults to zero when absent, so a zero or negative amount skips this method
		// entirely: no receivable and no apportionment lines.
		if(configCessao.configConfirmaLote.vlrEspecie.doubleValue() > 0) {
			FinanceiroFdic recFdicEspecie = new FinanceiroFdic();
			DynamicVO contaBancariaEspecie = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", 
					configCessao.configConfirmaLote.pqsContaBancariaEspecie);
			
			recFdicEspecie.codBco = contaBancariaEspecie.asBigDecimal("CODBCO");
			recFdicEspecie.codCtaBcoInt = configCessao.configConfirmaLote.pqsContaBancariaEspecie;
			recFdicEspecie.codCenCus = configCessao.configEspecie.pqsCentroResultadoEspecie;
			recFdicEspecie.codTipTit = configCessao.configEspecie.pqsTipTituloEspecie;
			recFdicEspecie.codNat = configCessao.configEspecie.pqsNatPrincipalEspecie;
			recFdicEspecie.codProj = configCessao.configEspecie.pqsProjetoEspecie;
			recFdicEspecie.recDesp = RECEITA;
			recFdicEspecie.codParc = configCessao.configConfirmaLote.pqsParceiroFDIC;
			recFdicEspecie.vlrDesdob = configCessao.configConfirmaLote.vlrEspecie;
			recFdicEspecie.rateado = "S";
			recFdicEspecie.dtVenc = configCessao.configConfirmaLote.dtVencEspecie;
			recFdicEspecie.idLoteFdic = idLoteFdic;
			recFdicEspecie.codEmp = configCessao.empresa;
			recFdicEspecie.codTipoPer = configCessao.configEspecie.pqsOperacaoEspecie;

			// The NUFIN returned by the insert links both apportionment lines below to this
			// receivable.
			BigDecimal nufinEspecie = inserirFinanceiro(dwfFacade, recFdicEspecie);

			RateioFdic ratFdicEspeciePrinc = new RateioFdic();
			ratFdicEspeciePrinc.codCenCus = configCessao.configEspecie.pqsCentroResultadoEspecie;
			ratFdicEspeciePrinc.codNat = configCessao.configEspecie.pqsNatPrincipalEspecie;
			ratFdicEspeciePrinc.codProj = configCessao.configEspecie.pqsProjetoEspecie;
			ratFdicEspeciePrinc.nufin = nufinEspecie;
			ratFdicEspeciePrinc.origem = "F";
			ratFdicEspeciePrinc.percRateio = BigDecimalUtil.CEM_VALUE;
			inserirRateio(dwfFacade, ratFdicEspeciePrinc);

			RateioFdic ratFdicEspecieEncargo = new RateioFdic();
			ratFdicEspecieEncargo.codCenCus = configCessao.configEspecie.pqsCentroResultadoEspecie;
			ratFdicEspecieEncargo.codNat = configCessao.configEspecie.pqsNatEncargosEspecie;
			ratFdicEspecieEncargo.codProj = configCessao.configEspecie.pqsProjetoEspecie;
			ratFdicEspecieEncargo.nufin = nufinEspecie;
			ratFdicEspecieEncargo.origem = "F";
			// The encargo share is (especie - futuro) / futuro, kept as a percentage rounded to 6
			// places. Example: 1050 against 1000 gives 5. The principal line carries 100.
			double percRateio = (configCessao.configConfirmaLote.vlrEspecie.doubleValue() - configCessao.configConfirmaLote.vlrFuturo.doubleValue())
					/ configCessao.configConfirmaLote.vlrFuturo.doubleValue() * 100d;
			// The percentage is negative when especie is below the future value. For example, 990
			// against 1000 gives -1.
			ratFdicEspecieEncargo.percRateio = BigDecimalUtil.getRounded(percRateio, 6);
			inserirRateio(dwfFacade, ratFdicEspecieEncargo);
		}
	}

	private void inserirReceitaQuota() throws Exception {
		// vlrQuota defaults to zero when absent, so zero or less creates nothing. The body mirrors
		// inserirReceitaEspecie, using the quota settings and bank account.
		if(configCessao.configConfirmaLote.vlrQuota.doubleValue() > 0) {
			FinanceiroFdic recFdicQuotas = new FinanceiroFdic();
			DynamicVO contaBancariaQuota = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", 
					configCessao.configConfirmaLote.pqsContaBancariaQuota);
			
			recFdicQuotas.codBco = contaBancariaQuota.asBigDecimal("CODBCO");
			recFdicQuotas.codCtaBcoInt = configCessao.configConfirmaLote.pqsContaBancariaQuota;
			recFdicQuotas.codCenCus = configCessao.configQuota.pqsCentroResultadoQuota;
			recFdicQuotas.codTipTit = configCessao.configQuota.pqsTipTituloQuota;
			recFdicQuotas.codNat = configCessao.configQuota.pqsNatPrincipalQuota;
			recFdicQuotas.codProj = configCessao.configQuota.pqsProjetoQuota;
			recFdicQuotas.recDesp = RECEITA;
			recFdicQuotas.codParc = configCessao.configConfirmaLote.pqsParceiroFDIC;
			recFdicQuotas.vlrDesdob = configCessao.configConfirmaLote.vlrQuota;
			recFdicQuotas.rateado = "S";
			recFdicQuotas.dtVenc = configCessao.configConfirmaLote.dtVencQuota;
			recFdicQuotas.idLoteFdic = idLoteFdic;
			recFdicQuotas.codEmp = configCessao.empresa;
			recFdicQuotas.codTipoPer = configCessao.configQuota.pqsOperacaoQuota;

			// The new receivable's NUFIN ties the principal and encargo lines to it.
			BigDecimal nufinQuotas = inserirFinanceiro(dwfFacade, recFdicQuotas);

			RateioFdic ratFdicQuotasPrinc = new RateioFdic();
			ratFdicQuotasPrinc.codCenCus = configCessao.configQuota.pqsCentroResultadoQuota;
			ratFdicQuotasPrinc.codNat = configCessao.configQuota.pqsNatPrincipalQuota;
			ratFdicQuotasPrinc.codProj = configCessao.configQuota.pqsProjetoQuota;
			ratFdicQuotasPrinc.nufin = nufinQuotas;
			ratFdicQuotasPrinc.origem = "F";
			ratFdicQuotasPrinc.percRateio = BigDecimalUtil.CEM_VALUE;
			inserirRateio(dwfFacade, ratFdicQuotasPrinc);

			RateioFdic ratFdicQuotasEncargo = new RateioFdic();
			ratFdicQuotasEncargo.codCenCus = configCessao.configQuota.pqsCentroResultadoQuota;
			ratFdicQuotasEncargo.codNat = configCessao.configQuota.pqsNatEncargosQuota;
			ratFdicQuotasEncargo.codProj = configCessao.configQuota.pqsProjetoQuota;
			ratFdicQuotasEncargo.nufin = nufinQuotas;
			ratFdicQuotasEncargo.origem = "F";
			// Example: a quota of 1020 against a future value of 1000 gives 2.
			double percRateio = (configCessao.configConfirmaLote.vlrQuota.doubleValue() - configCessao.configConfirmaLote.vlrFuturo.doubleValue())
					/ configCessao.configConfirmaLote.vlrFuturo.doubleValue() * 100d;
			// Rounded to 6 places. For example, 980 against 1000 gives -2, and the principal line
			// still carries 100.
			ratFdicQuotasEncargo.percRateio = BigDecimalUtil.getRounded(percRateio, 6);
			inserirRateio(dwfFacade, ratFdicQuotasEncargo);
		}
	}

	/**
	 * Inserts the LoteFDIC header and returns its key as read back from the persisted value
	 * object, because IDLOTEFDIC is sent as null. TOTALAQUISICAO is quota plus especie; for
	 * example, 1020 and 1050 give 2070. TAXAEFETIVA starts at zero.
	 */
	private BigDecimal inserirCabecalhoLoteFdic() throws Exception {
		PersistentLocalEntity persistentLoteFdic = null;
		DynamicVO newLoteFdicVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LoteFDIC");
		newLoteFdicVO.setPrimaryKey(null);
		newLoteFdicVO.clearReferences();
		newLoteFdicVO.setProperty("IDLOTEFDIC", null);
		newLoteFdicVO.setProperty("NROCESSAOFDIC", configCessao.configConfirmaLote.nroCessaoFdic);
		newLoteFdicVO.setProperty("TOTALAQUISICAO", configCessao.configConfirmaLote.vlrQuota.add(configCessao.configConfirmaLote.vlrEspecie));
		newLoteFdicVO.setProperty("TOTALQUOTAS", configCessao.configConfirmaLote.vlrQuota);
		newLoteFdicVO.setProperty("TOTALESPECIE", configCessao.configConfirmaLote.vlrEspecie);
		newLoteFdicVO.setProperty("TOTALFACE", configCessao.configConfirmaLote.vlrFuturo);
		newLoteFdicVO.setProperty("TAXAEFETIVA", BigDecimal.ZERO);
		newLoteFdicVO.setProperty("DTFECHAMENTO", configCessao.dtFechamento);
		newLoteFdicVO.setProperty("DHALTER", new Timestamp(TimeUtils.getToday()));
		newLoteFdicVO.setProperty("CODUSURESP", codUsuLogado);
		newLoteFdicVO.setProperty("CODPARC", configCessao.configConfirmaLote.pqsParceiroFDIC);
		persistentLoteFdic = dwfFacade.createEntity("LoteFDIC", (EntityVO) newLoteFdicVO);
		newLoteFdicVO = (DynamicVO) persistentLoteFdic.getValueObject();
		return newLoteFdicVO.asBigDecimal("IDLOTEFDIC");
	}

	/**
	 * Runs one grouped query per saque and partner, adds partner and saque-value lookups, and
	 * produces one summary row per accepted group. The detail grid and the payment flow are built
	 * only after the loop because they read caches that calculaValorTotalCessao fills for each
	 * row. The result holds cessao, detalhesSaque and fluxoPagamento, in that order.
	 */
	public Element montarLoteCessao() throws Exception {
		JdbcWrapper jdbc = null;
		Element montaLote = new Element("montaLote");
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			empVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", configCessao.empresa);
			// The filter is compiled only when expression, alias and parameters are all present.
			// ConfiguracaoCessao sets the last two only when an expression exists.
			if (configCessao.filterExpression != null && configCessao.manualAlias != null && configCessao.parameters != null) {
				compiledFilter = dwfFacade.getDAOInstance("Financeiro").buildCompiledCriteria(configCessao.filterExpression, configCessao.manualAlias,
						configCessao.parameters.toArray());
			} 


			NativeSql sqlAgrupaCodSaque = new NativeSql(jdbc);
			sqlAgrupaCodSaque.loadSql(QueryLoader.class, "LoteCessaoFDICHelper_queAgrupaCodSaque.sql");
			
			if (compiledFilter != null) {
				// The FROM fragment is inserted as is and the WHERE fragment is wrapped as AND
				// (...), so it narrows the existing conditions. Without a filter, both
				// placeholders become empty.
				StringUtils.replaceString("${fromPersonalizedFilter}", compiledFilter.getFrom() == null ? "" : compiledFilter.getFrom(), sqlAgrupaCodSaque.getSqlBuf(), true);
				StringUtils.replaceString("${wherePersonalizedFilter}", compiledFilter.getWhere() == null ? "" : " AND (" + compiledFilter.getWhere() + ")", sqlAgrupaCodSaque.getSqlBuf(), true);
			} else {
				StringUtils.replaceString("${fromPersonalizedFilter}", "", sqlAgrupaCodSaque.getSqlBuf(), true);
				StringUtils.replaceString("${wherePersonalizedFilter}", "", sqlAgrupaCodSaque.getSqlBuf(), true);
			}

			sqlAgrupaCodSaque.setNamedParameter("DT_INIC", configCessao.dtVencIni);
			sqlAgrupaCodSaque.setNamedParameter("DT_FIN", configCessao.dtVencFim);
			// An absent matrix partner or company is bound as zero instead of null.
			sqlAgrupaCodSaque.setNamedParameter("CODPARCMATRIZ", configCessao.codparcmatriz == null ? BigDecimal.ZERO : configCessao.codparcmatriz);
			sqlAgrupaCodSaque.setNamedParameter("CODEMP", configCessao.empresa == null ? BigDecimal.ZERO : configCessao.empresa);

			// Dados utilizados no compiledCriteria
			if (compiledFilter != null && compiledFilter.getWhere() != null) {
				// The compiled filter's own parameters are added only when it produced a WHERE
				// fragment, matching the placeholder text inserted above.
				sqlAgrupaCodSaque.addParameter(compiledFilter.getParams());
			}
			
			NativeSql sqlVenctos = new NativeSql(jdbc);
			sqlVenctos.setReuseStatements(true);
			sqlVenctos.loadSql(QueryLoader.class, "LoteCessaoFDICHelper_queVenctos.sql");
			sqlVenctos.setNamedParameter("DT_INIC", configCessao.dtVencIni);
			sqlVenctos.setNamedParameter("DT_FIN", configCessao.dtVencFim);
			
			ResultSet rsAgrupaCodSaque = sqlAgrupaCodSaque.executeQuery();

			Element cessaoEl = new Element("cessao");
			Element rows = new Element("rows");
			
			int codSaque = 0;
			double taxaEvolucao = 0d;

			NativeSql sqlParceiro = new NativeSql(jdbc);
			sqlParceiro.loadSql(QueryLoader.class, "LoteCessaoFDICHelper_queParceiro.sql");
			sqlParceiro.setReuseStatements(true);
			ResultSet rsParceiro = null;

			NativeSql sqlValoresSaque = new NativeSql(jdbc);
			sqlValoresSaque.loadSql(QueryLoader.class, "LoteCessaoFDICHelper_queValoresSaque.sql");
			sqlAgrupaCodSaque.setReuseStatements(true);
			ResultSet rsValoresSaque = null;
			
			while (rsAgrupaCodSaque.next()) {
				sqlParceiro.setNamedParameter("CODPARC", rsAgrupaCodSaque.getBigDecimal("CODPARC"));
				rsParceiro = sqlParceiro.executeQuery();
				// Groups whose partner query returns nothing are dropped before any value is
				// computed, and they do not update codSaque.
				if (!rsParceiro.next()) {
					rsParceiro.close();
					continue;
				}
				
				sqlValoresSaque.setNamedParameter("CODSAQUE", rsAgrupaCodSaque.getBigDecimal("CODSAQUE"));
				sqlValoresSaque.setNamedParameter("CODPARC", rsAgrupaCodSaque.getBigDecimal("CODPARC"));
				sqlValoresSaque.setNamedParameter("DT_INIC", configCessao.dtVencIni);
				sqlValoresSaque.setNamedParameter("DT_FIN", configCessao.dtVencFim);
				
				rsValoresSaque = sqlValoresSaque.executeQuery();
				if (!rsValoresSaque.next()) {
					rsValoresSaque.close();
					continue;
				}
				// Withdrawals with no value row or a non-positive VLRSAQUE are skipped, so
				// getTaxaEvolucao never receives a zero or negative pv from this loop.
				if((rsValoresSaque.getDouble("VLRSAQUE") <= 0d)){
					rsValoresSaque.close();
					continue;
				}
				
				// The rate is recomputed only when the saque code differs from the previous
				// emitted row. Consecutive groups of the same saque reuse it, which relies on the
				// grouped query returning a saque's rows next to each other.
				if (codSaque != rsAgrupaCodSaque.getInt("CODSAQUE")) {
					taxaEvolucao = getTaxaEvolucao(rsValoresSaque.getDouble("VLRSAQUE"), rsValoresSaque.getDouble("QTDTOTALPARCELAS"), 
							rsAgrupaCodSaque.getDouble("VLRPARCELA"));
				}

				Element row = new Element("row");
				for (FieldMetadata f : CAMPOS_CESSAO) {
					Object value = null;
					String fieldName = f.getKey();
					String friendlyFieldName = f.getFriendlyKey();

					// Each emitted row calls calculaValorTotalCessao, which adds to the
					// payment-flow totals and replaces this saque's list in mapSaques.
					if ("TOTCESSAO".equals(friendlyFieldName)) {
						double totCessao = calculaValorTotalCessao(sqlVenctos, rsAgrupaCodSaque.getBigDecimal("CODSAQUE"), 
								rsAgrupaCodSaque.getDouble("VLRPARCELA"), taxaEvolucao);
						value = BigDecimalUtil.getRounded(totCessao, 2);
					} else if ("TXEFETIVA".equals(friendlyFieldName)) {
						value = BigDecimal.valueOf(taxaEvolucao);
					} else if ("DTSAQUE-CODSAQUE-CODPARC-VLRPARCELA".indexOf(friendlyFieldName) > -1) {
						value = getContent(rsAgrupaCodSaque, friendlyFieldName, f.type);
					} else if ("NOMEPARC-CGC_CPF-CODPARCMATRIZ-NOMEPARCMATRIZ".indexOf(friendlyFieldName) > -1){
						value = getContent(rsParceiro, friendlyFieldName, f.type);
					} else if ("QTDTOTALPARCELAS-QTDPARCCEDIVEIS-VLRSAQUE-VLRFV".indexOf(friendlyFieldName) > -1) {
						value = getContent(rsValoresSaque, friendlyFieldName, f.type);
					}
					XMLUtils.addContentElement(row, fieldName, value);
				} 
				rows.addContent(row);
				// Updated only after a row is emitted, so skipped groups never change which code
				// the rate belongs to.
				codSaque = rsAgrupaCodSaque.getInt("CODSAQUE");
				rsParceiro.close();
				rsValoresSaque.close();
			} 
			cessaoEl.addContent(rows);

			Element detalhesSaque = montaDetalhesSaque();

			Element fluxoPagamento = montaFluxoPgto();

			montaLote.addContent(cessaoEl);
			montaLote.addContent(detalhesSaque);
			montaLote.addContent(fluxoPagamento);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return montaLote;
	}

	private Object getContent(ResultSet rs, String fieldName, String type) throws Exception {
		Object value = null;
		if ("F-I".indexOf(type) > -1)
			value = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(fieldName));
		else if ("D".equals(type))
			value = sdfDataHora.format(rs.getTimestamp(fieldName));
		else {
			value = StringUtils.getNullAsEmpty(rs.getString(fieldName));
		}
		return value;
	}

	/**
	 * Re-keys the day-string totals by Timestamp so rows come out in date order. In string form,
	 * day 05 of a later month would sort before day 10 of an earlier month. Each row holds the day
	 * and the sum of instalments due then; for example, two saques each owing 100 that day give
	 * 200.
	 */
	private Element montaFluxoPgto() throws Exception {
		Map<Timestamp, BigDecimal> mapTimeFluxoPagamento = new TreeMap<Timestamp, BigDecimal>();
		for (Iterator iter = mapFluxoPagamento.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			String dtVencto = (String) entry.getKey();
			BigDecimal diasUties = (BigDecimal) entry.getValue();
			mapTimeFluxoPagamento.put(TimeUtils.buildTimestamp(dtVencto), diasUties);
		}
		Element rowsFluxo = new Element("rows");
		for (Iterator iter = mapTimeFluxoPagamento.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			Timestamp dtPag = (Timestamp) entry.getKey();
			BigDecimal totPag = (BigDecimal) entry.getValue();

			Element rowFluxo = new Element("row");
			XMLUtils.addContentElement(rowFluxo, "C1", sdfData.format(dtPag));
			XMLUtils.addContentElement(rowFluxo, "C2", totPag);
			rowsFluxo.addContent(rowFluxo);
		}
		Element fluxoPagamento = new Element("fluxoPagamento");
		fluxoPagamento.addContent(buildMetadataFluxo());
		fluxoPagamento.addContent(rowsFluxo);
		return fluxoPagamento;
	}

	/**
	 * One column P1..Pn per distinct due day in date order, labelled with the day and its
	 * business-day count. Each saque row carries its code, the original instalment value, its
	 * discounted value in the column of each due day, the total, and the MD5 of its titles' change
	 * stamps. A saque with nothing due on a given day has no cell for that column.
	 */
	private Element montaDetalhesSaque() throws Exception {
		Element metadataSaque = buildMetadataSaque();
		int indiceVcto = 1;
		Map indicePorDtVenc = new HashMap();
		Map<Timestamp, BigDecimal> mapTimeDiasUteis = new TreeMap<Timestamp, BigDecimal>();
		for (Iterator iter = mapDiasUteis.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			String dtVencto = (String) entry.getKey();
			BigDecimal diasUties = (BigDecimal) entry.getValue();
			mapTimeDiasUteis.put(TimeUtils.buildTimestamp(dtVencto), diasUties);
		}

		for (Iterator iter = mapTimeDiasUteis.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			Timestamp dtVencto = (Timestamp) entry.getKey();
			BigDecimal diasUties = (BigDecimal) entry.getValue();

			// The index is stored by Timestamp so each instalment can find its column below. The
			// lookup rebuilds the same key from the day string, which drops any time part of
			// DTVENC.
			indicePorDtVenc.put(dtVencto, Integer.valueOf(indiceVcto));

			Element fieldSaque = new Element("field");
			fieldSaque.setAttribute("n", "P" + indicePorDtVenc.get(dtVencto).toString());
			fieldSaque.setAttribute("t", "F");
			fieldSaque.setAttribute("d", sdfData.format(dtVencto) + " ( " + diasUties + " )");
			fieldSaque.setAttribute("dt", sdfData.format(dtVencto));
			indiceVcto++;
			metadataSaque.addContent(fieldSaque);
		} 

		Element rowsSaque = new Element("rows");
		for (Iterator ite = mapSaques.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry) ite.next();
			BigDecimal codSaque = (BigDecimal) entry.getKey();
			Collection colCessao = (Collection) entry.getValue();

			Element rowSaque = new Element("row");
			XMLUtils.addContentElement(rowSaque, "C1", codSaque);
			// Every instalment in a saque carries the same vlrOriginal, so reading it from the
			// first entry is enough for C2.
			CessaoFdic ces = (CessaoFdic)colCessao.iterator().next();
			XMLUtils.addContentElement(rowSaque, "C2", BigDecimalUtil.valueOf(ces.vlrOriginal));
			
			double totCessao = 0d;
			Map<BigDecimal, Timestamp> datas= new TreeMap<BigDecimal, Timestamp>();
			for (Iterator ite2 = colCessao.iterator(); ite2.hasNext();) {
				CessaoFdic cessao = (CessaoFdic) ite2.next();
				// C3 is the plain sum of the instalments' 2-place values. The summary row's
				// TOTCESSAO rounds that same sum to 2 places.
				totCessao += cessao.vlrCessao;
				int indice = ((Integer) indicePorDtVenc.get(TimeUtils.buildTimestamp(sdfData.format(cessao.dtVencto)))).intValue();
				XMLUtils.addContentElement(rowSaque, "P" + indice, BigDecimal.valueOf(cessao.vlrCessao));
				datas.put(cessao.nufin, cessao.dtalter);
			}
			XMLUtils.addContentElement(rowSaque, "C3", BigDecimal.valueOf(totCessao));
			// C4 is the value that salvarCessao later expects as the saque's da attribute,
			// computed with the same NUFIN ordering and the same format.
			XMLUtils.addContentElement(rowSaque, "C4", getMD5Check(datas));
			
			
			rowsSaque.addContent(rowSaque);
		}

		Element detalhesSaque = new Element("detalhesSaque");
		detalhesSaque.addContent(metadataSaque);
		detalhesSaque.addContent(rowsSaque);
		return detalhesSaque;
	}

	/**
	 * For every due row of the saque, it counts business days from the closing date to the due
	 * date, minus one and cached by day. It discounts the instalment as vlrParcela / (1 +
	 * taxa/100)^(dias/252), rounded to 2 places. For example, 100 at 12.68250301 with 252 days
	 * gives 100 / 1.1268 = 88.74. The discounted values are summed and returned.
	 */
	private double calculaValorTotalCessao(NativeSql sqlVenctos, BigDecimal codSaque, 
			double vlrParcela, double taxaEvolucao) throws Exception {
		Collection<CessaoFdic> colCessao = new ArrayList<CessaoFdic>();
		double vlrCessao = 0d;
		double totCessao = 0d;
		int diasUteis = 0;
		sqlVenctos.setNamedParameter("AD_CODSAQUE", codSaque);
		ResultSet rsVenctos = sqlVenctos.executeQuery();
		while (rsVenctos.next()) {
			String dtVencto = sdfData.format(rsVenctos.getTimestamp("DTVENC"));
			BigDecimal cacheDiasUteis = mapDiasUteis.get(dtVencto);
			if (cacheDiasUteis == null) {
				diasUteis = FeriadoUtil.getDiasUteis("N", configCessao.dtFechamento,
						rsVenctos.getTimestamp("DTVENC"), empVO.asBigDecimal("CODCID")) - 1;
				// The cache is keyed by day, so later instalments of any saque due that day skip
				// the FeriadoUtil call.
				mapDiasUteis.put(dtVencto, BigDecimal.valueOf(diasUteis));
			} else {
				diasUteis = cacheDiasUteis.intValue();
			}
			vlrCessao = BigDecimalUtil.getRoundedDouble(
					vlrParcela / Math.pow(1d + taxaEvolucao / 100, diasUteis / DIAS_UTEIS_ANUAL), 2);
			totCessao += vlrCessao;

			CessaoFdic cessao = new CessaoFdic();
			cessao.nufin = rsVenctos.getBigDecimal("NUFIN");
			cessao.vlrOriginal = vlrParcela;
			cessao.vlrCessao = vlrCessao;
			cessao.dtVencto = rsVenctos.getTimestamp("DTVENC");
			cessao.dtalter = rsVenctos.getTimestamp("DTALTER");
			
			colCessao.add(cessao);
			// The same list is stored on every pass. A saque whose due query returns no rows gets
			// no entry and so no detail row.
			mapSaques.put(codSaque, colCessao);
			
			double totPagamento = 0d;
			BigDecimal cachedTotPagamento = mapFluxoPagamento.get(dtVencto);
			if (cachedTotPagamento != null)
				totPagamento = cachedTotPagamento.doubleValue();
			// The payment flow accumulates the undiscounted instalment value, not the discounted
			// one.
			totPagamento += vlrParcela;
			mapFluxoPagamento.put(dtVencto, BigDecimal.valueOf(totPagamento));
		} 

		rsVenctos.close();

		return totCessao;
	}

	public static class ResultadoCalculaValorCessao{
		Collection<CessaoFdic> colCessao = new ArrayList<CessaoFdic>();
		double totCessao = 0d;
	}
	
	private Element buildMetadataSaque() {
		Element metadataSaque = new Element("metadata");
		
		Element fieldSaque = new Element("field");
		fieldSaque.setAttribute("n", "C1");
		fieldSaque.setAttribute("t", "I");
		fieldSaque.setAttribute("d", "Cód.Saque");
		fieldSaque.setAttribute("dt", "");
		metadataSaque.addContent(fieldSaque);

		fieldSaque = new Element("field");
		fieldSaque.setAttribute("n", "C2");
		fieldSaque.setAttribute("t", "F");
		fieldSaque.setAttribute("d", "Vlr.Parc.Original");
		fieldSaque.setAttribute("dt", "");
		metadataSaque.addContent(fieldSaque);

		fieldSaque = new Element("field");
		fieldSaque.setAttribute("n", "C3");
		fieldSaque.setAttribute("t", "F");
		fieldSaque.setAttribute("d", "Total Cessão");
		fieldSaque.setAttribute("dt", "");
		metadataSaque.addContent(fieldSaque);
		
		fieldSaque = new Element("field");
		fieldSaque.setAttribute("n", "C4");
		fieldSaque.setAttribute("t", "D");
		fieldSaque.setAttribute("d", "MD5");
		fieldSaque.setAttribute("dt", "");
		metadataSaque.addContent(fieldSaque);
		
		return metadataSaque;
	}

	/**
	 * Parsed from a single flat parameters element, which the sub-configurations read as well.
	 * Child elements that are absent simply leave their fields null, except the two defaults in
	 * ConfigConfirmaLote.
	 */
	public static class ConfiguracaoCessao {
		BigDecimal empresa;
		BigDecimal codparcmatriz;
		Timestamp dtVencIni;
		Timestamp dtVencFim;
		Timestamp dtFechamento;
		Collection<BigDecimal> lotes;
		Element itensloteElem;
		Element saquesElem;
		Element pagtosElem;
		
		Collection<Object> parameters = null;
		String filterExpression = null;
		Map manualAlias = null;
		
		ConfigEspecie configEspecie = null;
		ConfigQuota configQuota = null;
		ConfigPFdic configPFdic = null;
		ConfigConfirmaLote configConfirmaLote = null;

		public static class ConfigEspecie{
			BigDecimal pqsTipTituloEspecie;
			BigDecimal pqsNatPrincipalEspecie;
			BigDecimal pqsNatEncargosEspecie;
			BigDecimal pqsCentroResultadoEspecie;
			BigDecimal pqsProjetoEspecie;
			BigDecimal pqsOperacaoEspecie;
			
			public ConfigEspecie(Element parametros) {
				pqsTipTituloEspecie = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsTipTituloEspecie"));
				pqsNatPrincipalEspecie = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsNatPrincipalEspecie"));
				pqsNatEncargosEspecie = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsNatEncargosEspecie"));
				pqsCentroResultadoEspecie = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsCentroResultadoEspecie"));
				pqsProjetoEspecie = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsProjetoEspecie"));
				pqsOperacaoEspecie = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsOperacaoEspecie"));
			}
		}
		
		public static class ConfigQuota{
			BigDecimal pqsTipTituloQuota;
			BigDecimal pqsNatPrincipalQuota;
			BigDecimal pqsNatEncargosQuota;
			BigDecimal pqsCentroResultadoQuota;
			BigDecimal pqsProjetoQuota;
			BigDecimal pqsOperacaoQuota;
			public ConfigQuota( Element parametros) {
				pqsTipTituloQuota = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsTipTituloQuota"));
				pqsNatPrincipalQuota = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsNatPrincipalQuota"));
				pqsNatEncargosQuota = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsNatEncargosQuota"));
				pqsCentroResultadoQuota = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsCentroResultadoQuota"));
				pqsProjetoQuota = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsProjetoQuota"));
				pqsOperacaoQuota = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsOperacaoQuota"));
			}
		}
		
		public static class ConfigPFdic{
			BigDecimal pqsTipTituloPFdic;
			BigDecimal pqsNaturezaPFdic;
			BigDecimal pqsCentroResultadoPFdic;
			BigDecimal pqsProjetoPFdic;
			BigDecimal pqsOperacaoPFdic;
			public ConfigPFdic(Element parametros) {
				pqsTipTituloPFdic = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsTipTituloPFdic"));
				pqsNaturezaPFdic = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsNaturezaPFdic"));
				pqsCentroResultadoPFdic = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsCentroResultadoPFdic"));
				pqsProjetoPFdic = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsProjetoPFdic"));
				pqsOperacaoPFdic = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsOperacaoPFdic"));
			}
		}
		
		public static class ConfigConfirmaLote{
			String nroCessaoFdic;
			BigDecimal pqsParceiroFDIC;
			BigDecimal pqsContaBancariaEspecie;
			BigDecimal pqsContaBancariaQuota;
			BigDecimal pqsContaBancariaPagar;
			Timestamp dtVencQuota;
			Timestamp dtVencEspecie;
			BigDecimal vlrQuota;
			BigDecimal vlrEspecie;
			BigDecimal vlrFuturo;
			
			public ConfigConfirmaLote(Element parametros) {
				nroCessaoFdic = XMLUtils.getContentAsString(parametros.getChild("nroCessaoFdic"));
				pqsParceiroFDIC = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsParceiroFDIC"));
				pqsContaBancariaQuota = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsContaBancariaQuota"));
				pqsContaBancariaEspecie = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsContaBancariaEspecie"));
				pqsContaBancariaPagar = XMLUtils.getContentAsBigDecimal(parametros.getChild("pqsContaBancariaPagar"));
				dtVencQuota = XMLUtils.getContentChildAsTimeStamp(parametros, "dtVencQuota");
				dtVencEspecie = XMLUtils.getContentChildAsTimeStamp(parametros, "dtVencEspecie");
				vlrQuota = XMLUtils.getContentAsBigDecimal(parametros.getChild("vlrQuota"));
				// Defaults to zero so the > 0 checks and the quota-plus-especie total work when
				// the amount is not sent. vlrFuturo gets no default.
				if(vlrQuota == null) vlrQuota = BigDecimal.ZERO;
				vlrEspecie = XMLUtils.getContentAsBigDecimal(parametros.getChild("vlrEspecie"));
				if(vlrEspecie == null) vlrEspecie = BigDecimal.ZERO;
				vlrFuturo = XMLUtils.getContentAsBigDecimal(parametros.getChild("vlrFuturo"));
			}
		}
		
		public ConfiguracaoCessao(Element parametros) throws Exception {
			empresa = XMLUtils.getContentAsBigDecimal(parametros.getChild("empresa"));
			codparcmatriz = XMLUtils.getContentAsBigDecimal(parametros.getChild("codparcmatriz"));
			dtVencIni = XMLUtils.getContentChildAsTimeStamp(parametros, "dtVencIni");
			dtVencFim = XMLUtils.getContentChildAsTimeStamp(parametros, "dtVencFim");
			dtFechamento = XMLUtils.getContentChildAsTimeStamp(parametros, "dtFechamento");

			Element lotesEl = parametros.getChild("lotes");
			if (lotesEl != null) {
				// lotes stays null when the request carries no lotes element, which is the case
				// for building and saving a lot.
				lotes = XMLUtils.getChildrenContentAsBigDecimalCollection(lotesEl, "IDLOTEFDIC");
			}

			configEspecie = new ConfigEspecie(parametros);
			
			configQuota = new ConfigQuota(parametros);
			
			configPFdic = new ConfigPFdic(parametros);
			
			configConfirmaLote = new ConfigConfirmaLote(parametros);
			
			itensloteElem = parametros.getChild("itenslote");

			saquesElem = parametros.getChild("saques");

			pagtosElem = parametros.getChild("pagtos");

			Element personalFilter = parametros.getChild("personalFilter");
			if (personalFilter != null) {
				filterExpression = XMLUtils.getContentChildAsString(personalFilter, "expression");
				if (filterExpression != null) {
					parameters = ParameterUtils.processParameters(personalFilter.getChild("parameters"));
					// Aliases Financeiro as TGFFIN for buildCompiledCriteria, so the compiled FROM
					// and WHERE fragments refer to that alias.
					manualAlias = new HashMap();
					manualAlias.put("Financeiro", "TGFFIN");
				} 
			} 
		} 
	} 

	public static class FieldMetadata {

		String key;
		String label;
		String type;
		String friendlyKey;

		public FieldMetadata(String k, String l, String t, String fk) {
			key = k;
			label = l;
			type = t;
			friendlyKey = fk;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getFriendlyKey() {
			return friendlyKey;
		}

		public void setFriendlyKey(String fk) {
			friendlyKey = fk;
		}
	}

	/**
	 * Inserts one Financeiro record with a null NUFIN. NUMNOTA is zero, PROVISAO is N, ORIGEM is F
	 * and the negotiation date is today. It returns the NUFIN read back from the created entity,
	 * which callers use to attach apportionment lines.
	 */
	private BigDecimal inserirFinanceiro(EntityFacade dwfFacade, FinanceiroFdic finFdic) throws Exception {
		PersistentLocalEntity persistentFinanceiro = null;
		DynamicVO newFinVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");
		newFinVO.setPrimaryKey(null);
		newFinVO.clearReferences();
		newFinVO.setProperty("NUFIN", null);
		newFinVO.setProperty("RECDESP", finFdic.recDesp);
		newFinVO.setProperty("CODPARC", finFdic.codParc);
		newFinVO.setProperty("CODCTABCOINT", finFdic.codCtaBcoInt);
		newFinVO.setProperty("CODNAT", finFdic.codNat);
		newFinVO.setProperty("CODPROJ", finFdic.codProj);
		newFinVO.setProperty("CODCENCUS", finFdic.codCenCus);
		newFinVO.setProperty("CODBCO", finFdic.codBco);
		newFinVO.setProperty("CODTIPTIT", finFdic.codTipTit);
		newFinVO.setProperty("VLRDESDOB", finFdic.vlrDesdob);
		newFinVO.setProperty("CODUSU", codUsuLogado);
		newFinVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		newFinVO.setProperty("PROVISAO", "N");
		newFinVO.setProperty("ORIGEM", "F");
		newFinVO.setProperty("DTVENC", finFdic.dtVenc);
		newFinVO.setProperty("RATEADO", finFdic.rateado);
		newFinVO.setProperty("IDLOTEFDIC", finFdic.idLoteFdic);
		newFinVO.setProperty("CODEMP", finFdic.codEmp);
		newFinVO.setProperty("DTNEG", new Timestamp(TimeUtils.getToday()));
		newFinVO.setProperty("CODTIPOPER", finFdic.codTipoPer);
		
		persistentFinanceiro = dwfFacade.createEntity("Financeiro", (EntityVO) newFinVO);
		newFinVO = (DynamicVO) persistentFinanceiro.getValueObject();
		
		return newFinVO.asBigDecimal("NUFIN");
	}
	
	/**
	 * Inserts one RateioRecDesp line for the given NUFIN, nature, cost centre, project and
	 * percentage, stamped with the logged-in user.
	 */
	private void inserirRateio(EntityFacade dwfFacade, RateioFdic ratFdic) throws Exception {
		DynamicVO newRatVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("RateioRecDesp");
		newRatVO.setPrimaryKey(null);
		newRatVO.clearReferences();
		newRatVO.setProperty("ORIGEM", ratFdic.origem);
		newRatVO.setProperty("NUFIN", ratFdic.nufin);
		newRatVO.setProperty("CODNAT", ratFdic.codNat);
		newRatVO.setProperty("CODCENCUS", ratFdic.codCenCus);
		newRatVO.setProperty("CODPROJ", ratFdic.codProj);
		newRatVO.setProperty("PERCRATEIO", ratFdic.percRateio);
		newRatVO.setProperty("CODUSU", codUsuLogado);

		dwfFacade.createEntity("RateioRecDesp", (EntityVO) newRatVO);
	}

	public static class FinanceiroFdic {
		BigDecimal recDesp;
		BigDecimal codParc;
		BigDecimal vlrDesdob;
		BigDecimal codCtaBcoInt;
		BigDecimal codNat;
		BigDecimal codProj;
		BigDecimal codCenCus;
		BigDecimal codTipTit;
		BigDecimal codBco;
		Timestamp dtVenc;
		String rateado;
		BigDecimal idLoteFdic;
		BigDecimal codEmp;
		BigDecimal codTipoPer;
	}

	public static class RateioFdic {
		BigDecimal codParc;
		BigDecimal codNat;
		BigDecimal codProj;
		BigDecimal codCenCus;
		BigDecimal nufin;
		String origem;
		BigDecimal percRateio;
	}

	/**
	 * vlrOriginal is the instalment's face value and vlrCessao is its discounted value. dtalter is
	 * the change stamp that feeds the MD5 check.
	 */
	public static class CessaoFdic {
		BigDecimal nufin;
		double vlrOriginal;
		double vlrCessao;
		Timestamp dtVencto;
		Timestamp dtalter;
	}

	// Ajusta a taxa mensal por aproximações sucessivas até a parcela calculada atingir a parcela informada; retorna a taxa anualizada
	private double getTaxaEvolucao(double pv, double n, double pmt) throws Exception {
		// The search starts at 5 per cent a month and uses the payment formula pmt = pv·i·(1+i)^n
		// / ((1+i)^n − 1). For pv 1000, n 12 and pmt 88.85, the first pass gives 112.83, a ratio
		// of 0.7875, so the rate is scaled by 0.9 to 4.5. It converges near 1, which annualizes to
		// 12.68. Any exception is rethrown as IllegalStateException with the inputs and without
		// the original cause.
		try {
			double taxa = 5d;
			while (true) {
				double pow = Math.pow((1d + taxa / 100), n);
				
				double pmtCalc = pv * ((taxa / 100) * pow / (pow - 1d));
				if(pmtCalc > pmt) {
					double percToTarget = pmt / pmtCalc;
					// The loop stops once the smaller value is within 0.01 per cent of the larger.
					// Step factors shrink from 0.5 or 1.5 when far from the target to 0.99 or 1.01
					// when close.
					if(percToTarget > 0.9999d) {
						break;
					} else if(percToTarget < 0.1d) {
						taxa *= .5d;
					} else if(percToTarget < 0.2d) {
						taxa *= .6d;
					} else if(percToTarget < 0.4d) {
						taxa *= .7d;
					} else if(percToTarget < 0.6d) {
						taxa *= .8d;
					} else if(percToTarget < 0.8d) {
						taxa *= .9d;
					} else {
						taxa *= .99d;
					}
				} else if(pmtCalc < pmt) {
					double percToTarget = pmtCalc / pmt;
					if(percToTarget > 0.9999d) {
						break;
					} else if(percToTarget < 0.1d) {
						taxa *= 1.5d;
					} else if(percToTarget < 0.2d) {
						taxa *= 1.4d;
					} else if(percToTarget < 0.4d) {
						taxa *= 1.3d;
					} else if(percToTarget < 0.6d) {
						taxa *= 1.2d;
					} else if(percToTarget < 0.8d) {
						taxa *= 1.1d;
					} else {
						taxa *= 1.01d;
					}
				} else {
					// Reached only on exact equality of the computed and target payments.
					break;
				}
			}

			taxa = BigDecimalUtil.getRoundedDouble(taxa, 8);

			// The monthly rate, rounded to 8 places, is compounded over 12 months, so 1 per cent a
			// month becomes (1.01^12 − 1)·100 = 12.68250301.
			double taxaEvolucao = (Math.pow((1d + (taxa / 100)), 12d) - 1) * 100d;
			return BigDecimalUtil.getRoundedDouble(taxaEvolucao, 8);
		} catch (Exception e) {
			throw new IllegalStateException("Erro ao processar taxa de evolução: pv = " + pv + ", n = " + n + ", pmt = " + pmt);
		}
	}
}
