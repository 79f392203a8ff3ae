/*
 * Automates, per partner, company and negotiation week, the renegotiation of open receivables with
 * ORIGEM 'E' into new installments and the offset of those installments against open payables.
 * getReceitasProvenientesEstoque runs a grouped SQL query and returns one agrupamento element per
 * group. The client sends those elements back, with filters and preferences, to confirmar, which
 * rebuilds DadosAgrupamento objects from the same tag names. confirmar then runs three passes over
 * all groups in a fixed order: parcelar, renegociar and compensar, each storing on the shared
 * DadosAgrupamento what the next pass reads. Any failure marks the transaction rollback-only, and
 * savePreferencias separately stores a preferences element as a Base64 system parameter.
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
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgefin.model.utils.CompensacaoFinanceiraHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.util.DadosCompensacao;
import br.com.meldaria.modelcore.financeiro.util.DadosParcelamento;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.ParcelamentoRenegociacaoHelper;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Session bean whose public service methods read the ServiceContext request body and write to its
 * response body; per-call state lives in locals and DadosAgrupamento objects, and the only field
 * is the container's session context.
 */
@SuppressWarnings("rawtypes")
public class RenegociacaoCompensacaoAutomaticaSPBean implements SessionBean {

    /**
     * Set by setSessionContext and used by throwExceptionRollingBack to mark the current
     * transaction for rollback, so it has to be set before any service method can fail.
     */
    protected SessionContext sessionContext;

