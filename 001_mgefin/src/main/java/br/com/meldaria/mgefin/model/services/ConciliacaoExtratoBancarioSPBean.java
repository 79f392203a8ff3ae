/*
 * Imports bank statement transactions from an uploaded OFX file, lists statement rows that can be
 * matched to bank movements or to automatic-posting rules, and records the user's reconciliation
 * choices. The import hashes the uploaded bytes to refuse a repeated file and parses the
 * transactions. It drops those whose hash already matches a TGFEXB row, using batched queries
 * built by buildQueryRegistrosExistentes, then creates one ExtratoBancario row per remaining
 * transaction under a new import record. The listing runs three native queries and returns them as
 * XML under a chequesDesp element. Reconciling first creates and settles Financeiro entries for
 * rule-matched statement rows (incluirFinanceiroConcilia), then flags each submitted movement and
 * statement row through conciliarObjectEntity. Each public method opens a JapeSession and then a
 * JdbcWrapper session, and closes them in reverse order in its finally block.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.utils.OFXParser;
import br.com.meldaria.mgefin.model.utils.OFXParser.Transaction;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

@SuppressWarnings("serial")
public class ConciliacaoExtratoBancarioSPBean implements SessionBean {

	/**
	 * Assigned by the container in setSessionContext; the import and reconcile methods hand it to
	 * SPBeanUtils.throwExceptionRollingBack when any step fails.
	 */
	private SessionContext context;
	
	/**
	 * Reads the upload's session key and the account code from the request's param element, and
	 * answers with the new import number as numeroImportacaoExtrato. Every exception thrown inside
	 * the try, including the registered FIN_E errors, reaches throwExceptionRollingBack, so the
	 * import record created early on is handled in the same failure path as the statement rows.
	 */
	public void importarExtratoOFX(ServiceContext ctx) throws MGEModelException, BusinessException {
		
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		
		try {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// The JapeSession is opened before the JDBC session; the finally block closes the JDBC
			// session first and the JapeSession last.
			hnd = JapeSession.open();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String chaveSessao = XMLUtils.getAttributeAsString(param, "chave");
			BigDecimal codConta = XMLUtils.getAttributeAsBigDecimal(param, "codConta");
			
			// The file must already have been stored as a request attribute under the key sent by
			// the client; a missing key or an object of another type stops the import before
			// anything is written.
			Object file = ServiceContext.getCurrent().getAttribute(chaveSessao);
			if (file == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00314",
									new Exception("Arquivo de retorno não encontrado."));
			}
			if (!(file instanceof FileItem)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00315",
						new Exception("Erro interno: Arquivo na sessão não é um FileItem."));
			}
			FileItem fileItem = (FileItem) file;
			
			// Busca Hash do arquivo
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// The digest covers the whole file content in memory, so two uploads with identical
			// bytes get the same hash whatever their names.
			md5.update(fileItem.get());
			// Signum 1 makes the digest a positive number; toString(16) then writes hex without
			// leading zeros, so a digest whose first byte is 0x0F yields text starting with "f".
			// The same text is stored in HASH_ARQUIVO and compared by the finder, so both sides
			// stay consistent.
			BigInteger md5Int = new BigInteger(1,md5.digest());
			String md5Value = md5Int.toString(16);
			
			//Verifica se o arquivo já foi importado
			FinderWrapper finderWrapper = new FinderWrapper("ImportacaoExtratoBancario",
				"this.HASH_ARQUIVO = ? and this.PROCESSADO = 'N'", new Object[] {md5Value});
            // Only import records with this hash and PROCESSADO = 'N' count as a repeat; a record
            // with the same hash and any other PROCESSADO value does not block the import.
            Collection<DynamicVO> registros = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);
            
            if (!registros.isEmpty()) {
    			throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00316",
    								new Exception("Arquivo de Extrato para conciliação bancária já importado."));
            }
            
			String nomeArquivo = fileItem.getName();
            
            // The import record is created before the transactions are parsed so its generated
            // NUIMPORT can be written on every statement row. The date is stored with its time
            // cleared.
            DynamicVO registroImportacaoArquivoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ImportacaoExtratoBancario");
            registroImportacaoArquivoVO.setProperty("DTIMPORT", TimeUtils.clearTime(TimeUtils.getNow()));
            registroImportacaoArquivoVO.setProperty("NOMEARQ", nomeArquivo);
            registroImportacaoArquivoVO.setProperty("HASH_ARQUIVO", md5Value);
            
            PersistentLocalEntity registroImportacaoArquivo = dwfEntityFacade.createEntity("ImportacaoExtratoBancario", (EntityVO) registroImportacaoArquivoVO);
            // NUIMPORT is filled in during createEntity, so it is read from the entity's value
            // object and not from the VO built above.
            registroImportacaoArquivoVO = (DynamicVO) registroImportacaoArquivo.getValueObject();
            BigDecimal numeroImportacao = registroImportacaoArquivoVO.asBigDecimal("NUIMPORT");

			// Buscando dados para montar a conta bancária
			DynamicVO contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] {codConta});
			// CODCTABCO is required because its text becomes NROCTA on each imported row and the
			// :NROCTA filter in the duplicate query.
			if (contaBancariaVO.getProperty("CODCTABCO")==null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00494",
						new Exception("A Conta selecionada não pode ser utilizada pois não foi informado o número da Conta Bancária"));
			}
			String nroCta = contaBancariaVO.getProperty("CODCTABCO").toString();

			List<Transaction> transactions = null;

			// Any parse failure, including errors that are not exceptions, is turned into a
			// registered FIN_E00317 error. The message carries the original message, when present,
			// and the failure class, and the original stack trace is copied so the log points at
			// the parser.
			try {
				transactions = OFXParser.parse(fileItem.getInputStream());

			} catch (Throwable e) {
				// para o log
				String msg = "Houve um problema ao processar o arquivo escolhido. Verifique se é um arquivo válido.";

				if(e.getMessage() != null) {
					msg += "\n\nMensagem de erro: " + e.getMessage();
				}

				msg += "\n\nInformações técnicas: " + e.getClass().toString();

				Exception me = (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00317",
						new Exception(msg));
				me.setStackTrace(e.getStackTrace());
				throw me;
			}

			ArrayList<String> hashsJaExistem = new ArrayList<String>();

			// These per-transaction hashes are compared as text with the hash expression computed
			// in SQL by buildQueryRegistrosExistentes, so their format must match that expression
			// for a duplicate to be found.
			ArrayList<String> hashsNoArquivo = new ArrayList<String>();
			for(Transaction t : transactions) {
				hashsNoArquivo.add(t.getHash());
			}

			NativeSql sqlExistentes = null;
			ResultSet rs = null;
			ArrayList<String> hashsNoArquivo1000 = new ArrayList<String>();
			
			// Batch size for the existence query. With a limit of 1000 and 2500 hashes the loop
			// queries 1000, 1000 and then 500. With a limit of 1 or less, each hash is queried on
			// its own. An empty file runs no query at all.
			int paramHashPorConsulta = MGECoreParameter.getParameterAsInt("mge.limite.hash.por.consulta");
			int limiteHashPorConsulta = paramHashPorConsulta;

			for(Iterator<String> iterator = hashsNoArquivo.iterator(); iterator.hasNext(); ) {

				String hash = iterator.next();
				hashsNoArquivo1000.add(hash);
				// Keeps filling the batch until it reaches the limit or the last hash has been
				// added, so the final partial batch is still queried.
				if(hashsNoArquivo1000.size()<limiteHashPorConsulta && iterator.hasNext()) {
					continue;
				}

				// consulta em lotes para não estourar o limite
				try{
					sqlExistentes = buildQueryRegistrosExistentes(jdbcWrapper, contaBancariaVO, hashsNoArquivo1000);

					rs = sqlExistentes.executeQuery();

					while(rs.next()) {
						hashsJaExistem.add(rs.getString("HASH"));
					}

					// The batch is cleared only after its rows were read, so the next iteration
					// starts a new batch.
					hashsNoArquivo1000.clear();
				} finally {
					// The statement and result set of each batch are released before the next
					// batch reassigns these variables.
					NativeSql.releaseResources(sqlExistentes);
					JdbcUtils.closeResultSet(rs);
				}
			}
			
			//Tira da lista de importação os registros que já existem
			for(Iterator<Transaction> iterator = transactions.iterator(); iterator.hasNext(); ) {
				Transaction t = iterator.next();
				if(hashsJaExistem.contains(t.getHash())) {
					iterator.remove();
				}
			}

			// Covers both an empty or unparsable-as-data file and a file whose every transaction
			// is already present. The BusinessException is caught by the outer catch and goes to
			// the rollback path with the import record created above.
			if(transactions.isEmpty()) {
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "FIN_E00318",
						new BusinessException("Não existem movimentações no arquivo informado ou todos os registros já foram importados em outra importação usando outro arquivo. "
								+ "Talvez ele não seja um arquivo OFX válido"));
			}

			//Importa no extrato bancário
			for(Transaction t : transactions) {
				DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ExtratoBancario");
				vo.setProperty("CODBCO", contaBancariaVO.getProperty("CODBCO"));
				vo.setProperty("NROCTA", nroCta);
				vo.setProperty("NUIMPORT", numeroImportacao);
				// The transaction date is copied into a Timestamp keeping its time of day.
				vo.setProperty("DTLANC", new Timestamp(t.getDate().getTime()));
				vo.setProperty("HIST", t.getDescription());
				// An empty document number is stored as null. Otherwise the text must be numeric:
				// new BigDecimal throws NumberFormatException on other text, and the import goes
				// to the rollback path.
				vo.setProperty("NRODOC", StringUtils.isEmpty(t.getDocumentNumber())?null:new BigDecimal(t.getDocumentNumber()));
				vo.setProperty("FITID", t.getFitID());
				// The amount is stored without its sign, while the direction travels in RECDESP; a
				// transaction of -150.00 is saved as VALOR 150.00 with RECDESP from getRecDesp.
				vo.setProperty("VALOR", t.getAmount().abs());
				// Category zero is the case the TGFCLX rule joins treat as uncategorized: they
				// match such rows on TIPOTRANSACAO instead of on CATLANC.
				vo.setProperty("CODCATEG", BigDecimal.ZERO);
				vo.setProperty("TIPOTRANSACAO", t.getType());
				vo.setProperty("RECDESP", t.getRecDesp());

				dwfEntityFacade.createEntity("ExtratoBancario", (EntityVO) vo);
			}

			XMLUtils.addContentElement(ctx.getBodyElement(), "numeroImportacaoExtrato", numeroImportacao);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Builds the review list for one import and account. The cheques element holds statement rows
	 * paired with unreconciled bank movements. The despesas element holds expense pairs and also
	 * statement rows matched by TGFCLX rules. Failures go through MGEModelException.throwMe; this
	 * method writes nothing to the database.
	 */
	public void visualiarChequesDespesasBancario(ServiceContext ctx) throws MGEModelException {
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql querySQL = null;
		NativeSql querySQLDesp = null;
		NativeSql query = null;
		ResultSet rsSQLextratoBancario = null;
		ResultSet rsSQLdespesaBancario = null;
		ResultSet rslactoDespesas = null;
		
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			
			Element configParam = ctx.getRequestBody().getChild("params");
			
			Timestamp dtLanctoInit = XMLUtils.getRequiredAttributeAsTimestamp(configParam, "dtLanctoInit");
			Timestamp dtLanctoFinal = XMLUtils.getRequiredAttributeAsTimestamp(configParam, "dtLanctoFinal");
			
			BigDecimal numImportacao = XMLUtils.getRequiredAttributeAsBigDecimal(configParam, "numImportacao");
			
			BigDecimal numConta = XMLUtils.getRequiredAttributeAsBigDecimal(configParam, "numConta");
			BigDecimal codEmpresa = XMLUtils.getRequiredAttributeAsBigDecimal(configParam, "empresa");
			
			
			//Ajustar datas
			dtLanctoInit = new Timestamp(TimeUtils.getDayStart(dtLanctoInit.getTime()));
			dtLanctoFinal = new Timestamp(TimeUtils.getDayEnd(dtLanctoFinal.getTime()));
			
			//Buscar a categoria de lançamento de CHEQUE
			DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", numConta);
			// The account's cheque category may be null. Bound into the cheque query, CODCATEG =
			// NULL is never true in SQL, so then only rows of type CHECK qualify; the expense
			// query adds its exclusion only when the value is not null.
			BigDecimal codcateg = contaVO.asBigDecimal("CATEGLANCHQ");
			
			/**
			 *O documento está na aba Cheques quando
			 *É uma transação tipo check
			 *Ou está categorizado com a categoria especial de lançamento Cheque
			 */
			
			Element chequesDespBancarios = new Element("chequesDesp");
			
			Element chequesBancarios = new Element("cheques");
			
			//Verificando já as conciliações automaticas do sistema com data
			querySQL = new NativeSql(jdbc);
			
			querySQL.appendSql("SELECT ");
			querySQL.appendSql("  DISTINCT (TGFMBC.NUBCO),");
		    querySQL.appendSql("  TGFEXB.NUEXB,"); 
		    querySQL.appendSql("  TGFEXB.VALOR,"); 
		    querySQL.appendSql("  TGFEXB.DTLANC,"); 
		    querySQL.appendSql("  TGFEXB.NRODOC, ");
		    querySQL.appendSql("  TGFEXB.HIST ");
			querySQL.appendSql(" FROM TGFMBC ");
		    querySQL.appendSql("  INNER JOIN TGFEXB ON TGFMBC.NUMDOC = TGFEXB.NRODOC ");
		    querySQL.appendSql("  INNER JOIN TGFFIN ON TGFFIN.NUBCO = TGFMBC.NUBCO");
		    querySQL.appendSql(" WHERE TGFEXB.NUIMPORT = ?");
		    querySQL.appendSql("  AND (TGFEXB.CODCATEG = ? OR TGFEXB.TIPOTRANSACAO = 'CHECK')");
		    querySQL.appendSql("  AND TGFMBC.DTLANC BETWEEN ? AND ?");
		    querySQL.appendSql("  AND TGFMBC.CODCTABCOINT = ?");
		    querySQL.appendSql("  AND TGFMBC.CONCILIADO = 'N'");
		    querySQL.appendSql("  AND TGFFIN.CODBCO = TGFEXB.CODBCO");
		    querySQL.appendSql("  AND TGFMBC.VLRLANC = TGFEXB.VALOR");
		    querySQL.appendSql("  AND TGFMBC.CONCILIADO = TGFEXB.CONCILIADO");
		    
		    // Values are bound in the order of the ? placeholders above: import, category, start,
		    // end, account.
		    querySQL.addParameter(numImportacao);
		    querySQL.addParameter(codcateg);
		    querySQL.addParameter(dtLanctoInit);
		    querySQL.addParameter(dtLanctoFinal);
		    querySQL.addParameter(numConta);
		    
		    rsSQLextratoBancario = querySQL.executeQuery();
		    
		    // One day/month/year formatter serves all three result loops of this call.
		    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		    
		    while (rsSQLextratoBancario.next()) {
				Element cheque = new Element("cheque");
				
				// Amounts are sent as currency text from BigDecimalUtil.toCurrency, while numdoc
				// keeps the raw number.
				XMLUtils.setAttibuteValue(cheque, "valor", BigDecimalUtil.toCurrency(rsSQLextratoBancario.getBigDecimal("VALOR")));
				XMLUtils.setAttibuteValue(cheque, "dtlancto", sdf.format(rsSQLextratoBancario.getTimestamp("DTLANC")));
				
				XMLUtils.setAttibuteValue(cheque, "numdoc", rsSQLextratoBancario.getBigDecimal("NRODOC"));
				XMLUtils.setAttibuteValue(cheque, "hist", rsSQLextratoBancario.getString("HIST"));
				
				XMLUtils.setAttibuteValue(cheque, "nubco", rsSQLextratoBancario.getString("NUBCO"));
				XMLUtils.setAttibuteValue(cheque, "nuexb", rsSQLextratoBancario.getString("NUEXB"));
				
				chequesBancarios.addContent(cheque);
			}
		    
		    chequesDespBancarios.addContent(chequesBancarios);
		    
		    //Fim das conciliações de cheque do sistema
		    
		    //Buscando as despesas 
		    
		    Element despesasBancarios = new Element("despesas");
            
            
            // Same pairing as the cheque query, limited to entries with RECDESP = -1 and excluding
            // CHECK rows and, when set, the cheque category. The two lists are therefore disjoint:
            // a cheque row needs the category or type CHECK, and an expense row needs neither.
            querySQLDesp = new NativeSql(jdbc);
            
            querySQLDesp.appendSql("SELECT  ");
            querySQLDesp.appendSql("  DISTINCT (TGFMBC.NUBCO),");
            querySQLDesp.appendSql("  TGFEXB.NUEXB,");
            querySQLDesp.appendSql("  TGFEXB.VALOR,");
            querySQLDesp.appendSql("  TGFEXB.DTLANC,");
            querySQLDesp.appendSql("  TGFEXB.NRODOC,");
            querySQLDesp.appendSql("  TGFEXB.HIST,");
            querySQLDesp.appendSql("  TGFEXB.RECDESP,");
            querySQLDesp.appendSql("  TGFFIN.CODNAT,");
            querySQLDesp.appendSql("  TGFNAT.DESCRNAT,");
            querySQLDesp.appendSql("  TGFFIN.CODCENCUS,");
            querySQLDesp.appendSql("  TSICUS.DESCRCENCUS,");
            querySQLDesp.appendSql("  TGFFIN.CODPROJ,");
            querySQLDesp.appendSql("  TCSPRJ.IDENTIFICACAO");
            querySQLDesp.appendSql(" FROM TGFMBC ");
            querySQLDesp.appendSql("  INNER JOIN TGFEXB ON TGFEXB.NRODOC = TGFMBC.NUMDOC");
            querySQLDesp.appendSql("  INNER JOIN TGFFIN ON TGFFIN.NUBCO = TGFMBC.NUBCO");
            querySQLDesp.appendSql("  LEFT JOIN TGFNAT ON TGFFIN.CODNAT = TGFNAT.CODNAT");
            querySQLDesp.appendSql("  LEFT JOIN TSICUS ON TGFFIN.CODCENCUS = TSICUS.CODCENCUS");
            querySQLDesp.appendSql("  LEFT JOIN TCSPRJ ON TGFFIN.CODPROJ = TCSPRJ.CODPROJ");
            querySQLDesp.appendSql(" WHERE  TGFEXB.NUIMPORT = ?");
            querySQLDesp.appendSql("  AND TGFFIN.RECDESP = -1");
            querySQLDesp.appendSql("  AND TGFMBC.DTLANC BETWEEN ? AND ?");
            querySQLDesp.appendSql("  AND TGFMBC.CODCTABCOINT = ?");
            querySQLDesp.appendSql("  AND TGFMBC.CONCILIADO = 'N'");
            querySQLDesp.appendSql("  AND TGFFIN.CODBCO = TGFEXB.CODBCO");
		    querySQLDesp.appendSql("  AND TGFMBC.VLRLANC = TGFEXB.VALOR");
		    querySQLDesp.appendSql("  AND TGFMBC.CONCILIADO = TGFEXB.CONCILIADO");
		    querySQLDesp.appendSql("  AND TGFEXB.TIPOTRANSACAO <> 'CHECK'");
		    
            querySQLDesp.addParameter(numImportacao);
            querySQLDesp.addParameter(dtLanctoInit);
            querySQLDesp.addParameter(dtLanctoFinal);
            querySQLDesp.addParameter(numConta);
            
            // This placeholder is appended after all the others and its value is added last, so
            // positional binding stays aligned.
            if(codcateg!=null) {
            	querySQLDesp.appendSql("  AND TGFEXB.CODCATEG <> ? ");
            	querySQLDesp.addParameter(codcateg);
            }
            
            
            // Collects the statement numbers already listed as expense pairs as text such as
            // "15,16,20", so the rule query below does not list the same rows a second time.
            StringBuffer strNumerosExtrato = new StringBuffer();
		    rsSQLdespesaBancario = querySQLDesp.executeQuery();
		    
			while (rsSQLdespesaBancario.next()) {
				
				if(strNumerosExtrato.length() != 0) {
					strNumerosExtrato.append(",");
				}
				
				strNumerosExtrato.append(rsSQLdespesaBancario.getBigDecimal("NUEXB"));
				
				Element despesa = new Element("despesa");
				
				XMLUtils.setAttibuteValue(despesa, "valor", BigDecimalUtil.toCurrency(rsSQLdespesaBancario.getBigDecimal("VALOR")));
				XMLUtils.setAttibuteValue(despesa, "dtlancto", sdf.format(rsSQLdespesaBancario.getTimestamp("DTLANC")));
				
				XMLUtils.setAttibuteValue(despesa, "numdoc", rsSQLdespesaBancario.getBigDecimal("NRODOC"));
				XMLUtils.setAttibuteValue(despesa, "hist", rsSQLdespesaBancario.getString("HIST"));
				
				XMLUtils.setAttibuteValue(despesa, "codcencus", rsSQLdespesaBancario.getBigDecimal("CODCENCUS"));
				XMLUtils.setAttibuteValue(despesa, "descrcencus", rsSQLdespesaBancario.getString("DESCRCENCUS"));
				
				XMLUtils.setAttibuteValue(despesa, "codnat", rsSQLdespesaBancario.getBigDecimal("CODNAT"));
				XMLUtils.setAttibuteValue(despesa, "descrnat", rsSQLdespesaBancario.getString("DESCRNAT"));
				
				XMLUtils.setAttibuteValue(despesa, "codproj", rsSQLdespesaBancario.getBigDecimal("CODPROJ"));
				XMLUtils.setAttibuteValue(despesa, "descproj", rsSQLdespesaBancario.getString("IDENTIFICACAO"));
				
				XMLUtils.setAttibuteValue(despesa, "nubco", rsSQLdespesaBancario.getString("NUBCO"));
				XMLUtils.setAttibuteValue(despesa, "nuexb", rsSQLdespesaBancario.getString("NUEXB"));
				XMLUtils.setAttibuteValue(despesa, "recdesp", rsSQLdespesaBancario.getString("RECDESP"));
				
				
				despesasBancarios.addContent(despesa);
			}
			
			/**
			 * Buscando as conciliações pela configuração no contabilizar lançamento
			 * considerando a data 
			 */
			query = new NativeSql(jdbc);
			
			query.appendSql("SELECT\tDISTINCT  ");
			query.appendSql("  TGFEXB.NUEXB,");
			query.appendSql("  TGFEXB.VALOR,");
			query.appendSql("  TGFEXB.DTLANC,");
			query.appendSql("  TGFEXB.NRODOC,");
			query.appendSql("  TGFEXB.HIST,");
			query.appendSql("  TGFEXB.RECDESP,");
			query.appendSql("  TGFCLX.CODNAT,");
			query.appendSql("  TGFCLX.CODCENCUS,");
			query.appendSql("  TGFCLX.CODPROJ,");
			query.appendSql("  TGFNAT.DESCRNAT,");
			query.appendSql("  TSICUS.DESCRCENCUS,");
			query.appendSql("  TCSPRJ.IDENTIFICACAO");
			query.appendSql(" FROM TGFEXB ");
		    query.appendSql("  INNER JOIN TGFCLX ON((TGFEXB.HIST LIKE TGFCLX.HIST AND TGFCLX.CODEMP = ?) ");
		    query.appendSql("    AND ( ");
		    query.appendSql("    \t\t(TGFEXB.CODCATEG <> 0 AND TGFEXB.CODCATEG = TGFCLX.CATLANC) ");
		    query.appendSql("    \t\tOR (TGFEXB.CODCATEG = 0 AND TGFEXB.TIPOTRANSACAO = TGFCLX.TIPOTRANSACAO) ");
		    query.appendSql("    ) ");
		    query.appendSql("    AND TGFCLX.CODBCO = TGFEXB.CODBCO ) ");
		    query.appendSql("  LEFT JOIN TGFNAT ON(TGFCLX.CODNAT = TGFNAT.CODNAT)");
		    query.appendSql("  LEFT JOIN TSICUS ON(TGFCLX.CODCENCUS = TSICUS.CODCENCUS)");
		    query.appendSql("  LEFT JOIN TCSPRJ ON(TGFCLX.CODPROJ = TCSPRJ.CODPROJ)");
		    // The account is reached through TSICTA by the bank account number stored as NROCTA on
		    // import, since TGFEXB holds no internal account code.
		    query.appendSql("  INNER JOIN TSICTA ON(TSICTA.CODCTABCO = TGFEXB.NROCTA)");
			query.appendSql(" WHERE TSICTA.CODCTABCOINT = ?");
		    query.appendSql("  AND TGFEXB.DTLANC BETWEEN ? AND ?");
			query.appendSql("  AND TGFEXB.CONCILIADO = 'N'");
			
			// The NOT IN list holds no placeholders, so adding it after the WHERE clause does not
			// shift the bound parameters.
			if(strNumerosExtrato.length() > 0) {
				query.appendSql(" AND TGFEXB.NUEXB NOT IN(").appendSql(strNumerosExtrato.toString()).appendSql(")");
			}
			
	        // Order follows the placeholders: the company inside the join comes first, then the
	        // account and the two dates.
	        query.addParameter(codEmpresa);
	        query.addParameter(numConta);
	        query.addParameter(dtLanctoInit);
	        query.addParameter(dtLanctoFinal);
			
	        rslactoDespesas = query.executeQuery();
			
			while (rslactoDespesas.next()) {
				// Rule matches go into the same despesas element as the expense pairs but carry no
				// nubco, because no movement exists for them yet; reconciling creates and settles
				// it.
				Element lactoDespesas = new Element("lactoDesp");
				
				XMLUtils.setAttibuteValue(lactoDespesas, "valor", BigDecimalUtil.toCurrency(rslactoDespesas.getBigDecimal("VALOR")));
				XMLUtils.setAttibuteValue(lactoDespesas, "dtlancto", sdf.format(rslactoDespesas.getTimestamp("DTLANC")));
				
				XMLUtils.setAttibuteValue(lactoDespesas, "numdoc", rslactoDespesas.getBigDecimal("NRODOC"));
				XMLUtils.setAttibuteValue(lactoDespesas, "hist", rslactoDespesas.getString("HIST"));
				
				XMLUtils.setAttibuteValue(lactoDespesas, "codcencus", rslactoDespesas.getBigDecimal("CODCENCUS"));
				XMLUtils.setAttibuteValue(lactoDespesas, "descrcencus", rslactoDespesas.getString("DESCRCENCUS"));
				
				XMLUtils.setAttibuteValue(lactoDespesas, "codnat", rslactoDespesas.getBigDecimal("CODNAT"));
				XMLUtils.setAttibuteValue(lactoDespesas, "descrnat", rslactoDespesas.getString("DESCRNAT"));
				
				XMLUtils.setAttibuteValue(lactoDespesas, "codproj", rslactoDespesas.getBigDecimal("CODPROJ"));
				XMLUtils.setAttibuteValue(lactoDespesas, "descproj", rslactoDespesas.getString("IDENTIFICACAO"));
				
				XMLUtils.setAttibuteValue(lactoDespesas, "nuexb", rslactoDespesas.getString("NUEXB"));
				
				XMLUtils.setAttibuteValue(lactoDespesas, "recdesp", rslactoDespesas.getString("RECDESP"));
				
				despesasBancarios.addContent(lactoDespesas);
			}
			
			chequesDespBancarios.addContent(despesasBancarios);
          
            // The response shape is chequesDesp, containing cheques with cheque children and
            // despesas with despesa and lactoDesp children.
            ctx.getBodyElement().addContent(chequesDespBancarios);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Each result set is closed before its statement is released, and the JDBC session is
			// closed before the JapeSession that was opened first.
			JdbcUtils.closeResultSet(rsSQLextratoBancario);
			NativeSql.releaseResources(querySQL);
			JdbcUtils.closeResultSet(rsSQLdespesaBancario);
			NativeSql.releaseResources(querySQLDesp);
			JdbcUtils.closeResultSet(rslactoDespesas);
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Applies the user's choices for an account and date range. It first settles rule-matched
	 * statement rows, then marks each cheques and despesas child's movement (nubco) and statement
	 * row (nuexb) as reconciled, and finally handles the naoConciliados groups. The optional data
	 * attribute becomes the reconciliation time on movements; failures roll back through the
	 * session context.
	 */
	public void conciliarChequesDespesasBancarios(ServiceContext ctx) throws MGEModelException {
		
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		
		try {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			// Sinaliza na sessão que a operação vem da conciliação de extrato bancário
			JapeSession.putProperty("conciliacao.extrato.bancario.importacao.arquivo", "true");

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			
			// Optional; when absent, movements get no DHCONCILIACAO, and the settled entries fall
			// back to it only when a statement row has no DTLANC.
			Timestamp data = XMLUtils.getAttributeAsTimestamp(params, "data");
			String dtLanctoInit = XMLUtils.getRequiredAttributeAsString(params, "dtLanctoInit");
			String dtLanctoFinal = XMLUtils.getRequiredAttributeAsString(params, "dtLanctoFinal");
			
			BigDecimal numConta = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numConta");
			BigDecimal codEmpresa = XMLUtils.getRequiredAttributeAsBigDecimal(params, "empresa");
			
			XMLUtils.printFromDebug(params);
			
			Element chequeconc = params.getChild("cheques");
			Element despConc = params.getChild("despesas");
			
			Element naoConciliados = params.getChild("naoConciliados");
			
			BigDecimal nubco = null;
			
			// Runs before the pair loops. It skips only the nuexb values listed under despesas and
			// picks statement rows still marked CONCILIADO = 'N'.
			incluirFinanceiroConcilia(dwfEntityFacade, jdbcWrapper, dtLanctoInit, dtLanctoFinal, data, numConta, codEmpresa, params);
			
			if (chequeconc !=null) {
				for (Object obj : chequeconc.getChildren()) {
					final Element param = (Element) obj;
					
					
					// Each child must carry both nubco and nuexb attributes; a missing one throws,
					// and the whole call goes to the rollback path.
					BigDecimal nubco_ = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nubco");
					conciliarObjectEntity(dwfEntityFacade, "MovimentoBancario", nubco_ , data);
					
					BigDecimal nuexb = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuexb"); 
					// Statement rows get no DHCONCILIACAO; only the movement receives the
					// reconciliation time.
					conciliarObjectEntity(dwfEntityFacade, "ExtratoBancario", nuexb, null);
				}
			}
			if (despConc !=null) {
				for (Object obj : despConc.getChildren()) {
					Element param = (Element) obj;
					
					BigDecimal nubco_ = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nubco");
					conciliarObjectEntity(dwfEntityFacade, "MovimentoBancario", nubco_, data);
					
					BigDecimal nuexb = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuexb"); 
					conciliarObjectEntity(dwfEntityFacade, "ExtratoBancario", nuexb, null);
				}
			}
			
			
			// Each group's children are elements named nubco or nuexb with numeric content; other
			// names are ignored. A nuexb is linked to the last nubco seen before it, and that
			// value is not reset between groups. For a group holding nubco 10 and then nuexb 77,
			// movement 10 is flagged with data, and statement 77 is flagged with NUBCO set to 10.
			// A nuexb with no earlier nubco keeps its NUBCO unchanged.
			if (naoConciliados != null) {
				for (Object object : naoConciliados.getChildren()) {
					for (Object obj : ((Element) object).getChildren()) {
						Element param = (Element) obj;
						if ("nubco".equals(param.getName())) {
							nubco = XMLUtils.getRequiredContentAsBigDecimal(param);
							conciliarObjectEntity(dwfEntityFacade, "MovimentoBancario", XMLUtils.getRequiredContentAsBigDecimal(param), data);
						}
						if ("nuexb".equals(param.getName())) {
							conciliarObjectEntity(dwfEntityFacade, "ExtratoBancario", XMLUtils.getRequiredContentAsBigDecimal(param), null, nubco);
						}
					}
				}
			}
			
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Passes a null movement number, so NUBCO is never written through this overload.
	 */
	private void conciliarObjectEntity(EntityFacade dwfEntityFacade, String entityName, BigDecimal primaryKey, Timestamp data) throws Exception {
		conciliarObjectEntity(dwfEntityFacade, entityName, primaryKey, data, null);
	}
	
	/**
	 * Loads the row by primary key and sets CONCILIADO to 'S'. It sets DHCONCILIACAO only when a
	 * time is given, and NUBCO only for ExtratoBancario rows with a movement number. The changed
	 * value object is then written back through setValueObject.
	 */
	private void conciliarObjectEntity(EntityFacade dwfEntityFacade, String entityName, BigDecimal primaryKey, Timestamp data, BigDecimal nubco) throws Exception {
		PersistentLocalEntity persistentEntity = dwfEntityFacade.findEntityByPrimaryKey(entityName, primaryKey);
		DynamicVO dynamicVO = (DynamicVO) persistentEntity.getValueObject();
		
		dynamicVO.setProperty("CONCILIADO", "S");
		
		if(data != null) {
			dynamicVO.setProperty("DHCONCILIACAO", data);
		}
		
		if(nubco != null && entityName.equals("ExtratoBancario")) {
			dynamicVO.setProperty("NUBCO", nubco);
		}
		
		persistentEntity.setValueObject((EntityVO) dynamicVO);
	}
	
	/**
	 * For every unreconciled statement row of the account and range that matches a TGFCLX rule and
	 * is not listed under params/despesas, creates an expense Financeiro entry from the rule's
	 * codes and the row's value and date. It settles that entry at once through BaixaHelper with
	 * the bank data marked reconciled, then flags the statement row. The date range is read again
	 * from params as timestamps and widened to whole days.
	 */
	private void incluirFinanceiroConcilia(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, String dtLanctoInit, String dtLanctoFinal, Timestamp data, BigDecimal numConta, BigDecimal codEmpresa, Element params) throws Exception{
		NativeSql query = new NativeSql(jdbc);
		
		//Buscando os lançamentos, retirando as despesas informadas para conciliação
		query.appendSql("SELECT DISTINCT  ");
		// TGFEXB.* also contains CODBCO; because the join requires TGFCLX.CODBCO = TGFEXB.CODBCO,
		// whichever of the two columns getBigDecimal("CODBCO") reads, the value is the same.
		query.appendSql("  TGFEXB.*,");
		query.appendSql("  TGFCLX.CODEMP,");
		query.appendSql("  TGFCLX.CODBCO,");
		query.appendSql("  TGFCLX.CODNAT,");
		query.appendSql("  TGFCLX.CODCENCUS,");
		query.appendSql("  TGFCLX.CODPROJ,");
		query.appendSql("  TGFCLX.CODTIPTIT,");
		query.appendSql("  TGFCLX.CODTIPOPER,");
		query.appendSql("  TGFCLX.CODTIPOPERBAIXA,");
		query.appendSql("  TGFCLX.CODPARC,");
		query.appendSql("  TGFCLX.CODLANC");
		query.appendSql(" FROM TGFEXB ");
	    // Uses the same rule join as the lactoDesp listing, so with the same company, account and
	    // range the rows settled here are the ones shown there, minus those sent as expense pairs.
	    query.appendSql("  INNER JOIN TGFCLX ON(TGFEXB.HIST LIKE TGFCLX.HIST ");
	    query.appendSql("    AND TGFCLX.CODEMP = ? ");
	    query.appendSql("    AND ( ");
	    query.appendSql("     (TGFEXB.CODCATEG <> 0 AND TGFEXB.CODCATEG = TGFCLX.CATLANC ) ");
	    query.appendSql("      OR (TGFEXB.CODCATEG = 0 AND TGFEXB.TIPOTRANSACAO = TGFCLX.TIPOTRANSACAO ) ");
	    query.appendSql("     ) ");
	    query.appendSql("    AND TGFCLX.CODBCO = TGFEXB.CODBCO )");
	    query.appendSql("  LEFT JOIN TGFNAT ON(TGFCLX.CODNAT = TGFNAT.CODNAT)");
	    query.appendSql("  LEFT JOIN TSICUS ON(TGFCLX.CODCENCUS = TSICUS.CODCENCUS)");
	    query.appendSql("  LEFT JOIN TCSPRJ ON(TGFCLX.CODPROJ = TCSPRJ.CODPROJ)");
	    query.appendSql("  INNER JOIN TSICTA ON(TSICTA.CODCTABCO = TGFEXB.NROCTA)");
		query.appendSql(" WHERE TSICTA.CODCTABCOINT = ?");
	    query.appendSql("  AND TGFEXB.DTLANC BETWEEN ? AND ?");
		query.appendSql("  AND TGFEXB.CONCILIADO = 'N'");
		
		Element despConc = params.getChild("despesas");
		if (despConc != null) {
			StringBuffer strNumerosExtrato = new StringBuffer();
			
			for (Object obj : despConc.getChildren()) {
				final Element param = (Element) obj;
				
				if(strNumerosExtrato.length() != 0) {
					strNumerosExtrato.append(",");
				}
				
				// numérico, pois é concatenado diretamente no SQL
				final BigDecimal num = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuexb");
				
				// toPlainString keeps the number free of exponent notation, for example 1E+3 is
				// written as 1000, so the text stays valid inside the IN list.
				strNumerosExtrato.append(num.toPlainString());
			}
			
			if(strNumerosExtrato.length() > 0) {
				query.appendSql(" AND TGFEXB.NUEXB NOT IN(").appendSql(strNumerosExtrato.toString()).appendSql(")");
			}
		}
		
        // Order follows the placeholders: the company inside the join, then the internal account,
        // then the start and end of the widened range; the NOT IN list binds nothing.
        query.addParameter(codEmpresa);
        query.addParameter(numConta);
        query.addParameter(new Timestamp(TimeUtils.getDayStart(XMLUtils.getRequiredAttributeAsTimestamp(params, "dtLanctoInit").getTime())));
        query.addParameter(new Timestamp(TimeUtils.getDayEnd(XMLUtils.getRequiredAttributeAsTimestamp(params, "dtLanctoFinal").getTime())));
		
		
		//Fazer a baixa dos registros
		ResultSet rsLactoCheck = null;
		try {
		rsLactoCheck = query.executeQuery();
		
		while (rsLactoCheck.next()) {
			
			DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
			
			// A statement row without a date takes the reconciliation time from the request; this
			// date is used as negotiation, due and settlement date.
			Timestamp dtLanc = rsLactoCheck.getTimestamp("DTLANC") != null ? rsLactoCheck.getTimestamp("DTLANC") : data;
			// A null document number becomes zero, which the next steps treat as having no
			// document.
			BigDecimal nroDoc = BigDecimalUtil.getValueOrZero(rsLactoCheck.getBigDecimal("NRODOC"));
			
			financeiroVO.setProperty("CODEMP", rsLactoCheck.getBigDecimal("CODEMP"));
			financeiroVO.setProperty("CODBCO", rsLactoCheck.getBigDecimal("CODBCO"));
			financeiroVO.setProperty("CODNAT", rsLactoCheck.getBigDecimal("CODNAT"));
			financeiroVO.setProperty("CODCENCUS", rsLactoCheck.getBigDecimal("CODCENCUS"));
			financeiroVO.setProperty("CODPROJ", rsLactoCheck.getBigDecimal("CODPROJ"));
			financeiroVO.setProperty("CODTIPTIT", rsLactoCheck.getBigDecimal("CODTIPTIT"));
			financeiroVO.setProperty("CODTIPOPER", rsLactoCheck.getBigDecimal("CODTIPOPER"));
			financeiroVO.setProperty("CODPARC", rsLactoCheck.getBigDecimal("CODPARC"));
			// The note number keeps the document number only if its integer part has at most 10
			// characters; 12345678901 (11 digits) is stored as 0, and 1234 stays 1234.
			financeiroVO.setProperty("NUMNOTA", String.valueOf(nroDoc.longValue()).length() > 10 ? BigDecimal.ZERO : nroDoc);
			financeiroVO.setProperty("VLRDESDOB", rsLactoCheck.getBigDecimal("VALOR"));
			financeiroVO.setProperty("CODCTABCOINT", numConta);
			financeiroVO.setProperty("DTNEG", dtLanc);
			financeiroVO.setProperty("DTVENC", dtLanc);
			// Minus one marks an expense here, the same value the expense listing filters on and
			// the settlement receives below.
			financeiroVO.setProperty("RECDESP", new BigDecimal(-1));
			financeiroVO.setProperty("HISTORICO", rsLactoCheck.getString("HIST"));
			
			 PersistentLocalEntity financeiroEntity = dwfEntityFacade.createEntity("Financeiro", (EntityVO) financeiroVO);
			 // The generated NUFIN is only present on the value object returned by the created
			 // entity, and BaixaHelper needs it.
			 financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
			
			//BAIXA FINANCEIRO
			 BaixaHelper baixaHelper = new BaixaHelper(financeiroVO.asBigDecimal("NUFIN"), AuthenticationInfo.getCurrent().getUserID());
			 
			 DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dtLanc, true);
			 
			 dadosBaixa.getDadosBancarios().setCodLancamento(rsLactoCheck.getBigDecimal("CODLANC"));
			 dadosBaixa.getDadosBancarios().setCodConta(numConta);
			 // No document number is passed to the settlement when it is zero or longer than 10
			 // digits, which matches the zero stored in NUMNOTA above.
			 dadosBaixa.getDadosBancarios().setNumDocumento(nroDoc.intValue() != 0 && String.valueOf(nroDoc.longValue()).length() <= 10 ? nroDoc:null);
			 dadosBaixa.getDadosBancarios().setDataConciliacao(data);
			 dadosBaixa.getDadosBancarios().setConciliado("S");
			 
			 // The settlement uses the rule's settlement operation type unless
			 // BigDecimalUtil.isEmpty reports it empty, and then falls back to the operation type
			 // of the entry itself.
			 final BigDecimal codTipOperBaixa = rsLactoCheck.getBigDecimal("CODTIPOPERBAIXA");
			 if(!BigDecimalUtil.isEmpty(codTipOperBaixa)) {
				 dadosBaixa.getDadosAdicionais().setCodTipoOperacao(codTipOperBaixa);
			 }else {
				 dadosBaixa.getDadosAdicionais().setCodTipoOperacao(rsLactoCheck.getBigDecimal("CODTIPOPER"));
			 }
			 
			 // The settled amount equals the entry's VLRDESDOB; it is read again from the same
			 // column as a double for this API.
			 dadosBaixa.getValoresBaixa().setVlrDesdob(rsLactoCheck.getDouble("VALOR"));
			 dadosBaixa.setDataBaixa(dtLanc);
			 dadosBaixa.setRecdesp(-1);
			 
			 dadosBaixa.getDadosBancarios().setHistorico(rsLactoCheck.getString("HIST"));
	         
			 baixaHelper.baixar(dadosBaixa);
			 
			 //Atualizar
			 conciliarObjectEntity(dwfEntityFacade, "ExtratoBancario", rsLactoCheck.getBigDecimal("NUEXB"), null);
		}
		} finally {
			// Closes the result set and releases the statement even when a settlement fails
			// midway; the exception still reaches the caller's rollback.
			JdbcUtils.closeResultSet(rsLactoCheck);
			NativeSql.releaseResources(query);
		}
	}

	/**
	 * Builds, without running it, a query that returns the computed hash of each TGFEXB row of the
	 * account whose hash is in the given batch. A parameter chooses the hash. When importing in
	 * the same period is allowed, it joins FITID, NRODOC, date, value, history and transaction
	 * type, and only the account number filters. Otherwise it joins only date, value and RECDESP
	 * and also filters by the account's bank. The caller must release the returned statement.
	 */
	private NativeSql buildQueryRegistrosExistentes(JdbcWrapper jdbc, DynamicVO contaVO, ArrayList<String> hashsNoArquivo) throws Exception{

		boolean podeImportarNoMesmoPeriodo = MGECoreParameter.getParameterAsBoolean("mgefin.conciliacao.extrato.permite.importar.registros.mesmo.periodo");

		// Verifica quais já existem

		String hashOracle = null;
		String hashMSSql = null;
		String hash = null;

		if(podeImportarNoMesmoPeriodo) {
			// Both dialect forms write the date as day/month/year and the value with two decimals;
			// in the first form the number format gives "150.50" for 150.5, with its leading sign
			// space removed by trim. Transaction.getHash must produce the same text for a match.
			hashOracle = " (trim(FITID) || ':' || TO_CHAR(nullValue(NRODOC,'')) || ':' || TO_CHAR(DTLANC,'DD/MM/YYYY') || ':' || trim(TO_CHAR(VALOR, '9999999999999999999990.99')) || ':' || upperText(trim(HIST)) || ':' || trim(TIPOTRANSACAO)) ";
			hashMSSql = " (trim(FITID) + ':' + nullValue(CONVERT(VARCHAR,NRODOC),'')  + ':' + CONVERT( VARCHAR, DTLANC, 103 ) + ':' + trim(CONVERT(VARCHAR, CAST (VALOR AS MONEY))) + ':' + upperText(trim(HIST)) + ':' + trim(TIPOTRANSACAO)) ";
		}else {		
			hashOracle = " (TO_CHAR(DTLANC,'DD/MM/YYYY') || ':' || trim(TO_CHAR(VALOR, '9999999999999999999990.99')) || ':' || TO_CHAR(RECDESP)) ";
			hashMSSql =  " (CONVERT( VARCHAR, DTLANC, 103 ) + ':' + trim(CONVERT(VARCHAR, CAST (VALOR AS MONEY))) + ':' + CONVERT(VARCHAR,RECDESP)) ";
		}


		// A dialect code of 0 selects the expression using || and TO_CHAR; any other code selects
		// the one using + and CONVERT.
		hash = ( jdbc.getDialect() == 0 ) ? hashOracle: hashMSSql;

		NativeSql sqlExistentes = new NativeSql(jdbc);
		// The same expression is both the selected HASH column, which the caller reads, and the
		// left side of the IN clause, so returned values are exactly the matched file hashes.
		sqlExistentes.appendSql(" SELECT ").appendSql(hash).appendSql(" AS HASH ");
		sqlExistentes.appendSql(" FROM TGFEXB ");
		sqlExistentes.appendSql(" WHERE NROCTA = :NROCTA ");

		// Caso não possa importar no mesmo período, restringe também pelo banco da conta
		if(!podeImportarNoMesmoPeriodo) {
			sqlExistentes.appendSql(" AND CODBCO = :CODBCO ");
			sqlExistentes.setNamedParameter("CODBCO", contaVO.asBigDecimal("CODBCO"));
		}

		sqlExistentes.appendSql(" AND ");
		sqlExistentes.appendSql(SQLUtils.buildINClauseByValues(hash, hashsNoArquivo, 1000, true));
		// NROCTA is bound as the text of CODCTABCO, the same text stored as NROCTA on import;
		// named parameters can be set after the SQL is complete.
		sqlExistentes.setNamedParameter("NROCTA", contaVO.asString("CODCTABCO"));

		return sqlExistentes;
	}

	/**
	 * The lifecycle callbacks have no work to do: the bean's only field is the session context.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// Kept for the rollback calls in the import and reconcile methods.
		this.context = ctx;
	}
}
