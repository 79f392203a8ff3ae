/*
 * Keeps the apportionment rows (RateioRecDesp) of one key and origin in a virtual datasource
 * opened by name and the caller's authentication ID. carregarRateio fills that datasource from the
 * stored rows and attaches an observer that checks every insert and update. confirmarRateio checks
 * that the edited rows add up to 100%, replaces the stored rows with them and reloads the
 * datasource. getResultadoRateio reads the same datasource and totals the percentages per result
 * center, nature and project. ejbCreate must run before any of these, because it sets the
 * authentication, entity facade and observer that all of them use.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.utils.ResultadoRateio;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.RateioRecDespVO;
import br.com.meldaria.modelcore.financeiro.util.ClassificacaoGerencial;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Abstract because the EJB lifecycle callbacks other than setSessionContext are left to a subclass
 * such as RateioFacadeSession.
 */
public abstract class RateioFacadeBean implements SessionBean {

    /**
     * Set in ejbCreate; its authentication ID is passed on every datasource open, so each method
     * reaches the datasource under the same ID.
     */
    private AuthenticationInfo authInfo;
    /**
     * Attached to the datasource on each carregarRateio, so edits made after loading pass through
     * its checks.
     */
    private DWFVirtualDatasource.DatasourceObserver rateioDSVObserver;
    private EntityFacade dwfEntityFacade;
    /**
     * Used only to mark the container transaction rollback-only when a load or confirm fails.
     */
    private SessionContext ctx;

    private static final String NOME_VDS_CRITERIO_RATEIO =  "vdsCriterioRateio";
    private static final String NOME_VDS_RATEIO_FINAN = "vdsRateioFinanceiro";

    /**
     * Passes a null name, so the origin alone chooses the datasource.
     */
    public ResultadoRateio getResultadoRateio( BigDecimal chave, String origem ) throws MGEModelException {
		return this.getResultadoRateio( chave, origem, null );
	}

    /**
     * Totals the rows currently held in the datasource, not the stored ones, so unconfirmed edits
     * are included. For example, rows (center 10, nature 1, project 0, 60%) and (center 10, nature
     * 2, project 0, 40%) give center 10 at 100, nature 1 at 60, nature 2 at 40 and project 0 at
     * 100.
     */
    public ResultadoRateio getResultadoRateio( BigDecimal chave, String origem, String nomeVDS ) throws MGEModelException {

        JapeSession.SessionHandle sessionHnd = null;
        try {

	        sessionHnd = JapeSession.open();
	        nomeVDS = this.getNomeVDS( origem, nomeVDS );

	        DWFVirtualDatasource dwfVds = DWFVirtualDatasource.getSingleton();
	        DWFVirtualDatasource.DWFVirtualDatasourceHandle hnd = dwfVds.open( nomeVDS, authInfo.getAuthenticationID() );

	        Collection linhas = dwfVds.getRows( hnd );

	        // Each map is keyed by code, so every distinct code yields one unit whose percentage
	        // sums over all rows that carry it.
	        Map porCentroResultado = new HashMap();
	        Map porNatureza = new HashMap();
	        Map porProjeto = new HashMap();

	        double percRateio;
	        ResultadoRateio.Unidade un;
	        Iterator ite = linhas.iterator();
	        while( ite.hasNext() ){
	        	RateioRecDespVO vo = (RateioRecDespVO) ite.next();
	        	percRateio = vo.getPERCRATEIO().doubleValue();

	        	// Centro de Resultado
	        	un = (ResultadoRateio.Unidade) porCentroResultado.get( vo.getCODCENCUS() );
	        	// Only the first row with a given code builds the unit and looks up its
	        	// description; later rows just add their percentage.
	        	if( un == null ) {
	        		un = this.montaUnidade( vo, "CODCENCUS", "DESCRCENCUS", "CentroResultado" );
	        		porCentroResultado.put( vo.getCODCENCUS(), un );
	        	}
	        	un.setPercentual( un.getPercentual() + percRateio );

	        	// Natureza
	        	un = (ResultadoRateio.Unidade) porNatureza.get( vo.getCODNAT() );
	        	if( un == null ) {
	        		un = this.montaUnidade( vo, "CODNAT", "DESCRNAT", "Natureza" );
	        		porNatureza.put( vo.getCODNAT(), un );
	        	}
	        	un.setPercentual( un.getPercentual() + percRateio );

	        	// Projeto
	        	un = (ResultadoRateio.Unidade) porProjeto.get( vo.getCODPROJ() );
	        	if( un == null ) {
	        		un = this.montaUnidade( vo, "CODPROJ", "IDENTIFICACAO", "Projeto" );
	        		porProjeto.put( vo.getCODPROJ(), un );
	        	}
	        	un.setPercentual( un.getPercentual() + percRateio );

	        }

	        ResultadoRateio result = new ResultadoRateio();
	        // The list order follows HashMap iteration, not the order of the rows.
	        result.setPorCentroResultado( new ArrayList( porCentroResultado.values() ) );
	        result.setPorNatureza( new ArrayList( porNatureza.values() ) );
	        result.setPorProjeto( new ArrayList( porProjeto.values() ) );
	        return result;

        }
        catch( Exception e ) {
            // The compiler needs a return after the call, since it cannot tell that throwMe always
            // ends the method.
            MGEModelException.throwMe( e );
            return null;
        }
        finally {
            JapeSession.close( sessionHnd );
        }

    }

