/*
 * Refreshes the discount, interest and fine values of financial titles with the amounts approved
 * in the release table, then saves titles whose values changed. Finds first pass through the
 * revenue/expense access filter. After the result is built, one transaction opens a JDBC session
 * and prepares a single reusable query. Each row then gets three lookups, one per event, and is
 * written back only when at least one value differs.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.utils.AcessoReceitaDespesaHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class BaixaAutomaticaCrudListener extends CRUDServiceListenerAdapter {
    
    
    
    
    /* (non-Javadoc)
     * @see br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter#beforeFind(br.com.meldaria.jape.util.FinderWrapper)
     */
    public void beforeFind( FinderWrapper finder ) throws Exception {
        // Restricts the finder to the revenue and expense types the current user may access.
        AcessoReceitaDespesaHelper.inibirAcessosRecDespCadastroUsuario( finder );
    }
    
    
    
    /* (non-Javadoc)
     * @see br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter#afterResult(java.util.Collection)
     */
    @Override
    public void afterResult( final Collection result ) throws Exception {
        // Nothing to refresh, so no session or transaction is opened.
        if ( result.isEmpty() ) return;
        
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            
            // All entity updates for the batch run in this one transaction, so they commit or fail
            // together.
            hnd.execWithTX( new JapeSession.TXBlock() {
                
                
                
                /* (non-Javadoc)
                 * @see br.com.meldaria.jape.core.JapeSession.TXBlock#doWithTx()
                 */
                public void doWithTx() throws Exception {
                    /** The dwf entity facade. */
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    
                    /** The jdbc. */
                    JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
                    jdbc.openSession();
                    NativeSql queTSILIB = null;
                    try {
                    /** The evento desc. */
                    BigDecimal eventoDesc = BigDecimalUtil.valueOf( 29 );
                    
                    /** The evento multa. */
                    BigDecimal eventoMulta = BigDecimalUtil.valueOf( 30 );
                    
                    /** The evento juro. */
                    BigDecimal eventoJuro = BigDecimalUtil.valueOf( 31 );
                    
                    // One statement, reused for every row and event, with its text loaded from the
                    // queTSILIB.sql resource beside this class.
                    queTSILIB = new NativeSql( jdbc );
                    queTSILIB.setReuseStatements( true );
                    queTSILIB.loadSql( getClass(), "queTSILIB.sql" );
                    
                    
                    // Flags the session as loading automatic write-offs before any title is saved
                    // below.
                    JapeSessionContext.putProperty( "carregando.baixa.automatica", Boolean.TRUE );
                    
                    
                    Iterator ite = result.iterator();
                    while ( ite.hasNext() ) {
                        DynamicVO vo = (DynamicVO) ite.next();
                        
                        /** The nu fin. */
                        BigDecimal nuFin = vo.asBigDecimal( "NUFIN" );
                        
                        /** The vlr desc lib. */
                        BigDecimal vlrDescLib = null;
                        
                        /** The vlr multa lib. */
                        BigDecimal vlrMultaLib = null;
                        
                        /** The vlr juro lib. */
                        BigDecimal vlrJuroLib = null;
                        // Events 29, 30 and 31 hold the released discount, fine and interest
                        // amounts; each null means no release row for that event.
                        vlrDescLib = getVlrLiberado( queTSILIB, nuFin, eventoDesc );
                        vlrMultaLib = getVlrLiberado( queTSILIB, nuFin, eventoMulta );
                        vlrJuroLib = getVlrLiberado( queTSILIB, nuFin, eventoJuro );
                        
                        // A value is replaced only when a release exists and differs from the
                        // current one, with a missing current value read as zero.
                        // BigDecimal.equals also compares scale, so 10.0 against 10.00 counts as a
                        // change.
                        boolean hasChange = false;
                        if ( ( vlrDescLib != null ) && ( !vo.asBigDecimalOrZero( "VLRDESC" ).equals( vlrDescLib ) ) ) {
                            hasChange = true;
                            vo.setProperty( "VLRDESC", vlrDescLib );
                        }
                        
                        if ( ( vlrJuroLib != null ) && ( !vo.asBigDecimalOrZero( "VLRJUROLIB" ).equals( vlrJuroLib ) ) ) {
                            hasChange = true;
                            vo.setProperty( "VLRJUROLIB", vlrJuroLib );
                        }
                        
                        if ( ( vlrMultaLib != null ) && ( !vo.asBigDecimalOrZero( "VLRMULTALIB" ).equals( vlrMultaLib ) ) ) {
                            hasChange = true;
                            vo.setProperty( "VLRMULTALIB", vlrMultaLib );
                        }
                        
                        
                        // Persists only changed rows by loading the Financeiro entity by NUFIN and
                        // pushing the edited VO into it.
                        if ( hasChange ) {
                            
                            PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey( "Financeiro", nuFin );
                            
                            entity.setValueObject( (EntityVO) vo );
                        }
                    }
                    } finally {
                        // Runs even when a row fails, so the statement and JDBC session are
                        // released before the transaction ends.
                        NativeSql.releaseResources( queTSILIB );
                        JdbcWrapper.closeSession( jdbc );
                    }
                }
            } );
        } finally {
            
            // Closes the session handle opened above, including when the transaction throws.
            JapeSession.close( hnd );
        }
    }
    
    
    
    /**
     * Looks up the release for one title and event in table TGFFIN and reads only the first row. A
     * rejected release (REPROVADO "S") or one without DHLIB returns zero, so the title's value is
     * cleared; an approved one returns VLRLIBERADO; no row returns null and leaves the title
     * alone. Example: DHLIB set, REPROVADO "N", VLRLIBERADO 12.50 returns 12.50.
     */
    private BigDecimal getVlrLiberado( NativeSql queTSILIB, BigDecimal nuFin, BigDecimal evento ) throws Exception {
        // The statement is reused across calls, so parameters from the previous lookup are cleared
        // first.
        queTSILIB.cleanParameters();
        queTSILIB.setNamedParameter( "NUCHAVE", nuFin );
        queTSILIB.setNamedParameter( "EVENTO", evento );
        queTSILIB.setNamedParameter( "TABELA", "TGFFIN" );
        
        ResultSet rsQueTSILIB = queTSILIB.executeQuery();
        try {
        if ( rsQueTSILIB.next() ) {
            if ( ( "S".equals( rsQueTSILIB.getString( "REPROVADO" ) ) ) || ( rsQueTSILIB.getTimestamp( "DHLIB" ) == null ) ) {
                return BigDecimal.ZERO;
            }
            return rsQueTSILIB.getBigDecimal( "VLRLIBERADO" );
        }
        
        
        
        return null;
        } finally {
            rsQueTSILIB.close();
        }
    }
}
