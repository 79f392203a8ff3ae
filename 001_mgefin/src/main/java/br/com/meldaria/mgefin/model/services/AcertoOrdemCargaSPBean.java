/*
 * Settles a load order (OrdemCarga) with its carrier through a set of session-bean services: it
 * opens a cash box bound to the carrier's bank account, records per-title-type settlement rows,
 * and validates and closes the box. It also books titles for any difference and prints a PDF
 * summary. Each public service reads its input from the request XML body, opens a JapeSession and
 * usually a JdbcWrapper session, works through the DWF EntityFacade and SQL files loaded beside
 * this class, and closes both sessions in finally. Services that write mark the container
 * transaction rollback-only before rethrowing any exception as MGEModelException.
 * gerarDiferencaAcerto writes NUFINACERTO and VLRDIFACERTO on the load order, the same names
 * getFinDif's result is read by in validarFechamentoCaixa and fecharCaixa. InfoFinanceiro and
 * InfoMovBco carry parameters into the private title and bank-movement builders.
 */
package br.com.meldaria.mgefin.model.services;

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
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgefin.model.helper.AcertoOrdemCargaHelper;
import br.com.meldaria.mgefin.model.listeners.ResumoAcertoCrudListener;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.jdom.Element;

/**
 * Keeps only the container SessionContext as instance state; every service takes what it needs
 * from its ServiceContext argument and from sessions it opens itself.
 */
public class AcertoOrdemCargaSPBean implements SessionBean {

	private static final long serialVersionUID = 7905486877574710954L;
	
	/**
	 * Name under which the compiled summary report is cached in the temp folder, and the key
	 * buildPDF looks it up by; it is upper case because buildPDF upper-cases cached file names
	 * before using them as keys.
	 */
	private static final String JRX_RESUMO_AC = "RESUMO_ACERTO.JASPERREPORT";

	/**
	 * Set by the container through setSessionContext; the writing services call setRollbackOnly on
	 * it in their catch blocks.
	 */
	private SessionContext context;

	/**
	 * Opens a cash box for the carrier of the load order named by codEmp and ordemCarga, after
	 * checks that each abort with an exception: the carrier must have a bank account, that account
	 * must exist with CLASSE Z, queValidaNotas must return no rows, and the account must not
	 * already have an open box. It then opens the box, posts one movement per queBuscaACF row,
	 * stores NUCAIXA on the load order and answers with a caixa element.
	 */
	public void abrirCaixa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(param, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(param, "ordemCarga");
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// Session property put before CaixaHelper.abrirCaixa and gravarMovimentoCaixa run in
			// this same JapeSession, so anything they call within the session can read it.
			JapeSession.putProperty("ignorar.validacao.usuario.caixa", true);

			// A load order that does not exist throws FinderException here, which reaches the
			// outer catch and rolls back.
			PersistentLocalEntity ordemCargaEntity = dwfFacade.findEntityByPrimaryKey("OrdemCarga", new Object[] { codEmp, ordemCarga });
			DynamicVO ordemCargaVO = (DynamicVO) ordemCargaEntity.getValueObject();
			BigDecimal codTrans = ordemCargaVO.asBigDecimal("CODPARCTRANSP");
			String nomeTrans = ordemCargaVO.asString("Transportadora.NOMEPARC");

			NativeSql queBuscaConta = new NativeSql(jdbc);
			queBuscaConta.loadSql(getClass(), "queBuscaConta.sql");
			queBuscaConta.setNamedParameter("CODEMP", codEmp);
			queBuscaConta.setNamedParameter("ORDEMCARGA", ordemCarga);

			ResultSet rsQueBuscaConta = queBuscaConta.executeQuery();

			BigDecimal contaBancTrans = null;

			// Only the first row's account is used; with no rows contaBancTrans stays null and the
			// next check rejects the request.
			if (rsQueBuscaConta.next()) {
				contaBancTrans = rsQueBuscaConta.getBigDecimal("CODCTABCOINT");
			}

			if (contaBancTrans == null) {
				// A null carrier name becomes "Sem nome", and angle brackets are stripped before
				// the name goes into the localized message.
				String nomeTransp = nomeTrans != null ? nomeTrans : "Sem nome";
				nomeTransp = nomeTransp.replace("<", "");
				nomeTransp = nomeTransp.replace(">", "");
				throw I18nServerSideBundle.buildIllegalStateException("msgTransportador", AcertoOrdemCargaSPBean.class, new Object[] { codTrans, nomeTransp });
			}

			DynamicVO contaVO = null;

			// An account code with no ContaBancaria row gets its own message naming carrier and
			// account instead of surfacing the bare FinderException.
			try {
				contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", contaBancTrans);
			} catch (FinderException e) {
				throw I18nServerSideBundle.buildIllegalStateException("msgContaTransportador", AcertoOrdemCargaSPBean.class, new Object[] { codTrans, contaBancTrans });
			}

			// Only CLASSE exactly equal to Z passes; with the literal on the left, a null CLASSE
			// also fails rather than throwing a NullPointerException.
			if (!"Z".equals(contaVO.asString("CLASSE"))) {
				throw I18nServerSideBundle.buildIllegalArgumentException("msgContaBancaraVinculada", AcertoOrdemCargaSPBean.class, new Object[] { contaBancTrans, codTrans });
			}

			NativeSql queValidaNotas = new NativeSql(jdbc);
			queValidaNotas.loadSql(getClass(), "queValidaNotas.sql");
			queValidaNotas.setNamedParameter("CODEMP", codEmp);
			queValidaNotas.setNamedParameter("ORDEMCARGA", ordemCarga);

			ResultSet rsQueValidaNotas = queValidaNotas.executeQuery();

			// Any row blocks the opening, and every row's first column is gathered into one
			// message; rows 101 and 205 give "Notas Nro. Únicos: 101, 205".
			if (rsQueValidaNotas.next()) {
				StringBuffer notas = new StringBuffer("Notas Nro. Únicos: " + rsQueValidaNotas.getBigDecimal(1).toString());

				while (rsQueValidaNotas.next()) {
					notas.append(", ").append(rsQueValidaNotas.getBigDecimal(1).toString());
				}

				throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00050", 
					new Exception("Não é possível abrir o caixa de uma Ordem de Carga que contém notas não Aprovadas pela Sefaz/Prefeitura.\n" + notas + "."));
			}

			NativeSql queTemCaixa = new NativeSql(jdbc);
			queTemCaixa.loadSql(getClass(), "queTemCaixa.sql");
			queTemCaixa.setNamedParameter("CODCTABCOINT", contaBancTrans);

			ResultSet rsQueTemCaixa = queTemCaixa.executeQuery();

			// A row here means the account already has an open box; the message names that box's
			// NUCAIXA, CODEMP and ORDEMCARGA as read from the row.
			if (rsQueTemCaixa.next()) {
				StringBuffer msg = new StringBuffer();
				msg.append("O transportador");

				if (codTrans != null) {
					msg.append(" '").append(codTrans).append(" - ").append(nomeTrans != null ? nomeTrans : "Sem nome");
					msg.append("'");
				}

				msg.append(" dessa ordem de carga, possuidor da conta bancária '");
				msg.append(contaBancTrans);
				msg.append("', já tem um caixa aberto de número '");
				msg.append(rsQueTemCaixa.getBigDecimal("NUCAIXA"));
				msg.append("' para a empresa '");
				msg.append(rsQueTemCaixa.getBigDecimal("CODEMP"));
				msg.append("' e ordem de carga '");
				msg.append(rsQueTemCaixa.getBigDecimal("ORDEMCARGA"));
				msg.append("'.");

				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00051", new IllegalStateException(msg.toString()));
			}

			// Reached only when every check above passed; the returned VO supplies NUCAIXA and
			// SALDOINICIAL for the load order and the response.
			DynamicVO caixaVO = CaixaHelper.abrirCaixa(contaBancTrans, codUsuLogado, true);

			NativeSql queBuscaACF = new NativeSql(jdbc);
			queBuscaACF.loadSql(getClass(), "queBuscaACF.sql");
			queBuscaACF.setNamedParameter("CODEMP", codEmp);
			queBuscaACF.setNamedParameter("ORDEMCARGA", ordemCarga);

			ResultSet rsQueBuscaACF = queBuscaACF.executeQuery();

			// Each queBuscaACF row becomes one "E" movement for its NUNOTA with VLRNOTA as amount;
			// the ONE and ZERO arguments are the same for every row.
			while (rsQueBuscaACF.next()) {
				CaixaHelper.gravarMovimentoCaixa(rsQueBuscaACF.getBigDecimal("NUNOTA"), BigDecimal.ONE, BigDecimal.ZERO, "E", rsQueBuscaACF.getBigDecimal("VLRNOTA"), codUsuLogado);
			}

			// Links the new box to the load order; setValueObject writes the changed VO back
			// through the entity.
			ordemCargaVO.setProperty("NUCAIXA", caixaVO.asBigDecimal("NUCAIXA"));
			ordemCargaEntity.setValueObject((EntityVO) ordemCargaVO);