    public void setSessionContext( SessionContext ctx ) throws EJBException, RemoteException {
    	this.ctx = ctx;
    }

    public void carregarRateio( BigDecimal chave, String origem ) throws MGEModelException {
        this.carregarRateio( chave, origem, null );
    }

    /**
     * Finds the stored rows whose NUFIN and ORIGEM match the arguments and puts them into the
     * datasource as its contents. Any failure marks the transaction rollback-only before it is
     * rethrown.
     */
    public void carregarRateio( BigDecimal chave, String origem, String nomeVDS ) throws MGEModelException {

        JapeSession.SessionHandle sessionHnd = null;

        try {

	        sessionHnd = JapeSession.open();
	        nomeVDS = this.getNomeVDS( origem, nomeVDS );

	        DWFVirtualDatasource dwfVds = DWFVirtualDatasource.getSingleton();
	        DWFVirtualDatasource.DWFVirtualDatasourceHandle hnd = dwfVds.open( nomeVDS, authInfo.getAuthenticationID() );
	        dwfVds.setDatasourceObserver( hnd, rateioDSVObserver );

	        FinderWrapper finder = new FinderWrapper( "RateioRecDesp", null, "this.NUFIN = ? and this.ORIGEM = ?", new Object[] { chave, origem } );
	        Collection c = this.dwfEntityFacade.findByDynamicFinderAsVO( finder, RateioRecDespVO.class );
	        dwfVds.initialize( hnd, c );


        }
        catch( Exception e ) {
        	this.throwMGEModelExceptionRollingBack( e );
        }
        finally {
            JapeSession.close( sessionHnd );
        }

    }

