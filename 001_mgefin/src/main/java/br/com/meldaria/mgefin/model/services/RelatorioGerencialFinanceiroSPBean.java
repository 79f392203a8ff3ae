/*
 * Serves the financial management report screens: it lists bank accounts, loads and saves each
 * user's report settings, runs the management and cash-flow reports through helper classes, and
 * manages the matrix cash-flow consolidation. Every public method reads its input from the request
 * body of a ServiceContext and appends its answer as XML to the response body. Each opens a
 * JapeSession first and closes it in a finally block, together with any JdbcWrapper it took. The
 * consolidation state is one global configuration entry stored under code zero and a fixed key.
 * ativarDesativarConsolidacao writes or deletes that entry, and getDadosConsolidacao reads it; the
 * entry also links to the scheduled action that runs the generated procedure.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.resources.QueryLoader;
import br.com.meldaria.mgefin.model.utils.RelatorioFluxoCaixaHelper;
import br.com.meldaria.mgefin.model.utils.RelatorioFluxoCaixaMatricialHelper;
import br.com.meldaria.mgefin.model.utils.RelatorioGerencialFinanceiroHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.construtor.expressoes.MGEUserConfigUtil;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * The only instance state is the SessionContext handed over by the container, and the EJB
 * lifecycle callbacks below do nothing.
 */
public class RelatorioGerencialFinanceiroSPBean implements SessionBean {
	/**
	 * Set by setSessionContext and used only by throwsMGEExceptionRollingBack.
	 */
	private SessionContext context;

	/**
	 * Returns the bank accounts from queBcoConta.sql as a ctasBco element with one linha per row.
	 * The request must hold a reqCtasBco child; if it does not, the registered
	 * IllegalArgumentException is caught below and rethrown wrapped as FIN_E00013, like any other
	 * failure.
	 */
	public void consultaContasBco(ServiceContext ctx ) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			Element configData = ctx.getRequestBody().getChild("reqCtasBco");