    /**
     * Stores the request's preferencias element, serialized to XML text and Base64-encoded, in the
     * ParametroSistema row keyed by PREFRENEGCOMP and zero, updating TEXTO when the row is found
     * and creating the row otherwise.
     */
    @SuppressWarnings("unchecked")
    public void savePreferencias( ServiceContext ctx ) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element preferencias = XMLUtils.getRequiredChild( ctx.getRequestBody(), "preferencias" );
            // getBytes uses the platform default charset, so the stored text decodes back to the
            // same XML only under that charset.
            String stringConfig = Base64Impl.encode( XMLUtils.elementToString( preferencias ).getBytes() );
            PersistentLocalEntity parametroSistemaEntity = null;
            DynamicVO parametroSistemaVO = null;
            try {
                /* Verificar configuração atual */
                parametroSistemaEntity = dwfFacade.findEntityByPrimaryKey( "ParametroSistema", new Object[]{"PREFRENEGCOMP", BigDecimal.ZERO} );
                parametroSistemaVO = (DynamicVO) parametroSistemaEntity.getValueObject();
                parametroSistemaVO.setProperty( "TEXTO", stringConfig );
                // Writes the VO with the new TEXTO back to the found entity; only TEXTO changes on
                // update, so the type and description of an existing row stay as they were.
                parametroSistemaEntity.setValueObject( (EntityVO) parametroSistemaVO );
            } catch( FinderException ex ) {
                /* Configuração não existe ainda */
                parametroSistemaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance( "ParametroSistema" );
                // CHAVE and CODUSU get the same two values the lookup above searches by,
                // PREFRENEGCOMP and zero.
                parametroSistemaVO.setProperty( "CHAVE", "PREFRENEGCOMP" );
                parametroSistemaVO.setProperty( "TIPO", "T" );
                parametroSistemaVO.setProperty( "DESCRICAO", "Pref. da Renegociação e Compensação automática" );
                parametroSistemaVO.setProperty( "TEXTO", stringConfig );
                parametroSistemaVO.setProperty( "CODUSU", BigDecimal.ZERO );
                dwfFacade.createEntity( "ParametroSistema", (EntityVO) parametroSistemaVO );
            }
        } catch( Exception e ) {
            // Marks the container transaction rollback-only before the error is rethrown, so a
            // half-written parameter is not committed.
            throwExceptionRollingBack( e );
        } finally {
            JapeSession.close( hnd );
            JdbcWrapper.closeSession( jdbc );
        }
    }

    /**
     * Lists open receivables with ORIGEM 'E', grouped by partner, company and the year/month/week
     * string of DTNEG, each group carrying the open payables of the same partner and company up to
     * that week; the response holds one agrupamento element per row, in partner, company, week
     * order.
     */
    public void getReceitasProvenientesEstoque( ServiceContext ctx ) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            // Dialect 0 is the only one accepted, since the SQL below uses TO_CHAR with the
            // 'YYYY/MM/IW' format; any other dialect ends with the registered FIN_E00152 error.
            if( jdbc.getDialect() != 0 )
                throw (IllegalStateException) SKError.registry( TSLevel.ERROR, "FIN_E00152", new IllegalStateException( "Processo preparado apenas para Oracle." ) );
            Element filtrosElement = ctx.getRequestBody().getChild( "filtros" );
            Element filtroRapidoElement = filtrosElement.getChild( "fastFilter" );
            Element filtroPersonalizadoElement = filtrosElement.getChild( "personalFilter" );
            // naturezas is optional; when it is absent, no natureza restriction is added to the
            // payable subquery.
            Element naturezasElement = filtrosElement.getChild( "naturezas" );
            Collection<BigDecimal> naturezas = null;
            if( naturezasElement != null ) {
                naturezas = XMLUtils.getChildrenContentAsBigDecimalCollection( naturezasElement, "natureza", "data" );
            }
            // The custom filter is compiled once; its FROM, WHERE and parameters are spliced into
            // the query below, and it is null when there is no non-blank expression.
            EntityDAO.CompiledCriteria compiledCriteria = getCompiledCriteria( filtroPersonalizadoElement );
            NativeSql sql = new NativeSql( jdbc );
            sql.setMaxRows( -1 );
            /* Corpo do SQL */
            sql.appendSql( " SELECT" );
            sql.appendSql( " 	TGFFIN.CODPARC," );
            sql.appendSql( " 	PAR.NOMEPARC," ).appendSql( " 	TGFFIN.CODEMP," );
            sql.appendSql( " 	EMP.RAZAOSOCIAL AS NOMEEMP," ).appendSql( " 	SUM(TGFFIN.VLRDESDOB) AS TOTALREC," );
            // SEMANA is the year, month and week of DTNEG joined by slashes, so the days of one
            // week that fall in two months give strings that differ in the month part and form two
            // groups.
            sql.appendSql( " 	TO_CHAR(TGFFIN.DTNEG, 'YYYY/MM/IW') AS SEMANA," ).appendSql( " 	MIN(TGFFIN.DTNEG) AS MINDTNEG," );
            sql.appendSql( " 	MAX(TGFFIN.DTNEG) AS MAXDTNEG," );

            /* Subquery */
            sql.appendSql( "     (SELECT" ).appendSql( "			SUM(F.VLRDESDOB)" ).appendSql( "		FROM TGFFIN F" ).appendSql( "		WHERE" )
                    .appendSql( "			F.CODPARC = TGFFIN.CODPARC" ).appendSql( "			AND F.CODEMP = TGFFIN.CODEMP" )
                    .appendSql( "			AND F.RECDESP = -1" ).appendSql( "			AND F.DHBAIXA IS NULL" ).appendSql( " 		AND F.PROVISAO = 'N'" )
                    .appendSql( "			AND TO_CHAR(F.DTNEG, 'YYYY/MM/IW') <= TO_CHAR(TGFFIN.DTNEG, 'YYYY/MM/IW')" );
            // The correlated subquery sums open, non-provisional payables (RECDESP -1) of the
            // row's partner and company whose week string is not later than the group's. The
            // comparison is on text, which orders correctly because each part is fixed-width and
            // zero-padded, so a group with month 03 also counts payables with month 02. The
            // natureza IN clause narrows only this subquery; it receives the codes as values, and
            // no bound parameter is added here.
            generateSqlINNatureza( naturezas, sql, "F.CODNAT" );
            sql.appendSql( "		) AS DESPCOMP" );

            sql.appendSql( " FROM TGFFIN, TGFPAR PAR, TSIEMP EMP" );
            // A FROM fragment produced by the compiled custom filter is appended right after the
            // fixed table list.
            if( compiledCriteria != null && compiledCriteria.getFrom() != null ) {
                sql.appendSql( compiledCriteria.getFrom() );
            }

            // Receivables (RECDESP 1) are kept only when still open, with ORIGEM 'E', with no
            // barcode, typeable line or NOSSONUM, and not provisional; findReceitasPorAgrupamento
            // repeats these same conditions, so the two have to be changed together.
            sql.appendSql( " WHERE" ).appendSql( "	    TGFFIN.RECDESP = 1" ).appendSql( " 	AND TGFFIN.DHBAIXA IS NULL" )
                    .appendSql( " 	AND TGFFIN.ORIGEM = 'E'" ).appendSql( " 	AND TGFFIN.CODBARRA IS NULL" )
                    .appendSql( " 	AND TGFFIN.LINHADIGITAVEL IS NULL" ).appendSql( " 	AND TGFFIN.NOSSONUM IS NULL" )
                    .appendSql( " 	AND TGFFIN.PROVISAO = 'N'" ).appendSql( " 	AND TGFFIN.CODPARC = PAR.CODPARC" )
                    .appendSql( " 	AND TGFFIN.CODEMP = EMP.CODEMP" );
            // The fast-filter values are bound on sql now and only their text is returned, so
            // their placeholders come before the custom filter's and the bound order matches the
            // placeholder order; null means no fast-filter condition.
            String filtro = generateSQLExpressionFiltroRapido( filtroRapidoElement, sql );
            if( filtro != null ) {
                sql.appendSql( filtro );
            }

            if( compiledCriteria != null && compiledCriteria.getWhere() != null ) {
                sql.appendSql( " AND " ).appendSql( compiledCriteria.getWhere() );
                // The custom filter parameters are added after the fast-filter ones, in the order
                // their placeholders appear in the text.
                if( compiledCriteria.getParams() != null && !compiledCriteria.getParams().isEmpty() ) {
                    sql.addParameter( compiledCriteria.getParams() );
                }
            }
            // The grouping keys are the values sent back to confirmar, where each group is
            // reloaded by partner, company and the same week string.
            sql.appendSql( " GROUP BY" ).appendSql( " 	TGFFIN.CODPARC, PAR.NOMEPARC, TGFFIN.CODEMP, EMP.RAZAOSOCIAL, TO_CHAR(TGFFIN.DTNEG, 'YYYY/MM/IW')" );
            sql.appendSql( " ORDER BY" ).appendSql( " 	TGFFIN.CODPARC, TGFFIN.CODEMP, TO_CHAR(TGFFIN.DTNEG, 'YYYY/MM/IW')" );
            ResultSet resultSet = sql.executeQuery();
            Element agrupamentos = new Element( "agrupamentos" );
            // Dates go out as dd/MM/yyyy text, and confirmar reads them back as plain strings.
            SimpleDateFormat dtFormat = new SimpleDateFormat( "dd/MM/yyyy" );
            while( resultSet.next() ) {
                DadosAgrupamento dadosAgrupamento = new DadosAgrupamento();
                dadosAgrupamento.setCodEmp( resultSet.getBigDecimal( "CODEMP" ) );
                dadosAgrupamento.setCodParc( resultSet.getBigDecimal( "CODPARC" ) );
                dadosAgrupamento.setMaxDataNeg( dtFormat.format( resultSet.getTimestamp( "MAXDTNEG" ) ) );
                dadosAgrupamento.setMinDataNeg( dtFormat.format( resultSet.getTimestamp( "MINDTNEG" ) ) );
                dadosAgrupamento.setNomeEmp( resultSet.getString( "NOMEEMP" ) );
                dadosAgrupamento.setNomeParc( resultSet.getString( "NOMEPARC" ) );
                // SEMANA keeps only the third slash-separated part, the week number, for display:
                // a value whose last part is 11 gives "11". SEMANAMESANO keeps the full string
                // that the confirmation finders compare against TO_CHAR of DTNEG.
                dadosAgrupamento.setSemana( resultSet.getString( "SEMANA" ).split( "/" )[2] );
                dadosAgrupamento.setSemanaMesAno( resultSet.getString( "SEMANA" ) );
                // DESPCOMP is null when the subquery finds no payable, because SUM over no rows is
                // null; compensar later skips such groups.
                dadosAgrupamento.setTotalDespesa( resultSet.getBigDecimal( "DESPCOMP" ) );
                dadosAgrupamento.setTotalReceita( resultSet.getBigDecimal( "TOTALREC" ) );
                /* Definir data base de vencimento (segunda-feira da proxima semana) */
                Calendar calendar = new GregorianCalendar();
                // Starting from the group's latest negotiation date, the date moves one week ahead
                // and then to Monday within that week. With weeks starting on Sunday, a Wednesday
                // becomes the Monday five days later; for a Sunday start date the result depends
                // on the default locale's first day of week, which GregorianCalendar takes from
                // the default locale.
                calendar.setTime( resultSet.getTimestamp( "MAXDTNEG" ) );
                calendar.add( Calendar.WEEK_OF_MONTH, 1 );
                calendar.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY );
                // This string is sent as DTBASEVENC, and buildDadosParcelamento later uses it as
                // the base due date of the new installments.
                dadosAgrupamento.setDataBaseVencimento( dtFormat.format( calendar.getTime() ) );
                Element agrupamento = new Element( "agrupamento" );
                // buildDadosAgrupados and getDadosAgrupados use the same tag names, so a tag
                // renamed in one has to be renamed in the other.
                buildDadosAgrupados( agrupamento, dadosAgrupamento );
                agrupamentos.addContent( agrupamento );
            }
            ctx.getBodyElement().addContent( agrupamentos );
        } catch( Exception e ) {
            // This listing only reads, so errors are rethrown without marking the transaction for
            // rollback.
            MGEModelException.throwMe( e );
        } finally {
            JapeSession.close( hnd );
            JdbcWrapper.closeSession( jdbc );
        }
    }

    /**
     * Runs the whole process for the groups the client sends back in agrupamentos, together with
     * its filtros and preferencias children. Each pass runs over all groups before the next pass
     * starts, and the first failing group aborts everything, with its partner, company and week in
     * the message.
     */
    public void confirmar( ServiceContext ctx ) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            // Same dialect restriction as the listing, checked before any change is made.
            if( jdbcWrapper.getDialect() != 0 )
                throw (IllegalStateException) SKError.registry( TSLevel.ERROR, "FIN_E00153", new IllegalStateException( "Processo preparado apenas para Oracle." ) );
            SPBeanUtils.setupContext( ctx );
            AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            // The authenticated user's ID is passed as the user of the renegotiations and of the
            // offsets.
            BigDecimal userID = authInfo.getUserID();


            Element agrupamentoElement = ctx.getRequestBody().getChild( "agrupamentos" );
            // The finders rebuild each group from these filtros, so they reload the titles that
            // formed the listed totals only when the filters are the ones used for the listing.
            Element filtros = agrupamentoElement.getChild( "filtros" );
            Collection<DadosAgrupamento> agrupamentos = getDadosAgrupados( agrupamentoElement );
            // Preferences come from this request, not from the parameter stored by
            // savePreferencias.
            Preferencia preferencia = getPreferencia( agrupamentoElement );

            // Validation runs before any pass, so missing settings fail before anything is
            // written.
            validatePreferencias( preferencia );

            /* Processo de Parcelamento */
            parcelar( agrupamentos, preferencia, filtros, jdbcWrapper );

            /* Processar renegociações */
            renegociar( agrupamentos, preferencia, userID, jdbcWrapper );

            /* Processar compensações */
            compensar( agrupamentos, preferencia, filtros, userID );

            // The counts are summed after all three passes, so a group waiting for release counts
            // as analysed but not as renegotiated or offset.
            Element response = buildResponseConfirmar( agrupamentos );
            ctx.getBodyElement().addContent( response );
        } catch( Exception e ) {
            // Any failure, including one raised for a single group, rolls back all passes for all
            // groups.
            throwExceptionRollingBack( e );
        } finally {
            JdbcWrapper.closeSession( jdbcWrapper );
            JapeSessionContext.clear();
            JapeSession.close( hnd );
        }
    }

    /**
     * First pass. For each group it loads the open receivables, builds the installment plan from
     * the group totals and the preferences, runs the validations on the originals, and stores the
     * generated installment VOs on the group for renegociar.
     */
    private void parcelar( Collection<DadosAgrupamento> agrupamentos, Preferencia preferencia, Element filtros, JdbcWrapper jdbcWrapper ) throws Exception {
        // Set once on the Jape session before the loop and not reset in this class, so it stays in
        // effect for the later renegotiation and offset passes of the same call.
        JapeSession.putProperty( "mov.financeiro.parcelamento", Boolean.TRUE );
        for( DadosAgrupamento dadosAgrupamento : agrupamentos ) {
            try {
                // Has to run first: it fills titulosOriginais, which getTitsOrig reads while the
                // plan XML is built and which the validations and parcelar receive.
                findReceitasPorAgrupamento( filtros, dadosAgrupamento );
                DadosParcelamento dadosParcelamento = ParcelamentoRenegociacaoHelper.montaDadosParcelamento( buildDadosParcelamento( dadosAgrupamento, preferencia ) );
                // The difference-handling type is set on the built data, not in the XML; it is 0
                // when the preferences omit difParcelamento.
                dadosParcelamento.setTipoDiferencaParcelamento( preferencia.getTipoDiferencaParcelamento() );

                // The three validations run on the originals before any installment is generated
                // for this group.
                ParcelamentoRenegociacaoHelper.validaComissao( jdbcWrapper, dadosAgrupamento.getTitulosOriginais() );
                FinanceiroUtils.validaReceitaDespesasOrig( dadosAgrupamento.getTitulosOriginais() );
                ParcelamentoRenegociacaoHelper.validaTitulosOutrosImpostos( jdbcWrapper, dadosAgrupamento.getTitulosOriginais() );

                Collection<DynamicVO> titulosParceladosVO = ParcelamentoRenegociacaoHelper.parcelar( dadosParcelamento, dadosAgrupamento.getTitulosOriginais() );
                dadosAgrupamento.setTitulosParcelados( titulosParceladosVO );
            } catch( Exception e ) {
                e.printStackTrace();
                // The failure is rethrown with the group's partner, company and week text ahead of
                // the original message; printStackTrace writes the original trace to standard
                // error first.
                throw (IllegalStateException) SKError.registry( TSLevel.ERROR, "FIN_E00154", new IllegalStateException( dadosAgrupamento.getMessageError() + " " + e.getMessage() ) );
            }
        }
    }

    /**
     * Second pass. For each group it describes the original and installment titles as a reneg
     * element, lets RenegociacaoHelper parse it and run it against the original entities, and
     * records the outcome on the group.
     */
    private void renegociar( Collection<DadosAgrupamento> agrupamentos, Preferencia preferencia, BigDecimal userID, JdbcWrapper jdbcWrapper ) throws Exception {
        for( DadosAgrupamento dadosAgrupamento : agrupamentos ) {
            try {
                Element negElement = buildDadosRenegociacao( preferencia, dadosAgrupamento.getTitulosOriginais(), dadosAgrupamento.getTitulosParcelados(), jdbcWrapper );
                DadosRenegociacao dadosRenegociacao = RenegociacaoHelper.montaDadosRenegociacao( negElement );
                RenegociacaoHelper helper = new RenegociacaoHelper();
                helper.setCodigoUsuario( userID );
                helper.setDadosRenegociacao( dadosRenegociacao );
                // Receives the entity objects loaded in parcelar, not the VOs, and both come from
                // the same finder call.
                helper.renegociar( dadosAgrupamento.getTitulosOriginaisEntity() );

                // When the helper requested releases, the group is flagged and left without
                // NURENEG, renegotiated titles or a count; compensar then skips it.
                if( helper.getLiberacoesSolicitadas() != null && !helper.getLiberacoesSolicitadas().isEmpty() ) {
                    dadosAgrupamento.setAguardandoLiberacao( true );
                } else {
                    dadosAgrupamento.setNuReneg( dadosRenegociacao.getNureneg() );
                    // These renegotiated titles are what compensar offsets as receivables.
                    dadosAgrupamento.setTitulosRenegociados( dadosRenegociacao.getTitParcelados() );
                    dadosAgrupamento.contabilizarRenegociacao();
                }
            } catch( Exception e ) {
                e.printStackTrace();
                throw (IllegalStateException) SKError.registry( TSLevel.ERROR, "FIN_E00155", new IllegalStateException( dadosAgrupamento.getMessageError() + " " + e.getMessage() ) );
            }
        }
    }

    /**
     * Third pass. For each group it loads the open payables and, when the payable total is
     * non-null and non-zero and the group is not waiting for release, offsets those payables
     * against the renegotiated receivables through CompensacaoFinanceiraHelper.acertar, then
     * records NUACERTO and a count.
     */
    private void compensar( Collection<DadosAgrupamento> agrupamentos, Preferencia preferencia, Element filtros, BigDecimal userID ) throws Exception {
        for( DadosAgrupamento dadosAgrupamento : agrupamentos ) {
            try {
                // Payables are loaded even for groups that the condition below skips.
                findDespesasPorAgrupamento( filtros, dadosAgrupamento );
                // totalDespesa is the DESPCOMP value sent back by the client, not a sum of the
                // titles just loaded; any non-zero value, positive or negative, passes the zero
                // test.
                if( dadosAgrupamento.getTotalDespesa() != null && dadosAgrupamento.getTotalDespesa().doubleValue() != 0 && !dadosAgrupamento.isAguardandoLiberacao() ) {
                    DadosCompensacao dadosCompensacao = new DadosCompensacao();
                    dadosCompensacao.setDtBaixa( preferencia.getDtBaixa() );
                    dadosCompensacao.setTopDesp( preferencia.getTopDespesa() );
                    dadosCompensacao.setTopRec( preferencia.getTopReceita() );
                    dadosCompensacao.setUsarDtVencBaixa( false );
                    dadosCompensacao.setUserID( userID );

                    // The offset amount is the smaller positive total from getVlrAcerto:
                    // receivables of 100 and payables of 40 give 40.
                    dadosCompensacao.setVlrAcerto( dadosAgrupamento.getVlrAcerto() );
                    dadosCompensacao.setTitulosDesp( dadosAgrupamento.getNuFinDespesas() );
                    // The receivable side is the new renegotiated titles, not the originals.
                    dadosCompensacao.setTitulosRec( dadosAgrupamento.getNuFinRenegociados() );

                    BigDecimal nuAcerto = CompensacaoFinanceiraHelper.acertar( dadosCompensacao );
                    dadosAgrupamento.setNuAcerto( nuAcerto );
                    dadosAgrupamento.contabilizarCompensacao();

                }
            } catch( Exception e ) {
                e.printStackTrace();
                throw (IllegalStateException) SKError.registry( TSLevel.ERROR, "FIN_E00156", new IllegalStateException( dadosAgrupamento.getMessageError() + " " + e.getMessage() ) );
            }
        }
    }

    /**
     * Loads one group's receivables through a dynamic finder on Financeiro, applying the listing's
     * fixed conditions, its custom filter and the group's keys, ordered by due date; both the
     * entities and their VOs are stored on the group.
     */
    private void findReceitasPorAgrupamento( Element filtros, DadosAgrupamento dadosAgrupamento ) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Element filtroRapidoElement = filtros.getChild( "fastFilter" );
        Element filtroPersonalizadoElement = filtros.getChild( "personalFilter" );
        EntityDAO.CompiledCriteria compiledCriteria = getCompiledCriteria( filtroPersonalizadoElement );

        StringBuffer where = new StringBuffer();
        // Placeholders and parameters are collected in text order: the custom filter's first, then
        // those added by generateSQLExpressionAgrupamento.
        List parameters = new ArrayList<>();
        where.append( " this.RECDESP = 1 " );
        where.append( " AND this.DHBAIXA IS NULL " );
        where.append( " AND this.ORIGEM = 'E' " );
        where.append( " AND this.CODBARRA IS NULL " );
        where.append( " AND this.LINHADIGITAVEL IS NULL " );
        where.append( " AND this.NOSSONUM IS NULL " );
        where.append( " AND this.PROVISAO = 'N' " );

        if( compiledCriteria != null && compiledCriteria.getWhere() != null ) {
            where.append( " AND " ).append( compiledCriteria.getWhere() );
            if( compiledCriteria.getParams() != null && !compiledCriteria.getParams().isEmpty() ) {
                parameters.addAll( compiledCriteria.getParams() );
            }
        }

        // With receita true, the fast filter's operation type and date range apply, plus an exact
        // match on the week string, so only this group's week comes back.
        generateSQLExpressionAgrupamento( dadosAgrupamento, filtroRapidoElement, where, parameters, true );

        FinderWrapper find = new FinderWrapper( "Financeiro", null, where.toString(), parameters.toArray() );
        find.setOrderBy( "Financeiro.DTVENC" );
        find.setMaxResults( -1 );
        // Both the entities and their VOs are kept: renegociar uses the entities, while the
        // validations, the installment plan and the reneg XML use the VOs.
        Collection<PersistentLocalEntity> titulosOriginaisEntity = dwfFacade.findByDynamicFinder( find );

        Collection<DynamicVO> titulosOriginaisVO = new ArrayList<>();
        for( PersistentLocalEntity finEntity : titulosOriginaisEntity ) {
            titulosOriginaisVO.add( (DynamicVO) finEntity.getValueObject() );
        }

        dadosAgrupamento.setTitulosOriginaisEntity( titulosOriginaisEntity );
        dadosAgrupamento.setTitulosOriginais( titulosOriginaisVO );
    }

    /**
     * Loads one group's open, non-provisional payables for its partner and company, with a week
     * string up to the group's and restricted by natureza when the filters list any, as the
     * listing's subquery does; the result becomes titulosDespesa for compensar.
     */
    private void findDespesasPorAgrupamento( Element filtros, DadosAgrupamento dadosAgrupamento ) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Element naturezasElement = filtros.getChild( "naturezas" );
        Collection<BigDecimal> naturezas = null;
        if( naturezasElement != null ) {
            naturezas = XMLUtils.getChildrenContentAsBigDecimalCollection( naturezasElement, "natureza", "data" );
        }

        StringBuffer where = new StringBuffer();
        List parameters = new ArrayList<>();

        where.append( " this.RECDESP = -1 " );
        where.append( " AND this.DHBAIXA IS NULL " );
        where.append( " AND this.PROVISAO = 'N' " );

        // With no fast filter and receita false, only partner, company and the week upper bound
        // apply, so the fast filter's dates and operation type do not narrow the payables, as in
        // the listing's subquery.
        generateSQLExpressionAgrupamento( dadosAgrupamento, null, where, parameters, false );
        // The IN clause is appended after the group conditions, and no parameter is added for it
        // here.
        generateSqlINNatureza( naturezas, where, "this.CODNAT" );

        FinderWrapper find = new FinderWrapper( "Financeiro", null, where.toString(), parameters.toArray() );
        find.setOrderBy( "Financeiro.DTVENC" );
        find.setMaxResults( -1 );

        // Only VOs are loaded, since compensar reads just their NUFIN values.
        Collection<DynamicVO> titulosDespesa = dwfFacade.findByDynamicFinderAsVO( find );
        dadosAgrupamento.setTitulosDespesa( titulosDespesa );
    }

    /**
     * Compiles the personalFilter expression against the Financeiro entity with its parameters; it
     * returns null when the element is absent or getEmptyAsNull yields null for the expression,
     * and callers then add no custom filter.
     */
    private EntityDAO.CompiledCriteria getCompiledCriteria( Element filtroPersonalizado ) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        EntityDAO.CompiledCriteria compiledCriteria = null;
        if( filtroPersonalizado != null ) {
            String expression = StringUtils.getEmptyAsNull( XMLUtils.getContentChildAsString( filtroPersonalizado, "expression" ) );
            if( expression != null ) {
                // Parameters are optional; with none, the compiler gets null instead of an array.
                Collection<Object> parameters = ParameterUtils.processParameters( filtroPersonalizado.getChild( "parameters" ) );
                compiledCriteria = dwfFacade.getDAOInstance( "Financeiro" )
                        .buildCompiledCriteria( expression, null, parameters != null ? parameters.toArray() : null, true );
            }
        }
        return compiledCriteria;
    }

    /**
     * Adds an IN restriction on fieldName for the natureza codes to native SQL; a null or empty
     * collection adds nothing and leaves natureza unrestricted.
     */
    private void generateSqlINNatureza( Collection<BigDecimal> naturezas, NativeSql sql, String fieldName ) {
        if( naturezas != null && !naturezas.isEmpty() ) {
            sql.appendSql( " AND " );
            sql.appendSql( SQLUtils.buildINClauseByValues( fieldName, naturezas ) );
        }
    }

    /**
     * Same rule as the NativeSql overload, applied to the finder's WHERE text.
     */
    private void generateSqlINNatureza( Collection<BigDecimal> naturezas, StringBuffer where, String fieldName ) {
        if( naturezas != null && !naturezas.isEmpty() ) {
            where.append( " AND " );
            where.append( SQLUtils.buildINClauseByValues( fieldName, naturezas ) );
        }
    }

    /**
     * Builds the fast-filter conditions on TGFFIN for the listing query, binding each present
     * value on sql in the same order as its placeholder is added. Absent fields are skipped, and
     * with none present it returns null, so the caller appends nothing.
     */
    private String generateSQLExpressionFiltroRapido( Element filtroRapido, NativeSql sql ) {
        StringBuilder buf = new StringBuilder();
        BigDecimal codParc = XMLUtils.getContentChildAsBigDecimal( filtroRapido, "parceiro" );
        BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal( filtroRapido, "empresa" );
        BigDecimal codTipOper = XMLUtils.getContentChildAsBigDecimal( filtroRapido, "tipoOperacao" );
        Timestamp dtInicio = XMLUtils.getContentChildAsTimeStamp( filtroRapido, "dtInicio" );
        Timestamp dtFinal = XMLUtils.getContentChildAsTimeStamp( filtroRapido, "dtFinal" );
        if( codParc != null ) {
            buf.append( " AND TGFFIN.CODPARC = ? " );
            sql.addParameter( codParc );
        }
        if( codEmp != null ) {
            buf.append( " AND TGFFIN.CODEMP = ? " );
            sql.addParameter( codEmp );
        }
        if( codTipOper != null ) {
            buf.append( " AND TGFFIN.CODTIPOPER = ? " );
            sql.addParameter( codTipOper );
        }
        if( dtInicio != null ) {
            // Both date bounds are inclusive comparisons on the full DTNEG value.
            buf.append( " AND TGFFIN.DTNEG >= ? " );
            sql.addParameter( dtInicio );
        }
        if( dtFinal != null ) {
            buf.append( " AND TGFFIN.DTNEG <= ? " );
            sql.addParameter( dtFinal );
        }
        return buf.length() > 0 ? buf.toString() : null;
    }

    /**
     * Appends the conditions that tie a finder to one group, adding each value to parameters right
     * after its placeholder. Both kinds use partner and company; receivables also get the fast
     * filter's operation type and dates and an exact week match, while payables get only a week
     * upper bound. A null key value adds no condition and so widens the search.
     */
    private void generateSQLExpressionAgrupamento( DadosAgrupamento dadosAgrupamento, Element filtroRapidoElement, StringBuffer where, List parameters, boolean receita ) {
        BigDecimal codParc = dadosAgrupamento.getCodParc();
        BigDecimal codEmp = dadosAgrupamento.getCodEmp();
        String semanaMesAno = dadosAgrupamento.getSemanaMesAno();

        BigDecimal codTipOper = null;
        Timestamp dtInicio = null;
        Timestamp dtFinal = null;
        // The fast filter's partner and company are not read here; the group's own keys take their
        // place.
        if( filtroRapidoElement != null ) {
            codTipOper = XMLUtils.getContentChildAsBigDecimal( filtroRapidoElement, "tipoOperacao" );
            dtInicio = XMLUtils.getContentChildAsTimeStamp( filtroRapidoElement, "dtInicio" );
            dtFinal = XMLUtils.getContentChildAsTimeStamp( filtroRapidoElement, "dtFinal" );
        }

        if( codParc != null ) {
            where.append( " AND this.CODPARC = ? " );
            parameters.add( codParc );
        }
        if( codEmp != null ) {
            where.append( " AND this.CODEMP = ? " );
            parameters.add( codEmp );
        }
        if( receita ) {
            if( codTipOper != null ) {
                where.append( " AND this.CODTIPOPER = ? " );
                parameters.add( codTipOper );
            }
            if( dtInicio != null ) {
                where.append( " AND this.DTNEG >= ? " );
                parameters.add( dtInicio );
            }
            if( dtFinal != null ) {
                where.append( " AND this.DTNEG <= ? " );
                parameters.add( dtFinal );
            }
            // Exact match, so receivables have to fall in the group's week, as the listing grouped
            // them.
            if( semanaMesAno != null ) {
                where.append( " AND TO_CHAR(this.DTNEG, 'YYYY/MM/IW') = ? " );
                parameters.add( semanaMesAno );
            }
        } else {
            // Text comparison of zero-padded year/month/week strings: payables of earlier weeks or
            // months also qualify, so a payable whose string has month 02 counts for a group whose
            // string has month 03.
            if( semanaMesAno != null ) {
                where.append( " AND TO_CHAR(this.DTNEG, 'YYYY/MM/IW') <= ? " );
                parameters.add( semanaMesAno );
            }
        }
    }

    /**
     * Reads the settings from a preferencias child of root into a new Preferencia and never
     * returns null; when the child is missing, every field stays unset and validatePreferencias
     * then fails on the minimum installment value.
     */
    private Preferencia getPreferencia( Element root ) {
        Preferencia preferencia = new Preferencia();
        Element prefElement = root != null ? root.getChild( "preferencias" ) : null;
        if( prefElement != null ) {
            preferencia.setFrequencia( XMLUtils.getContentChildAsBigDecimal( prefElement, "frequencia" ) );
            preferencia.setIntervaloDias( XMLUtils.getContentChildAsBigDecimal( prefElement, "intervaloDias" ) );
            preferencia.setPrazo( XMLUtils.getContentChildAsBigDecimal( prefElement, "prazo" ) );
            preferencia.setQtdParcelas( XMLUtils.getContentChildAsBigDecimal( prefElement, "qtdParcelas" ) );
            preferencia.setTipoTitulo( XMLUtils.getContentChildAsBigDecimal( prefElement, "tipoTitulo" ) );
            preferencia.setTopTitulo( XMLUtils.getContentChildAsBigDecimal( prefElement, "topTitulo" ) );
            preferencia.setTopDespesa( XMLUtils.getContentChildAsBigDecimal( prefElement, "topDespesa" ) );
            preferencia.setTopReceita( XMLUtils.getContentChildAsBigDecimal( prefElement, "topReceita" ) );
            preferencia.setTipoDtNegociacao( XMLUtils.getContentChildAsBigDecimal( prefElement, "tipoDtNegociacao" ) );
            preferencia.setVlrMinimoParcelamento( XMLUtils.getContentChildAsBigDecimal( prefElement, "vlrMinimoParcelamento" ) );
            Timestamp dtBaixa = XMLUtils.getContentChildAsTimeStamp( prefElement, "dtBaixa" );
            // Without a dtBaixa, the offsets are dated today.
            if( dtBaixa == null ) {
                dtBaixa = new Timestamp( TimeUtils.getToday() );
            }
            preferencia.setDtBaixa( dtBaixa );

            BigDecimal difParcelamento = XMLUtils.getContentChildAsBigDecimal( prefElement, "difParcelamento" );
            // An absent difParcelamento leaves the type at the int default 0, and intValue
            // truncates fractions, so 1.7 becomes 1.
            if( difParcelamento != null ) {
                preferencia.setTipoDiferencaParcelamento( difParcelamento.intValue() );
            }
        }
        return preferencia;
    }

    /**
     * Checks the required settings in a fixed order and throws, with its own registered code, for
     * the first one missing; dtBaixa needs no check because getPreferencia defaults it.
     */
    private void validatePreferencias( Preferencia preferencia ) throws Exception {
        if( preferencia == null )
            throw (Exception) SKError.registry( TSLevel.ERROR, "FIN_E00166", new Exception( "Defina as preferências." ) );
        if( preferencia.getVlrMinimoParcelamento() == null )
            throw (Exception) SKError.registry( TSLevel.ERROR, "FIN_E00165", new Exception( "Defina o valor mínimo para parcelamento." ) );
        if( preferencia.getQtdParcelas() == null )
            throw (Exception) SKError.registry( TSLevel.ERROR, "FIN_E00164", new Exception( "Defina a quantidade de parcelas." ) );
        if( preferencia.getFrequencia() == null )
            throw (Exception) SKError.registry( TSLevel.ERROR, "FIN_E00163", new Exception( "Defina a frequência do parcelamento." ) );
        if( preferencia.getPrazo() == null )
            throw (Exception) SKError.registry( TSLevel.ERROR, "FIN_E00162", new Exception( "Defina o prazo para parcela única." ) );
        if( preferencia.getTipoDtNegociacao() == null )
            throw (Exception) SKError.registry( TSLevel.ERROR, "FIN_E00161", new Exception( "Defina o tipo de data de negociação." ) );
        if( preferencia.getTipoTitulo() == null )
            throw (Exception) SKError.registry( TSLevel.ERROR, "FIN_E00160", new Exception( "Defina o tipo de título para os novos títulos." ) );
        if( preferencia.getTopDespesa() == null )
            throw (Exception) SKError.registry( TSLevel.ERROR, "FIN_E00159", new Exception( "Defina a TOP de despesa para a compensação." ) );
        if( preferencia.getTopReceita() == null )
            throw (Exception) SKError.registry( TSLevel.ERROR, "FIN_E00158", new Exception( "Defina a TOP de receita para a compensação." ) );
        if( preferencia.getTopTitulo() == null )
            throw (Exception) SKError.registry( TSLevel.ERROR, "FIN_E00157", new Exception( "Defina a TOP para os novos títulos." ) );
    }

    /**
     * Rebuilds one DadosAgrupamento per agrupamento child from the tag names written by
     * buildDadosAgrupados; counters, title collections and the release flag start at their
     * defaults, and dates stay as the dd/MM/yyyy strings sent.
     */
    @SuppressWarnings("unchecked")
    private Collection<DadosAgrupamento> getDadosAgrupados( Element root ) throws Exception {
        Collection<DadosAgrupamento> receitas = new ArrayList<>();
        Collection<Element> children = root.getChildren( "agrupamento" );
        for( Element child : children ) {
            DadosAgrupamento receita = new DadosAgrupamento();
            receita.setCodParc( XMLUtils.getContentAsBigDecimal( child.getChild( "CODPARC" ) ) );
            receita.setCodEmp( XMLUtils.getContentAsBigDecimal( child.getChild( "CODEMP" ) ) );
            receita.setNomeEmp( XMLUtils.getContentAsString( child.getChild( "NOMEEMP" ) ) );
            receita.setNomeParc( XMLUtils.getContentAsString( child.getChild( "NOMEPARC" ) ) );
            receita.setSemana( XMLUtils.getContentAsString( child.getChild( "SEMANA" ) ) );
            // SEMANAMESANO has to be the full year/month/week string, since the finders compare it
            // against TO_CHAR of DTNEG.
            receita.setSemanaMesAno( XMLUtils.getContentAsString( child.getChild( "SEMANAMESANO" ) ) );
            // The totals drive the installment count, the offset decision and the offset amount,
            // and they are taken as sent rather than recomputed.
            receita.setTotalReceita( XMLUtils.getContentAsBigDecimal( child.getChild( "TOTALREC" ) ) );
            receita.setTotalDespesa( XMLUtils.getContentAsBigDecimal( child.getChild( "DESPCOMP" ) ) );
            receita.setMinDataNeg( XMLUtils.getContentAsString( child.getChild( "MINDTNEG" ) ) );
            receita.setMaxDataNeg( XMLUtils.getContentAsString( child.getChild( "MAXDTNEG" ) ) );
            receita.setDataBaseVencimento( XMLUtils.getContentAsString( child.getChild( "DTBASEVENC" ) ) );
            receitas.add( receita );
        }
        return receitas;
    }

    /**
     * Writes a group's values as child elements of root, using the tag names that
     * getDadosAgrupados reads back on confirmation.
     */
    private void buildDadosAgrupados( Element root, DadosAgrupamento dadosAgrupamento ) throws Exception {
        XMLUtils.addContentElement( root, "CODPARC", dadosAgrupamento.getCodParc() );
        XMLUtils.addContentElement( root, "CODEMP", dadosAgrupamento.getCodEmp() );
        XMLUtils.addContentElement( root, "NOMEEMP", dadosAgrupamento.getNomeEmp() );
        XMLUtils.addContentElement( root, "NOMEPARC", dadosAgrupamento.getNomeParc() );
        XMLUtils.addContentElement( root, "SEMANA", dadosAgrupamento.getSemana() );
        XMLUtils.addContentElement( root, "SEMANAMESANO", dadosAgrupamento.getSemanaMesAno() );
        XMLUtils.addContentElement( root, "TOTALREC", dadosAgrupamento.getTotalReceita() );
        XMLUtils.addContentElement( root, "DESPCOMP", dadosAgrupamento.getTotalDespesa() );
        XMLUtils.addContentElement( root, "MINDTNEG", dadosAgrupamento.getMinDataNeg() );
        XMLUtils.addContentElement( root, "MAXDTNEG", dadosAgrupamento.getMaxDataNeg() );
        XMLUtils.addContentElement( root, "DTBASEVENC", dadosAgrupamento.getDataBaseVencimento() );
    }

    /**
     * Builds the parcel element read by ParcelamentoRenegociacaoHelper.montaDadosParcelamento:
     * installment count, frequency and interval, base due date, original title numbers and
     * negotiation date type, with the remaining attributes fixed at constant values.
     */
    private Element buildDadosParcelamento( DadosAgrupamento dadosAgrupamento, Preferencia preferencia ) {
        Element resultElem = new Element( "parcel" );

        // Groups whose receivable total reaches the minimum get the preferred installment count
        // and smaller ones get a single installment, so a minimum of 1000 and a total of 800 give
        // 1; the total has to be non-null.
        BigDecimal qtdParcelas = dadosAgrupamento.getTotalReceita().compareTo( preferencia.getVlrMinimoParcelamento() ) >= 0 ? preferencia.getQtdParcelas() : BigDecimal.ONE;
        BigDecimal frequencia = preferencia.getFrequencia();
        BigDecimal intervaloDias = preferencia.getIntervaloDias();

        // A single installment, whether forced above or configured, uses the prazo setting as its
        // interval with frequency code 11, in place of the preferred frequency and interval.
        if( qtdParcelas.compareTo( BigDecimal.ONE ) == 0 ) {
            frequencia = new BigDecimal( 11 ); /* DIAS */
            intervaloDias = preferencia.getPrazo();
        }

        XMLUtils.addAttributeElement( resultElem, "save", "N" );
        XMLUtils.addAttributeElement( resultElem, "nroparcel", qtdParcelas );
        XMLUtils.addAttributeElement( resultElem, "cpyrat", "N" );
        XMLUtils.addAttributeElement( resultElem, "txjur", "0" );
        XMLUtils.addAttributeElement( resultElem, "txmul", "0" );
        XMLUtils.addAttributeElement( resultElem, "hist", "N" );
        XMLUtils.addAttributeElement( resultElem, "calc", "N" );
        XMLUtils.addAttributeElement( resultElem, "tip", "0" );
        XMLUtils.addAttributeElement( resultElem, "jur", "0" );
        XMLUtils.addAttributeElement( resultElem, "mul", "0" );
        XMLUtils.addAttributeElement( resultElem, "calcDesc", "0" );
        XMLUtils.addAttributeElement( resultElem, "usaParamJUROSPCP", "N" );
        XMLUtils.addAttributeElement( resultElem, "desdobInicial", "0" );
        XMLUtils.addAttributeElement( resultElem, "zerarJuroMulta", "N" );

        Element ent = new Element( "ent" );
        XMLUtils.addAttributeElement( ent, "value", "0" );

        Element freq = new Element( "freq" );
        XMLUtils.addAttributeElement( freq, "value", frequencia );
        XMLUtils.addAttributeElement( freq, "dias", intervaloDias );

        Element venc = new Element( "venc" );
        XMLUtils.addAttributeElement( venc, "value", "3" );
        // The due date base is the Monday computed by the listing and sent back as DTBASEVENC.
        XMLUtils.addAttributeElement( venc, "nova", dadosAgrupamento.getDataBaseVencimento() );

        Element tits = new Element( "tits" );
        // Comma-separated NUFIN list of the originals loaded in parcelar; it is empty when none
        // were found.
        XMLUtils.addAttributeElement( tits, "nufins", dadosAgrupamento.getTitsOrig() );

        Element negoc = new Element( "negoc" );
        XMLUtils.addAttributeElement( negoc, "value", preferencia.getTipoDtNegociacao() );

        resultElem.addContent( ent );
        resultElem.addContent( freq );
        resultElem.addContent( venc );
        resultElem.addContent( tits );
        resultElem.addContent( negoc );

        return resultElem;

    }

    /**
     * Builds the reneg element for RenegociacaoHelper.montaDadosRenegociacao from fixed prefs
     * attributes, one titOrig per original VO and one record per installment VO. Before
     * serializing, each installment VO is changed in place: it gets the preferred title type and
     * TOP, and that TOP's latest DHALTER as DHTIPOPER.
     */
    @SuppressWarnings("unchecked")
    private Element buildDadosRenegociacao( Preferencia preferencia, Collection<DynamicVO> titulosOriginais, Collection<DynamicVO> titulosParcelados, JdbcWrapper jdbcWrapper ) throws Exception {
        Element reneg = new Element( "reneg" );

        Element prefs = new Element( "prefs" );
        Element titOrigs = new Element( "titOrigs" );
        Element parcels = new Element( "parcels" );

        XMLUtils.addAttributeElement( prefs, "calcDesc", 0 );
        XMLUtils.addAttributeElement( prefs, "manNossoNro", "N" );
        XMLUtils.addAttributeElement( prefs, "renegConDif", "N" );
        XMLUtils.addAttributeElement( prefs, "atuMetas", "N" );

        /* Títulos Originais */
        for( DynamicVO vo : titulosOriginais ) {
            Element titOrig = ValueObjectManager.getSingleton().buildElementFromValueObject( vo, false, "titOrig", null );
            titOrigs.addContent( titOrig );
        }

        /* Títulos Parcelados */
        for( DynamicVO vo : titulosParcelados ) {
            // These updates change the VOs held in the group's titulosParcelados collection
            // itself.
            vo.setProperty( "CODTIPTIT", preferencia.getTipoTitulo() );
            vo.setProperty( "CODTIPOPER", preferencia.getTopTitulo() );
            /* Pegar o DHALTER atual da TOP */
            NativeSql sql = new NativeSql( jdbcWrapper );
            // Runs once per installment, each time for the same TOP. MAX without GROUP BY always
            // returns one row, so DHTIPOPER is always set, to null when the TOP has no rows.
            sql.appendSql( "	SELECT" ).appendSql( "		MAX(DHALTER) AS DHALTER" ).appendSql( "	FROM TGFTOP" ).appendSql( "	WHERE" ).appendSql( "		CODTIPOPER = ?" );
            sql.addParameter( vo.getProperty( "CODTIPOPER" ) );
            ResultSet resultSet = sql.executeQuery();
            try {
                while( resultSet.next() ) {
                    vo.setProperty( "DHTIPOPER", resultSet.getTimestamp( "DHALTER" ) );
                }
            } finally {
                // The result set and its statement are closed even when reading fails, since each
                // installment opens a new query.
                Statement statement = resultSet.getStatement();
                resultSet.close();
                if( statement != null ) {
                    statement.close();
                }
            }

            Element record = ValueObjectManager.getSingleton().buildElementFromValueObject( vo, true, "record", null );
            parcels.addContent( record );
        }

        reneg.addContent( prefs );
        reneg.addContent( titOrigs );
        reneg.addContent( parcels );
        return reneg;
    }

    /**
     * Summarises the run: the number of groups received, plus the sums of each group's
     * renegotiation and offset counters, which each pass raises at most once per group; five
     * groups with one waiting for release give 5 analysed and at most 4 renegotiations.
     */
    private Element buildResponseConfirmar( Collection<DadosAgrupamento> agrupamentos ) throws Exception {
        Element response = new Element( "resultado" );

        int qtdAgrupamentosAnalisados = agrupamentos.size();
        int qtdRenegociacoes = 0;
        int qtdCompensacoes = 0;

        for( DadosAgrupamento dadosAgrupamento : agrupamentos ) {
            qtdRenegociacoes += dadosAgrupamento.getQtdRenegociacoes();
            qtdCompensacoes += dadosAgrupamento.getQtdCompensacoes();
        }

        XMLUtils.addAttributeElement( response, "qtdAgrupamentosAnalisados", qtdAgrupamentosAnalisados );
        XMLUtils.addAttributeElement( response, "qtdCompensacoes", qtdCompensacoes );
        XMLUtils.addAttributeElement( response, "qtdRenegociacoes", qtdRenegociacoes );
        return response;
    }


    /**
     * Settings for one confirmar call, filled by getPreferencia from the request; BigDecimal
     * fields stay null when their tag is absent.
     */
    private class Preferencia {
        private BigDecimal qtdParcelas;
        private BigDecimal frequencia;
        private BigDecimal intervaloDias;
        private BigDecimal vlrMinimoParcelamento;
        private BigDecimal prazo;
        private BigDecimal tipoTitulo;
        private BigDecimal topTitulo;
        private BigDecimal topDespesa;
        private BigDecimal topReceita;
        private Timestamp dtBaixa;
        private BigDecimal tipoDtNegociacao;
        /**
         * Plain int, 0 when difParcelamento is not sent; parcelar passes it to the installment
         * data.
         */
        private int tipoDiferencaParcelamento;

        public BigDecimal getQtdParcelas() {
            return qtdParcelas;
        }

        public void setQtdParcelas( BigDecimal qtdParcelas ) {
            this.qtdParcelas = qtdParcelas;
        }

        public BigDecimal getFrequencia() {
            return frequencia;
        }

        public void setFrequencia( BigDecimal frequencia ) {
            this.frequencia = frequencia;
        }

        public BigDecimal getIntervaloDias() {
            return intervaloDias;
        }

        public void setIntervaloDias( BigDecimal intervaloDias ) {
            this.intervaloDias = intervaloDias;
        }

        public BigDecimal getVlrMinimoParcelamento() {
            return vlrMinimoParcelamento;
        }

        public void setVlrMinimoParcelamento( BigDecimal vlrMinimoParcelamento ) {
            this.vlrMinimoParcelamento = vlrMinimoParcelamento;
        }

        public BigDecimal getPrazo() {
            return prazo;
        }

        public void setPrazo( BigDecimal prazo ) {
            this.prazo = prazo;
        }

        public BigDecimal getTipoTitulo() {
            return tipoTitulo;
        }

        public void setTipoTitulo( BigDecimal tipoTitulo ) {
            this.tipoTitulo = tipoTitulo;
        }

        public BigDecimal getTopTitulo() {
            return topTitulo;
        }

        public void setTopTitulo( BigDecimal topTitulo ) {
            this.topTitulo = topTitulo;
        }

        public BigDecimal getTopDespesa() {
            return topDespesa;
        }

        public void setTopDespesa( BigDecimal topDespesa ) {
            this.topDespesa = topDespesa;
        }

        public BigDecimal getTopReceita() {
            return topReceita;
        }

        public void setTopReceita( BigDecimal topReceita ) {
            this.topReceita = topReceita;
        }

        public Timestamp getDtBaixa() {
            return dtBaixa;
        }

        public void setDtBaixa( Timestamp dtBaixa ) {
            this.dtBaixa = dtBaixa;
        }

        public BigDecimal getTipoDtNegociacao() {
            return tipoDtNegociacao;
        }

        public void setTipoDtNegociacao( BigDecimal tipoDtNegociacao ) {
            this.tipoDtNegociacao = tipoDtNegociacao;
        }

        public int getTipoDiferencaParcelamento() {
            return tipoDiferencaParcelamento;
        }

        public void setTipoDiferencaParcelamento( int tipoDiferencaParcelamento ) {
            this.tipoDiferencaParcelamento = tipoDiferencaParcelamento;
        }
    }

    /**
     * State of one group across the listing and the three confirmar passes: header values from the
     * request, title collections filled by each pass in turn, and counters and a flag read by
     * compensar and the response.
     */
    private class DadosAgrupamento {
        private BigDecimal codParc;
        private String nomeParc;
        private BigDecimal codEmp;
        private String nomeEmp;
        private String semana;
        private String semanaMesAno;
        private BigDecimal totalReceita;
        private BigDecimal totalDespesa;
        private String minDataNeg;
        private String maxDataNeg;
        /**
         * dd/MM/yyyy text of the base due date, passed unchanged into the installment plan.
         */
        private String dataBaseVencimento;
        private BigDecimal nuAcerto;

        private BigDecimal nuReneg;
        private int qtdRenegociacoes;
        private int qtdCompensacoes;
        /**
         * Set by renegociar when releases were requested; compensar skips groups that have it set.
         */
        private boolean aguardandoLiberacao;

        /**
         * titulosOriginais and titulosOriginaisEntity are filled together from the same finder
         * result, so they hold the same titles in the same order.
         */
        private Collection<DynamicVO> titulosOriginais;
        private Collection<PersistentLocalEntity> titulosOriginaisEntity;
        private Collection<DynamicVO> titulosParcelados;
        /**
         * Renegotiated titles from the renegotiation data; their NUFIN values are offset as
         * receivables.
         */
        private Collection<DynamicVO> titulosRenegociados;
        private Collection<DynamicVO> titulosDespesa;

        /**
         * Joins the NUFIN of each original, in finder order, with commas and no spaces: titles 10,
         * 11 and 12 give "10,11,12", and a null or empty list gives an empty string.
         */
        public String getTitsOrig() {
            String titulos = "";
            int separador = 0;
            if( titulosOriginais != null ) {
                for( DynamicVO vo : titulosOriginais ) {
                    if( separador++ > 0 )
                        titulos += "," + vo.getProperty( "NUFIN" );
                    else
                        titulos += vo.getProperty( "NUFIN" );
                }
            }
            return titulos;
        }

        /**
         * Collects the NUFIN of each renegotiated title, skipping any whose NUFIN is not a
         * BigDecimal, such as null; the result is empty when renegociar did not set the titles.
         */
        public Collection<BigDecimal> getNuFinRenegociados() {
            Collection<BigDecimal> titulos = new ArrayList<>();
            if( titulosRenegociados != null ) {
                for( DynamicVO vo : titulosRenegociados ) {
                    if( vo.getProperty( "NUFIN" ) instanceof BigDecimal )
                        titulos.add( (BigDecimal) vo.getProperty( "NUFIN" ) );
                }
            }
            return titulos;
        }

        /**
         * Same rule as getNuFinRenegociados, applied to the payables loaded by
         * findDespesasPorAgrupamento.
         */
        public Collection<BigDecimal> getNuFinDespesas() {
            Collection<BigDecimal> titulos = new ArrayList<>();
            if( titulosDespesa != null ) {
                for( DynamicVO vo : titulosDespesa ) {
                    if( vo.getProperty( "NUFIN" ) instanceof BigDecimal )
                        titulos.add( (BigDecimal) vo.getProperty( "NUFIN" ) );
                }
            }
            return titulos;
        }

        /**
         * Returns the smaller total when it is positive, else zero: 100 and 40 give 40, 30 and 50
         * give 30, 70 and 70 give 70, and a zero, negative or null total gives 0.
         */
        public BigDecimal getVlrAcerto() {
            if( totalReceita != null && totalDespesa != null ) {
                if( totalReceita.compareTo( totalDespesa ) > 0 && totalDespesa.compareTo( BigDecimal.ZERO ) > 0 ) {
                    /* Pegar o valor total das despesas */
                    return totalDespesa;
                }
                if( totalReceita.compareTo( totalDespesa ) < 0 && totalReceita.compareTo( BigDecimal.ZERO ) > 0 ) {
                    /* Pegar o valor total das receitas */
                    return totalReceita;
                }
                if( totalReceita.compareTo( totalDespesa ) == 0 && totalReceita.compareTo( BigDecimal.ZERO ) > 0 ) {
                    /* Pegar o valor total das receitas/despesas */
                    return totalReceita;
                }
            }
            return BigDecimal.ZERO;
        }

        /**
         * Prefix of the errors each pass raises, naming the partner, company and week; semana has
         * to be non-null because it is split before use.
         */
        public String getMessageError() {
            return "Parceiro: " + nomeParc + ", Empresa: " + nomeEmp + ", Semana: " + semana.split( "/" )[0] + " \n ";
        }


        public int getQtdRenegociacoes() {
            return qtdRenegociacoes;
        }

        /**
         * Called once per group by renegociar; contabilizarCompensacao is called once per group by
         * compensar.
         */
        public void contabilizarRenegociacao() {
            qtdRenegociacoes++;
        }

        public void contabilizarCompensacao() {
            qtdCompensacoes++;
        }


        public int getQtdCompensacoes() {
            return qtdCompensacoes;
        }

        public boolean isAguardandoLiberacao() {
            return aguardandoLiberacao;
        }

        public void setAguardandoLiberacao( boolean aguardandoLiberacao ) {
            this.aguardandoLiberacao = aguardandoLiberacao;
        }

        public BigDecimal getCodParc() {
            return codParc;
        }

        public void setCodParc( BigDecimal codParc ) {
            this.codParc = codParc;
        }

        public String getNomeParc() {
            return nomeParc;
        }

        public void setNomeParc( String nomeParc ) {
            this.nomeParc = nomeParc;
        }

        public BigDecimal getCodEmp() {
            return codEmp;
        }

        public void setCodEmp( BigDecimal codEmp ) {
            this.codEmp = codEmp;
        }

        public String getNomeEmp() {
            return nomeEmp;
        }

        public void setNomeEmp( String nomeEmp ) {
            this.nomeEmp = nomeEmp;
        }


        public String getSemana() {
            return semana;
        }

        public void setSemana( String semana ) {
            this.semana = semana;
        }


        public String getSemanaMesAno() {
            return semanaMesAno;
        }

        public void setSemanaMesAno( String semanaMesAno ) {
            this.semanaMesAno = semanaMesAno;
        }

        public BigDecimal getTotalReceita() {
            return totalReceita;
        }

        public void setTotalReceita( BigDecimal totalReceita ) {
            this.totalReceita = totalReceita;
        }

        public BigDecimal getTotalDespesa() {
            return totalDespesa;
        }

        public void setTotalDespesa( BigDecimal totalDespesa ) {
            this.totalDespesa = totalDespesa;
        }


        public String getMinDataNeg() {
            return minDataNeg;
        }

        public void setMinDataNeg( String minDataNeg ) {
            this.minDataNeg = minDataNeg;
        }

        public String getMaxDataNeg() {
            return maxDataNeg;
        }

        public void setMaxDataNeg( String maxDataNeg ) {
            this.maxDataNeg = maxDataNeg;
        }

        public String getDataBaseVencimento() {
            return dataBaseVencimento;
        }

        public void setDataBaseVencimento( String dataBaseVencimento ) {
            this.dataBaseVencimento = dataBaseVencimento;
        }

        public BigDecimal getNuAcerto() {
            return nuAcerto;
        }

        public void setNuAcerto( BigDecimal nuAcerto ) {
            this.nuAcerto = nuAcerto;
        }

        public BigDecimal getNuReneg() {
            return nuReneg;
        }

        public void setNuReneg( BigDecimal nuReneg ) {
            this.nuReneg = nuReneg;
        }

        public Collection<DynamicVO> getTitulosOriginais() {
            return titulosOriginais;
        }

        public void setTitulosOriginais( Collection<DynamicVO> titulosOriginais ) {
            this.titulosOriginais = titulosOriginais;
        }

        public Collection<DynamicVO> getTitulosParcelados() {
            return titulosParcelados;
        }

        public void setTitulosParcelados( Collection<DynamicVO> titulosParcelados ) {
            this.titulosParcelados = titulosParcelados;
        }

        public Collection<PersistentLocalEntity> getTitulosOriginaisEntity() {
            return titulosOriginaisEntity;
        }

        public void setTitulosOriginaisEntity( Collection<PersistentLocalEntity> titulosOriginaisEntity ) {
            this.titulosOriginaisEntity = titulosOriginaisEntity;
        }

        public Collection<DynamicVO> getTitulosRenegociados() {
            return titulosRenegociados;
        }

        public void setTitulosRenegociados( Collection<DynamicVO> titulosRenegociados ) {
            this.titulosRenegociados = titulosRenegociados;
        }

        public Collection<DynamicVO> getTitulosDespesa() {
            return titulosDespesa;
        }

        public void setTitulosDespesa( Collection<DynamicVO> titulosDespesa ) {
            this.titulosDespesa = titulosDespesa;
        }
    }

    /**
     * Marks the container transaction rollback-only and then hands the error to
     * MGEModelException.throwMe, so all writes of the current call are undone; setSessionContext
     * has to have run first.
     */
    private void throwExceptionRollingBack( Throwable e ) throws MGEModelException {
        sessionContext.setRollbackOnly();
        MGEModelException.throwMe( e );
    }

    /**
     * The lifecycle callbacks have nothing to do, because the only field is the session context.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Called by the container; the stored context is the one throwExceptionRollingBack uses.
     */
    public void setSessionContext( SessionContext ctx ) throws EJBException, RemoteException {
        sessionContext = ctx;
    }
}