    /**
     * The order of the steps matters. The edited rows are validated before anything is deleted, so
     * an invalid distribution leaves the stored rows untouched. The delete, the inserts and the
     * reload share one transaction, and any failure marks that transaction rollback-only.
     */
    public void confirmarRateio( BigDecimal chave, String origem, String nomeVDS ) throws MGEModelException {

        JapeSession.SessionHandle sessionHnd = null;
        try {

	        sessionHnd = JapeSession.open();
	        nomeVDS = this.getNomeVDS( origem, nomeVDS );

	        DWFVirtualDatasource dwfVds = DWFVirtualDatasource.getSingleton();
	        DWFVirtualDatasource.DWFVirtualDatasourceHandle hnd = dwfVds.open( nomeVDS, authInfo.getAuthenticationID() );

	        Collection linhas = dwfVds.getRowsCopy( hnd );
	        // An empty list passes validation, so confirming with no rows deletes every stored row
	        // for the key and origin.
	        this.validarRateio( linhas );

	        // Removo o rateio atual
	        FinderWrapper finder = new FinderWrapper( "RateioRecDesp", null, "this.NUFIN = ? and this.ORIGEM = ?", new Object[] { chave, origem } );
	        Collection c = dwfEntityFacade.findByDynamicFinder( finder );

	        Iterator ite = c.iterator();
	        while( ite.hasNext() ) {
	        	PersistentLocalEntity ple = (PersistentLocalEntity) ite.next();
	        	ple.remove();
	        }

	        // Insiro os Vos informados
	        RateioRecDespVO vo;
	        ite = linhas.iterator();
	        while( ite.hasNext() ) {
	        	vo = (RateioRecDespVO) ite.next();
	        	vo.setNUFIN( chave );
	        	vo.setORIGEM( origem );
	        	// Clearing the key makes each row be created as a new entity under the given NUFIN
	        	// and ORIGEM, rather than keeping the key it had in the datasource.
	        	vo.setPrimaryKey( null );
	        	this.dwfEntityFacade.createEntity( "RateioRecDesp", vo );
	        }

	        // The reload puts the persisted rows, with their new keys, back into the datasource.
	        this.carregarRateio( chave, origem, nomeVDS );

        }
        catch( Exception e ) {
        	this.throwMGEModelExceptionRollingBack( e );
        }
        finally {
            JapeSession.close( sessionHnd );
        }

    }

    public void confirmarRateio( BigDecimal chave, String origem ) throws MGEModelException {
        this.confirmarRateio( chave, origem, null );
    }


    public void ejbCreate( AuthenticationInfo authInfo ) throws CreateException {
        this.authInfo = authInfo;
        this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        this.rateioDSVObserver = new RateioVDSObserver();
    }

    public void pingModule() {	}

    /**
     * An explicit name is used as given, without checking the origin. With no name, "C" gives
     * vdsCriterioRateio and "F" gives vdsRateioFinanceiro. Any other origin, null included,
     * registers FIN_E00270 and throws. For example, ("F", null) gives vdsRateioFinanceiro, and
     * ("X", "abc") gives "abc".
     */
    private String getNomeVDS( String origem, String nome ) throws Exception {
    	String result = nome;
    	if( result == null ) {
    		if( "C".equals( origem ) ) {
    			result = NOME_VDS_CRITERIO_RATEIO;
    		}
    		else if( "F".equals( origem ) )  {
    			result = NOME_VDS_RATEIO_FINAN;
    		}
    		else {
    			throw (MGEModelException) SKError.registry( TSLevel.ERROR, "FIN_E00270", new MGEModelException( "Origem de Rateio desconhecida: " + origem ) );
    		}
    	}
    	return result;
    }

	/**
	 * Reads the code from the property named by nomeChave, finds the entity nomeEntidade by that
	 * code and copies its nomeDesc property. If nothing is found, the description stays empty.
	 * Other exceptions propagate.
	 */
	private ResultadoRateio.Unidade montaUnidade( DynamicVO vo, String nomeChave, String nomeDesc, String nomeEntidade ) throws Exception {

    	BigDecimal valorChave = (BigDecimal) vo.getProperty( nomeChave );
    	ResultadoRateio.Unidade un = new ResultadoRateio.Unidade( valorChave );

    	// Recupero a descrição
    	String desc = "";
    	try {

	    	DynamicVO crVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( nomeEntidade, valorChave );
	    	desc = (String) crVO.getProperty( nomeDesc );
    	}
    	catch( FinderException fe ) { }

    	un.setDescricao( desc );
    	return un;
    }

	/**
	 * Rollback is marked before rethrowing, so the work already done in the transaction is not
	 * committed.
	 */
	private void throwMGEModelExceptionRollingBack( Throwable e ) throws MGEModelException {
    	this.ctx.setRollbackOnly();
    	MGEModelException.throwMe( e );
	}