			if (configData == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00014", new IllegalArgumentException(I18nServerSideBundle.getString("msgXMLrequisicaoInvalidopServico", RelatorioGerencialFinanceiroSPBean.class) + " "
						+ ctx.getServiceName()));
			}

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queBcoConta = new NativeSql(jdbcWrapper);
			queBcoConta.loadSql(QueryLoader.class, "queBcoConta.sql");
			queBcoConta.getSqlBuf();
			
			BigDecimal codUsu = (BigDecimal) AuthenticationInfo.getCurrent().getUserID();
			// User id zero gets no central certification filter. Any other user gets the company
			// rule built for alias CTA on CODEMP, which replaces the placeholder comment in the
			// SQL text when a rule exists, so the query file must keep that marker.
			if (codUsu.intValue() != 0) {
				CentralCertificacaoUtils.FiltroCentral regraWhere = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Empresa", "CTA", "CODEMP");
				boolean temRegraCr = regraWhere.getWhere() != null;
				if (temRegraCr) {
					StringUtils.replaceString("/*FILTRO_CENTRAL_CERTIFICACAO*/", " AND " + regraWhere.getWhere(), queBcoConta.getSqlBuf(), false);
				}
			}
			
			ResultSet rset = queBcoConta.executeQuery();

			Element ctasBco = new Element("ctasBco");

			while (rset.next()) {
				Element linha = new Element("linha");

				ResultSetMetaData rsetMD = rset.getMetaData();

				// SELECAO is added first with N, so each row starts unselected and comes before
				// the query's own columns.
				Element sel = new Element("SELECAO");
				sel.addContent("N");
				linha.addContent(sel);

				for (int i = 1; i <= rsetMD.getColumnCount(); i++) {
					String colName = rsetMD.getColumnLabel(i);

					// The column label, not the column name, becomes the element name, so aliases
					// in the SQL set the XML tags.
					Element col = new Element(colName);
					Object colValue = rset.getObject(i);

					// A null numeric column is written as 0, while a null of any other type leaves
					// an empty element.
					if (colValue != null) {
						col.addContent(colValue.toString());
					} else {
						Class<?> type = Class.forName(rsetMD.getColumnClassName(i));
						if (Number.class.isAssignableFrom(type)) {
							col.addContent("0");
						}
					}
					linha.addContent(col);
				}
				ctasBco.addContent(linha);
			}

			NativeSql.releaseResources(queBcoConta);

			ctx.getBodyElement().addContent(ctasBco);

		} catch (Exception e) {
			MGEModelException modelException = (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00013", new MGEModelException(e.getMessage()));
			modelException.initCause(e);
			throw modelException;
		} finally {
			// The connection is closed before the Jape session, which is the reverse of the order
			// they were opened in.
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void lerCfg(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			BigDecimal user = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			
			Element configData = ctx.getRequestBody().getChild("ler");

			if (configData == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00016", new IllegalArgumentException(I18nServerSideBundle.getString("msgXMLrequisicaoInvalidopServico", RelatorioGerencialFinanceiroSPBean.class) + " "
						+ ctx.getServiceName()));
			}
			
			String form = configData.getAttributeValue("form");
			Map configuracoes = MGEUserConfigUtil.read(form, user );
			
			String receitas = configuracoes.get("Receitas") == null ? "N" : configuracoes.get("Receitas").toString();
			String despesas = configuracoes.get("Despesas") == null ? "N" : configuracoes.get("Despesas").toString();
			
			// When neither Receitas nor Despesas is S, with an absent key counting as N, Receitas
			// is switched on. The same rule below defaults Real, so the screen never gets both
			// options of a pair as N.
			if ("N".equals(receitas) && "N".equals(despesas)) {
				configuracoes.put("Receitas", "S");
			}
			
			String real = configuracoes.get("Real") == null ? "N" : configuracoes.get("Real").toString();
			String provisao = configuracoes.get("Provisao") == null ? "N" : configuracoes.get("Provisao").toString();
			
			if ("N".equals(real) && "N".equals(provisao)) {
				configuracoes.put("Real", "S");
			}
			
            Element cfgElement = new Element("cfg");
			
                        
            // Every map entry becomes an attribute of the same name, so the attribute order
            // follows the map's iteration order.
            for (Iterator iterator = configuracoes.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry cfg =  (Map.Entry) iterator.next();
				cfgElement.setAttribute((String)cfg.getKey(), (String)cfg.getValue());
				// For CodMoeda, the currency name is looked up in TSIMOE and added as DescrMoeda.
				// An empty code is queried as 0, a null or empty name is sent as an empty string,
				// and no DescrMoeda is set when no row matches.
				if ("CodMoeda".equals( cfg.getKey() )) {
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
					try {
						// The finally closes the lookup session even when the number parse or the
						// query fails.
						jdbcWrapper.openSession();
						PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch("SELECT NOMEMOEDA FROM TSIMOE WHERE CODMOEDA = ?");
						String nomeMoeda = StringUtils.getEmptyAsNull((String)cfg.getValue());
						pstm.setInt(1, nomeMoeda == null ? 0 : Integer.parseInt(nomeMoeda) );
						ResultSet rset = pstm.executeQuery();
						if (rset.next()) {
							cfgElement.setAttribute("DescrMoeda", StringUtils.getEmptyAsNull(rset.getString(1)) == null ? "" : rset.getString(1) );
						}
					} finally {
						jdbcWrapper.closeSession();
					}
				}
			}
                       
                        

			// Accounts are stored under the form name plus C, the same key salvarCfg writes them
			// to.
			Collection contas = MGEUserConfigUtil.readContasBcoCfg( form + "C", user );
			for (Iterator iterator = contas.iterator(); iterator.hasNext();) {
				String conta = (String) iterator.next();
				Element contaElement = new Element("conta");
				contaElement.setText(conta);
				cfgElement.addContent(contaElement);
			}
			
            ctx.getBodyElement().addContent(cfgElement);
            
			
		} catch (Exception e) {
			MGEModelException modelException = (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00015", new MGEModelException(e.getMessage()));
			modelException.initCause(e);
			throw modelException;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs the management report through RelatorioGerencialFinanceiroHelper on the DWF connection.
	 * The logged user id is put into JapeSessionContext as usuario_logado before the helper is
	 * called.
	 */
	public void relatorio(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			BigDecimal codUsuLogado = (BigDecimal) ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			JapeSessionContext.putProperty( "usuario_logado", codUsuLogado );
			
			RelatorioGerencialFinanceiroHelper helper = new RelatorioGerencialFinanceiroHelper( jdbcWrapper );
			
			helper.relatorio(ctx);
			
        } catch (Exception e) {
        	
            // throwMe rethrows the failure as an MGEModelException; unlike salvarCfg, this method
            // requests no rollback.
            MGEModelException.throwMe(e);
            
        } finally {
        	JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
	}
	
	/**
	 * Same setup as relatorio, but the cash-flow helper is built without the wrapper and receives
	 * it in the call instead.
	 */
	public void relatorioFluxoCaixaSintetico(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			BigDecimal codUsuLogado = (BigDecimal) ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			JapeSessionContext.putProperty( "usuario_logado", codUsuLogado );

			RelatorioFluxoCaixaHelper helper = new RelatorioFluxoCaixaHelper();

			helper.relatorioFluxoCaixaSintetico(ctx, jdbcWrapper);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves every attribute of salvar/parametros as the user's settings for that form, including
	 * the form attribute itself. It then replaces the saved account list with the text of each cta
	 * child.
	 */
	public void salvarCfg(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			BigDecimal user = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			
			Element configData = XMLUtils.getRequiredChild(ctx.getRequestBody(), "salvar");
			Element parametros = XMLUtils.getRequiredChild(configData, "parametros");
			String form = XMLUtils.getRequiredAttributeAsString(parametros, "form");
			
			Map paramsCfg = new HashMap<Object, Object>();
			
			List paramList = parametros.getAttributes();
			
			for (int i = 0; i < paramList.size() ; i ++) {
				Attribute attr = (Attribute) paramList.get(i);
				paramsCfg.put(attr.getName(), attr.getValue());
			}
			
			MGEUserConfigUtil.write(form, user, paramsCfg);
			
			
			Collection contasCfg = new ArrayList<>();
			List contas = parametros.getChildren("cta");
			if ( contas != null) {
				for (int i = 0; i < contas.size(); i++) {
					contasCfg.add(((Element)contas.get(i)).getValue());
				}
				
				// The accounts go to the form name plus C, which matches the key lerCfg reads.
				MGEUserConfigUtil.writeContasBcoCfg(form + "C", user, contasCfg);
			}
            
		} catch (Exception e) {
            // Failures mark the container transaction rollback-only before rethrowing, so work
            // done in the bean's transaction is not committed.
            throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Turns the scheduled matrix cash-flow consolidation off or on. Off removes the scheduled
	 * action and the saved configuration, then drops the previously saved procedure and table. On
	 * also drops them, then builds a new table and procedure from the generated consolidation
	 * query and records a new scheduled action and configuration.
	 */
	public void ativarDesativarConsolidacao( ServiceContext ctx ) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			boolean ativarConsolidacao = XMLUtils.getAttributeAsBoolean(params, "ativarConsolidacao");
			Element consolidacao = XMLUtils.getRequiredChild(params, "consolidacao");
			String nomeProc = XMLUtils.getRequiredAttributeAsString(consolidacao, "NOMEPROC");
			String nomeTab = XMLUtils.getRequiredAttributeAsString(consolidacao, "NOMETAB");
			// HREXEC is brought to four characters with stringZero; it is later split into hours
			// (the first two characters) and minutes (the rest).
			String hrExecucao = StringUtils.stringZero(XMLUtils.getAttributeAsString(consolidacao, "HREXEC"), 4);
			final String tipoConsolidacao = XMLUtils.getRequiredAttributeAsString(consolidacao, "TIPOCONS");
			// A NUAAG that is absent or zero means no scheduled action is linked, so none is
			// removed.
			final BigDecimal nuAag = XMLUtils.getAttributeAsBigDecimalOrZero(consolidacao, "NUAAG");
			// The names are spliced into DDL, so they must be plain identifiers.
			if (!nomeProc.matches("\\w+") || !nomeTab.matches("\\w+")) {
				throw new MGEModelException(I18nServerSideBundle.getString("msgNomeConsolidacaoInvalido", RelatorioGerencialFinanceiroSPBean.class));
			}
			// Only the procedure and table of the saved consolidation are dropped.
			Element consolidacaoSalva = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, "br.com.meldaria.fin.fluxo.caixa.matricial.config.consolidacao.fcm");
			
			// qtdDias stays 0 unless TIPOCONS is R. In that case it is the day count between now
			// and the first day of the month QTDMESES months back. For QTDMESES 2, the span runs
			// from the start of the month two months ago up to today.
			int qtdDias = 0;
			if ("R".equals(tipoConsolidacao)) {
				int qtdMeses = XMLUtils.getAttributeAsBigDecimalOrZero(consolidacao, "QTDMESES").intValue();
				
				//implementado para pegar o primeiro dia do mes, para que quando a
				//consolidacao fique flutuando no primeiro dia do mes
				//ele pegue todo o periodo
				Timestamp hoje = TimeUtils.getNow();
				// campo 2 = mes
			    long timeMilis = TimeUtils.add( hoje.getTime(), qtdMeses * -1, 2);
			    timeMilis = TimeUtils.getMonthStart(timeMilis);
				qtdDias = TimeUtils.getDifference(new Timestamp(hoje.getTime()), new Timestamp(timeMilis));
				
			}
			final int diasRetroacao = qtdDias;
			// The HH and mm tokens in the trigger expression are replaced in that order; HREXEC
			// 0930 gives "0 30 09 *  *  ?".
			String expGatilho = "0 mm HH *  *  ?".replace("HH", hrExecucao.substring(0, 2)).replace("mm", hrExecucao.substring(2)); 
			
			// The saved configuration was read before this branch because the transaction below
			// deletes it, and removerConsolidacao still needs its procedure and table names
			// afterwards.
			if (!ativarConsolidacao) {
				// The scheduled action and the configuration are removed in one transaction. A
				// missing action (FinderException) is ignored, so deactivation still completes.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						if (nuAag.compareTo(BigDecimal.ZERO) > 0) {
							try {
								dwfFacade.removeEntity("AcaoAgendada", new Object[]{nuAag});
							} catch (FinderException e) {
								// Do-Nothing
							}
						}
						
						ConfigUtils.deleteConfig(dwfFacade, BigDecimal.ZERO, "br.com.meldaria.fin.fluxo.caixa.matricial.config.consolidacao.fcm");
						
					}
				});
				
				// The database objects are dropped after the transaction, on the connection opened
				// above.
				removerConsolidacao(jdbc, consolidacaoSalva);
				
			} else {
				
				// Objects from any earlier activation are dropped first, so the same names can be
				// created again.
				removerConsolidacao(jdbc, consolidacaoSalva);
				
				
				RelatorioFluxoCaixaMatricialHelper helper = new RelatorioFluxoCaixaMatricialHelper();
				StringBuffer queryConsolidacao = new StringBuffer( helper.gerarQueryConsolidacao(jdbc));
				
				// Column names are read from the query's metadata before the period parameters are
				// rewritten, because getCamposQuery binds PERIODO.INI and PERIODO.FIN as named
				// parameters.
				String campos = getCamposQuery(jdbc, queryConsolidacao.toString());
				
				String templateTable = null;
				
				// dialeto 0 = Oracle
				boolean isOracle = jdbc.getDialect() == 0;
				// Both period parameters become the dialect's variable name in the procedure
				// query, P_HOJE or @HOJE. The table template replaces that name with a fixed
				// literal instead, so createTableBySelect receives SQL with no unresolved name.
				if (isOracle) {
					StringUtils.replaceString( ":PERIODO.INI" , "P_HOJE", queryConsolidacao, true );
					StringUtils.replaceString( ":PERIODO.FIN" , "P_HOJE", queryConsolidacao, true );
					templateTable = StringUtils.replaceString(queryConsolidacao.toString(), "P_HOJE", "'01/01/1900'" );
				} else {
					StringUtils.replaceString( ":PERIODO.INI" , "@HOJE", queryConsolidacao, true );
					StringUtils.replaceString( ":PERIODO.FIN" , "@HOJE", queryConsolidacao, true );
					templateTable = StringUtils.replaceString(queryConsolidacao.toString(), "@HOJE", "'01/01/1900'" );
				}
				
				DataDictionaryUtils.createTableBySelect(jdbc, nomeTab, templateTable);
				
				
				
				// The dialect also picks the procedure template resource. Its placeholders are
				// filled with the procedure name, the days to go back, the table name, the column
				// list and the period-adjusted query.
				StringBuffer templateProcedure = new StringBuffer( StringUtils.loadStringFromResource(
						RelatorioGerencialFinanceiroSPBean.class,
						isOracle ? "ConsolidacaoFCM_Oracle.sql" : "ConsolidacaoFCM_MSSQL.sql") );
				
				StringUtils.replaceString( "${nome_procedure}", nomeProc, templateProcedure, false );
				StringUtils.replaceString( "${dias_retroagir}", String.valueOf( diasRetroacao ), templateProcedure, false );
				StringUtils.replaceString( "${nome_tabela}", nomeTab, templateProcedure, true );
				StringUtils.replaceString( "${campos}", campos.toString(), templateProcedure, false);
				StringUtils.replaceString( "${query_consolidacao}", queryConsolidacao.toString(), templateProcedure, false );
				
				NativeSql createProcedure = null;
				try {
					createProcedure = new NativeSql(jdbc);
					// The procedure is created before the scheduled action is recorded, and the
					// NativeSql is released even if creation fails.
					createProcedure.executeUpdate( templateProcedure.toString() ); 
				} finally {
					NativeSql.releaseResources(createProcedure);
				}
				
				// The old scheduled action is replaced by a new one that calls the procedure by
				// name on the trigger expression. The configuration saved alongside it takes NUAAG
				// from the value object after createEntity, which links the two.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@SuppressWarnings("deprecation")
					public void doWithTx() throws Exception {
						
						if (nuAag.compareTo(BigDecimal.ZERO) > 0) {
							try {
								dwfFacade.removeEntity("AcaoAgendada", new Object[]{nuAag});
							} catch (FinderException e) {
								// Do-Nothing
							}
						}
						
						DynamicVO acaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcaoAgendada");
						
						acaoVO.setProperty("NOME", "Consolidação Fluxo de Caixa Matricial");
						acaoVO.setProperty("DESCRICAO", "Executa a consolidação de dados do Fluxo de Caixa Matricial.");
						acaoVO.setProperty("TIPOACAO", "P");
						acaoVO.setProperty("TIPOGATILHO", "C");
						acaoVO.setProperty("FONTEDADOS", "MGEDS");
						acaoVO.setProperty("AUTOTRAN", "N");
						acaoVO.setProperty("ATIVO", "S");
						acaoVO.setProperty("ACAO", nomeProc);
						acaoVO.setProperty("EXPGATILHO", expGatilho);
						dwfFacade.createEntity("AcaoAgendada", (EntityVO)acaoVO);
						
						Element config = new Element("consolidacao");
						XMLUtils.addAttributeElement(config, "NOMEPROC", nomeProc);
						XMLUtils.addAttributeElement(config, "NOMETAB", nomeTab);
						XMLUtils.addAttributeElement(config, "HREXEC", hrExecucao);
						XMLUtils.addAttributeElement(config, "TIPOCONS", tipoConsolidacao );
						XMLUtils.addAttributeElement(config, "QTDMESES", XMLUtils.getAttributeAsBigDecimalOrZero(consolidacao, "QTDMESES").intValue() );
						XMLUtils.addAttributeElement(config, "NUAAG", acaoVO.getProperty("NUAAG" ));
						
						// This is the single entry that getDadosConsolidacao reads, and that the
						// next activation or deactivation reads and replaces.
						ConfigUtils.salvarConfig(BigDecimal.ZERO, "br.com.meldaria.fin.fluxo.caixa.matricial.config.consolidacao.fcm", config);
						
					}
				});
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/** Drops the procedure and table named by the saved consolidation, when there is one. */
	private void removerConsolidacao(JdbcWrapper jdbc, Element consolidacaoSalva) throws Exception {
		if (consolidacaoSalva != null) {
			DataDictionaryUtils.deleteProcedure(jdbc, XMLUtils.getAttributeAsString(consolidacaoSalva, "NOMEPROC"));
			DataDictionaryUtils.deleteTable(jdbc, XMLUtils.getAttributeAsString(consolidacaoSalva, "NOMETAB"));
		}
	}

	/**
	 * Returns the saved consolidation settings as child elements of consolidacao. When a positive
	 * NUAAG is stored, the scheduled action's NUAAG and name are added; with no saved
	 * configuration, nothing is added to the body.
	 */
	public void getDadosConsolidacao( ServiceContext ctx ) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			
			
			Element configElem = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, "br.com.meldaria.fin.fluxo.caixa.matricial.config.consolidacao.fcm");
			
			if (configElem != null) {
				
				Element consolidacaoElem = new Element("consolidacao");
				XMLUtils.addContentElement(consolidacaoElem, "NOMEPROC", XMLUtils.getAttributeAsString(configElem,"NOMEPROC"));
				XMLUtils.addContentElement(consolidacaoElem, "NOMETAB", XMLUtils.getAttributeAsString(configElem,"NOMETAB"));
				XMLUtils.addContentElement(consolidacaoElem, "HREXEC", XMLUtils.getAttributeAsString(configElem,"HREXEC"));
				XMLUtils.addContentElement(consolidacaoElem, "TIPOCONS", XMLUtils.getAttributeAsString(configElem,"TIPOCONS"));
				XMLUtils.addContentElement(consolidacaoElem, "QTDMESES", XMLUtils.getAttributeAsString(configElem,"QTDMESES"));
				
				BigDecimal nuAag = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(configElem, "NUAAG"));
				if (nuAag.compareTo(BigDecimal.ZERO) > 0) {
					// The NUAAG and name sent back are read from the loaded scheduled action, not
					// from the configuration.
					DynamicVO acaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("AcaoAgendada", new Object[]{nuAag});
					XMLUtils.addContentElement(consolidacaoElem, "NUAAG", acaoVO.asBigDecimalOrZero("NUAAG"));
					XMLUtils.addContentElement(consolidacaoElem, "AcaoAgendada_NOME", acaoVO.asString("NOME"));
				}
				
				ctx.getBodyElement().addContent(consolidacaoElem);
				
			}
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Lists the columns the consolidation query returns as a leading space followed by
	 * comma-separated names. For example, three columns give " A,B,C", and a query with no columns
	 * gives just " ".
	 */
	private String getCamposQuery(JdbcWrapper jdbc, String query) throws Exception {
		NativeSql sql = null;
		
		try {
			
			Timestamp dt = TimeUtils.buildTimestamp("01/01/1900");
			
			sql = new NativeSql(jdbc);
			// Wrapping the query in WHERE 1 = 0 returns no rows, so only the metadata is fetched.
			// Both period parameters get the same fixed date so the statement can run.
			sql.appendSql("SELECT X.* FROM ( ");
			sql.appendSql(query);
			sql.appendSql(" ) X WHERE 1 = 0");
			sql.setNamedParameter("PERIODO.INI", dt);
			sql.setNamedParameter("PERIODO.FIN", dt);
			
			Collection<String> campos = new ArrayList<String>();
			
			ResultSet rs = sql.executeQuery();
			ResultSetMetaData rmd = rs.getMetaData();
			for (int i = 1; i <= rmd.getColumnCount(); i++) {
				// Names come from getColumnName, whereas consultaContasBco uses column labels.
				campos.add(rmd.getColumnName(i));
			}
			
			StringBuffer colunas = new StringBuffer(" ");
			Iterator<String> it = campos.iterator();
			while (it.hasNext()) {
				String coluna = it.next();
				colunas.append(coluna);
				if (it.hasNext()) {
					colunas.append(",");
				}
			}
			
			return colunas.toString();
			
		} finally {
			NativeSql.releaseResources(sql);
		}
		
	}
	
	/**
	 * Generates the consolidation query and stores it as a UTF-8 plain-text session file in the
	 * parent HTTP session. Only the key is returned, under chaveQuery.
	 */
	public void gerarQueryConsolidacaoFluxoCaixaMatricial(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();


			RelatorioFluxoCaixaMatricialHelper helper = new RelatorioFluxoCaixaMatricialHelper();
			byte[] sql = helper.gerarQueryConsolidacao(jdbcWrapper).getBytes("UTF-8");
			
			String fileName = "query_consolidacao_fluxo_caixa_matricial.sql";
			// The key joins the file name with a new id from UIDGenerator, so each call stores its
			// file under its own key.
			String sessionKey = fileName + "_" + UIDGenerator.getNextID();
			
			MGESession.getSessaoPai( ctx.getHttpRequest().getSession() )
				.setAttribute(sessionKey, SessionFile.createSessionFile(fileName, "text/plain", sql));

			Element chaveQueryElement = new Element("chaveQuery");
			chaveQueryElement.setText( sessionKey );
			ctx.getBodyElement().addContent( chaveQueryElement );


		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	
	/**
	 * Kept for throwsMGEExceptionRollingBack, which needs it to mark the transaction
	 * rollback-only.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	/**
	 * Marks the current container transaction for rollback, then rethrows through throwMe;
	 * salvarCfg is its only caller.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

}