			// Response element: the box number, its opening balance, the carrier account used
			// (CONTA) and the logged user.
			Element caixaElem = new Element("caixa");
			XMLUtils.addContentElement(caixaElem, "NUCAIXA", caixaVO.asBigDecimal("NUCAIXA"));
			XMLUtils.addContentElement(caixaElem, "SALDOINICIAL", caixaVO.asBigDecimal("SALDOINICIAL"));
			XMLUtils.addContentElement(caixaElem, "CONTA", contaBancTrans);
			XMLUtils.addContentElement(caixaElem, "CODUSU", codUsuLogado);

			ctx.getBodyElement().addContent(caixaElem);
		} catch (Exception e) {
			// Any failure, including the validation exceptions thrown above, marks the transaction
			// rollback-only, so a box already opened by CaixaHelper is discarded together with its
			// movements and the load-order link.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			// Both closes run on every path; if opening failed before assignment they receive
			// null.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Upserts one AcertoCarga row per child of resAcertos, keyed by codEmp, ordemCarga and the
	 * child's CODTIPTIT, merging the child's elements into the VO through ValueObjectManager. It
	 * also stamps the load order's return user and date the first time it runs.
	 */
	public void confirmarAcertosCarga(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			Element resAcertosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "resAcertos");

			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(resAcertosElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(resAcertosElem, "ordemCarga");

			// Every child element is taken as a settlement row and must carry CODTIPTIT; one bad
			// child rolls back the whole batch, including the rows already written.
			List<Element> resAcertosList = resAcertosElem.getChildren();

			EntityDAO acertoDAO = dwfEntityFacade.getDAOInstance("AcertoCarga");
			PersistentLocalEntity ordemCargaEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[] { codEmp, ordemCarga });
			DynamicVO ordemCargaVO = (DynamicVO) ordemCargaEntity.getValueObject();

			// DTRETORNO and CODUSURETORNO are set only while DTRETORNO is null, so a later
			// confirmation keeps the first return date and user.
			if (ordemCargaVO.asTimestamp("DTRETORNO") == null) {
				ordemCargaVO.setProperty("CODUSURETORNO", codUsuLogado);
				ordemCargaVO.setProperty("DTRETORNO", new Timestamp(TimeUtils.getToday()));
				ordemCargaEntity.setValueObject((EntityVO) ordemCargaVO);
			}

			for (Element resAcertoElem: resAcertosList) {
				BigDecimal codTipTit = XMLUtils.getRequiredContentAsBigDecimal(XMLUtils.getRequiredChild(resAcertoElem, "CODTIPTIT"));

				// Update path when the row exists; FinderException means it does not, and the
				// catch creates it. Two children with the same CODTIPTIT hit one row: the first
				// creates it, the second updates it, so its values land last.
				try {
					PersistentLocalEntity acertoEntity = dwfEntityFacade.findEntityByPrimaryKey(acertoDAO.getEntityName(), new Object[] { codEmp, ordemCarga, codTipTit });
					DynamicVO acertoVO = (DynamicVO) acertoEntity.getValueObject();
					ValueObjectManager.getSingleton().updateValueObject(acertoVO, resAcertoElem, acertoDAO);
					acertoEntity.setValueObject((EntityVO) acertoVO);
				} catch (FinderException ignored) {
					DynamicVO acertoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(acertoDAO.getEntityName());
                    // The three key fields are set on the default VO before the XML values are
                    // merged in.
                    acertoVO.setProperty("CODEMP", codEmp);
                    acertoVO.setProperty("ORDEMCARGA", ordemCarga);
                    acertoVO.setProperty("CODTIPTIT", codTipTit);
					ValueObjectManager.getSingleton().updateValueObject(acertoVO, resAcertoElem, acertoDAO);
					dwfEntityFacade.createEntity(acertoDAO.getEntityName(), (EntityVO) acertoVO);
				}
			}
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Container lifecycle callbacks; the bean keeps no resources between calls, so these do
	 * nothing.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Fills JapeSessionContext with the logged user id, that user's company, the current
	 * date-time, today's date from TimeUtils, the user VO and the auth info, for code run later in
	 * the same call; fecharCaixa calls it right after opening its sessions.
	 */
	private void setupContext(ServiceContext ctx) throws Exception {
		AuthenticationInfo authInfo = (AuthenticationInfo)ctx.getAutentication();
		// An authenticated user without a Usuario row throws FinderException here, which makes
		// fecharCaixa fail and roll back.
		UsuarioVO usuVO = (UsuarioVO)((DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[]{ authInfo.getUserID() })).wrapInterface(UsuarioVO.class);

		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
		JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
		JapeSessionContext.putProperty("usuarioVO", usuVO);
		JapeSessionContext.putProperty("authInfo", authInfo);
		JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
		JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
	}

	/**
	 * Closes the open box nuCaixa and posts the settlement in order: checks the user's default
	 * account, closes the ControleCaixa row, optionally reads the recorded difference, and
	 * optionally posts bank transfers between the box account and the default account. It then
	 * detaches returned notes from the load order and, by preference, moves the notes' titles to
	 * the default account.
	 */
	public void fecharCaixa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Put before setupContext and CaixaHelper.fecharCaixa so code they run in this session
			// can read it.
			JapeSession.putProperty("ignorar.validacao.usuario.caixa", true);
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			setupContext(ctx);

			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			// Both parameters are cast straight to Boolean and unboxed, so a parameter that yields
			// null throws a NullPointerException and rolls back.
			boolean booGerDifACOC = ((Boolean)MGECoreParameter.getParameter("fin.diversas.gerar.diferenca.para.acerto.oc.financeiro")).booleanValue();
			boolean booGERMOVBANACER = ((Boolean)MGECoreParameter.getParameter("fin.diversas.geral.gerar.mov.bancario.acerto.oc")).booleanValue();
			// The default account parameter is read with the logged user's id (0 when null) as
			// second argument; an absent value becomes 0, which the next check rejects.
			BigDecimal codContaPadrao = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("fin.diversas.numero.conta.padrao.baixa", BigDecimalUtil.getValueOrZero(codUsuLogado).intValue()));

			if (codContaPadrao.intValue() == 0) {
				throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "FIN_E00052", new IllegalStateException("Conta padrão do usuário não foi informada. Informe através do parâmetro 'CONTAPADRAO'."));
			}

			Element acerto = XMLUtils.getRequiredChild(ctx.getRequestBody(), "acerto");
			String resourceID = XMLUtils.getRequiredAttributeAsString(acerto, "resourceID");

			// Per-user preferences for the resourceID supply the transfer TOP, its date, the debit
			// and credit launch codes and the two flags tested below.
			AcertoOrdemCargaHelper.Preferencia pref = AcertoOrdemCargaHelper.getPreferenciaAcertoOC(resourceID, codUsuLogado);
			BigDecimal nuCaixa = XMLUtils.getRequiredAttributeAsBigDecimal(acerto, "nuCaixa");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(acerto, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(acerto, "ordemCarga");
			BigDecimal contaCaixa = XMLUtils.getRequiredAttributeAsBigDecimal(acerto, "contaCaixa");
			BigDecimal saldoInicial = BigDecimalUtil.getValueOrZero(XMLUtils.getRequiredAttributeAsBigDecimal(acerto, "saldoInicial"));
			// Only a box still open (DTFECHAMENTO null) qualifies; if several rows match, the
			// first from the iterator is closed.
			Collection<PersistentLocalEntity> controleCaixaList = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ControleCaixa", "this.NUCAIXA = ? AND this.DTFECHAMENTO IS NULL", new Object[] { nuCaixa }));

			if (controleCaixaList.isEmpty()) {
				throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "FIN_E00053", new IllegalStateException("Não foram encontradas as informações do caixa a ser fechado."));
			}

			PersistentLocalEntity controleCaixaEntity = (PersistentLocalEntity)controleCaixaList.iterator().next();
			// The box is closed before any movement is generated, but a later failure still rolls
			// the closing back with everything else.
			CaixaHelper.fecharCaixa(controleCaixaEntity);
			double vlrDifAcerto = 0.0D;

			// With the difference parameter on, vlrDifAcerto is VLRDIFACERTO when getFinDif's
			// first row has a non-zero NUFINACERTO, otherwise 0; getInt returns 0 for SQL NULL, so
			// a null NUFINACERTO counts as no title.
			if (booGerDifACOC) {
				ResultSet rsQueFinDif = getFinDif(jdbc, codEmp, ordemCarga);

				if ((rsQueFinDif.next()) && (rsQueFinDif.getInt("NUFINACERTO") != 0)) {
					vlrDifAcerto = rsQueFinDif.getDouble("VLRDIFACERTO");
				}

				JdbcUtils.closeResultSet(rsQueFinDif);
			}

			// Transfers are posted only with the bank-movement parameter on; totalBaixado sums
			// BAIXADO over every settlement row, nulls counting as zero.
			if (booGERMOVBANACER) {
				BigDecimal totalBaixado = BigDecimal.ZERO;
				Collection<DynamicVO> acertos = buscaAcertos(dwfEntityFacade, codEmp, ordemCarga, nuCaixa);

				for (DynamicVO acertoVO: acertos) {
					totalBaixado = totalBaixado.add(acertoVO.asBigDecimalOrZero("BAIXADO"));
				}

				AcertoOrdemCargaSPBean.InfoMovBco infoMovBco = new AcertoOrdemCargaSPBean.InfoMovBco();
				infoMovBco.codTopTransf = pref.getCodTopTransfDespCtx();
				infoMovBco.dhTopTransf = pref.getDhTopTransfDespCtx();
				infoMovBco.codLancDesp = pref.getCodLancTransfDespCtx();
				infoMovBco.codLancRec = pref.getCodLancTransfRecCtx();
				infoMovBco.contaCaixa = contaCaixa;
				infoMovBco.contaPadrao = codContaPadrao;
				StringBuffer histAcerto = new StringBuffer();
				histAcerto.append("Acerto de O.C.: ");
				histAcerto.append(ordemCarga);
				histAcerto.append(" Empresa: ");
				histAcerto.append(codEmp);
				infoMovBco.histAcerto = histAcerto.toString();

				// With cash expenses allowed, the amount is opening balance plus settled minus
				// expenses minus difference: 500 + 1200 - 300 - 50 = 1350. Otherwise it is settled
				// minus difference, 1200 - 50 = 1150 with the same numbers.
				if (pref.isPermiteDespCtx()) {
					double totalDesp = getTotalDespesas(codEmp, ordemCarga, jdbc);

					// BigDecimal.valueOf uses the double's shortest decimal text, so an expense
					// total of 300.1 enters as 300.1 and not its binary expansion.
					BigDecimal valor = saldoInicial.add(totalBaixado).subtract(BigDecimal.valueOf(totalDesp)).subtract(BigDecimal.valueOf(vlrDifAcerto));

					gerarMovimentosBancarios(nuCaixa, valor, infoMovBco);
				} else {
					gerarMovimentosBancarios(nuCaixa, totalBaixado.subtract(BigDecimal.valueOf(vlrDifAcerto)), infoMovBco);
				}
			}

			// Runs whichever of the two parameters above is on or off.
			retirarOrdemCargaDaNota(codEmp, ordemCarga);

			// Uses the same codContaPadrao that was checked non-zero at the top.
			if (pref.isTransfCtaPadraoCtx()) {
				transferirParaContaPadrao(codEmp, ordemCarga, codContaPadrao);
			}
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Books the load order's difference as two titles: a receivable (RECDESP 1) left open against
	 * the carrier, and a payable (RECDESP -1) on the box account, settled at once with its own
	 * bank movement. It then records the receivable and the amount on the load order, creates an
	 * AcertoFrete linking payable to receivable, and inserts a row through insTGFACF with
	 * RETORNADO N.
	 */
	public void gerarDiferencaAcerto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element acertoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "acerto");
			BigDecimal vlrDiferenca = XMLUtils.getRequiredAttributeAsBigDecimal(acertoElem, "vlrDiferenca");

			// Any non-zero difference, including one such as 0.40 or -0.90, generates the
			// titles.
			if (vlrDiferenca.signum() != 0) {
				BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

				String resourceID = XMLUtils.getRequiredAttributeAsString(acertoElem, "resourceID");
				Timestamp dtNeg = new Timestamp(TimeUtils.getToday());
				BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(acertoElem, "codEmp");
				BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(acertoElem, "ordemCarga");
				BigDecimal codParcTransp = XMLUtils.getRequiredAttributeAsBigDecimal(acertoElem, "codParcTransp");
				BigDecimal contaCaixa = XMLUtils.getRequiredAttributeAsBigDecimal(acertoElem, "contaCaixa");
				String historicoDif = XMLUtils.getRequiredAttributeAsString(acertoElem, "historicoDif");
				Timestamp dtVencDif = XMLUtils.getRequiredAttributeAsTimestamp(acertoElem, "dtVencDif");
				AcertoOrdemCargaHelper.Preferencia pref = AcertoOrdemCargaHelper.getPreferenciaAcertoOC(resourceID, codUsuLogado);
				// The typed history replaces the preference's value for this call; gerarFinanceiro
				// and gerarMovimentoBancario read it from pref, so both titles and the movement
				// carry it.
				pref.setHistoricoDif(historicoDif);

				// A negative result from TimeUtils.getDifference(dtVencDif, dtNeg, false) aborts
				// with a message stating that the due date is earlier than the negotiation date
				// (today).
				if (TimeUtils.getDifference(dtVencDif, dtNeg, false) < 0) {
					SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
					throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "FIN_E00054", 
						new IllegalStateException("A data de vencimento (" + dtFormat.format(dtVencDif) + ") não pode ser menor que a data de negociação (" + dtFormat.format(dtNeg) + "). Redefina a data de vencimento em opções \"Preferências\"."));
				}

				// Receivable: codContaBanc 0 makes gerarFinanceiro take the preference account or
				// the carrier's first bank account, and baixar false leaves the title open.
				AcertoOrdemCargaSPBean.InfoFinanceiro infoFinRec = new AcertoOrdemCargaSPBean.InfoFinanceiro();
				infoFinRec.recDesp = BigDecimal.ONE;
				infoFinRec.codCenCus = BigDecimal.ZERO;
				infoFinRec.codContaBanc = BigDecimal.ZERO;
				infoFinRec.codEmp = codEmp;
				infoFinRec.codParc = codParcTransp;
				infoFinRec.codUsu = codUsuLogado;
				infoFinRec.valor = vlrDiferenca;
				infoFinRec.origem = "E";
				infoFinRec.dtNeg = dtNeg;
				infoFinRec.dtVenc = dtVencDif;
				infoFinRec.baixar = false;
				infoFinRec.ordemCarga = ordemCarga;
				BigDecimal nuFinRec = gerarFinanceiro(infoFinRec, pref);
				// Payable: same amount, partner and dates, but booked on the box account with
				// baixar true, so gerarFinanceiro first creates its bank movement and stores the
				// NUBCO on the title.
				AcertoOrdemCargaSPBean.InfoFinanceiro infoFinDesp = new AcertoOrdemCargaSPBean.InfoFinanceiro();
				infoFinDesp.recDesp = new BigDecimal(-1);
				infoFinDesp.codCenCus = BigDecimal.ZERO;
				infoFinDesp.codContaBanc = contaCaixa;
				infoFinDesp.codEmp = codEmp;
				infoFinDesp.codParc = codParcTransp;
				infoFinDesp.codUsu = codUsuLogado;
				infoFinDesp.valor = vlrDiferenca;
				infoFinDesp.origem = "E";
				infoFinDesp.dtNeg = dtNeg;
				infoFinDesp.dtVenc = dtVencDif;
				infoFinDesp.baixar = true;
				infoFinDesp.ordemCarga = ordemCarga;
				BigDecimal nuFinDesp = gerarFinanceiro(infoFinDesp, pref);
				PersistentLocalEntity ordemCargaEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[] { codEmp, ordemCarga });
				DynamicVO ordemCargaVO = (DynamicVO) ordemCargaEntity.getValueObject();
				// These two columns keep the receivable's NUFIN and the difference on the load
				// order; the validation and closing services read fields of the same names through
				// getFinDif.
				ordemCargaVO.setProperty("NUFINACERTO", nuFinRec);
				ordemCargaVO.setProperty("VLRDIFACERTO", vlrDiferenca);
				ordemCargaEntity.setValueObject((EntityVO) ordemCargaVO);

				// NUACERTO comes from BaixaHelper's next-number routine; NUFIN holds the payable
				// and NUFINORIG the receivable it offsets.
				DynamicVO acertoFreteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
				acertoFreteVO.setProperty("NUACERTO", BaixaHelper.getProximoNumeroAcertoFrete(dwfEntityFacade));
				acertoFreteVO.setProperty("NUFIN", nuFinDesp);
				acertoFreteVO.setProperty("NUFINORIG", nuFinRec);
				acertoFreteVO.setProperty("CODUSU", codUsuLogado);
				acertoFreteVO.setProperty("DHALTER", dtNeg);
				dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);

				// Adds the payable to the load order's settlement rows through insTGFACF, starting
				// with RETORNADO N.
				NativeSql insTGFACF = new NativeSql(jdbc);
				insTGFACF.loadSql(getClass(), "insTGFACF.sql");
				insTGFACF.setNamedParameter("CODEMP", codEmp);
				insTGFACF.setNamedParameter("ORDEMCARGA", ordemCarga);
				insTGFACF.setNamedParameter("NUFIN", nuFinDesp);
				insTGFACF.setNamedParameter("RETORNADO", "N");
				insTGFACF.executeUpdate();
			}
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * For cashier users, returns their first open box (account, opening balance, number) or fails
	 * if none is open; for other users the response body stays unchanged. It only reads, so it
	 * does not mark rollback.
	 */
	public void getInfoCaixa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

			boolean userIsCaixa = ((AuthenticationInfo) ctx.getAutentication()).userIsCaixa();

			if (userIsCaixa) {
				Collection<DynamicVO> caixas = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ControleCaixa", 
					"this.CODUSU = ? AND this.DTFECHAMENTO IS NULL", new Object[] { codUsuLogado }));

				if (caixas.isEmpty()) {
					throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "FIN_E00055", 
						new IllegalStateException("Você é um usuário caixa e não existe nenhum caixa aberto. Para realizar o acerto de ordem de carga o caixa deve estar aberto."));
				}

				DynamicVO caixaVO = (DynamicVO)caixas.iterator().next();
				Element caixaElem = new Element("caixa");
				XMLUtils.addContentElement(caixaElem, "CODCTABCOINT", caixaVO.asBigDecimal("CODCTABCOINT"));
				XMLUtils.addContentElement(caixaElem, "SALDOINICIAL", caixaVO.asBigDecimal("SALDOINICIAL"));
				XMLUtils.addContentElement(caixaElem, "NUCAIXA", caixaVO.asBigDecimal("NUCAIXA"));
				ctx.getBodyElement().addContent(caixaElem);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Updates one note's RETORNADO, CODHIST and OBSERVACAO through updNotas, bound by company,
	 * load order and NUNOTA. The four child elements must be present, while their content is read
	 * with the plain getters rather than the required ones.
	 */
	public void salvarNota(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			Element notaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "ordemCarga");
			BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(notaElem, "NUNOTA"));
			BigDecimal codHist = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(notaElem, "CODHIST"));
			String retornado = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(notaElem, "RETORNADO"));
			String observacao = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(notaElem, "OBSERVACAO"));
			NativeSql updNotas = new NativeSql(jdbc);
			updNotas.loadSql(getClass(), "updNotas.sql");
			updNotas.setNamedParameter("RETORNADO", retornado);
			updNotas.setNamedParameter("CODHIST", codHist);
			updNotas.setNamedParameter("OBSERVACAO", observacao);
			updNotas.setNamedParameter("CODEMP", codEmp);
			updNotas.setNamedParameter("ORDEMCARGA", ordemCarga);
			updNotas.setNamedParameter("NUNOTA", nuNota);
			updNotas.executeUpdate();
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Updates one title's RETORNADO, CODHIST and OBSERVACAO through updACFNotaFin, bound by
	 * company, load order and NUFIN; an empty CODHIST becomes 0.
	 */
	public void salvarFin(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			Element finElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "fin");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(finElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(finElem, "ordemCarga");
			boolean outrosTitulos = XMLUtils.getAttributeAsBoolean(finElem, "outrosTitulos");
			BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(finElem, "NUNOTA"));
			BigDecimal nuFin = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(finElem, "NUFIN"));
			BigDecimal codHist = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(finElem, "CODHIST"));
			String retornado = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(finElem, "RETORNADO"));
			String observacao = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(finElem, "OBSERVACAO"));
			codHist = BigDecimalUtil.getValueOrZero(codHist);
			NativeSql updACFNotaFin = new NativeSql(jdbc);
			updACFNotaFin.loadSql(getClass(), "updACFNotaFin.sql");
			updACFNotaFin.setNamedParameter("RETORNADO", retornado);
			updACFNotaFin.setNamedParameter("CODHIST", codHist);
			updACFNotaFin.setNamedParameter("OBSERVACAO", observacao);
			updACFNotaFin.setNamedParameter("CODEMP", codEmp);
			updACFNotaFin.setNamedParameter("ORDEMCARGA", ordemCarga);
			updACFNotaFin.setNamedParameter("NUFIN", nuFin);

			// When outrosTitulos is false, the SQL part tagged NUNOTA is uncommented and bound;
			// when true that part stays commented and nuNota is not used.
			if (!outrosTitulos) {
				updACFNotaFin.removeSQLComment("NUNOTA");
				updACFNotaFin.setNamedParameter("NUNOTA", nuNota);
			}

			updACFNotaFin.executeUpdate();
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the logged user's preferences as XML; nothing is added when the helper returns null.
	 */
	public void getPreferenciaAcertoOC(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

			Element pref = AcertoOrdemCargaHelper.getPreferenciaAcertoOCAsXML(codUsuLogado);

			if (pref != null) {
				ctx.getBodyElement().addContent(pref);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Answers with totalDesp and, when the count query yields a row, totalNotasPend; it opens only
	 * the JDBC session, no JapeSession.
	 */
	public void getTotaisAcertoCarga(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element acerto = XMLUtils.getRequiredChild(ctx.getRequestBody(), "acerto");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(acerto, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(acerto, "ordemCarga");
			XMLUtils.addContentElement(ctx.getBodyElement(), "totalDesp", Double.valueOf(getTotalDespesas(codEmp, ordemCarga, jdbc)));
			NativeSql queQtdNotasPend = new NativeSql(jdbc);
			queQtdNotasPend.loadSql(getClass(), "queQtdNotasPend.sql");
			queQtdNotasPend.setNamedParameter("CODEMP", codEmp);
			queQtdNotasPend.setNamedParameter("ORDEMCARGA", ordemCarga);
			ResultSet rsQueQtdNotasPend = queQtdNotasPend.executeQuery();

			if (rsQueQtdNotasPend.next()) {
				XMLUtils.addContentElement(ctx.getBodyElement(), "totalNotasPend", rsQueQtdNotasPend.getBigDecimal(1));
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Builds the PDF summary of the load order's settlement rows and stores it as a SessionFile in
	 * the parent HTTP session under a new key "resumo_acerto_" plus a generated id, returning that
	 * key in the chave attribute.
	 */
	public void imprimirRelResumoAcerto(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element acerto = XMLUtils.getRequiredChild(ctx.getRequestBody(), "acerto");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(acerto, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(acerto, "ordemCarga");
			// nuCaixa, diferenca and saldoInicial are optional; the last two default to 0, while
			// nuCaixa may stay null and is handed to buscaAcertos as is.
			BigDecimal nuCaixa = XMLUtils.getAttributeAsBigDecimal(acerto, "nuCaixa");
			BigDecimal diferenca = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(acerto, "diferenca"));
			BigDecimal saldoInicial = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(acerto, "saldoInicial"));
			Timestamp dtAcerto = XMLUtils.getRequiredAttributeAsTimestamp(acerto, "dtAcerto");

			Collection<DynamicVO> acertos = buscaAcertos(dwfEntityFacade, codEmp, ordemCarga, nuCaixa);

			Collection<Map<String, Object>> acertosList = new ArrayList();

			// Matching uses indexOf on these comma-joined strings, so a property is kept when its
			// name occurs anywhere in either string, as CODTIPTIT and VALOR do.
			String fields = "DESCRTIPTIT,CODTIPTIT";

			String decimalFields = "ESPERADO,VALOR,BAIXADO";

			for (DynamicVO acertoVO: acertos) {
				Map<String, Object> map = new HashMap();
				Iterator iterator = acertoVO.iterator();

				while (iterator.hasNext()) {
					VOProperty property = (VOProperty)iterator.next();
					String name = property.getName();

					if ((fields.indexOf(name) != -1) || (decimalFields.indexOf(name) != -1)) {
						Object value = null;

						// The decimal columns become BigDecimal zero when null so the report
						// always receives numbers; the other kept columns are copied as stored.
						if (decimalFields.indexOf(name) > -1) {
							value = acertoVO.asBigDecimalOrZero(name);
						} else {
							value = acertoVO.getProperty(name);
						}

						map.put(name, value);
					}
				}

				// One map per settlement row; JRMapCollectionDataSource in buildPDF exposes each
				// map key as a report field.
				acertosList.add(map);
			}

			// The flag reaches the report as the string S or N in OCULTAR_VLR_RETORNADO.
			boolean booOCULVLRRETACER = ((Boolean)MGECoreParameter.getParameter("fin.diversas.geral.ocultar.vlr.retornado.acerto")).booleanValue();
			DynamicVO ordemCargaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { codEmp, ordemCarga });
			Map<String, Object> parametrosRelatorio = new HashMap();
			parametrosRelatorio.put("DT_ACERTO", dtAcerto);
			parametrosRelatorio.put("ORDEM_CARGA", ordemCarga);
			parametrosRelatorio.put("EMPRESA", ordemCargaVO.asString("Empresa.NOMEFANTASIA"));
			parametrosRelatorio.put("MOTORISTA", StringUtils.getNullAsEmpty(ordemCargaVO.asString("Motorista.NOMEPARC")));
			parametrosRelatorio.put("TRANSPORT", StringUtils.getNullAsEmpty(ordemCargaVO.asString("Transportadora.NOMEPARC")));
			parametrosRelatorio.put("CONFERENTE", ((AuthenticationInfo)ctx.getAutentication()).getName());
			parametrosRelatorio.put("ADIANTAMENTO", saldoInicial);
			parametrosRelatorio.put("VLR_DIFERENCA", diferenca);
			parametrosRelatorio.put("VLR_DESPESAS", BigDecimal.valueOf(getTotalDespesas(codEmp, ordemCarga, jdbc)));
			parametrosRelatorio.put("OCULTAR_VLR_RETORNADO", booOCULVLRRETACER ? "S" : "N");
			NativeSql queQtdNotasPend = new NativeSql(jdbc);
			queQtdNotasPend.loadSql(getClass(), "queQtdNotasPend.sql");
			queQtdNotasPend.setNamedParameter("CODEMP", codEmp);
			queQtdNotasPend.setNamedParameter("ORDEMCARGA", ordemCarga);
			ResultSet rsQueQtdNotasPend = queQtdNotasPend.executeQuery();

			// NOTAS_CONFERIR is left out of the parameters when the count query returns no row.
			if (rsQueQtdNotasPend.next()) {
				parametrosRelatorio.put("NOTAS_CONFERIR", rsQueQtdNotasPend.getBigDecimal(1));
			}

			SessionFile sessionFile = SessionFile.createSessionFile("Resumo do Acerto", "application/pdf", buildPDF(ctx, parametrosRelatorio, acertosList));

			String chave = "resumo_acerto_" + UIDGenerator.getNextID();
			// The file is stored on the parent session returned by MGESession.getSessaoPai, not on
			// the request's own session.
			HttpSession httpSessionPai = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			httpSessionPai.setAttribute(chave, sessionFile);

			ctx.getBodyElement().setAttribute("chave", chave);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Loads every AcertoCarga row of the load order and passes the collection to
	 * ResumoAcertoCrudListener.afterResult. The company, load order and box number are put on the
	 * JapeSession before that call. Callers then read BAIXADO, ESPERADO, VALOR, TROCO and TRANSF
	 * from the returned VOs; nuCaixa may be null.
	 */
	private Collection<DynamicVO> buscaAcertos(EntityFacade dwfEntityFacade, BigDecimal codEmp, BigDecimal ordemCarga, BigDecimal nuCaixa) throws Exception {
		Collection<DynamicVO> acertos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("AcertoCarga", "this.CODEMP = ? and this.ORDEMCARGA = ?", new Object[] { codEmp, ordemCarga }));

		JapeSession.putProperty("br.com.meldaria.com.mov.acertocarga.CodEmp", codEmp);
		JapeSession.putProperty("br.com.meldaria.com.mov.acertocarga.OrdemCarga", ordemCarga);
		JapeSession.putProperty("br.com.meldaria.com.mov.acertocarga.NuCaixa", nuCaixa);

		ResumoAcertoCrudListener acertoCRUDListener = new ResumoAcertoCrudListener();
		acertoCRUDListener.afterResult(acertos);

		return acertos;
	}

	/**
	 * Called by the container before any service runs; the catch blocks depend on context being
	 * set.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Runs the checks required before closing, in order: no notes left to check, the given
	 * difference equal to the recorded one, no titles returned-but-settled or still to settle, and
	 * for each title type that demands settlement the settled amount equal to the returned amount.
	 * Last comes the computed difference equal to the recorded one. On success it answers with the
	 * box's opening date and account; it only reads and does not mark rollback.
	 */
	public void validarFechamentoCaixa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element acerto = XMLUtils.getRequiredChild(ctx.getRequestBody(), "acerto");
			BigDecimal nuCaixa = XMLUtils.getRequiredAttributeAsBigDecimal(acerto, "nuCaixa");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(acerto, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(acerto, "ordemCarga");
			BigDecimal diferenca = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(acerto, "diferenca"));
			BigDecimal saldoInicial = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(acerto, "saldoInicial"));
			boolean booGerDifACOC = ((Boolean)MGECoreParameter.getParameter("fin.diversas.gerar.diferenca.para.acerto.oc.financeiro")).booleanValue();
			boolean booOculVlrRetAcer = ((Boolean)MGECoreParameter.getParameter("fin.diversas.geral.ocultar.vlr.retornado.acerto")).booleanValue();
			// Cash title type code from parameters, 0 when unset; 0 turns off the change
			// adjustment in the settlement check below.
			int intTIPTITDINHEIRO = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("fin.diversas.geral.tipo.titulo.dinheiro")).intValue();

			NativeSql queQtdNotasPend = new NativeSql(jdbc);
			queQtdNotasPend.loadSql(getClass(), "queQtdNotasPend.sql");
			queQtdNotasPend.setNamedParameter("CODEMP", codEmp);
			queQtdNotasPend.setNamedParameter("ORDEMCARGA", ordemCarga);
			ResultSet rsQueQtdNotasPend = queQtdNotasPend.executeQuery();

			// A positive count in the first column of the pending-notes query stops the
			// validation.
			if ((rsQueQtdNotasPend.next()) && (rsQueQtdNotasPend.getInt(1) > 0)) {
				throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "FIN_E00056", new IllegalStateException("Ainda existem notas a serem conferidas."));
			}

			double vlrDifAcerto = 0.0D;

			if (booGerDifACOC) {
				ResultSet rsQueFinDif = getFinDif(jdbc, codEmp, ordemCarga);

				if ((rsQueFinDif.next()) && (rsQueFinDif.getInt("NUFINACERTO") != 0)) {
					vlrDifAcerto = rsQueFinDif.getDouble("VLRDIFACERTO");
				}

				// Exact double comparison: diferenca 50.00 against a recorded 50.0 passes, 50.01
				// fails. With nothing recorded (0) a non-zero diferenca gets the localized
				// message; otherwise the message shows both values with two decimals and grouping.
				if (diferenca.doubleValue() != vlrDifAcerto) {
					if (vlrDifAcerto == 0.0D) {
						throw I18nServerSideBundle.buildIllegalStateException("msgCaixaComDiferenca", AcertoOrdemCargaSPBean.class);
					}

					DecimalFormat dfValor = new DecimalFormat("###,##0.00");

					throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "FIN_E00057", 
						new IllegalStateException("O título '" + rsQueFinDif.getInt("NUFINACERTO") + "' foi gerado para suprir a diferença da O.C. mas a diferença da O.C. não está igual ao valor do título:\n\n - Valor do título = R$ " + dfValor.format(vlrDifAcerto) + "\n\n - Diferença da O.C. = R$ " + dfValor.format(diferenca)));
				}

				JdbcUtils.closeResultSet(rsQueFinDif);
			}

			NativeSql queValidaFin = new NativeSql(jdbc);
			queValidaFin.loadSql(getClass(), "queValidaFin.sql");
			queValidaFin.setNamedParameter("CODEMP", codEmp);
			queValidaFin.setNamedParameter("ORDEMCARGA", ordemCarga);
			ResultSet rsQueValidaFin = queValidaFin.executeQuery();

			// Only the first row is read, and RETORNADOERRADO is checked before FALTABAIXAR, so
			// when both are positive only the first is reported.
			if (rsQueValidaFin.next()) {
				if (rsQueValidaFin.getInt("RETORNADOERRADO") > 0) {
					int retornados = rsQueValidaFin.getInt("RETORNADOERRADO");
					StringBuffer msg = new StringBuffer();
					// The %s slots pick Portuguese singular or plural; a count of 3 gives "Existem
					// 3 títulos baixados e marcados que retornaram."
					msg.append("Existe%s ").append(retornados);
					msg.append(" título%s baixado%s e marcado%s que retorn%s.");

					if (retornados > 1) {
						throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "FIN_E00058", new IllegalStateException(String.format(msg.toString(), new Object[] { "m", "s", "s", "s", "aram" })));
					}

					throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "FIN_E00059", new IllegalStateException(String.format(msg.toString(), new Object[] { "", "", "", "", "ou" })));
				}

				if (rsQueValidaFin.getInt("FALTABAIXAR") > 0) {
					int faltaBaixar = rsQueValidaFin.getInt("FALTABAIXAR");
					StringBuffer msg = new StringBuffer();
					// A count of 2 gives "Existem 2 títulos marcados para serem baixados."; a
					// count of 1 gives the singular form.
					msg.append("Existe%s ").append(faltaBaixar);
					msg.append(" título%s marcado%s para ser%s baixado%s.");

					if (faltaBaixar > 1) {
						throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "FIN_E00060", new IllegalStateException(String.format(msg.toString(), new Object[] { "m", "s", "s", "em", "s" })));
					}

					throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "FIN_E00061", new IllegalStateException(String.format(msg.toString(), new Object[] { "", "", "", "", "" })));
				}
			}

			// Loaded once here and rebound with the title type on each loop pass.
			NativeSql queDespesasTipTit = new NativeSql(jdbc);
			queDespesasTipTit.loadSql(getClass(), "queDespesasTipTit.sql");
			Collection<DynamicVO> acertos = buscaAcertos(dwfEntityFacade, codEmp, ordemCarga, nuCaixa);

			// The settled-versus-returned check runs only while the hide-returned-value parameter
			// is off.
			if (!booOculVlrRetAcer) {
				for (DynamicVO acertoVO: acertos) {
					// An unknown CODTIPTIT throws FinderException here and fails the validation.
					DynamicVO tipoTituloVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", acertoVO.asBigDecimal("CODTIPTIT"));

					if ("S".equals(tipoTituloVO.asString("EXIGBAIXAACERTO"))) {
						double vlrBaixa = 0.0D;
						double vlrRetornado = 0.0D;
						queDespesasTipTit.setNamedParameter("CODEMP", codEmp);
						queDespesasTipTit.setNamedParameter("ORDEMCARGA", ordemCarga);
						queDespesasTipTit.setNamedParameter("CODTIPTIT", tipoTituloVO.asBigDecimal("CODTIPTIT"));
						ResultSet rsQueDespesasTipTit = queDespesasTipTit.executeQuery();

						if (rsQueDespesasTipTit.next()) {
							vlrBaixa = rsQueDespesasTipTit.getDouble("VLRBAIXA");
						}

						// Returned amount is VALOR plus VLRBAIXA from the query; for the cash
						// title type, TROCO minus the opening balance is added. VALOR 800,
						// VLRBAIXA 100, TROCO 20 and saldoInicial 500 give 420, and BAIXADO must
						// equal that exactly.
						vlrRetornado = acertoVO.asDouble("VALOR") + vlrBaixa;

						if ((intTIPTITDINHEIRO != 0) && (intTIPTITDINHEIRO == acertoVO.asInt("CODTIPTIT"))) {
							vlrRetornado += acertoVO.asDouble("TROCO") - saldoInicial.doubleValue();
						}

						if (acertoVO.asDouble("BAIXADO") != vlrRetornado) {
							StringBuffer msg = new StringBuffer();
							// The title type description is HTML-escaped before it is quoted in
							// the message.
							msg.append("\"").append(StringUtils.htmlScape(tipoTituloVO.asString("DESCRTIPTIT"))).append("\"");
							msg.append(" exige baixa e existe diferença entre o Valor Baixado e o Valor Retornado.");
							throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "FIN_E00062", new IllegalStateException(String.format(msg.toString(), new Object[] { "" })));
						}
					}
				}
			}

			// The computed difference must equal the recorded one, which is 0 when no title
			// exists.
			if (booGerDifACOC) {
				double totalDespesas = getTotalDespesas(codEmp, ordemCarga, jdbc);
				double totalBaixado = 0.0D;
				double total = 0.0D;
				double totalEsperado = 0.0D;
				double totalTransf = 0.0D;
				double vlrDiferenca = 0.0D;

				for (DynamicVO acertoVO: acertos) {
					total += acertoVO.asDouble("VALOR");
					totalBaixado += acertoVO.asDouble("BAIXADO");
					totalEsperado += acertoVO.asDouble("ESPERADO");
					totalTransf += acertoVO.asDouble("TRANSF");
				}

				// Rounded to two places: 500 + 2000 - (300 + 2150) = 50, so a recorded difference
				// of 50 passes and anything else fails.
				vlrDiferenca = BigDecimalUtil.getRoundedDouble(saldoInicial.doubleValue() + totalEsperado - (totalDespesas + total), 2);

				if (vlrDiferenca - vlrDifAcerto != 0.0D) {
					StringBuffer msg = new StringBuffer();
					msg.append("(Adiantamento + Valor Esperado) - (Despesas + Valor Retornado) = ");
					msg.append(vlrDiferenca);
					msg.append("\nDiferença não prevista.");
					throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "FIN_E00063", new IllegalStateException(msg.toString()));
				}
			}

			// Adds the box's opening date as dd/MM/yyyy and its account as attributes of a caixa
			// element, only when queTGFCAI finds the box.
			NativeSql queTGFCAI = new NativeSql(jdbc);
			queTGFCAI.loadSql(getClass(), "queTGFCAI.sql");
			queTGFCAI.setNamedParameter("NUCAIXA", nuCaixa);
			ResultSet rsQueTGFCAI = queTGFCAI.executeQuery();
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

			if (rsQueTGFCAI.next()) {
				Element infoCaixa = new Element("caixa");
				XMLUtils.addAttributeElement(infoCaixa, "dtAbertura", df.format(rsQueTGFCAI.getTimestamp("DTABERTURA")));
				XMLUtils.addAttributeElement(infoCaixa, "codCtabCoint", rsQueTGFCAI.getBigDecimal("CODCTABCOINT"));
				ctx.getBodyElement().addContent(infoCaixa);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the open ResultSet of queFinDif for the load order; callers read NUFINACERTO and
	 * VLRDIFACERTO from its first row.
	 */
	private ResultSet getFinDif(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {
		NativeSql queFinDif = new NativeSql(jdbc);
		queFinDif.loadSql(getClass(), "queFinDif.sql");
		queFinDif.setNamedParameter("CODEMP", codEmp);
		queFinDif.setNamedParameter("ORDEMCARGA", ordemCarga);
		ResultSet rsQueFinDif = queFinDif.executeQuery();
		return rsQueFinDif;
	}

	/**
	 * Fails with the localized unconfirmed-notes message when queNotasConfirmadas returns a
	 * positive count in its first column; otherwise the response is left unchanged.
	 */
	public void validarOrdemCarga(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element acerto = XMLUtils.getRequiredChild(ctx.getRequestBody(), "acerto");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(acerto, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(acerto, "ordemCarga");

			NativeSql queNotasConfirmadas = new NativeSql(jdbc);
			queNotasConfirmadas.loadSql(getClass(), "queNotasConfirmadas.sql");
			queNotasConfirmadas.setNamedParameter("CODEMP", codEmp);
			queNotasConfirmadas.setNamedParameter("ORDEMCARGA", ordemCarga);
			ResultSet rsQueNotasConfirmadas = queNotasConfirmadas.executeQuery();

			if ((rsQueNotasConfirmadas.next()) && (rsQueNotasConfirmadas.getInt(1) > 0)) {
				throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "FIN_E00064", new IllegalStateException(I18nServerSideBundle.getString("msgNotasNaoConfirmadas", AcertoOrdemCargaSPBean.class)));
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Fills the summary report with the given parameters and one data-source row per map, then
	 * exports it to PDF bytes. The compiled report is looked up in the temp-folder cache first;
	 * only when it is absent is the JRXML loaded from the web app resources, compiled and written
	 * to the cache, so later calls skip compilation.
	 */
	private byte[] buildPDF(ServiceContext ctx, Map<String, Object> parametrosRelatorio, Collection registros) throws Exception {
		File tempDir = ctx.getTempFolder();

		// Compiled reports are cached as serialized files in the temp folder
		File[] jaspers = tempDir.listFiles(new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				// Case-insensitive match, so the upper-cased key JRX_RESUMO_AC is found however
				// the file name is cased.
				return name.toUpperCase().endsWith(".JASPERREPORT");
			}
		});

		Map<String, JasperReport> reports = new HashMap();

		// Each cached file is deserialized into a map keyed by its upper-cased name; a read
		// failure on any of them propagates and aborts the PDF build.
		for (int i = 0; i < jaspers.length; i++)
		{
			File jasper = jaspers[i];

			// Try-with-resources closes both streams even when readObject throws.
			try (FileInputStream fis = new FileInputStream(jasper);
					ObjectInputStream ois = new ObjectInputStream(fis))
			{
				JasperReport report = (JasperReport)ois.readObject();
				reports.put(jasper.getName().toUpperCase(), report);
			}
		}

		JasperReport report = (JasperReport)reports.get(JRX_RESUMO_AC);

		if (report == null)
		{
			JasperDesign design = JRXmlLoader.load(ctx.getServletContext()
				.getResourceAsStream("WEB-INF/resources/reports/ResumoAcerto.jrxml"));
		
			report = JasperReportsUtils.compileReport(design);
			saveJasperReportToFile(tempDir, JRX_RESUMO_AC, report);
		}

		// JRMapCollectionDataSource turns each map in registros into one report row.
		JasperPrint jasperPrint = JasperFillManager.fillReport(report, parametrosRelatorio, new JRMapCollectionDataSource(registros));
		return JasperExportManager.exportReportToPdf(jasperPrint);
	}

	/**
	 * Creates one Financeiro title from info and the difference preferences and returns its
	 * generated NUFIN. When info.baixar is true, the settlement fields are filled and a bank
	 * movement is created first, its NUBCO stored on the title.
	 */
	private BigDecimal gerarFinanceiro(AcertoOrdemCargaSPBean.InfoFinanceiro info, AcertoOrdemCargaHelper.Preferencia pref) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");

		if (info.baixar) {
			financeiroVO.setProperty("DHBAIXA", info.dtNeg);
			financeiroVO.setProperty("CODEMPBAIXA", info.codEmp);
			financeiroVO.setProperty("VLRBAIXA", info.valor);
			financeiroVO.setProperty("CODUSUBAIXA", info.codUsu);
			financeiroVO.setProperty("CODTIPOPERBAIXA", pref.getCodTopBaixaDespDif());
			financeiroVO.setProperty("DHTIPOPERBAIXA", pref.getDhTopBaixaDespDif());

			BigDecimal nuBco = gerarMovimentoBancario(info, pref);
			financeiroVO.setProperty("NUBCO", nuBco);
		}

		financeiroVO.setProperty("RECDESP", info.recDesp);
		financeiroVO.setProperty("CODEMP", info.codEmp);
		financeiroVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		financeiroVO.setProperty("PROVISAO", "N");
		financeiroVO.setProperty("VLRDESDOB", info.valor);
		financeiroVO.setProperty("CODTIPOPER", pref.getCodTopDif());
		financeiroVO.setProperty("DHTIPOPER", pref.getDhTopDif());
		financeiroVO.setProperty("CODPARC", info.codParc);
		financeiroVO.setProperty("HISTORICO", pref.getHistoricoDif());
		financeiroVO.setProperty("CODBCO", pref.getCodBancoDif());

		// Account choice: a non-zero info.codContaBanc is used first, then a non-zero preference
		// account, then the partner's first ContaBancaria with a non-zero code; otherwise
		// CODCTABCOINT keeps its default. The receivable passes 0, so with preference 0 it takes
		// the carrier's first account.
		if ((info.codContaBanc != null) && (info.codContaBanc.intValue() != 0)) {
			financeiroVO.setProperty("CODCTABCOINT", info.codContaBanc);
		} else if (pref.getCodContaBancDif().intValue() == 0) {
			Collection<DynamicVO> contasList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria", "this.CODPARC = ?", new Object[] { info.codParc }));

			if (!contasList.isEmpty()) {
				DynamicVO contaBancVO = (DynamicVO)contasList.iterator().next();
				BigDecimal codContaBanc = contaBancVO.asBigDecimalOrZero("CODCTABCOINT");

				if (codContaBanc.intValue() != 0) {
					financeiroVO.setProperty("CODCTABCOINT", codContaBanc);
				}
			}
		} else {
			financeiroVO.setProperty("CODCTABCOINT", pref.getCodContaBancDif());
		}

		financeiroVO.setProperty("CODTIPTIT", pref.getCodTipTitDif());
		financeiroVO.setProperty("CODNAT", pref.getCodNatDif());

		// The preference cost center wins when non-null and non-zero; otherwise info.codCenCus is
		// used, which both callers here set to 0.
		if ((pref.getCodCenCusDif() != null) && (pref.getCodCenCusDif().intValue() != 0)) {
			financeiroVO.setProperty("CODCENCUS", pref.getCodCenCusDif());
		} else {
			financeiroVO.setProperty("CODCENCUS", info.codCenCus);
		}

		financeiroVO.setProperty("ORIGEM", info.origem);
		financeiroVO.setProperty("CODPROJ", pref.getCodProjDif());
		financeiroVO.setProperty("DTNEG", info.dtNeg);
		financeiroVO.setProperty("DHMOV", info.dtNeg);
		financeiroVO.setProperty("DTVENC", info.dtVenc);
		financeiroVO.setProperty("DTVENCINIC", info.dtVenc);
		financeiroVO.setProperty("DESDOBRAMENTO", "1");

		// A null or zero load order is stored as 0.
		if ((info.ordemCarga != null) && (info.ordemCarga.longValue() != 0L)) {
			financeiroVO.setProperty("ORDEMCARGA", info.ordemCarga);
		} else {
			financeiroVO.setProperty("ORDEMCARGA", BigDecimal.ZERO);
		}

		financeiroVO.setProperty("CODUSU", info.codUsu);
		financeiroVO.setProperty("DTALTER", new Timestamp(TimeUtils.getToday()));
		// The entity returned by createEntity carries the generated NUFIN, read from its value
		// object.
		financeiroVO = (DynamicVO) dwfEntityFacade.createEntity("Financeiro", (EntityVO) financeiroVO).getValueObject();
		return financeiroVO.asBigDecimal("NUFIN");
	}

	/**
	 * Creates both legs of one transfer: a debit (RECDESP -1) on the box account countered by the
	 * default account, and a credit (RECDESP 1) on the default account countered by the box
	 * account. Each leg's NUBCO is the other's NUBCOCP, and both share NUMTRANSF, value, date and
	 * history, so nuBcoDesp, nuBcoRec, numTransf, vlrLanc and dtLanc must be filled before the
	 * call.
	 */
	private void gerarMovimentoBancario(AcertoOrdemCargaSPBean.InfoMovBco infoMovBco) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		DynamicVO movimentacaoBcaDesp = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");
		movimentacaoBcaDesp.setProperty("CODTIPOPER", infoMovBco.codTopTransf);
		movimentacaoBcaDesp.setProperty("DHTIPOPER", infoMovBco.dhTopTransf);
		movimentacaoBcaDesp.setProperty("NUMTRANSF", infoMovBco.numTransf);
		movimentacaoBcaDesp.setProperty("VLRLANC", infoMovBco.vlrLanc);
		movimentacaoBcaDesp.setProperty("DTLANC", infoMovBco.dtLanc);
		movimentacaoBcaDesp.setProperty("CODCTABCOINT", infoMovBco.contaCaixa);
		movimentacaoBcaDesp.setProperty("RECDESP", BigDecimal.valueOf(-1L));
		movimentacaoBcaDesp.setProperty("CODLANC", infoMovBco.codLancDesp);
		movimentacaoBcaDesp.setProperty("NUBCO", infoMovBco.nuBcoDesp);
		movimentacaoBcaDesp.setProperty("CODCTABCOCONTRA", infoMovBco.contaPadrao);
		movimentacaoBcaDesp.setProperty("NUBCOCP", infoMovBco.nuBcoRec);
		movimentacaoBcaDesp.setProperty("DTALTER", agora);
		movimentacaoBcaDesp.setProperty("SALDO", BigDecimal.ZERO);
		movimentacaoBcaDesp.setProperty("PREDATA", infoMovBco.dtLanc);
		movimentacaoBcaDesp.setProperty("HISTORICO", infoMovBco.histAcerto);
		movimentacaoBcaDesp.setProperty("ORIGMOV", "T");
		movimentacaoBcaDesp.setProperty("CONCILIADO", "N");
		movimentacaoBcaDesp.setUserObject(movimentacaoBcaDesp);
		dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO) movimentacaoBcaDesp);

		DynamicVO movimentacaoBcaRec = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");
		movimentacaoBcaRec.setProperty("CODTIPOPER", infoMovBco.codTopTransf);
		movimentacaoBcaRec.setProperty("DHTIPOPER", infoMovBco.dhTopTransf);
		movimentacaoBcaRec.setProperty("NUMTRANSF", infoMovBco.numTransf);
		movimentacaoBcaRec.setProperty("VLRLANC", infoMovBco.vlrLanc);
		movimentacaoBcaRec.setProperty("DTLANC", infoMovBco.dtLanc);
		movimentacaoBcaRec.setProperty("CODCTABCOINT", infoMovBco.contaPadrao);
		movimentacaoBcaRec.setProperty("RECDESP", BigDecimal.valueOf(1L));
		movimentacaoBcaRec.setProperty("CODLANC", infoMovBco.codLancRec);
		movimentacaoBcaRec.setProperty("NUBCO", infoMovBco.nuBcoRec);
		movimentacaoBcaRec.setProperty("CODCTABCOCONTRA", infoMovBco.contaCaixa);
		movimentacaoBcaRec.setProperty("NUBCOCP", infoMovBco.nuBcoDesp);
		movimentacaoBcaRec.setProperty("DTALTER", agora);
		movimentacaoBcaRec.setProperty("SALDO", BigDecimal.ZERO);
		movimentacaoBcaRec.setProperty("PREDATA", infoMovBco.dtLanc);
		movimentacaoBcaRec.setProperty("HISTORICO", infoMovBco.histAcerto);
		movimentacaoBcaRec.setProperty("ORIGMOV", "T");
		movimentacaoBcaRec.setProperty("CONCILIADO", "N");
		movimentacaoBcaRec.setUserObject(movimentacaoBcaRec);
		dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO) movimentacaoBcaRec);
	}

	/**
	 * Creates a single debit movement on info.codContaBanc for the settled payable, using the
	 * settlement TOP and launch code from preferences, and returns its generated NUBCO.
	 */
	private BigDecimal gerarMovimentoBancario(AcertoOrdemCargaSPBean.InfoFinanceiro info, AcertoOrdemCargaHelper.Preferencia pref) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO movBancVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");
		movBancVO.setProperty("VLRLANC", info.valor);
		movBancVO.setProperty("CODTIPOPER", pref.getCodTopBaixaDespDif());
		movBancVO.setProperty("DHTIPOPER", pref.getDhTopBaixaDespDif());
		movBancVO.setProperty("DTLANC", info.dtNeg);
		movBancVO.setProperty("CODLANC", pref.getCodLancBaixaDespDif());
		movBancVO.setProperty("CODCTABCOINT", info.codContaBanc);
		movBancVO.setProperty("HISTORICO", pref.getHistoricoDif());
		movBancVO.setProperty("RECDESP", new BigDecimal(-1));
		movBancVO.setProperty("CODUSU", info.codUsu);
		movBancVO.setProperty("DTALTER", new Timestamp(TimeUtils.getToday()));
		movBancVO.setUserObject(movBancVO);
		movBancVO = (DynamicVO) dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO) movBancVO).getValueObject();
		return movBancVO.asBigDecimal("NUBCO");
	}

	/**
	 * Posts one transfer per settlement that queBaixasPorData returns for the box, each with its
	 * own date and value, then one more dated today for whatever part of valor those did not
	 * cover. With valor 1350 and settlements of 1000 and 200, transfers of 1000, 200 and 150 are
	 * posted. If the settlements total exactly 1350, no extra transfer is posted; if they exceed
	 * valor, the remainder is negative and is still posted.
	 */
	private void gerarMovimentosBancarios(BigDecimal nuCaixa, BigDecimal valor, AcertoOrdemCargaSPBean.InfoMovBco infoMovBco) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// The end of today is the upper bound, so settlements made earlier today are included.
			Timestamp dtBaixa = new Timestamp(TimeUtils.getDayEnd(TimeUtils.getToday()));
			NativeSql queBaixasPorData = new NativeSql(jdbc);
			queBaixasPorData.loadSql(getClass(), "queBaixasPorData.sql");
			queBaixasPorData.setNamedParameter("NUCAIXA", nuCaixa);
			queBaixasPorData.setNamedParameter("DTBAIXA", dtBaixa);
			ResultSet rsQueBaixasPorData = queBaixasPorData.executeQuery();
			BigDecimal totalBaixas = BigDecimal.ZERO;

			while (rsQueBaixasPorData.next()) {
				infoMovBco.dtLanc = rsQueBaixasPorData.getTimestamp("DHBAIXA");
				infoMovBco.vlrLanc = BigDecimalUtil.getValueOrZero(rsQueBaixasPorData.getBigDecimal("VALOR"));

				// Three fresh numbers per transfer: two NUBCO from the same numbering and one
				// NUMTRANSF from the TGFMBC_TRF numbering.
				BigDecimal nuBcoDesp = ComercialUtils.pegaCodigoTGFNUM("NUBCO", "MovimentoBancario", "TGFMBC", "TGFMBC", BigDecimal.ONE);
				BigDecimal nuBcoRec = ComercialUtils.pegaCodigoTGFNUM("NUBCO", "MovimentoBancario", "TGFMBC", "TGFMBC", BigDecimal.ONE);
				BigDecimal numTransf = ComercialUtils.pegaCodigoTGFNUM("NUMTRANSF", "MovimentoBancario", "TGFMBC", "TGFMBC_TRF", BigDecimal.ONE);
				infoMovBco.nuBcoDesp = nuBcoDesp;
				infoMovBco.nuBcoRec = nuBcoRec;
				infoMovBco.numTransf = numTransf;

				gerarMovimentoBancario(infoMovBco);
				totalBaixas = totalBaixas.add(infoMovBco.vlrLanc);
			}

			// Any non-zero remainder, positive or negative, becomes one more transfer.
			if (valor.subtract(totalBaixas).compareTo(BigDecimal.ZERO) != 0) {
				infoMovBco.dtLanc = new Timestamp(TimeUtils.getToday());
				infoMovBco.vlrLanc = valor.subtract(totalBaixas);

				BigDecimal nuBcoDesp = ComercialUtils.pegaCodigoTGFNUM("NUBCO", "MovimentoBancario", "TGFMBC", "TGFMBC", BigDecimal.ONE);
				BigDecimal nuBcoRec = ComercialUtils.pegaCodigoTGFNUM("NUBCO", "MovimentoBancario", "TGFMBC", "TGFMBC", BigDecimal.ONE);
				BigDecimal numTransf = ComercialUtils.pegaCodigoTGFNUM("NUMTRANSF", "MovimentoBancario", "TGFMBC", "TGFMBC_TRF", BigDecimal.ONE);
				infoMovBco.nuBcoDesp = nuBcoDesp;
				infoMovBco.nuBcoRec = nuBcoRec;
				infoMovBco.numTransf = numTransf;

				gerarMovimentoBancario(infoMovBco);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns the first column of queTotalDesp as a double, or 0 when there is no row; getDouble
	 * also gives 0 for SQL NULL.
	 */
	private double getTotalDespesas(BigDecimal codEmp, BigDecimal ordemCarga, JdbcWrapper jdbc) throws Exception {
		NativeSql queTotalDesp = new NativeSql(jdbc);
		queTotalDesp.loadSql(getClass(), "queTotalDesp.sql");
		queTotalDesp.setNamedParameter("CODEMP", codEmp);
		queTotalDesp.setNamedParameter("ORDEMCARGA", ordemCarga);
		ResultSet rsQueTotalDesp = queTotalDesp.executeQuery();

		if (rsQueTotalDesp.next()) {
			return rsQueTotalDesp.getDouble(1);
		}

		return 0.0D;
	}

	/**
	 * Clears ORDEMCARGA on the header of each returned note listed by queNotas, so those notes no
	 * longer belong to the load order.
	 */
	private void retirarOrdemCargaDaNota(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql queNotas = new NativeSql(jdbc);
			queNotas.loadSql(getClass(), "queNotas.sql");
			queNotas.setNamedParameter("CODEMP", codEmp);
			queNotas.setNamedParameter("ORDEMCARGA", ordemCarga);
			ResultSet rsQueNotas = queNotas.executeQuery();

			while (rsQueNotas.next()) {
				// Only notes marked as returned (D or R) are detached from the load order
				if ("D-R".indexOf(rsQueNotas.getString("RETORNADO")) > -1) {
					PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", rsQueNotas.getBigDecimal("NUNOTA"));
					DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
					cabVO.setProperty("ORDEMCARGA", null);
					cabEntity.setValueObject((EntityVO) cabVO);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Serializes the compiled report into dir/filename, replacing any existing file, so buildPDF
	 * can read it back with ObjectInputStream.
	 */
	private void saveJasperReportToFile(File dir, String filename, JasperReport report) throws Exception
	{
		File file = new File(dir, filename);
		FileOutputStream fos = new FileOutputStream(file);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		oos.writeObject(report);
		oos.flush();
		oos.close();
		fos.close();
	}

	/**
	 * For each note of the load order, sets CODCTABCOINT to the default account on every title
	 * queTGFFIN_AC returns for that note and on every title queOutrosTitulos returns. The latter's
	 * parameters are bound once before the loop, so it runs with the same values for each note and
	 * updates the same titles again.
	 */
	private void transferirParaContaPadrao(BigDecimal codEmp, BigDecimal ordemCarga, BigDecimal contaPadrao) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql queNotas = new NativeSql(jdbc);
			queNotas.loadSql(getClass(), "queNotas.sql");
			queNotas.setNamedParameter("CODEMP", codEmp);
			queNotas.setNamedParameter("ORDEMCARGA", ordemCarga);
			ResultSet rsQueNotas = queNotas.executeQuery();

			NativeSql queTGFFIN = new NativeSql(jdbc);
			queTGFFIN.loadSql(getClass(), "queTGFFIN_AC.sql");
			// Statement reuse lets the per-note and per-title executions inside the loops share
			// prepared statements.
			queTGFFIN.setReuseStatements(true);

			NativeSql queOutrosTitulos = new NativeSql(jdbc);
			queOutrosTitulos.loadSql(getClass(), "queOutrosTitulos.sql");
			queOutrosTitulos.setReuseStatements(true);
			queOutrosTitulos.setNamedParameter("CODEMP", codEmp);
			queOutrosTitulos.setNamedParameter("ORDEMCARGA", ordemCarga);

			NativeSql updFinContaBancaria = new NativeSql(jdbc);
			updFinContaBancaria.loadSql(getClass(), "updFinContaBancaria.sql");

			while (rsQueNotas.next()) {
				queTGFFIN.setNamedParameter("NUNOTA", rsQueNotas.getBigDecimal("NUNOTA"));
				ResultSet rsQueTGFFIN = queTGFFIN.executeQuery();

				while (rsQueTGFFIN.next()) {
					updFinContaBancaria.setNamedParameter("NUFIN", rsQueTGFFIN.getBigDecimal("NUFIN"));
					updFinContaBancaria.setNamedParameter("CODCTABCOINT", contaPadrao);
					updFinContaBancaria.executeUpdate();
				}

				ResultSet rsQueOutrosTitulos = queOutrosTitulos.executeQuery();

				while (rsQueOutrosTitulos.next()) {
					updFinContaBancaria.setNamedParameter("NUFIN", rsQueOutrosTitulos.getBigDecimal("NUFIN"));
					updFinContaBancaria.setNamedParameter("CODCTABCOINT", contaPadrao);
					updFinContaBancaria.executeUpdate();
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Parameter holder for gerarFinanceiro and gerarMovimentoBancario: recDesp gives the title's
	 * sign (1 receivable, -1 payable as set by the caller), baixar asks for immediate settlement,
	 * and the constructor defaults the account and cost center to 0.
	 */
	private class InfoFinanceiro {
		BigDecimal codCenCus;
		BigDecimal codContaBanc;
		BigDecimal codEmp;
		BigDecimal codParc;
		BigDecimal codUsu;
		BigDecimal recDesp;
		BigDecimal valor;
		String origem;
		Timestamp dtNeg;
		Timestamp dtVenc;
		boolean baixar;
		BigDecimal ordemCarga;

		InfoFinanceiro() {
			this.codContaBanc = BigDecimal.ZERO;
			this.codCenCus = BigDecimal.ZERO;
		}
	}

	/**
	 * State shared across one fecharCaixa call: the preference and parameter fields are set once,
	 * while nuBcoDesp, nuBcoRec, numTransf, vlrLanc and dtLanc are overwritten by
	 * gerarMovimentosBancarios before each transfer.
	 */
	private class InfoMovBco {
		BigDecimal codLancDesp;
		BigDecimal codLancRec;
		BigDecimal codTopTransf;
		BigDecimal contaCaixa;
		BigDecimal contaPadrao;
		BigDecimal nuBcoDesp;
		BigDecimal nuBcoRec;
		BigDecimal numTransf;
		BigDecimal vlrLanc;
		Timestamp dhTopTransf;
		Timestamp dtLanc;
		String histAcerto;
	}
}
