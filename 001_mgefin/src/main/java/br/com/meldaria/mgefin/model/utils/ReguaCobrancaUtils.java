/*
 * Runs the collection rulers ("réguas") over open receivable titles. Each active ruler's events
 * are loaded, the titles matching each event's filter and day offset are attached to them, titles
 * that share one boleto are summed, and the events run in dependency order, with a summary saved
 * for each. There are two ways in: a scheduled call with no title, and a "baixatitulos" message
 * that queues an asynchronous run for one settled title. Titles whose partner's city is not on a
 * business day are parked in TGFECBTP and picked up again on later runs. The static list of titles
 * parked in the current run keeps their rows from being deleted when the events finish.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.regua.cobranca.EventoCobranca;
import br.com.meldaria.mgefin.model.regua.cobranca.EventoCobrancaFactory;
import br.com.meldaria.mgefin.model.regua.cobranca.FinanceiroCobranca;
import br.com.meldaria.mgefin.model.regua.cobranca.ResumoExecReguaCobranca;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;
import com.meldaria.util.message.MessageReceiver;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReguaCobrancaUtils {

    /**
     * Maps each entity key that may appear under "valueEntity" in a ruler's JSON config to its key
     * column. getFiltro loops over this map to build one IN clause per entity, so the order of
     * those AND terms follows HashMap order.
     */
    private static Map<String, String> entidadeFiltro;
    /**
     * Held in a static field and registered once in the static initializer below.
     */
    private static MessageReceiver mr;
    /**
     * Static and shared by all calls. executaTarefaRegua clears it at the start of each run,
     * validaDiaUtil fills it with the titles parked during that run, and limpaTabelaFinPendentes
     * reads it to keep their TGFECBTP rows.
     */
    private static List<FinanceiroCobranca> listaItensTransferidoPendente= new ArrayList<>();

    static {
        // Filled once, when the class loads.
        entidadeFiltro = new HashMap<>();
        entidadeFiltro.put("Projeto", "CODPROJ");
        entidadeFiltro.put("Empresa", "CODEMP");
        entidadeFiltro.put("Parceiro", "CODPARC");
        entidadeFiltro.put("GrupoCobranca", "CODGRUPO");
        entidadeFiltro.put("CentroResultado", "CODCENCUS");
        entidadeFiltro.put("Natureza", "CODNAT");
        entidadeFiltro.put("TipoTitulo", "CODTIPTIT");

        // The receiver does not run the ruler itself. For each message it queues a task in the
        // "regua.cobranca" async queue, and that task does the work outside the broadcasting call.
        mr = new MessageReceiver() {
            public void receive(final Message msg) {
                
                AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("", true, false);
                task.setTaskBody(new Runnable() {
					@Override
					public void run() {
						@SuppressWarnings("unchecked")
                      Map<String, Object> params = (Map<String, Object>)msg.getData();
                      
                      // eventoAoBaixaRegua opens its own Jape and JDBC sessions, so the task does
                      // not rely on any session of the sender.
                      ReguaCobrancaUtils.eventoAoBaixaRegua((BigDecimal)params.get("NUFIN"));	
					}
                
                });
                // If the task cannot be queued, the error is only printed, and no ruler event runs
                // for that settlement.
                try {
                    AsyncAction.addTask("regua.cobranca", task);
                } catch (Exception e) {
                    e.printStackTrace();
                } 
            }
        };
        // The receiver is registered when the class is loaded, so settlement messages reach it
        // only after something has loaded this class.
        MessageBroadcaster.getSingleton().addReceiver("baixatitulos", "regua.cobranca", mr);
    }
    
    /**
     * Returns the due dates that would make an event fire on dtExecucao, which is dtExecucao minus
     * each DIAEXEC. For example, with dtExecucao on the 10th, DIAEXEC 3 gives the 7th and DIAEXEC
     * -2 gives the 12th. A given diaexec yields only that one date; otherwise every scheduled
     * event of the ruler contributes a date. A null dtExecucao yields an empty set, and
     * appendFiltro then adds no due-date restriction.
     */
    private static HashSet<Date> getDatasExecEventos(JdbcWrapper jdbc, BigDecimal codRegua, Timestamp dtExecucao, BigDecimal diaexec) throws Exception {
        HashSet<Date> datas = new HashSet<>();
        
        if(dtExecucao == null) {
            return datas;
        }
        
        if(diaexec != null) {
            // The offset is negated because DIAEXEC counts days after the due date, so the due
            // date lies that many days before the execution date.
            datas.add(buildDataExecucao(dtExecucao, - diaexec.intValue()));
        } else {            
            NativeSql sql = null;
            try {
                sql = new NativeSql(jdbc);
                
                sql.appendSql(" SELECT ");
                sql.appendSql("    DIAEXEC ");
                sql.appendSql(" FROM ");
                sql.appendSql("    TGFECB ");
                sql.appendSql(" WHERE ");    
                sql.appendSql("   CODREGUA = :CODREGUA ");
                // Only scheduled events have a day. Events with a null DIAEXEC run on settlement
                // and have no date to contribute.
                sql.appendSql("   AND DIAEXEC IS NOT NULL");
                
                sql.setNamedParameter("CODREGUA", codRegua);
                
                ResultSet rs = sql.executeQuery();
                
                while(rs.next()) {
                    // The HashSet merges events that share the same offset into one date.
                    datas.add(buildDataExecucao(dtExecucao, -rs.getInt("DIAEXEC")));
                }
            } finally {
                NativeSql.releaseResources(sql);
            }
        }
        
        return datas;
    }

	/**
	 * Adds diaExec days (negative moves backward) in the default calendar. The time of day from
	 * dtExecucao is not cleared here; callers compare the result against onlydate(TGFFIN.DTVENC).
	 */
	private static Date buildDataExecucao(Timestamp dtExecucao, int diaExec) {
		GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(dtExecucao.getTime());        
        cal.add(Calendar.DAY_OF_MONTH, diaExec);
        return new Date(cal.getTimeInMillis());
	}
    
    //Recebe nufin indicando qual titulo será baixado e assim executar o evento
    public static void eventoAoBaixaRegua(BigDecimal nufin) {
        
        // The async task has no session of its own, so this method opens a Jape session and a JDBC
        // session for the whole run. Timeout is disabled on the Jape session because the run may
        // process many titles.
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
        	hnd = JapeSession.open();
            hnd.setCanTimeout(false);
            
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            
            executaTarefaRegua(jdbc, dwfFacade, nufin);
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }
    
    
   
    /**
     * Main driver. With nufin null (scheduled run) it takes the rulers whose hour has come and
     * which have not run today, and their events that have a DIAEXEC. With nufin set (settlement
     * run) it takes all active rulers, regardless of time, with their DIAEXEC-null events,
     * restricted to that title. For each ruler it stamps the execution, attaches titles to events,
     * runs the events and links newly matched titles to the ruler.
     */
    public static void executaTarefaRegua(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal nufin) throws Exception {
        Boolean unicoTitulo = nufin != null;
        
        //Inicia lista que guarda os nufin excluidos por dia nao util
        listaItensTransferidoPendente.clear();

        // The settlement flag is also passed as ignoraHora, so settlement runs skip the hour and
        // last-execution filters.
        Collection<DynamicVO> reguaCobrancaVO = getReguas(jdbc, unicoTitulo);
        
        EntityDAO daoFinanceiro = DataDictionaryUtils.getDao("Financeiro", dwfFacade);
        // VLRLIQUIDO is a computed field. Its SQL expression is read from the data dictionary and
        // stripped of the "#type.sql#" placeholder, so both title queries can embed it verbatim as
        // a column.
        EntityPropertyDescriptor epd = (EntityPropertyDescriptor) daoFinanceiro.getSQLProvider().getAllFieldsByName().get("VLRLIQUIDO");
        String expressionVlrLiquido = epd.getField().getExpression().replace("#type.sql#", "");
        
        if(reguaCobrancaVO == null){
            return;
        }
        
        for(DynamicVO reguaVO : reguaCobrancaVO){
            try {
                BigDecimal codRegua = reguaVO.asBigDecimal("CODREGUA");
            
                if(!unicoTitulo){
                	// Only scheduled runs stamp ULTEXECUCAO, and they do so before the events run.
                	// getReguas excludes rulers stamped today, which limits the scheduled run to
                	// one pass per ruler per day. Settlement runs leave the stamp untouched.
                	marcaComoExecutada(jdbc, codRegua);	
                }
           
                char[] config = reguaVO.asClob("CONFIG");
                // CONFIG is a JSON clob. Its "dataProvider" array becomes the ruler-wide criterion
                // that every event query shares.
                String configAsString = config == null ? null : new String(config);  
                
                // Filled by adicionaFinanceiroAoEvento with the titles matched in this run that
                // have no CODREGUA yet.
                Collection<BigDecimal> tituloVincular = new ArrayList<BigDecimal>();
                
                Collection<EventoCobranca> eventosRegua = getEventos(dwfFacade, jdbc, daoFinanceiro, expressionVlrLiquido, reguaVO.asBigDecimal("CODREGUA"), getFiltro(configAsString, "dataProvider"), tituloVincular, nufin);
                
                // getEventos returns null when the ruler has no events of the requested kind.
                if(eventosRegua == null) continue;
                
                Collection<BigDecimal> eventosExecutados = new ArrayList<BigDecimal>();
                
                if(unicoTitulo){
                    // Settlement runs execute the events directly, with no business-day check and
                    // no grouping by day.
                    executeEvento(dwfFacade, eventosRegua, eventosExecutados);
                }else{
                    // Events are grouped by their DIAEXEC. Each group is passed to executeEvento
                    // with the shared eventosExecutados list, so an event whose prerequisite sits
                    // in another group can run only if that group was processed first, in HashMap
                    // key order.
                    Map<Integer, Collection<EventoCobranca>> eventosPorDia = new HashMap<Integer, Collection<EventoCobranca>>();
                    
                    for(EventoCobranca evt : eventosRegua){
                    	//Faz a validacao do evento caso ele execute dias uteis
                    	if(evt.isExecDiasUteis()) {
                    		// Removes, in place, the titles whose partner's city is not on a
                    		// business day today, and parks them in TGFECBTP.
                    		evt = validaDiaUtil(dwfFacade, evt);
                    	}
                    	
                        Map<String, Collection<FinanceiroCobranca>> pkgTitulos = evt.getPkgTitulos();
                        // An event left with no titles, either originally or after the
                        // business-day check, is not grouped and never reaches executeEvento.
                        if(!pkgTitulos.isEmpty()){
                            Collection<EventoCobranca> eventos = eventosPorDia.get(evt.getDiaExecucao());
                            if(eventos == null){
                                eventos = new ArrayList();
                                eventosPorDia.put(evt.getDiaExecucao(), eventos);
                            }
                            eventos.add(evt);
                        }
                    }
                    
                    // When no event has titles, an empty summary is still finished and persisted
                    // for the ruler, so the scheduled run always leaves a record.
                    if(eventosPorDia.isEmpty()) {
                        ResumoExecReguaCobranca resumo = new ResumoExecReguaCobranca();
                    	resumo.finalizaExecucao(null);
                    	resumo.persistir(dwfFacade, new LogResumo(codRegua));
                    } else {
                    	for(Integer dia : eventosPorDia.keySet()){
                    		Collection<EventoCobranca> eventos = eventosPorDia.get(dia);
                    		executeEvento(dwfFacade, eventos, eventosExecutados);
                    	}                   	
                    }
                }
                
                // Titles are linked to the ruler only after its events ran. vincularTituloRegua
                // needs a non-empty list, hence this check.
                if(!tituloVincular.isEmpty()){
                	vincularTituloRegua(jdbc, codRegua, tituloVincular);
                }
            
            } catch (Exception e) {
                e.printStackTrace();
                // A failure on any ruler is printed, then rethrown as registered error FIN_E00243.
                // This ends the loop, so later rulers are not processed in this call.
                throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00243", new Exception("Erro ao carregar titulos/R\u00ef\u00bf\u00bdgua Cobran\u00ef\u00bf\u00bda<br>Mensagem t\u00ef\u00bf\u00bdcnica: " + e.getMessage()) );
            } 
        }
    }
    
    /**
     * For each title in each package of the event, this looks up the partner's city. It keeps the
     * title when the city is null or zero, or when today is a business day there. Otherwise it
     * parks the title in TGFECBTP, adds it to the static pending list and drops it from the
     * package. Packages left empty are then removed. The method uses its own JDBC session and
     * returns the same event object.
     */
    private static EventoCobranca validaDiaUtil(EntityFacade dwfFacade, EventoCobranca evt) throws Exception {
        JdbcWrapper jdbc = null;
        
        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            
            // Business days are judged once, against the current clock, for all titles; the due
            // date is not used here.
            Timestamp agora = new Timestamp(System.currentTimeMillis());
            
            
            List<Collection<FinanceiroCobranca>> titulosExcluir = new ArrayList<Collection<FinanceiroCobranca>>();
            for(Collection<FinanceiroCobranca> titulos : evt.getPkgTitulos().values()){
            	List<FinanceiroCobranca> listaItensExcluir = new ArrayList<FinanceiroCobranca>();
                for(FinanceiroCobranca f : titulos){                	
                    // Runs one query per title.
                    BigDecimal codCid = getCodCidParceiro(jdbc, f.asBigDecimal("NUFIN"));
                                       
                    if(BigDecimalUtil.isNullOrZero(codCid) || FeriadoUtil.isDiaUtil(agora, codCid)){
                        //codCid nulo ou dia util
                    }else {
                    	//nao eh dia util
                    	//transfere para a tabelaTemporaria
                    	trasfereParaTabelaTemporaria(jdbc, evt.getCodEvento(), evt.getCodRegua(), f.asBigDecimal("NUFIN"));
                    	listaItensTransferidoPendente.add(f);
                    	listaItensExcluir.add(f);
                    }
                }
                // Removal happens after the loop over the package, because removing from the
                // collection while iterating it would throw ConcurrentModificationException.
                for(FinanceiroCobranca financeiroCobranca: listaItensExcluir) {
                	titulos.remove(financeiroCobranca);
                }
                if(titulos.isEmpty()){
                	titulosExcluir.add(titulos);
                }
            }
            // Removing a value through the values() view deletes its whole map entry, so the
            // emptied packages leave the event.
            for(Collection<FinanceiroCobranca> financeiroCobranca: titulosExcluir) {
            	evt.getPkgTitulos().values().remove(financeiroCobranca);
            }
            
        } catch (Exception e) {
        	e.printStackTrace();
        	// Rethrown after printing, so the per-ruler catch in executaTarefaRegua wraps it.
        	throw e;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        
        return evt;
    }
    
	/**
	 * Inserts one (CODREGUA, CODEVENTO, NUFIN) row, guarded by NOT EXISTS. Parking the same title
	 * on several non-business days therefore keeps a single row.
	 */
	private static void trasfereParaTabelaTemporaria(JdbcWrapper jdbc, BigDecimal codEvent, BigDecimal codRegua, BigDecimal nuFin) throws Exception {
		boolean ehSqlServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;
		NativeSql query = null;
        try {
    		query = new NativeSql(jdbc);
            query.appendSql("INSERT INTO TGFECBTP (CODREGUA, CODEVENTO, NUFIN)");
            // The TOP 1 prefix is added only when the dialect code is 1.
            query.appendSql(" SELECT "+(ehSqlServer ? "TOP 1" : "")+" :CODREGUA, :CODEVENTO, :NUFIN");
            query.appendSql(" FROM DUAL");
            query.appendSql(" WHERE NOT EXISTS (SELECT 1 FROM TGFECBTP WHERE CODREGUA = :CODREGUA AND CODEVENTO = :CODEVENTO AND NUFIN = :NUFIN)");
    		query.setNamedParameter("CODEVENTO", codEvent);
    		query.setNamedParameter("CODREGUA", codRegua);
    		query.setNamedParameter("NUFIN", nuFin);
    		query.executeUpdate();            
    	} catch (Exception e) {
    		e.printStackTrace();
    		throw e;
    	} finally {
    		NativeSql.releaseResources(query);
    	}		
	}
	
	/**
	 * Returns the NUFINs parked for one event of one ruler. The list is empty when none are
	 * parked.
	 */
	private static Collection<BigDecimal> buscaFinTabelaTemporaria(JdbcWrapper jdbc, BigDecimal codEvent, BigDecimal codRegua) throws Exception {	
		NativeSql query = null;
    	Collection<BigDecimal> listaNuFin = new ArrayList<BigDecimal>();
    	try {
            query = new NativeSql(jdbc);
            query.appendSql("SELECT NUFIN FROM TGFECBTP WHERE CODEVENTO = :CODEVENTO AND CODREGUA = :CODREGUA");
    		query.setNamedParameter("CODEVENTO", codEvent);
    		query.setNamedParameter("CODREGUA", codRegua);
    		
    		ResultSet rs = query.executeQuery();
			while (rs.next()) {
				listaNuFin.add(rs.getBigDecimal("NUFIN"));
			}
            
    	} finally {
    		NativeSql.releaseResources(query);
    	}
    	 return listaNuFin;	
	}
     
   /**
    * Returns the CODCID of the title's partner. It returns ZERO when the title or partner is
    * missing, and null when the partner has no city; validaDiaUtil keeps the title in both cases.
    * If several rows came back, the last one read would win.
    */
   private static BigDecimal getCodCidParceiro(JdbcWrapper jdbc, BigDecimal NUFIN) throws Exception {
        BigDecimal codCid = BigDecimalUtil.ZERO_VALUE;
        NativeSql sql = null;
        
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT DISTINCT P.CODCID");
            sql.appendSql(" FROM TGFFIN F");
            sql.appendSql(" INNER JOIN TGFPAR P ON P.CODPARC = F.CODPARC");
            sql.appendSql(" WHERE F.NUFIN = :NUFIN");
            sql.setNamedParameter("NUFIN", NUFIN);
            
            ResultSet rs = sql.executeQuery();
            
            while(rs.next()) {
                codCid = rs.getBigDecimal("CODCID");
            }
            
            rs.close();
        } finally {
            NativeSql.releaseResources(sql);
        }
        
        return codCid;
    }
    
    /**
     * Resolves dependencies by repeated passes. Each pass runs every event not yet run whose
     * executaApos is null or already in eventosExecutados, and the method recurses while a pass
     * added something. Example with events listed C (after B), B (after A), A: pass 1 runs A, pass
     * 2 runs B, pass 3 runs C, and pass 4 finds nothing pending and returns early. An event whose
     * prerequisite never runs stays unexecuted, and the recursion stops after the first pass that
     * adds nothing.
     */
    private static void executeEvento(EntityFacade dwfFacade, Collection<EventoCobranca> eventos, Collection<BigDecimal> eventosExecutados) throws Exception {
        boolean temEventoPendente = false;
        
        for(EventoCobranca evt : eventos){
            if(!eventosExecutados.contains(evt.getCodEvento())){
                temEventoPendente = true;
                break;
            }
        }
        
        if(!temEventoPendente){
            return ;
        }
        
        // This size is compared after the pass to decide whether another pass is worth doing.
        int qtdExecutados = eventosExecutados.size();
        
        for(EventoCobranca evt : eventos){
            if(eventosExecutados.contains(evt.getCodEvento())){
                continue;
            }
            
            if(evt.getExecutaApos() == null || eventosExecutados.contains(evt.getExecutaApos())){
                // An event runs at most once per ruler run, because its code is added to
                // eventosExecutados right after it runs.
                ResumoExecReguaCobranca resumo = evt.execute();
                
                eventosExecutados.add(evt.getCodEvento());
                
                // After the event runs, its parked rows are deleted, except those parked in this
                // run. A title picked up from the pending table is therefore not served again on
                // the next day.
                limpaTabelaFinPendentes(dwfFacade, evt.getCodEvento(), evt.getCodRegua());
                resumo.persistir(dwfFacade, evt);
                
            }
        }
        
        if(qtdExecutados != eventosExecutados.size()){
            executeEvento(dwfFacade, eventos, eventosExecutados);
        }
    }
    
    
    /**
     * Deletes the event's TGFECBTP rows in a separate session. Errors are only printed, so a
     * failed cleanup does not stop the summary from being saved. The NOT IN list holds every title
     * parked in this run, from any event; parked titles 10 and 12, for example, give "10, 12".
     * With an empty list the condition is left out and all rows of the event are removed.
     */
    private static void limpaTabelaFinPendentes(EntityFacade dwfFacade, BigDecimal codEvent, BigDecimal codRegua) {
       
    	 JdbcWrapper jdbc = null;
        ResultSet rs = null;
        
        try {
        	jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            
    		NativeSql query = null;
            try { 
            	query = new NativeSql(jdbc);
            	String listaNotIn ="";
            	
            	for (Iterator<FinanceiroCobranca> item = listaItensTransferidoPendente.iterator(); item.hasNext();) {
					FinanceiroCobranca i = item.next();
					listaNotIn = listaNotIn + i.asBigDecimal("NUFIN");
					if(item.hasNext()) {
						listaNotIn = listaNotIn + ", "; 
					}
				}
            	query.appendSql("DELETE FROM TGFECBTP WHERE CODEVENTO = :CODEVENTO AND CODREGUA = :CODREGUA");
            	if(StringUtils.isNotEmpty(listaNotIn)) {
            		// The "--LISTANUFIN" marker is replaced by the literal comma-separated list
            		// built above.
            		query.appendSql(" AND NUFIN NOT IN (--LISTANUFIN)");
            		query.replaceSQLComment("LISTANUFIN",listaNotIn);
            	}
        		query.setNamedParameter("CODEVENTO", codEvent);
        		query.setNamedParameter("CODREGUA", codRegua);
        		query.executeUpdate();
        		
        	} finally {
        		NativeSql.releaseResources(query);
        	}
        	
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JdbcWrapper.closeSession(jdbc);
            if(rs != null){
            	try {
	            	rs.close();
	            }catch(SQLException s) {
	            	s.printStackTrace();
	            }
            	
            }
        }
        
    }
    
    private static void marcaComoExecutada(JdbcWrapper jdbc, BigDecimal codRegua) throws Exception {
        NativeSql query = null;
        
        try {
            query = new NativeSql(jdbc);
            // ULTEXECUCAO takes the database date. getReguas compares only its date part with
            // today.
            query.executeUpdate("UPDATE TGFRCB SET ULTEXECUCAO = DBDATE() WHERE CODREGUA = " + codRegua);
        } finally {
            NativeSql.releaseResources(query);
        }
    }
    
    /**
     * Sets CODREGUA on the given titles. From then on, the nullvalue(CODREGUA, :CODREGUA) =
     * :CODREGUA condition makes them match only this ruler. The caller passes only non-empty
     * lists.
     */
    private static void vincularTituloRegua(JdbcWrapper jdbc, BigDecimal codRegua, Collection<BigDecimal> titulos) throws Exception {
        NativeSql query = null;
        
        try {
            query = new NativeSql(jdbc);
            
            query.appendSql(" UPDATE ");
            query.appendSql("   TGFFIN ");
            query.appendSql(" 	SET CODREGUA = :CODREGUA ");
            query.appendSql(" WHERE ");
            query.appendSql(SQLUtils.buildINClauseByValues("NUFIN", titulos));
            
            query.setNamedParameter("CODREGUA", codRegua);
            query.executeUpdate();
            
        } finally {
            NativeSql.releaseResources(query);
        }
    }
    
    /**
     * Builds a criterion from ruler JSON. filterPropertyName lists the array properties to read,
     * separated by "-"; "dataProvider-dataProviderEvent" reads both arrays. With a null name, the
     * config itself is the array. Each element whose "status" is true adds its
     * filterModel.expression "$" text, joined with AND. valueEntity id lists then add IN clauses.
     * For example, active expressions A and B plus Empresa [1,2] give "A AND B AND (IN clause on
     * Empresa->CODEMP)". It returns null for null or empty config, and "" when nothing is active.
     */
    public static String getFiltro(String config, String filterPropertyName) throws Exception {
        if(StringUtils.getEmptyAsNull(config) == null){
            return null;
        }
        StringBuffer criteria = new StringBuffer();
        JsonObject dados = null;
        Collection<JsonArray> dataProvider = new ArrayList<JsonArray>();
        
        if(filterPropertyName != null){
            dados = JsonUtils.convertStringToJsonObject(config);
            for(String propertyName : filterPropertyName.split("-")){
                dataProvider.add(JsonUtils.getJsonArray(dados, propertyName));
            }
        }else{
            dataProvider.add(JsonUtils.convertStringToJsonArray(config));
        }
        
        if(!dataProvider.isEmpty()){
            
            for(JsonArray data : dataProvider){
                if(data != null) {
                    Iterator it = data.iterator();
                    
                    while(it.hasNext()) {
                        JsonObject json = (JsonObject)it.next();
                        // Disabled filters (status false) are skipped and add no AND.
                        if(!JsonUtils.getBoolean(json, "status")){
                            continue;
                        }
                        JsonObject filterModel = JsonUtils.getJsonObject(json, "filterModel");
                        JsonObject expression = JsonUtils.getJsonObject(filterModel, "expression");
                        
                        if(criteria.length() > 0) {
                            criteria.append(" AND ");
                        }
                        
                        criteria.append(JsonUtils.getString(expression, "$"));
                    }		
                }
            }
        }
        
        // valueEntity is read only when the config was parsed as an object, that is, when
        // filterPropertyName was given.
        JsonObject valueEntity = dados == null ? null : JsonUtils.getJsonObject(dados, "valueEntity");
        
        if(valueEntity != null){
            for(String entity : entidadeFiltro.keySet()){
                
                Collection<BigDecimal> pkList = JsonUtils.getChildrenAsBigDecimalCollection(valueEntity, entity);
                
                if(pkList.size() > 0){
                    if(criteria.length() > 0) {
                        criteria.append(" AND ");
                    }
                    
                    StringBuffer nomeCampo = new StringBuffer();
                    nomeCampo.append(entity).append("->").append(entidadeFiltro.get(entity));
                    
                    // The billing group is reached through the partner, which gives the path
                    // "Parceiro->GrupoCobranca->CODGRUPO".
                    if("GrupoCobranca".equals(entity)){
                        nomeCampo.insert(0, "Parceiro->");
                    }
                    
                    criteria.append("(").append(SQLUtils.buildINClauseByValues(nomeCampo.toString(), StringUtils.getCollectionCommaSeparated(pkList))).append(")");
                }
            }
        }
        
        return criteria.toString();
    }
    
    /**
     * Appends the fixed conditions that define a collectable title, then the compiled criterion,
     * then the due-date list. It begins with WHERE or AND by searching the uppercased buffer for
     * the text "WHERE" anywhere in it.
     */
    private static void appendFiltro(NativeSql sql, EntityDAO.CompiledCriteria compiledCriteria, HashSet<Date> datas) throws Exception {
        if(sql.getSqlBuf().toString().toUpperCase().indexOf("WHERE") == -1){
            sql.appendSql(" WHERE ");
        }else{
            sql.appendSql(" AND ");
        }
        
        // Keeps open receivables only (RECDESP 1, no DHBAIXA), excluding provisions, card receipts
        // and the title type set in parameter TIPTITCREDCLI.
        sql.appendSql(" TGFFIN.CODTIPTIT <> " + MGECoreParameter.getParameterAsInt("TIPTITCREDCLI"));
        sql.appendSql(" AND TGFFIN.RECDESP = 1 ");
        sql.appendSql(" AND TGFFIN.DHBAIXA IS NULL ");
        sql.appendSql(" AND TGFFIN.PROVISAO <> 'S' ");
        sql.appendSql(" AND nullvalue(TGFFIN.RECEBCARTAO, 'N') <> 'S' ");
        // A title that shares a boleto (NOSSONUM, CODIGOBARRA, CODPARC) with others passes only if
        // its DTVENC is the earliest of that group. The boleto is thus selected once, and its
        // siblings are summed later in adicionaFinanceiroAoEvento.
        sql.appendSql(" AND TGFFIN.DTVENC = ");
        sql.appendSql("    (CASE ");
        sql.appendSql("         WHEN TGFFIN.NOSSONUM IS NOT NULL AND TGFFIN.CODIGOBARRA IS NOT NULL ");
        sql.appendSql("    THEN ");
        sql.appendSql("         (SELECT MIN(F.DTVENC) FROM TGFFIN F WHERE F.NOSSONUM = TGFFIN.NOSSONUM AND F.CODIGOBARRA = TGFFIN.CODIGOBARRA AND F.CODPARC = TGFFIN.CODPARC) ");
        sql.appendSql("    ELSE ");
        sql.appendSql("         (SELECT TGFFIN.DTVENC FROM DUAL)");
        sql.appendSql("    END) ");
        
        if(compiledCriteria != null){
            String where = StringUtils.getEmptyAsNull(compiledCriteria.getWhere());
            if(where != null){
                sql.appendSql(" AND (").appendSql(where).appendSql(") ");
            }
        }
        
        // With no dates, no due-date restriction is added. onlydate makes the comparison ignore
        // time of day.
        if(!datas.isEmpty()){
            sql.appendSql(" AND ").appendSql(SQLUtils.buildINClause("onlydate(TGFFIN.DTVENC)", datas.size()));
            // The dates are bound as positional parameters, in the number of placeholders that
            // buildINClause created.
            sql.addParameter(datas);
        }
    }
    
    /**
     * Previews the titles a ruler filter would take. It reads codregua, diaexec and dtExecucao
     * from the JSON and applies both filter arrays and the fixed title conditions. It returns up
     * to 500 Financeiro VOs ordered by due date. Errors are wrapped as FIN_E00244, and the
     * facade's JDBC session is closed in finally.
     */
    public static Collection<DynamicVO> getTitulos(String filterRuler, EntityFacade entityFacade) throws Exception {
        JsonObject json = JsonUtils.convertStringToJsonObject(filterRuler);
        BigDecimal codRegua = JsonUtils.getBigDecimal(json, "codregua");
        BigDecimal diaexec = JsonUtils.getBigDecimal(json, "diaexec");
        Timestamp dtExecucao = JsonUtils.getTimestamp(json, "dtExecucao");
        
        String criterio = getFiltro(filterRuler, "dataProvider-dataProviderEvent");
        
        EntityDAO daoFinanceiro = DataDictionaryUtils.getDao("Financeiro", entityFacade);
        EntityDAO.CompiledCriteria compiledCriteria = daoFinanceiro.buildCompiledCriteria(criterio);
        
        JdbcWrapper jdbc = entityFacade.getJdbcWrapper();
        
        HashSet<Date> datas = getDatasExecEventos(jdbc, codRegua, dtExecucao, diaexec);
        
        
        Collection<DynamicVO> titulosVO = new ArrayList<DynamicVO>();
        NativeSql sql = null;
        
        try {
            sql = new NativeSql(jdbc);
            
            sql.appendSql(" SELECT ");
            sql.appendSql("     NUFIN  ");
            sql.appendSql(" FROM ");
            sql.appendSql("    TGFFIN ");
            
            if(compiledCriteria != null){
                sql.appendSql(StringUtils.getNullAsEmpty(compiledCriteria.getFrom()));
            }
            
            // Accepts titles that are not linked to any ruler or are linked to this ruler, and
            // excludes titles of other rulers.
            sql.appendSql(" WHERE nullvalue(TGFFIN.CODREGUA, :CODREGUA) = :CODREGUA ");
            
            appendFiltro(sql, compiledCriteria, datas);
            sql.appendSql(" ORDER BY TGFFIN.DTVENC");
            
            // Caps the preview at 500 rows.
            sql.setMaxRows(500);
            
            sql.setNamedParameter("CODREGUA", codRegua);
            
            ResultSet rs = sql.executeQuery();
            
            while(rs.next()){
                // Loads the full entity with one lookup per returned NUFIN.
                DynamicVO vo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{rs.getBigDecimal("NUFIN")});
                
                titulosVO.add(vo);
            }
        } catch (Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00244", new Exception("Erro ao carregar titulos/R\u00ef\u00bf\u00bdgua Cobran\u00ef\u00bf\u00bda<br>Mensagem t\u00ef\u00bf\u00bdcnica: " + e.getMessage()) );
        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }
        
        return titulosVO;
    }
    
    /**
     * Builds one SELECT in which each event adds a 0/1 column EVENTO_<code>. An event whose filter
     * compiles to nothing uses CASE WHEN on the outer TGFFIN row; any other event uses a
     * correlated COUNT over alias FIN joined by NUFIN. Settlement runs and custom filters use 1 =
     * 1. Other events compare DIAEXEC with today minus the due date: with DIAEXEC 5 on the 20th,
     * the condition holds for due date the 15th, and that date goes into datas.
     */
    private static NativeSql montaQueryFinanceiro(JdbcWrapper jdbc, Collection<EventoCobranca> eventosRegua, String expressaoVlrLiq, String criterio, EntityDAO daoFin, BigDecimal nufin) throws Exception {
        boolean isEventoBaixar = nufin != null;
        Boolean usouCase = false;

        HashSet<Date> datas = new HashSet<Date>();
        
        StringBuffer condicoesEventos = new StringBuffer();
        
        for(EventoCobranca evt : eventosRegua){
        
            condicoesEventos.append(" ( ");
            
            EntityDAO.CompiledCriteria compiledCritCampo = daoFin.buildCompiledCriteria(evt.getFiltro());
            
            // The CASE form is used when the event filter adds neither FROM nor WHERE, so no
            // subquery is needed.
            boolean useCase = compiledCritCampo == null || (compiledCritCampo.getFrom() == null && compiledCritCampo.getWhere() == null);
            
            if(useCase){
                condicoesEventos.append("CASE WHEN ");
                usouCase = true;
            }else{
                // "--tabela" is replaced below with TGFFIN, which gives "FROM TGFFIN FIN ... WHERE
                // FIN.NUFIN = TGFFIN.NUFIN".
                condicoesEventos.append("SELECT COUNT(1) FROM --tabela FIN ");
                if(compiledCritCampo.getFrom() != null) {
                    condicoesEventos.append(compiledCritCampo.getFrom());
                }
                condicoesEventos.append(" WHERE FIN.NUFIN = --tabela.NUFIN AND ( ");
                if(compiledCritCampo.getWhere() != null) {
                    condicoesEventos.append(" ( ");
                    condicoesEventos.append(compiledCritCampo.getWhere());
                    condicoesEventos.append(" ) AND ");
                }
            }
            
            if(isEventoBaixar || evt.isFiltroPersonalizado()) {
                condicoesEventos.append(" 1 = 1 ");
            } else {
                // The alias matches the form chosen above: the outer TGFFIN in CASE form, and the
                // subquery's FIN otherwise.
                condicoesEventos.append(evt.getDiaExecucao()).append(" = onlydate(dbdate()) - onlydate("+ (useCase ? "TGFFIN" : "FIN") +".DTVENC)"); 
                
                GregorianCalendar cal = new GregorianCalendar();
                TimeUtils.clearTime(cal);
                // The due date is computed from the application clock, while the SQL uses
                // dbdate(); both stand for today.
                cal.add(Calendar.DAY_OF_MONTH, -evt.getDiaExecucao());
                
                datas.add(new Date(cal.getTimeInMillis()));
            }           
            
            if(useCase){
                condicoesEventos.append(" THEN 1 ELSE 0 END ");
            }else{
                condicoesEventos.append(" ) ");
            }
            
            // The trailing comma lets the fixed title columns follow the event columns.
            condicoesEventos.append(" ) AS ").append("EVENTO_").append(evt.getCodEvento()).append(",\n");
        }

        StringUtils.replaceString("--alias", "FIN", condicoesEventos, true);
        StringUtils.replaceString("--tabela", "TGFFIN", condicoesEventos, true);

        if(usouCase.equals(Boolean.TRUE)){
            // Every " FIN.DTVENC" in the buffer is rewritten to TGFFIN.DTVENC, including those
            // inside COUNT subqueries. Because those subqueries join on the same NUFIN, they still
            // compare the same title's due date.
            StringUtils.replaceString(" FIN.DTVENC", "TGFFIN.DTVENC", condicoesEventos, true);
        }
        
        EntityDAO.CompiledCriteria compiledCriteria = daoFin.buildCompiledCriteria(criterio);
        
        NativeSql sql = new NativeSql(jdbc);
        
        sql.appendSql(" SELECT ");
        sql.appendSql(condicoesEventos.toString());
        sql.appendSql("   TGFFIN.NUFIN, ");
        sql.appendSql("   TGFFIN.CODREGUA, ");
        sql.appendSql("   TGFFIN.NUNOTA, ");
        sql.appendSql("   TGFFIN.NOSSONUM, ");
        sql.appendSql("   TGFFIN.CODIGOBARRA, ");
        sql.appendSql("   TGFFIN.LINHADIGITAVEL, ");
        sql.appendSql("   TGFFIN.CODPARC, ");
        sql.appendSql("   ( ").appendSql(expressaoVlrLiq).appendSql(" ) AS VLRLIQUIDO,");
        sql.appendSql("   (CASE");
        // AGRUPADO is 'S' when more than one title shares the boleto's NOSSONUM, CODIGOBARRA and
        // CODPARC.
        sql.appendSql("      WHEN TGFFIN.NOSSONUM IS NOT NULL AND TGFFIN.CODIGOBARRA IS NOT NULL AND (SELECT COUNT(1) FROM TGFFIN F WHERE F.NOSSONUM = TGFFIN.NOSSONUM AND F.CODIGOBARRA = TGFFIN.CODIGOBARRA AND F.CODPARC = TGFFIN.CODPARC) > 1");
        sql.appendSql("        THEN 'S'");
        sql.appendSql("        ELSE 'N'");
        sql.appendSql("      END) AS AGRUPADO");
        sql.appendSql(" FROM ");
        sql.appendSql("    TGFFIN ");
        if(compiledCriteria != null) {
			String from = compiledCriteria.getFrom();
			if(from != null) {
				sql.appendSql(from);
			}
		}
        sql.appendSql(" WHERE ");
        sql.appendSql(" nullvalue(TGFFIN.CODREGUA, :CODREGUA) = :CODREGUA ");
        
        // Single-title path: only the NUFIN and the ruler criterion apply, without the fixed
        // conditions, the date list or an ORDER BY.
        if(nufin != null) {
            sql.appendSql(" AND TGFFIN.NUFIN = "+nufin);
            if(compiledCriteria != null){
	            String where = StringUtils.getEmptyAsNull(compiledCriteria.getWhere());
	            if(where != null){
	                sql.appendSql(" AND (").appendSql(where).appendSql(") ");
	            }
	        }
        }else{
            // Scheduled path: datas limits the rows to due dates that some event can fire on. If
            // every event uses a custom filter, datas is empty and no date restriction applies.
            appendFiltro(sql, compiledCriteria, datas);
            sql.appendSql(" ORDER BY TGFFIN.DTVENC ");
        }
        
        return sql;
    }
    
    /**
     * Builds a query for the titles parked for one event. Only that event's column is selected,
     * fixed at 1, so adicionaFinanceiroAoEvento attaches these titles to this event alone. Parked
     * titles are not checked again against the criterion or the due date. When nothing is parked,
     * the buffer is returned empty.
     */
    private static NativeSql montaQueryFinanceiroPendentes(JdbcWrapper jdbc, EventoCobranca evt, String expressaoVlrLiq, String criterio, EntityDAO daoFin, BigDecimal nufin) throws Exception {	
    	BigDecimal CodEvento = evt.getCodEvento();
		BigDecimal CodRegua = evt.getCodRegua();
    	
    	Collection<BigDecimal> listaNuFinPendente = buscaFinTabelaTemporaria(jdbc, CodEvento, CodRegua);
    	
        NativeSql sql = new NativeSql(jdbc);
        
        if (listaNuFinPendente.isEmpty()) {
        	return sql;
        }
    	
        sql.appendSql(" SELECT ");
    	sql.appendSql("   1 AS EVENTO_"+CodEvento+", ");
        sql.appendSql("   TGFFIN.NUFIN, ");
        sql.appendSql("   TGFFIN.CODREGUA, ");
        sql.appendSql("   TGFFIN.NUNOTA, ");
        sql.appendSql("   TGFFIN.NOSSONUM, ");
        sql.appendSql("   TGFFIN.CODIGOBARRA, ");
        sql.appendSql("   TGFFIN.LINHADIGITAVEL, ");
        sql.appendSql("   TGFFIN.CODPARC, ");
        sql.appendSql("   ( ").appendSql(expressaoVlrLiq).appendSql(" ) AS VLRLIQUIDO,");
        sql.appendSql("   (CASE");
        sql.appendSql("      WHEN TGFFIN.NOSSONUM IS NOT NULL AND TGFFIN.CODIGOBARRA IS NOT NULL AND (SELECT COUNT(1) FROM TGFFIN F WHERE F.NOSSONUM = TGFFIN.NOSSONUM AND F.CODIGOBARRA = TGFFIN.CODIGOBARRA AND F.CODPARC = TGFFIN.CODPARC) > 1");
        sql.appendSql("        THEN 'S'");
        sql.appendSql("        ELSE 'N'");
        sql.appendSql("      END) AS AGRUPADO");
        sql.appendSql(" FROM ");
        sql.appendSql("    TGFFIN ");
        
        
        sql.appendSql(" WHERE TGFFIN.NUFIN IN (--LISTANUFIN) ");
        // The "--LISTANUFIN" marker becomes the comma-joined parked NUFINs.
        sql.replaceSQLComment("LISTANUFIN", StringUtils.join(listaNuFinPendente.toArray(), ","));
        sql.appendSql(" ORDER BY TGFFIN.DTVENC ");

        return sql;
    }
    
    
    /**
     * Loads the ruler's events of the requested kind, runs the main title query, then runs the
     * parked-title query for each event. One FinanceiroCobranca cache spans all of these queries,
     * so a title matched by several events, or by both queries, is the same object. Returns null
     * when the ruler has no such events.
     */
    private static Collection<EventoCobranca> getEventos(EntityFacade dwfFacade, JdbcWrapper jdbc, EntityDAO daoFin, String expVlrliq, BigDecimal codRegua, String criterioRegua, Collection<BigDecimal> tituloVincular, BigDecimal nufin) throws Exception {
        boolean isEventoBaixar = nufin != null;
        Map<BigDecimal, FinanceiroCobranca> cacheFinanceiroCobranca = new HashMap<BigDecimal, FinanceiroCobranca>();
        Collection<EventoCobranca> eventosRegua = getEventosCobranca(jdbc, codRegua, isEventoBaixar);
        
        if(eventosRegua.isEmpty()) return null;
        
        NativeSql sql = montaQueryFinanceiro(jdbc, eventosRegua, expVlrliq, criterioRegua, daoFin, nufin);
        
        NativeSql queryTitulosAgrupados = null;
        try {
        	
            queryTitulosAgrupados = new NativeSql(jdbc);
            // The grouped-title statement is prepared once and run again for each grouped title
            // found.
            queryTitulosAgrupados.setReuseStatements(true);//Usa o mesmo native sql em todas as iterações
            
            queryTitulosAgrupados.appendSql(" SELECT ");
            queryTitulosAgrupados.appendSql(" 	NUFIN, ");
            queryTitulosAgrupados.appendSql(" 	NUNOTA, ");
            queryTitulosAgrupados.appendSql(" 	(").appendSql(expVlrliq).appendSql(") AS VLRLIQUIDO ");
            queryTitulosAgrupados.appendSql(" FROM ");
            queryTitulosAgrupados.appendSql(" 	TGFFIN ");
            queryTitulosAgrupados.appendSql(" WHERE ");
            queryTitulosAgrupados.appendSql(" 	NOSSONUM = :NOSSONUM ");
            queryTitulosAgrupados.appendSql(" 	AND CODIGOBARRA = :CODIGOBARRA ");
            queryTitulosAgrupados.appendSql(" 	AND LINHADIGITAVEL = :LINHADIGITAVEL ");
            queryTitulosAgrupados.appendSql(" 	AND CODPARC = :CODPARC ");
            
            // CODREGUA is bound just before adicionaFinanceiroAoEvento executes the query.
            sql.setNamedParameter("CODREGUA", codRegua);
            eventosRegua = adicionaFinanceiroAoEvento(sql, eventosRegua, cacheFinanceiroCobranca, tituloVincular, queryTitulosAgrupados);
            
            // adicionaFinanceiroAoEvento returns the same collection it was given, so reassigning
            // it here does not disturb this loop.
            for(EventoCobranca evt: eventosRegua) {
            	NativeSql sqlPendentes = montaQueryFinanceiroPendentes(jdbc, evt, expVlrliq, criterioRegua, daoFin, nufin);
            	try {
            	
            		// An empty buffer means nothing is parked for this event, and the query is
            		// skipped.
            		if(!StringUtils.isEmpty(sqlPendentes.getSqlBuf())) {
            			eventosRegua = adicionaFinanceiroAoEvento(sqlPendentes, eventosRegua, cacheFinanceiroCobranca, tituloVincular, queryTitulosAgrupados);
            		}
            	} finally {
            		NativeSql.releaseResources(sqlPendentes);
            	}
            }
            
        } finally {
            NativeSql.releaseResources(queryTitulosAgrupados);
            NativeSql.releaseResources(sql);
        }

        return eventosRegua;
    }


	/**
	 * For each row, every event whose EVENTO_ column equals 1 receives the title. A title is built
	 * once per NUFIN through the cache. The first time, a title with no CODREGUA is queued for
	 * linking. A grouped title not yet in the event's groups gets its siblings' values added. For
	 * example, for a boleto with NUFIN 100 (value 50) and 101 (value 30), row 100 builds a title
	 * worth 80 that groups 100 and 101.
	 */
	private static Collection<EventoCobranca> adicionaFinanceiroAoEvento(NativeSql sql, Collection<EventoCobranca> eventosRegua, Map<BigDecimal, FinanceiroCobranca> cacheFinanceiroCobranca, Collection<BigDecimal> tituloVincular, NativeSql queryTitulosAgrupados)
			throws SQLException, Exception {
		ResultSet rs = sql.executeQuery();
        
        Integer colunaEvento;
        while(rs.next()){
            for(EventoCobranca evt : eventosRegua){
                colunaEvento = 0;
                try {
                	// A column that is not in the result set throws, and the catch leaves 0. This
                	// is how the parked-title query, which has a single event column, skips all
                	// other events.
                	colunaEvento  = rs.getInt("EVENTO_"+evt.getCodEvento()); 
                }catch(Exception e) {
                	
                }
                
                if(colunaEvento == 1){
                    BigDecimal nuFin = rs.getBigDecimal("NUFIN");
                    FinanceiroCobranca fin = cacheFinanceiroCobranca.get(nuFin);
                    
                    if(fin == null){
                        // This runs only when a title is first seen, so each NUFIN is added to the
                        // link list at most once.
                        if(rs.getBigDecimal("CODREGUA") == null){
                            tituloVincular.add(nuFin);
                        }
                        
                        boolean isAgrupado = StringUtils.toBoolean(rs.getString("AGRUPADO"));
                        
                        fin = new FinanceiroCobranca(nuFin, rs.getBigDecimal("VLRLIQUIDO"));
                        fin.addNuNota(rs.getBigDecimal("NUNOTA"));
                        
                        //Titulo agrupado: soma os demais titulos do mesmo boleto
                        if(
                            isAgrupado && 
                            !participouAgrupamento(evt, nuFin)
                        ){
                            // The sibling lookup also requires an equal LINHADIGITAVEL. A null
                            // value matches nothing under SQL equality, and the title then keeps
                            // only its own value.
                            queryTitulosAgrupados.setNamedParameter("NOSSONUM", rs.getString("NOSSONUM"));
                            queryTitulosAgrupados.setNamedParameter("CODIGOBARRA", rs.getString("CODIGOBARRA"));
                            queryTitulosAgrupados.setNamedParameter("LINHADIGITAVEL", rs.getString("LINHADIGITAVEL"));
                            queryTitulosAgrupados.setNamedParameter("CODPARC", rs.getBigDecimal("CODPARC"));
                            
                            ResultSet rsTitAgrupados = queryTitulosAgrupados.executeQuery();
                            
                            while(rsTitAgrupados.next()){
                                BigDecimal nuFinAgrupado = rsTitAgrupados.getBigDecimal("NUFIN");
                                BigDecimal nuNota = rsTitAgrupados.getBigDecimal("NUNOTA");
                                
                                fin.addTituloAgrupado(nuFinAgrupado);
                                
                                if(nuNota != null){
                                    fin.addNuNota(nuNota);
                                }
                                
                                // The sibling query also returns the title itself, which is
                                // skipped here so its value is not counted twice.
                                if(!fin.asBigDecimal("NUFIN").equals(nuFinAgrupado)){
                                    fin.setCampo("VLRLIQUIDO", fin.asBigDecimal("VLRLIQUIDO").add(rsTitAgrupados.getBigDecimal("VLRLIQUIDO")));
                                }
                            }
                            
                            rsTitAgrupados.close();
                        }
                        
                        cacheFinanceiroCobranca.put(fin.asBigDecimal("NUFIN"), fin);
                    }
                    
                    evt.addFinanceiroCobranca(fin);
                }
            }
        }
		return eventosRegua;
	}
    
    /**
     * Returns true when some grouped title already in the event's packages lists nuFin among its
     * grouped titles. In that case the title is part of a boleto the event already holds.
     */
    private static boolean participouAgrupamento(EventoCobranca evento, BigDecimal nuFin){
        for(Collection<FinanceiroCobranca> titulos : evento.getPkgTitulos().values()){
            for(FinanceiroCobranca fin : titulos){
                if(fin.isAgrupado() && fin.getTitulosAgrupados().contains(nuFin)){
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Loads the ruler's settlement events (DIAEXEC null) or scheduled events (DIAEXEC not null).
     * EventoCobrancaFactory builds each event from its row, and the list is empty when none match.
     */
    private static Collection<EventoCobranca> getEventosCobranca(JdbcWrapper jdbc, BigDecimal codRegua, boolean isEventoBaixar) throws Exception {
    	
        Collection<EventoCobranca> eventos = new ArrayList<EventoCobranca>();
        NativeSql sql = null;
        
        try {
            sql = new NativeSql(jdbc);
            
            sql.appendSql(" SELECT ");
            sql.appendSql("    * ");
            sql.appendSql(" FROM ");
            sql.appendSql("    TGFECB ");
            sql.appendSql(" WHERE ");    
            sql.appendSql("    CODREGUA = :CODREGUA ");
            
            if(isEventoBaixar) {
                sql.appendSql("    AND DIAEXEC IS NULL");
            } else {
                sql.appendSql("    AND DIAEXEC IS NOT NULL");
            }
            
            sql.setNamedParameter("CODREGUA", codRegua);
            
            EventoCobrancaFactory factory = new EventoCobrancaFactory();
            
            ResultSet rs = sql.executeQuery();
            
            while(rs.next()) {
                EventoCobranca ev = factory.buildEvento(rs);
                eventos.add(ev);
            }
            
            rs.close();
        } finally {
            NativeSql.releaseResources(sql);
        }
        
        return eventos;
    }
    
    /**
     * Returns the active rulers as ReguaCobranca VOs. For scheduled runs it also requires HORAEXEC
     * to be no later than the current decimal hour, and ULTEXECUCAO to be empty or earlier than
     * today.
     */
    private static Collection<DynamicVO> getReguas(JdbcWrapper jdbc, boolean ignoraHora) throws Exception {
        Collection<DynamicVO> reguaCobrancaVO = null;
        NativeSql sql = null;
        
        try {
            sql = new NativeSql(jdbc);
            
            sql.appendSql(" SELECT ");
            sql.appendSql("    * ");
            sql.appendSql(" FROM ");
            sql.appendSql("    TGFRCB ");
            sql.appendSql(" WHERE ");    
            sql.appendSql("    ATIVO = 'S' ");
            
            //execucao agendada: filtra pelo horario e pela ultima execucao
            if(!ignoraHora) {
                sql.appendSql("    AND HORAEXEC <= :HORA ");
                sql.appendSql("    AND (ULTEXECUCAO IS NULL OR ONLYDATE(ULTEXECUCAO) < :DATA ) ");
                
                sql.setNamedParameter("HORA", TimeUtils.getHoraDecimal(TimeUtils.getNow()));
                sql.setNamedParameter("DATA", TimeUtils.clearTime(TimeUtils.getNow()));
            }
            
            reguaCobrancaVO = sql.asVOCollection("ReguaCobranca");
        } finally {
            NativeSql.releaseResources(sql);
        }
        
        return reguaCobrancaVO;
    }
    
    /**
     * Resolves "Entity.Field" through its last two dot-separated parts; a name without a dot
     * refers to a Financeiro field. "Parceiro.CODCID" gives (Parceiro, CODCID), and "A.B.C" gives
     * (B, C). Returns null for a null or empty name.
     */
    public static FieldMetadata getFieldMetadata(String columnName) throws Exception {
        FieldMetadata fm = null;
        
        if(StringUtils.getEmptyAsNull(columnName) != null){
            String[] parts = columnName.split("\\.");
            
            String entityName;
            String fieldName;
            
            if(parts.length == 1){
                entityName = "Financeiro";
                fieldName = columnName;
            }else{
                entityName = parts[parts.length-2];
                fieldName = parts[parts.length-1];
            }
            
            fm = DataDictionaryUtils.getFieldMetadata(entityName, fieldName);
        }
        
        return fm;
    }
}