	/**
	 * Sums the percentages as doubles and rounds them to 2 decimals before comparing with 100. For
	 * example, 33.33 + 33.33 + 33.34 gives 100.00 and passes. Three rows of 33.33 give 99.99 and
	 * fail with FIN_E00271. An empty list skips the check.
	 */
	private void validarRateio( Collection lstRateio ) throws Exception {

		if( lstRateio.isEmpty() )
			return;

		double somaPercentual = 0;
		Iterator ite = lstRateio.iterator();
		while( ite.hasNext() ) {
			RateioRecDespVO ratVO = (RateioRecDespVO) ite.next();
			somaPercentual += ratVO.getPERCRATEIO().doubleValue();
		}

		if( BigDecimalUtil.getRoundedDouble( somaPercentual, 2 ) != 100D ) {
			throw (MGEModelException) SKError.registry( TSLevel.ERROR, "FIN_E00271", new MGEModelException( "A soma do Rateio deve ser 100%!" ) );
		}

	}

	/**
	 * Has no state, so the single instance made in ejbCreate can serve every datasource it is
	 * attached to.
	 */
	private static class RateioVDSObserver implements DWFVirtualDatasource.DatasourceObserver {

        @Override
        public void beforeInsert( DWFVirtualDatasource.DatasourceEvent event ) throws Exception {

        	// A plain VO is wrapped so the casts to RateioRecDespVO in the checks below succeed.
        	DynamicVO vo = event.getVo();
        	if( !( vo instanceof RateioRecDespVO ) )
        		event.setVo( vo.wrapInterface( RateioRecDespVO.class ) );

        	this.checarCamposObrigatorios( event );
			this.checarDuplicidade( event );

        }

        /**
         * Removals are not checked.
         */
        @Override
        public void beforeRemove( DWFVirtualDatasource.DatasourceEvent event ) throws Exception {
        }

        @Override
        public void beforeUpdate( DWFVirtualDatasource.DatasourceEvent event ) throws Exception {

        	this.checarCamposObrigatorios( event );
			this.checarDuplicidade( event );

			RateioRecDespVO vo = (RateioRecDespVO) event.getVo();
			// Flags an updated row with DIGITADO "S" and stores it back on the event.
			vo.setDIGITADO( "S" );
			event.setVo( vo );

        }

        /**
         * Rejects a missing, zero or negative percentage with FIN_E00272.
         */
        private void checarCamposObrigatorios( DWFVirtualDatasource.DatasourceEvent event ) throws Exception {

        	RateioRecDespVO vo = (RateioRecDespVO) event.getVo();
        	BigDecimal percRateio = vo.getPERCRATEIO();
        	if( percRateio == null || percRateio.doubleValue() <= 0 )
        		throw (MGEModelException) SKError.registry( TSLevel.ERROR, "FIN_E00272", new MGEModelException( "Percentual de Rateio deve ser informado." ) );

        }

		/**
		 * Compares the (center, nature, project) triple of the row against every entry in the
		 * datasource, using ClassificacaoGerencial.equals, and throws FIN_E00273 on a match. The
		 * entry with the row's own key is skipped, so an update does not clash with itself. A row
		 * with a null key is compared against all entries.
		 */
		private void checarDuplicidade( DWFVirtualDatasource.DatasourceEvent event ) throws Exception {

			RateioRecDespVO vo = (RateioRecDespVO) event.getVo();
			Map linhas = event.getEntry().getData();
			EntityPrimaryKey currentKey = (EntityPrimaryKey) vo.getPrimaryKey();
			ClassificacaoGerencial currentClassif = new ClassificacaoGerencial( vo.getCODCENCUS(), vo.getCODNAT(), vo.getCODPROJ() );

			Iterator ite = linhas.entrySet().iterator();
			while( ite.hasNext() ) {

				Map.Entry entry = (Map.Entry) ite.next();

				if( currentKey != null && currentKey.equals( entry.getKey() ) )
					continue;

				RateioRecDespVO outroVO = (RateioRecDespVO) entry.getValue();
				ClassificacaoGerencial outraClassif = new ClassificacaoGerencial( outroVO.getCODCENCUS(), outroVO.getCODNAT(), outroVO.getCODPROJ() );

				if( outraClassif.equals( currentClassif ) )
					throw (MGEModelException) SKError.registry( TSLevel.ERROR, "FIN_E00273", new MGEModelException( "Chave duplicada para Rateio." ) );

			}

		}

	}

}
