/*
 * Session bean whose service methods read parameters from the request XML of a ServiceContext and
 * write their results into the response body. aprovarReprovarPagamento approves, rejects or
 * revokes limit releases (LiberacaoLimite rows for TGFFIN, event 24) for each financial record and
 * sets that record's AUTORIZADO flag. getContasBancarias combines each account's prior balance
 * with the figures from queLiberacoes.sql into per-account and total amounts. validarSenhaUsuario
 * authenticates a user and returns the user code, and alterarContaBancaria moves records to
 * another bank account. The context stored by setSessionContext is used only by
 * aprovarReprovarPagamento, to mark the transaction for rollback when it fails.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.helper.SaldoBancarioHelpper;
import br.com.meldaria.modelcore.util.AuthorizationHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AutorizacaoPagamentosSPBean implements SessionBean
{

	/**
	 * Container-supplied context; aprovarReprovarPagamento needs it to call setRollbackOnly when
	 * processing fails.
	 */
	private SessionContext context;

	// Ejb
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		this.context = ctx;
	}

	
	/**
	 * Reads codLiberador, liberar ("S" approves, "N" rejects, any other value revokes an existing
	 * release), vlrLiberado and obsLiberador from params. Each child element of params is then
	 * processed as a financial record identified by its nuFin attribute.
	 */
	public void aprovarReprovarPagamento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		String liberar = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = ctx.getRequestBody().getChild("params");
			BigDecimal codUsuLib = XMLUtils.getAttributeAsBigDecimal(params, "codLiberador");
			liberar = XMLUtils.getAttributeAsString(params, "liberar");
			BigDecimal nuFin = null;
			// A missing value becomes zero, and zero later means releasing the full amount
			// (VLRLIQUIDO for a new release, VLRATUAL for an existing one).
			BigDecimal vlrLiberado = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(params, "vlrLiberado"));
			String obsLiberador = XMLUtils.getAttributeAsString(params, "obsLiberador");
			// When true, approving an existing release goes through LiberacaoAlcadaHelper, and
			// AUTORIZADO becomes S only if the cascade request is not left pending.
			boolean temLiberacaoCascata = MGECoreParameter.getParameterAsBoolean("com.usar.liberacao.cascata");
			List<Element> itens = params.getChildren();
			Iterator<Element> iterator = itens.iterator();

			while (iterator.hasNext()) {
				Element item = iterator.next();
				nuFin = XMLUtils.getAttributeAsBigDecimal(item, "nuFin");
				DynamicVO liberacaoVO = null;
				PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
				DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
				// Matches releases for this record that are addressed to this releaser or to no
				// one (CODUSULIB 0). They are sorted newest first, so the iterator below picks the
				// latest request.
				FinderWrapper finderLibLimite = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND this.EVENTO = 24 AND (this.CODUSULIB = ? OR this.CODUSULIB = 0)", new Object[] { nuFin, codUsuLib });
				finderLibLimite.setOrderBy("this.DHSOLICIT DESC");
				Collection liberacoes = dwfEntityFacade.findByDynamicFinder(finderLibLimite);
				Timestamp dataCorrente = new Timestamp(System.currentTimeMillis());
				// With no pending request, a release is created already decided: limit zero, and
				// the current value set to the absolute net value rounded to 2 decimals (for
				// example, VLRLIQUIDO -150.45 gives 150.45).
				if (liberacoes.isEmpty()) {
					liberacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LiberacaoLimite");
					JapeSession.putProperty("autorizacao.pagamento.validarLimite", Boolean.valueOf(true));
					BigDecimal vlrLiquido = BigDecimalUtil.getRounded(financeiroVO.asBigDecimalOrZero("VLRLIQUIDO").abs(),2);
					liberacaoVO.setProperty("NUCHAVE", nuFin);
					liberacaoVO.setProperty("TABELA", "TGFFIN");
					liberacaoVO.setProperty("EVENTO", BigDecimalUtil.valueOf(24L));
					liberacaoVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
					liberacaoVO.setProperty("CODUSUSOLICIT", codUsuLib);
					liberacaoVO.setProperty("DHSOLICIT", dataCorrente);
					liberacaoVO.setProperty("VLRLIMITE", BigDecimal.ZERO);
					liberacaoVO.setProperty("VLRATUAL", vlrLiquido);
					liberacaoVO.setProperty("CODUSULIB", codUsuLib);
					liberacaoVO.setProperty("OBSLIB", obsLiberador);
					// A liberar value other than S or N leaves the new row without a decision date
					// or REPROVADO value and does not change AUTORIZADO.
					if ("S".equals(liberar)) {
						// For example, with vlrLiberado 0 and a net value of 150.45, the release
						// records 150.45.
						liberacaoVO.setProperty("VLRLIBERADO", vlrLiberado.doubleValue() == 0.0D ? vlrLiquido : vlrLiberado);
						liberacaoVO.setProperty("DHLIB", dataCorrente);
						liberacaoVO.setProperty("REPROVADO", "N");
						financeiroVO.setProperty("AUTORIZADO", "S");
					} else if ("N".equals(liberar)) {
						liberacaoVO.setProperty("REPROVADO", "S");
						liberacaoVO.setProperty("DHLIB", dataCorrente);
						financeiroVO.setProperty("AUTORIZADO", "N");
					}

					dwfEntityFacade.createEntity("LiberacaoLimite", (EntityVO) liberacaoVO);
				} else {
					// Only the newest matching release is changed; older matches are left as they
					// are.
					PersistentLocalEntity persistentLocalEntity = (PersistentLocalEntity) liberacoes.iterator().next();
					liberacaoVO = (DynamicVO) persistentLocalEntity.getValueObject();
					liberacaoVO.setProperty("OBSLIB", obsLiberador);
					boolean liberado = "S".equals(liberar);
					if (liberado) {
						// A zero vlrLiberado releases the amount already requested in VLRATUAL.
						// AUTORIZADO is not set here but after saving, depending on the cascade
						// setting.
						liberacaoVO.setProperty("VLRLIBERADO", vlrLiberado.doubleValue() == 0.0D ? liberacaoVO.asBigDecimal("VLRATUAL") : vlrLiberado);
						liberacaoVO.setProperty("CODUSULIB", codUsuLib);
						liberacaoVO.setProperty("DHLIB", dataCorrente);
						liberacaoVO.setProperty("REPROVADO", "N");
					} else if ("N".equals(liberar)) {
						liberacaoVO.setProperty("CODUSULIB", codUsuLib);
						liberacaoVO.setProperty("REPROVADO", "S");
						liberacaoVO.setProperty("DHLIB", dataCorrente);
						financeiroVO.setProperty("AUTORIZADO", "N");
					} else {
						// Revogacao: somente o proprio liberador pode desfazer a liberacao
						if (liberacaoVO.asInt("CODUSULIB") != codUsuLib.intValue()) {
							// The exception reaches the catch below, which marks the transaction
							// for rollback, so records already handled earlier in the loop are
							// undone along with this one.
							throw (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00304", new MGEModelException(I18nServerSideBundle.getString("msgSoQuemliberouPodeRevogar", AutorizacaoPagamentosSPBean.class)));
						}
						// Revocation clears the decision: no value, no releaser, no date, and the
						// record goes back to unauthorised.
						liberacaoVO.setProperty("REPROVADO", "N");
						liberacaoVO.setProperty("VLRLIBERADO", BigDecimal.ZERO);
						liberacaoVO.setProperty("CODUSULIB", BigDecimal.ZERO);
						liberacaoVO.setProperty("DHLIB", null);
						financeiroVO.setProperty("AUTORIZADO", "N");
					}
					// The release changes are saved before the cascade step below reads VLRLIMITE,
					// VLRATUAL, CODTIPOPER and CODCENCUS from the same VO.
					persistentLocalEntity.setValueObject((EntityVO) liberacaoVO);
					// Only approval reaches this step; rejection and revocation have already set
					// AUTORIZADO to N above.
					if (liberado)
						if (temLiberacaoCascata) {
							// Builds a cascade request for the same record and event with no
							// releaser and zero released and total values. If processing leaves it
							// pending, AUTORIZADO keeps its previous value.
							LiberacaoSolicitada ls = new LiberacaoSolicitada(financeiroVO.asBigDecimal("NUFIN"), "TGFFIN", 24, BigDecimalUtil.ZERO_VALUE);
							ls.setLiberador(BigDecimal.ZERO);
							ls.setSolicitante(codUsuLib);
							ls.setVlrLiberado(BigDecimal.ZERO);
							ls.setVlrLimite(liberacaoVO.asBigDecimal("VLRLIMITE"));
							ls.setVlrAtual(liberacaoVO.asBigDecimal("VLRATUAL"));
							ls.setVlrTotal(BigDecimal.ZERO);
							ls.setCodTipOper(liberacaoVO.asBigDecimal("CODTIPOPER"));
							ls.setCodCenCus(liberacaoVO.asBigDecimal("CODCENCUS"));
							LiberacaoAlcadaHelper.processarLiberacao(ls);
							if (!ls.isPendente())
								financeiroVO.setProperty("AUTORIZADO", "S");
						} else {
							financeiroVO.setProperty("AUTORIZADO", "S");
						}
				}
				// The property is set before each record is saved, and the finally block removes
				// it so it does not outlive this call.
				JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", Boolean.valueOf(true));
				financeiroEntity.setValueObject((EntityVO) financeiroVO);
			}
		} catch (Exception e) {
			// Any failure, including the revocation check, marks the container transaction for
			// rollback and is then rethrown as MGEModelException.
			this.context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JapeSessionContext.removeProperty("mov.financeiro.ignoraValidacao");

		}
	}

    /***
     * Metodo para retornar as contas bancarias
     * @param ctx
     */
    public void getContasBancarias( ServiceContext ctx ) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sqlLiberacoes = null;
        try {
            // Expects a param element with a comma-separated contas list, plus dtInicio, dtFim and
            // dtRef. Only dtRef is required; the two period dates may be absent.
            Element param = XMLUtils.getRequiredChild( ctx.getRequestBody(), "param" );
            String attribConta = XMLUtils.getAttributeAsString( param, "contas" );
            Timestamp dtInicio = XMLUtils.getAttributeAsTimestamp( param, "dtInicio" );
            Timestamp dtFim = XMLUtils.getAttributeAsTimestamp( param, "dtFim" );
            Timestamp dtRef = XMLUtils.getRequiredAttributeAsTimestamp( param, "dtRef" );
            // dtRef is moved to the end of its day and then passed through TimeUtils.clear with
            // field 14. The result is the cutoff used for both the prior balance and the query.
            dtRef = new Timestamp( TimeUtils.getDayEnd( dtRef.getTime() ) );
            dtRef = new Timestamp( TimeUtils.clear( dtRef.getTime(), 14 ) );
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element contasBancariaElement = new Element( "contas" );

            // These are running sums over all accounts, kept as doubles and turned into currency
            // strings only at output time.
            double totalSaldo = 0;
            double totalAposPer = 0;
            double totalPer = 0;
            double totalAnt = 0;
            double totalSaldoDisp = 0;
            double movFutura = 0;

            sqlLiberacoes = new NativeSql( jdbc );
            // The same query runs once per account with new parameters, so the statement is
            // reused.
            sqlLiberacoes.setReuseStatements( true );
            sqlLiberacoes.loadSql( this.getClass(), "queLiberacoes.sql" );

            // A missing or empty contas list produces no account elements, and every total is 0.
            if ( StringUtils.getEmptyAsNull( attribConta ) != null ) {
                String[] contas = attribConta.split( "," );

                for ( String conta : contas ) {
                    BigDecimal contaBig = BigDecimalUtil.valueOf( conta );
                    // Balance before the reference date; null becomes zero.
                    double saldoBanco = BigDecimalUtil.getValueOrZero( SaldoBancarioHelpper.getSaldoBancoAntesDaReferencia( jdbc, contaBig, dtRef ) ).doubleValue();

                    sqlLiberacoes.setNamedParameter( "CONTA", contaBig );
                    sqlLiberacoes.setNamedParameter( "REFERENCIA", dtRef );
                    sqlLiberacoes.setNamedParameter( "DTINI", dtInicio );
                    sqlLiberacoes.setNamedParameter( "DTFIM", dtFim );
                    ResultSet rs = sqlLiberacoes.executeQuery();

                    double movimentacoes = 0;
                    double libPeriodo = 0;
                    double libAntPeriodo = 0;
                    double libPostPeriodo = 0;
                    double saldoDisponivel = 0;
                    String descricao = null;
                    // Only the first row is read. With no row, every figure stays 0, so saldoDisp
                    // is reported as 0 even when saldo is not. Example: saldo 1000, movimentacoes
                    // 500 and releases 100+200+50 give 1000 + (500 - 350) = 1150.
                    if ( rs.next() ) {
                        movimentacoes = rs.getDouble( "MOVIMENTACOES" );
                        libPeriodo = rs.getDouble( "LIBPERIODO" );
                        libAntPeriodo = rs.getDouble( "LIBANTPERIODO" );
                        libPostPeriodo = rs.getDouble( "LIBPOSTPERIODO" );
                        descricao = rs.getString( "DESCRICAO" );
                        saldoDisponivel = saldoBanco + ( movimentacoes - ( libAntPeriodo + libPeriodo + libPostPeriodo ) );

                    }
                    // Each account's result set is closed before the next run of the reused
                    // statement.
                    rs.close();
                    Element contasBancarias = new Element( "conta" );
                    contasBancarias.setAttribute( "conta", conta );
                    contasBancarias.setAttribute( "descricao", StringUtils.getNullAsEmpty( descricao ) );
                    contasBancarias.setAttribute( "saldo", BigDecimalUtil.toCurrency( BigDecimal.valueOf( saldoBanco ) ) );
                    contasBancarias.setAttribute( "movimentacoes", BigDecimalUtil.toCurrency( BigDecimal.valueOf( movimentacoes ) ) );
                    contasBancarias.setAttribute( "libPeriodo", BigDecimalUtil.toCurrency( BigDecimal.valueOf( libPeriodo ) ) );
                    contasBancarias.setAttribute( "libAntPeriodo", BigDecimalUtil.toCurrency( BigDecimal.valueOf( libAntPeriodo ) ) );
                    contasBancarias.setAttribute( "libPostPeriodo", BigDecimalUtil.toCurrency( BigDecimal.valueOf( libPostPeriodo ) ) );
                    contasBancarias.setAttribute( "saldoDisp", BigDecimalUtil.toCurrency( BigDecimal.valueOf( saldoDisponivel ) ) );
                    contasBancariaElement.addContent( contasBancarias );

                    totalSaldo += saldoBanco;
                    totalAnt += libAntPeriodo;
                    totalPer += libPeriodo;
                    totalAposPer += libPostPeriodo;
                    totalSaldoDisp += saldoDisponivel;
                    movFutura += movimentacoes;

                }
            }
            // Totals are added as child attribute elements under contas, after all the per-account
            // elements.
            XMLUtils.addAttributeElement( contasBancariaElement, "totalSaldo", BigDecimalUtil.toCurrency( BigDecimal.valueOf( totalSaldo ) ) );
            XMLUtils.addAttributeElement( contasBancariaElement, "totalAnt", BigDecimalUtil.toCurrency( BigDecimal.valueOf( totalAnt ) ) );
            XMLUtils.addAttributeElement( contasBancariaElement, "totalPer", BigDecimalUtil.toCurrency( BigDecimal.valueOf( totalPer ) ) );
            XMLUtils.addAttributeElement( contasBancariaElement, "totalAposPer", BigDecimalUtil.toCurrency( BigDecimal.valueOf( totalAposPer ) ) );
            XMLUtils.addAttributeElement( contasBancariaElement, "totalSaldoDisp", BigDecimalUtil.toCurrency( BigDecimal.valueOf( totalSaldoDisp ) ) );
            XMLUtils.addAttributeElement( contasBancariaElement, "movFutura", BigDecimalUtil.toCurrency( BigDecimal.valueOf( movFutura ) ) );
            ctx.getBodyElement().addContent( contasBancariaElement );
        } catch ( Exception e ) {
            MGEModelException.throwMe( e );
        } finally {
            // Resources are released in reverse order of opening: the statement, then the JDBC
            // session, then the Jape session.
            NativeSql.releaseResources( sqlLiberacoes );
            JdbcWrapper.closeSession( jdbc );
            JapeSession.close( hnd );
        }
    }
    
    /***
     * Metodo para validar a inserção da senha do usuário
     * @param ctx
     */
    public void validarSenhaUsuario(ServiceContext ctx) throws MGEModelException {
        try {
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            String nomeUsuario = XMLUtils.getAttributeAsString(params, "nomeUsu");
            String senhaUsuario = XMLUtils.getAttributeAsString(params, "senhaUsu");

            // Opens no Jape session. If authentication throws, or returns null and fails on the
            // next line, the error is rethrown as MGEModelException and nothing is added to the
            // body.
            UsuarioVO usuarioVO = AuthorizationHelper.getUserAuthenticate(nomeUsuario, senhaUsuario);
            
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "codUsu", usuarioVO.getCODUSU());
            
        } catch (Exception error) {
            MGEModelException.throwMe(error);
        }
    }
    
    public void alterarContaBancaria(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        
        try {
            hnd = JapeSession.open();
            
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            // A missing attribute becomes zero, so the records are moved to account 0.
            BigDecimal novaContaBancaria = XMLUtils.getAttributeAsBigDecimalOrZero(param, "novaContaBancaria");
            // Every child of param is taken as a financial record identified by nuFin.
            List financeiros = param.getChildren();
            Iterator iterator = financeiros.iterator();
            
            while(iterator.hasNext()) {
                Element financeiro = (Element)iterator.next();
                PersistentLocalEntity financeiroLocalEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Financeiro", new Object[] { XMLUtils.getAttributeAsBigDecimal(financeiro, "nuFin") });
                DynamicVO financeiroVO = (DynamicVO) financeiroLocalEntity.getValueObject();
                
                // The record is saved only when the account actually changes. compareTo ignores
                // scale, so 5 and 5.00 count as equal and cause no write.
                if (financeiroVO.asBigDecimalOrZero("CODCTABCOINT").compareTo(novaContaBancaria) != 0) {
                    financeiroVO.setProperty("CODCTABCOINT", novaContaBancaria);
                    financeiroLocalEntity.setValueObject((EntityVO) financeiroVO);
                }
            }
        } catch (Exception error) {
            MGEModelException.throwMe(error);
        } finally {
            JapeSession.close(hnd);
        }   
    }
    
	public AutorizacaoPagamentosSPBean()
	{
		super();
	}

	/**
	 * These lifecycle callbacks do nothing; AutorizacaoPagamentosSPSession still reaches them
	 * through super calls.
	 */
	public void ejbActivate() throws EJBException, RemoteException
	{

	}

	public void ejbCreate() throws CreateException
	{

	}

	public void ejbPassivate() throws EJBException, RemoteException
	{

	}

	public void ejbRemove() throws EJBException, RemoteException
	{

	}

}
