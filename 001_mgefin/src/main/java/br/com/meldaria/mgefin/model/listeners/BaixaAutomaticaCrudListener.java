/*
 * Filters and adjusts the financial rows listed for automatic settlement. beforeFind first applies
 * the user access restrictions. It then widens the finder's WHERE with a condition on the linked
 * note. afterResult runs after the query, inside its own JAPE session and transaction. It lowers
 * each row's discount, fine and interest to the amounts BaixaHelper reports as released for that
 * NUFIN, using one reusable native query. Changed rows are written back through the Financeiro
 * entity, stamped with the session's version counter. The session property
 * "carregando.baixa.automatica" is set before the loop and is not cleared in this code.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.utils.AcessoReceitaDespesaHelper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class BaixaAutomaticaCrudListener extends CRUDServiceListenerAdapter {
    
    public void beforeFind(FinderWrapper finder) throws Exception {
        
        AcessoReceitaDespesaHelper.inibirAcessosRecDespCadastroUsuario(finder);
        
        // The existing clause is kept and the new condition is ANDed after it, so the access
        // filter applied just above still holds.
        StringBuffer whereFin = new StringBuffer(finder.getWhere());
        // Rows without a note (NUNOTA null or 0) pass unconditionally; rows with one must satisfy
        // the EXISTS below.
        whereFin.append(" AND (this.NUNOTA IS NULL OR this.NUNOTA = 0 OR ");
        whereFin.append(" EXISTS (SELECT CAB.NUNOTA FROM TGFCAB CAB, TGFEMP GEMP, TGFTOP TPO ");
        whereFin.append(" WHERE CAB.NUNOTA = this.NUNOTA ");
        whereFin.append(" AND GEMP.CODEMP = CAB.CODEMP ");
        whereFin.append(" AND TPO.CODTIPOPER = CAB.CODTIPOPER ");
        // Matching DHALTER with DHTIPOPER ties the note to the version of its operation type that
        // it was created under.
        whereFin.append(" AND TPO.DHALTER = CAB.DHTIPOPER ");        
        // Both fragments are appended inside the EXISTS subquery, so they constrain the CAB, GEMP
        // and TPO rows joined there.
        whereFin.append(ComercialUtils.getSqlNfeCompleto());
        whereFin.append(ComercialUtils.getSqlCteCompleto());
        // Closes the EXISTS and then the OR group opened at the start of the appended clause.
        whereFin.append(" )) ");
        finder.setWhere(whereFin.toString());
    }
    
    public void afterResult(final Collection result) throws Exception {
        // An empty result returns before any session or JDBC connection is opened.
        if(result.isEmpty()){
            return;
        }
        JapeSession.SessionHandle hnd = null;
        try {
            hnd= JapeSession.open();
            
            hnd.execWithTX(new JapeSession.TXBlock()
            {
                public void doWithTx() throws Exception {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    JdbcWrapper jdbc= dwfEntityFacade.getJdbcWrapper();
                    jdbc.openSession();
                    NativeSql queTSILIB = new NativeSql(jdbc);
                    
                    try {
                        // Statement reuse matters because the same query runs three times for each
                        // row.
                        queTSILIB.setReuseStatements(true);
                        queTSILIB.loadSql(getClass(), "queTSILIB.sql");
                        JapeSessionContext.putProperty("carregando.baixa.automatica", Boolean.TRUE);
                        Iterator ite= result.iterator();
                        while(ite.hasNext()){
                            DynamicVO vo= (DynamicVO)ite.next();
                            BigDecimal nuFin= vo.asBigDecimal("NUFIN");
                            // Each limit comes from the query, the row's current amount, NUFIN and
                            // a numeric event code passed as a literal (29, 30 and 31). The double
                            // result is converted with BigDecimal.valueOf.
                            BigDecimal vlrDescLib= BigDecimal.valueOf(BaixaHelper.getValorLiberado(queTSILIB, vo.asBigDecimalOrZero("VLRDESC"), nuFin, 29));
                            BigDecimal vlrMultaLib= BigDecimal.valueOf(BaixaHelper.getValorLiberado(queTSILIB, vo.asBigDecimalOrZero("VLRMULTALIB"), nuFin, 30));
                            BigDecimal vlrJuroLib= BigDecimal.valueOf(BaixaHelper.getValorLiberado(queTSILIB, vo.asBigDecimalOrZero("VLRJUROLIB"), nuFin, 31));
                            boolean hasChange= false;
                            // A value is only ever lowered: with VLRDESC 100 and 60 released it
                            // becomes 60, while with 120 released it stays 100. compareTo ignores
                            // scale, so 60.0 and 60.00 count as equal.
                            if(vo.asBigDecimalOrZero("VLRDESC").compareTo(vlrDescLib) > 0){
                                hasChange= true;
                                vo.setProperty("VLRDESC", vlrDescLib);
                            }
                            if(vo.asBigDecimalOrZero("VLRJUROLIB").compareTo(vlrJuroLib) > 0){
                                hasChange= true;
                                vo.setProperty("VLRJUROLIB", vlrJuroLib);
                            }
                            if(vo.asBigDecimalOrZero("VLRMULTALIB").compareTo(vlrMultaLib) > 0){
                                hasChange= true;
                                vo.setProperty("VLRMULTALIB", vlrMultaLib);
                            }
                            if(hasChange){
                                // Transient properties must be accepted before the version
                                // property below can be set on the VO.
                                vo.setAceptTransientProperties(true);
                                // The version stamp is taken from the session's update counter for
                                // this entity and key, and only when the VO does not already carry
                                // one.
                                if(vo.getProperty("_$entityVersionOnSession_") == null){
                                    EntityDAO dao= dwfEntityFacade.getDAOInstance("Financeiro");
                                    EntityMetaData entity= dao.getEntity();
                                    vo.setProperty("_$entityVersionOnSession_", JapeSession.getCurrentSession().getUpdateCounterForEntity(entity.getFullName(), (EntityPrimaryKey)vo.getPrimaryKey()));
                                }
                                // The entity is looked up by NUFIN and receives the adjusted VO
                                // within the transaction opened above.
                                PersistentLocalEntity entity= dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
                                entity.setValueObject((EntityVO)vo);
                            }
                        }
                    } finally {
                        // Statement resources are released even when a save fails. The exception
                        // still propagates, and the JDBC session is closed here as well.
                        NativeSql.releaseResources(queTSILIB);
                        JdbcWrapper.closeSession(jdbc);
                    }
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
    }
}
