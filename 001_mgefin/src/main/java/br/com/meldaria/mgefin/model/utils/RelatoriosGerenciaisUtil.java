/*
 * Builds financial report data from the database: bank account balances for a reference date, and
 * title values converted between currencies using rates looked up by date. The constructor opens
 * the JDBC session, caches each currency's type and prepares the three rate statements that
 * precoMoeda2 rebinds on every call, so conversions only work on a constructed instance. Balance
 * rows flow from the balance query through getColumnsTypesByName and adicionaLinhaDatasetVirtual
 * into a DataSetVirtual. calculaCamposSaldos then adds each row's day movement and converts its
 * currency. The company filter is instance state: montaSaldoOutrasContas stores empresa1 and
 * empresa2, and a later montarDataSetSaldos on the same instance applies them too.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.resources.QueryLoader;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JasperReport;

public class RelatoriosGerenciaisUtil {
    /**
     * Precision of 64 digits with HALF_UP rounding for the BigDecimal sums, products and quotients
     * in calculaCamposSaldos; a divide with no MathContext would throw ArithmeticException on a
     * quotient that never terminates, such as 1/3.
     */
    private static MathContext mathCtx = new MathContext( 64, RoundingMode.HALF_UP );

    /**
     * Currency code to TIPMOEDA, filled once by montaCacheMoeda; only codes whose type is "V" are
     * converted, and a code absent from the map leaves values unchanged.
     */
    private HashMap<BigDecimal, String> cacheMoedas;

    private EntityFacade dwfEntityFacade;

    private JdbcWrapper jdbcWrapper;

    /**
     * Exact-date, previous and next rate lookups, prepared once in the constructor and rebound by
     * precoMoeda2 on each call.
     */
    private PreparedStatement pstmQueMoeda;
    private PreparedStatement pstmQueMoedaAnt;
    private PreparedStatement pstmQueMoedaProx;

    /**
     * Company codes set by montaSaldoOutrasContas and read by adicionaFiltroEmpresa; null means
     * that slot adds no restriction.
     */
    private BigDecimal empresa1;

    private BigDecimal empresa2;

    /**
     * Rejects a null wrapper before opening its session. The currency cache is built here so that
     * every conversion method can rely on it, and the rate statements are prepared on the session
     * opened here.
     */
    public RelatoriosGerenciaisUtil( JdbcWrapper jdbcWrapper ) throws Exception {
        super();

        if ( jdbcWrapper == null ) {
            throw (IllegalArgumentException)SKError.registry( TSLevel.ERROR, "FIN_E00183", new IllegalArgumentException( I18nServerSideBundle.getString( "msgErroInterno", RelatoriosGerenciaisUtil.class ) + " " + getClass().getName() + I18nServerSideBundle.getString( "msgJdbcWrapperNaoInformado", RelatoriosGerenciaisUtil.class ) ) );
        }
        jdbcWrapper.openSession();
        this.jdbcWrapper = jdbcWrapper;

        dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        montaCacheMoeda();

        pstmQueMoeda = jdbcWrapper.getPreparedStatementForSearch( ResourceLoader.getResource( "br/com/meldaria/mgefin/model/resources/queMoeda.sql" ).toString() );

        pstmQueMoedaAnt = jdbcWrapper.getPreparedStatementForSearch( ResourceLoader.getResource( "br/com/meldaria/mgefin/model/resources/queMoedaAnt.sql" ).toString() );

        pstmQueMoedaProx = jdbcWrapper.getPreparedStatementForSearch( ResourceLoader.getResource( "br/com/meldaria/mgefin/model/resources/queMoedaProx.sql" ).toString() );

    }

    /**
     * Copies the current result-set row into a new dataset row, reading each column by the JDBC
     * type code from getColumnsTypesByName. TINYINT, NUMERIC, DECIMAL, INTEGER, SMALLINT, FLOAT,
     * REAL and DOUBLE become BigDecimal, and DATE, TIME and TIMESTAMP become Timestamp. Anything
     * else is stored as getObject returns it. The caller must already have advanced rset to a row,
     * and salvar runs once every column is set.
     */
    public static void adicionaLinhaDatasetVirtual( DataSetVirtual dataSet, ResultSet rset, Map columnsTypesByName ) throws SQLException {
        dataSet.novaLinha();
        Iterator ite = columnsTypesByName.entrySet().iterator();
        while ( ite.hasNext() ) {
            Map.Entry entry = (Map.Entry)ite.next();
            int columnType = ((Integer)entry.getValue()).intValue();
            String columnName = (String)entry.getKey();
            switch ( columnType ) {
                case -6:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    dataSet.set( columnName, rset.getBigDecimal( columnName ) );
                    break;
                case 91:
                case 92:
                case 93:
                    dataSet.set( columnName, rset.getTimestamp( columnName ) );
                    break;
                default:
                    dataSet.set( columnName, rset.getObject( columnName ) );
            }
        }
        dataSet.salvar();
    }

    /**
     * Checks each TGFFIN column named in a filter against the columns of the ViewFinanceiro entity
     * and fails on the first one missing; a null filter passes unchecked. The capture runs from
     * after the prefix to the next whitespace, so in "TGFFIN.DTVENC > :DT" it is DTVENC.
     */
    public void validaCamposNaView( String whereFiltro ) throws Exception {
        if ( whereFiltro != null ) {
            Pattern p = Pattern.compile( "\\bTGFFIN.([^\\s]*)" );
            Matcher m = p.matcher( whereFiltro );
            EntityDAO dao = dwfEntityFacade.getDAOInstance( "ViewFinanceiro" );
            while ( m.find() ) {
                if ( !dao.columnExistsAtDatabase( m.group( 1 ) ) ) {
                    throw (Exception)SKError.registry( TSLevel.ERROR, "FIN_E00184", new Exception( I18nServerSideBundle.getString( "msgCampo", RelatoriosGerenciaisUtil.class ) + " " + m.group( 1 ) + " " + I18nServerSideBundle.getString( "msgNaoEncontrNaViewCrie", RelatoriosGerenciaisUtil.class ) ) );
                }
            }
        }
    }

    /**
     * Rewrites table-qualified column references to the query's aliases in the buffer itself, e.g.
     * TGFPAR.NOMEPARC becomes PAR.NOMEPARC; TGFCAB references go to the FIN alias as well.
     */
    public static void substituiTabelasPorApelidos( StringBuffer sql ) {
        StringUtils.replaceString( "TGFFIN.", "FIN.", sql, true );
        StringUtils.replaceString( "TGFCAB.", "FIN.", sql, true );
        StringUtils.replaceString( "TGFVEN.", "VEN.", sql, true );
        StringUtils.replaceString( "TGFPAR.", "PAR.", sql, true );
        StringUtils.replaceString( "TGFNAT.", "NAT.", sql, true );
        StringUtils.replaceString( "TGFTIT.", "TIT.", sql, true );
        StringUtils.replaceString( "TSICUS.", "CUS.", sql, true );
        StringUtils.replaceString( "TSIEMP.", "EMP.", sql, true );
        StringUtils.replaceString( "TSIBCO.", "BCO.", sql, true );
    }

    /**
     * Same conversion with no title number, so a zero settlement rate is reported with the generic
     * message.
     */
    public double atualizarValorEmMoedaBaixado( double vlrMoeda, double vlrMoedaBaixa, int codMoedaTit, int codMoedaConv, Timestamp dtNeg, Timestamp dtBaixa, Timestamp dtConv, int fProcMoeda, int fProcMoedaInexistente, double valor ) throws Exception {
        return atualizarValorEmMoedaBaixado( vlrMoeda, vlrMoedaBaixa, codMoedaTit, codMoedaConv, dtNeg, dtBaixa, dtConv, fProcMoeda, fProcMoedaInexistente, valor, null );
    }

    /**
     * Converts a settled title value. Only a title currency whose cached type is "V" changes
     * anything; otherwise valor is returned as given.
     */
    public double atualizarValorEmMoedaBaixado( double vlrMoeda, double vlrMoedaBaixa, int codMoedaTit, int codMoedaConv, Timestamp dtNeg, Timestamp dtBaixa, Timestamp dtConv, int fProcMoeda, int fProcMoedaInexistente, double valor, BigDecimal nuFinVlrMoedaBaixaZeroOrNull ) throws Exception {
        if ( "V".equals( cacheMoedas.get( BigDecimal.valueOf( codMoedaTit ) ) ) ) {
            // Re-prices from the settlement rate to the rate at dtConv only when the two dates
            // differ. dtConv and dtBaixa are read only for a non-zero currency.
            if ( codMoedaTit != 0 && dtConv.getTime() != dtBaixa.getTime() ) {
                // A zero settlement rate would divide by zero below, so it is rejected, naming the
                // title when a positive number was passed.
                if ( vlrMoedaBaixa == 0 ) {
                    boolean nuFinIdentificado = nuFinVlrMoedaBaixaZeroOrNull != null && nuFinVlrMoedaBaixaZeroOrNull.intValue() > 0;

                    throw (Exception)SKError.registry( TSLevel.ERROR, "FIN_E00492", new Exception( ( nuFinIdentificado ? "O Título de Número Único: " + nuFinVlrMoedaBaixaZeroOrNull.intValue() : "Algum título presente no filtro" ) + " tem moeda informada mas foi baixado com Valor de Moeda da Baixa = 0, essa situação é inválida e a baixa deste título precisará ser ajustada, entre em contato com o Suporte." ) );
                }
                double curMoeda = vlrMoedaBaixa;

                double curMoeda2 = 0;
                // The stored negotiation rate is reused when the conversion date is the
                // negotiation date, so no lookup runs.
                if ( dtConv.getTime() == dtNeg.getTime() )
                    curMoeda2 = vlrMoeda;
                else
                    curMoeda2 = precoMoeda2( codMoedaTit, dtConv, fProcMoeda, fProcMoedaInexistente );
                verificaValorMoeda( curMoeda2, codMoedaTit, dtConv );
                // E.g. valor 500 settled at 5.0 with a rate of 5.5 at dtConv gives 500 / 5.0 * 5.5
                // = 550.
                valor = ( valor / curMoeda ) * curMoeda2;
            }
            // Then expresses the result in the conversion currency by dividing by its rate at
            // dtConv, e.g. 550 / 2.2 = 250; a zero rate throws first.
            if ( codMoedaConv != 0 ) {
                double curMoeda = precoMoeda2( codMoedaConv, dtConv, fProcMoeda, fProcMoedaInexistente );
                verificaValorMoeda( curMoeda, codMoedaConv, dtConv );
                valor = valor / curMoeda;
            }
        }
        return valor;

    }

    /**
     * Fails when the start t1 is after the end t2; equal instants pass, and a null on either side
     * skips the check. data names the period in the message.
     */
    public static void validaIntervaloDatas( Timestamp t1, Timestamp t2, String data ) throws Exception {
        if ( t1 != null && t2 != null ) {
            if ( t1.getTime() > t2.getTime() ) {
                throw (Exception)SKError.registry( TSLevel.ERROR, "FIN_E00185", new Exception( I18nServerSideBundle.getString( "msgIntervaloInvalidoInformadopPeriod", RelatoriosGerenciaisUtil.class ) + " " + data + " " + I18nServerSideBundle.getString( "msgDataInitDeveSerMaiorqueDtFinal", RelatoriosGerenciaisUtil.class ) ) );
            }
        }
    }

    /**
     * Totals the real and bank balances over every account the balance query returns for the end
     * of dtSaldo's day, optionally restricted by company, and returns them under REAL and BCO. The
     * companies are kept in the fields, so they also filter later montarDataSetSaldos calls on
     * this instance.
     */
    public Map montaSaldoOutrasContas( Timestamp dtSaldo, BigDecimal empresa1, BigDecimal empresa2, int codMoedaAux, int fProcMoeda, int fProcMoedaInexistente ) throws Exception {
        this.empresa1 = empresa1;
        this.empresa2 = empresa2;
        dtSaldo = new Timestamp( TimeUtils.getDayEnd( dtSaldo.getTime() ) );
        NativeSql queSaldos = new NativeSql( jdbcWrapper );
        queSaldos.loadSql( QueryLoader.class, "queSaldos.sql" );

        NativeSql queSaldoReal = new NativeSql( jdbcWrapper );
        queSaldoReal.loadSql( QueryLoader.class, "queSaldoDiasReal.sql" );

        NativeSql queSaldoBco = new NativeSql( jdbcWrapper );
        queSaldoBco.loadSql( QueryLoader.class, "queSaldoDiasBco.sql" );
        // The account-list placeholder is removed, so no account filter applies and the company
        // filter is appended to the end of the query text.
        StringUtils.replaceString( "{ctasBcos}", "", queSaldos.getSqlBuf(), false );
        adicionaFiltroEmpresa( queSaldos.getSqlBuf() );
        queSaldos.setNamedParameter( "DTREF", dtSaldo );
        ResultSet rset = queSaldos.executeQuery();
        BigDecimal saldoReal = BigDecimal.ZERO;
        BigDecimal saldoBco = BigDecimal.ZERO;
        // Each row gives an account and its balance reference date. Its stored balance is added
        // along with the movement up to DTREF, and only when the day query returns a row; a null
        // movement counts as zero.
        while ( rset.next() ) {
            BigDecimal codcta = rset.getBigDecimal( "CODCTABCOINT" );
            Timestamp referencia = rset.getTimestamp( "REFERENCIA" );
            queSaldoReal.setNamedParameter( "CODCTA", codcta );
            queSaldoReal.setNamedParameter( "REFERENCIA", referencia );
            queSaldoReal.setNamedParameter( "DTREF", dtSaldo );
            queSaldoBco.setNamedParameter( "CODCTA", codcta );
            queSaldoBco.setNamedParameter( "REFERENCIA", referencia );
            queSaldoBco.setNamedParameter( "DTREF", dtSaldo );

            ResultSet resultReal = queSaldoReal.executeQuery();
            if ( resultReal.next() ) {
                saldoReal = saldoReal.add( rset.getBigDecimal( "SALDOREAL" ).add( BigDecimalUtil.getValueOrZero( resultReal.getBigDecimal( "VALOR" ) ) ) );
            }
            ResultSet resultBco = queSaldoBco.executeQuery();
            if ( resultBco.next() ) {
                saldoBco = saldoBco.add( rset.getBigDecimal( "SALDOBCO" ).add( BigDecimalUtil.getValueOrZero( resultBco.getBigDecimal( "VALOR" ) ) ) );
            }
        }
        HashMap<String, BigDecimal> saldos = new HashMap<>();
        saldos.put( "REAL", saldoReal );
        saldos.put( "BCO", saldoBco );
        return saldos;
    }

    /**
     * Appends a restriction on CTA.CODEMP. With both set, companies 1 and 3 give " AND CTA.CODEMP
     * IN (1,3)". With one set it adds an equality, and with neither set nothing is appended.
     */
    private void adicionaFiltroEmpresa( StringBuffer sb ) {
        if ( empresa1 != null && empresa2 != null ) {
            sb.append( " AND CTA.CODEMP IN (" );
            sb.append( empresa1.toString() );
            sb.append( "," );
            sb.append( empresa2.toString() );
            sb.append( ")" );
        } else if ( empresa1 != null ) {
            sb.append( " AND CTA.CODEMP = " );
            sb.append( empresa1.toString() );
        } else if ( empresa2 != null ) {
            sb.append( " AND CTA.CODEMP = " );
            sb.append( empresa2.toString() );
        }
    }

    /**
     * Builds one dataset row per account balance returned for dtSaldos and converts each through
     * calculaCamposSaldos. Returns the rows under QUE_SALDO and the sum of the converted REAL
     * column, as a double, under TOTAL_SALDO. An empty account list throws before any query.
     */
    public Map montarDataSetSaldos( List contas, Timestamp dtSaldos, DataSetVirtual dsvSaldo, int codMoedaAux, int fProcMoeda, int fProcMoedaInexistente ) throws Exception {
        if ( contas.size() == 0 ) {
            throw (Exception)SKError.registry( TSLevel.ERROR, "FIN_E00186", new Exception( I18nServerSideBundle.getString( "msgImprimirSaldos", RelatoriosGerenciaisUtil.class ) ) );
        }
        NativeSql queSaldos = new NativeSql( jdbcWrapper );
        queSaldos.loadSql( QueryLoader.class, "queSaldos.sql" );
        StringBuffer andContas = new StringBuffer();
        // Uses the companies stored by an earlier montaSaldoOutrasContas call; with none stored no
        // company filter is added.
        if ( empresa1 != null || empresa2 != null ) {
            adicionaFiltroEmpresa( andContas );
        }
        // The ids are split into IN lists joined by OR, the first holding 990 and each later one
        // up to 991. For ids 10, 20, 30 this yields " AND ( SBC.CODCTABCOINT in ( 10, 20, 30))
        // ORDER BY 1, 2".
        andContas.append( " AND ( SBC.CODCTABCOINT in ( " );
        int contaContas = 0;
        for ( int i = 0; i < contas.size(); i++ ) {
            if ( ++contaContas > 990 ) {
                andContas.append( ") OR SBC.CODCTABCOINT in (" );
                contaContas = 0;
            }
            andContas.append( contas.get( i ) );
            // No comma follows the 990th counted id, since the next id closes that list and opens
            // another.
            if ( i < contas.size() - 1 && contaContas < 990 ) {
                andContas.append( ", " );
            }
        }
        andContas.append( ")) ORDER BY 1, 2" );
        StringUtils.replaceString( "{ctasBcos}", andContas.toString(), queSaldos.getSqlBuf(), false );

        // DTREF here is dtSaldos as passed, while the day-movement queries in calculaSaldo use the
        // end of that day.
        queSaldos.setNamedParameter( "DTREF", dtSaldos );
        ResultSet rset = queSaldos.executeQuery();

        double totalSaldo = 0;
        try {
            Map columnsTypesByName = getColumnsTypesByName( rset );
            while ( rset.next() ) {
                // The dataset is created on the first row when the caller passed none. A dataset
                // the caller supplies keeps its earlier rows, and they are returned too, though
                // only this call's rows enter the total.
                if ( dsvSaldo == null ) {
                    dsvSaldo = new DataSetVirtual( ConstantesRelGerFin.fieldsDSVSaldo, null, false );
                }
                adicionaLinhaDatasetVirtual( dsvSaldo, rset, columnsTypesByName );

                calculaCamposSaldos( dsvSaldo, dtSaldos, codMoedaAux, fProcMoeda, fProcMoedaInexistente );

                totalSaldo += ( (BigDecimal)dsvSaldo.get( "REAL" ) ).doubleValue();
            }
        } finally {
            rset.close();
        }
        // Still null here means that no balance row matched and that no dataset was supplied.
        if ( dsvSaldo == null ) {
            throw (IllegalArgumentException)SKError.registry( TSLevel.ERROR, "FIN_E00187", new IllegalArgumentException( I18nServerSideBundle.getString( "msgNaoForamEncontrSaldoContaSelected", RelatoriosGerenciaisUtil.class ) ) );
        }
        Map valores = new HashMap();
        valores.put( "QUE_SALDO", dsvSaldo.getRows() );
        valores.put( "TOTAL_SALDO", BigDecimal.valueOf( totalSaldo ) );
        return valores;

    }

    /**
     * Writes the report with Java serialization to dir/filename, replacing any existing file; the
     * file stream is closed in the finally block even if writing fails.
     */
    public static void saveJasperReportToFile( File dir, String filename, JasperReport report ) throws Exception {
        File file = new File( dir, filename );
        FileOutputStream fos = new FileOutputStream( file );
        try {
            ObjectOutputStream oos = new ObjectOutputStream( fos );
            oos.writeObject( report );
            oos.flush();
            oos.close();
        } finally {
            fos.close();
        }
    }

    /**
     * Rejects a rate of exactly 0, the value precoMoeda2 returns when it finds no rate. The
     * message names the currency code and the date as dd/MM/yyyy. Negative rates pass.
     */
    public static void verificaValorMoeda( double curValorMoeda, int codMoeda, Timestamp datMoeda ) throws Exception {

        if ( curValorMoeda == 0 ) {
            StringBuffer sb = new StringBuffer();
            sb.append( I18nServerSideBundle.getString( "msgMoedaCodigo", RelatoriosGerenciaisUtil.class ) ).append( codMoeda );
            sb.append( I18nServerSideBundle.getString( "msgData", RelatoriosGerenciaisUtil.class ) ).append( new SimpleDateFormat( "dd/MM/yyyy" ).format( datMoeda ) );
            sb.append( "\n" ).append( I18nServerSideBundle.getString( "msgCotacaoZeradaOuNaoEncontr", RelatoriosGerenciaisUtil.class ) );
            throw (Exception)SKError.registry( TSLevel.ERROR, "FIN_E00188", new Exception( sb.toString() ) );
        }
    }

    /**
     * Converts a title's split and net values inside valores, and only for currencies cached as
     * "V". Both are scaled from the negotiation rate to the rate at dtConv, then divided by the
     * conversion currency's rate at dtConv. E.g. 1000 with vlrMoeda 4 and a dtConv rate of 5
     * becomes 1250, and a conversion rate of 2.5 brings it to 500.
     */
    public void atualizarValoresEmMoeda( double vlrMoeda, int codMoedaTit, int codMoedaConv, Timestamp dtNeg, Timestamp dtConv, int fProcMoeda, int fProcMoedaInexistente, Valores valores ) throws Exception {
        if ( "V".equals( cacheMoedas.get( BigDecimal.valueOf( codMoedaTit ) ) ) ) {
            if ( codMoedaTit != 0 ) {
                double curMoeda;
                // A positive stored negotiation rate is used as it is; otherwise the rate at dtNeg
                // is looked up and must be non-zero.
                if ( vlrMoeda > 0 ) {
                    curMoeda = vlrMoeda;
                } else
                {
                    curMoeda = precoMoeda2( codMoedaTit, dtNeg, fProcMoeda, fProcMoedaInexistente );
                    verificaValorMoeda( curMoeda, codMoedaTit, dtNeg );
                }

                double curMoeda2 = precoMoeda2( codMoedaTit, dtConv, fProcMoeda, fProcMoedaInexistente );
                verificaValorMoeda( curMoeda2, codMoedaTit, dtConv );
                valores.setVlrDesdob( new Double( ( Double.valueOf( valores.getVlrDesdob() ).doubleValue() / curMoeda ) * curMoeda2 ) );
                valores.setVlrLiquido( new Double( ( Double.valueOf( valores.getVlrLiquido() ).doubleValue() / curMoeda ) * curMoeda2 ) );
            }
            if ( codMoedaConv != 0 ) {
                double curMoeda = precoMoeda2( codMoedaConv, dtConv, fProcMoeda, fProcMoedaInexistente );
                verificaValorMoeda( curMoeda, codMoedaConv, dtConv );
                valores.setVlrDesdob( new Double( Double.valueOf( valores.getVlrDesdob() ).doubleValue() / curMoeda ) );
                valores.setVlrLiquido( new Double( Double.valueOf( valores.getVlrLiquido() ).doubleValue() / curMoeda ) );
            }
        }
    }

    /**
     * Maps each column label to its java.sql.Types code using the 1-based JDBC column index; a
     * repeated label keeps the type of its last column.
     */
    public static Map getColumnsTypesByName( ResultSet rset ) throws Exception {
        Map columnsTypesByName = new HashMap();
        ResultSetMetaData rsmd = rset.getMetaData();

        for ( int i = 0; i < rsmd.getColumnCount(); i++ ) {
            columnsTypesByName.put( rsmd.getColumnLabel( i + 1 ), rsmd.getColumnType( i + 1 ) );
        }
        return columnsTypesByName;
    }

    /**
     * Returns the rate of codMoeda, or 0.0 when none is found. With fProcMoeda below 2 and a
     * non-zero datNegoc, that date is used. Otherwise the current time is used, moved to the start
     * of its month for 3 or to the end for 4. When no rate exists for the date,
     * fProcMoedaInexistente picks the fallback: 0 takes the previous rate, 1 the next, 2 a
     * combination of both, and any other value none.
     */
    public double precoMoeda2( int codMoeda, Timestamp datNegoc, int fProcMoeda, int fProcMoedaInexistente ) {
        double valorMoeda = 0.0;

        double curMoeda1 = 0.0;
        double curMoeda2 = 0.0;

        Timestamp datMoeda;

        // A datNegoc at epoch 0 counts as no date and falls through to the current time.
        if ( fProcMoeda < 2 && datNegoc.getTime() != 0 ) {
            datMoeda = datNegoc;
        } else
        {
            datMoeda = new Timestamp( System.currentTimeMillis() );

            if ( fProcMoeda == 3 ) {
                datMoeda = new Timestamp( TimeUtils.getMonthStart( datMoeda.getTime() ) );
            } else if ( fProcMoeda == 4 ) {
                datMoeda = new Timestamp( TimeUtils.getMonthEnd( datMoeda.getTime() ) );
            }
        }

        // A failed query is rethrown unchecked; a rate that is not found comes back as 0.0,
        // which verificaValorMoeda rejects.
        Collection rsetsToClose = new ArrayList();
        try {
            PreparedStatement pstm = pstmQueMoeda;

            pstm.setInt( 1, codMoeda );
            pstm.setTimestamp( 2, datMoeda );

            ResultSet rset = pstm.executeQuery();

            rsetsToClose.add( rset );

            // An exact rate for the date wins and no fallback runs.
            if ( rset.next() ) {
                valorMoeda = rset.getDouble( "COTACAO" );
            } else if ( fProcMoedaInexistente == 0 ) {
                // The previous and next statements bind the currency code twice and then the date.
                pstm = pstmQueMoedaAnt;

                pstm.setInt( 1, codMoeda );
                pstm.setInt( 2, codMoeda );
                pstm.setTimestamp( 3, datMoeda );

                ResultSet rsMoedaAnt = pstm.executeQuery();
                rsetsToClose.add( rsMoedaAnt );

                if ( rsMoedaAnt.next() ) {
                    valorMoeda = rsMoedaAnt.getDouble( "COTACAO" );
                }
            } else if ( fProcMoedaInexistente == 1 ) {
                pstm = pstmQueMoedaProx;

                pstm.setInt( 1, codMoeda );
                pstm.setInt( 2, codMoeda );
                pstm.setTimestamp( 3, datMoeda );

                ResultSet rsMoedaProx = pstm.executeQuery();
                rsetsToClose.add( rsMoedaProx );

                if ( rsMoedaProx.next() ) {
                    valorMoeda = rsMoedaProx.getDouble( "COTACAO" );
                }
            } else if ( fProcMoedaInexistente == 2 ) {
                pstm = pstmQueMoedaAnt;

                pstm.setInt( 1, codMoeda );
                pstm.setInt( 2, codMoeda );
                pstm.setTimestamp( 3, datMoeda );

                ResultSet rsMoedaAnt = pstm.executeQuery();
                rsetsToClose.add( rsMoedaAnt );
                if ( rsMoedaAnt.next() ) {
                    curMoeda1 = rsMoedaAnt.getDouble( "COTACAO" );
                }

                pstm = pstmQueMoedaProx;

                pstm.setInt( 1, codMoeda );
                pstm.setInt( 2, codMoeda );
                pstm.setTimestamp( 3, datMoeda );

                ResultSet rsMoedaProx = pstm.executeQuery();
                rsetsToClose.add( rsMoedaProx );

                if ( rsMoedaProx.next() ) {
                    curMoeda2 = rsMoedaProx.getDouble( "COTACAO" );
                }

                // With both found, their mean is used, e.g. 5.0 and 5.4 give 5.2. With one missing
                // the other is taken, and with both missing 0.0 stays.
                if ( curMoeda1 == 0.0 ) {
                    valorMoeda = curMoeda2;
                } else if ( curMoeda2 == 0.0 ) {
                    valorMoeda = curMoeda1;
                } else
                    valorMoeda = ( curMoeda1 + curMoeda2 ) / 2;
            }

        } catch ( Exception e ) {
            throw new IllegalStateException( e );
        } finally {
            // Each result set opened on the shared statements is closed here, and a failing close
            // is ignored so the remaining ones still close.
            Iterator ite = rsetsToClose.iterator();
            while ( ite.hasNext() ) {
                try {
                    ( (ResultSet)ite.next() ).close();
                } catch ( SQLException e ) {}
            }
        }

        return valorMoeda;
    }

    /**
     * Fills the REAL and BANCO fields of the current row from the stored SALDOREAL and SALDOBCO
     * plus the movement up to dtSaldos, then converts both into codMoedaAux. A failing day query
     * does not stop the report; that field gets the marker -9999999999 instead.
     */
    private void calculaCamposSaldos( DataSetVirtual dsv, Timestamp dtSaldos, int codMoedaAux, int fProcMoeda, int fProcMoedaInexistente ) throws Exception {
        Timestamp datAux = (Timestamp)dsv.get( "REFERENCIA" );
        try {
            NativeSql queSaldoDiasReal = new NativeSql( jdbcWrapper );
            queSaldoDiasReal.loadSql( QueryLoader.class, "queSaldoDiasReal.sql" );
            dsv.set( "REAL", ( (BigDecimal)dsv.get( "SALDOREAL" ) ).add( calculaSaldo( ( (BigDecimal)dsv.get( "CODCTABCOINT" ) ), datAux, queSaldoDiasReal, dtSaldos ), mathCtx ) );
        } catch ( Exception e ) {
            dsv.set( "REAL", BigDecimalUtil.valueOf( -9999999999.0 ) );
        }

        try {
            NativeSql queSaldoDiasBco = new NativeSql( jdbcWrapper );
            queSaldoDiasBco.loadSql( QueryLoader.class, "queSaldoDiasBco.sql" );
            dsv.set( "BANCO", ( (BigDecimal)dsv.get( "SALDOBCO" ) ).add( calculaSaldo( ( (BigDecimal)dsv.get( "CODCTABCOINT" ) ), datAux, queSaldoDiasBco, dtSaldos ), mathCtx ) );
        } catch ( Exception e ) {
            dsv.set( "BANCO", BigDecimalUtil.valueOf( -9999999999.0 ) );
        }

        double curMoeda = 0;
        // A null row currency is read as code 0, for which no rate is looked up.
        BigDecimal codMoeda = dsv.get( "CODMOEDA" ) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal)dsv.get( "CODMOEDA" );

        // Conversion runs only when a balance is non-zero and the row currency differs from
        // codMoedaAux; otherwise the balances stay as computed.
        if ( ( !( (BigDecimal)dsv.get( "REAL" ) ).equals( BigDecimalUtil.ZERO_VALUE ) || !( (BigDecimal)dsv.get( "BANCO" ) ).equals( BigDecimalUtil.ZERO_VALUE ) ) ) {
            if ( codMoeda.compareTo( BigDecimalUtil.valueOf( codMoedaAux ) ) != 0 ) {
                if ( !codMoeda.equals( BigDecimalUtil.ZERO_VALUE ) ) {
                    // Both balances are multiplied by the row currency's rate at dtSaldos; a rate
                    // of 0 skips this step instead of throwing.
                    curMoeda = precoMoeda2( ( (BigDecimal)dsv.get( "CODMOEDA" ) ).intValue(), dtSaldos, fProcMoeda, fProcMoedaInexistente );
                    if ( curMoeda != 0 ) {
                        dsv.set( "REAL", ( (BigDecimal)dsv.get( "REAL" ) ).multiply( BigDecimalUtil.valueOf( curMoeda ), mathCtx ) );
                        dsv.set( "BANCO", ( (BigDecimal)dsv.get( "BANCO" ) ).multiply( BigDecimalUtil.valueOf( curMoeda ), mathCtx ) );
                    }
                }

                // Dividing by the target rate finishes the conversion. E.g. 100 at a row rate of 5
                // with a target rate of 2.5 gives 100 * 5 / 2.5 = 200. A zero target rate throws.
                if ( codMoedaAux != 0 ) {
                    curMoeda = precoMoeda2( codMoedaAux, dtSaldos, fProcMoeda, fProcMoedaInexistente );
                    verificaValorMoeda( curMoeda, codMoedaAux, dtSaldos );
                    dsv.set( "REAL", ( (BigDecimal)dsv.get( "REAL" ) ).divide( BigDecimalUtil.valueOf( curMoeda ), mathCtx ) );
                    dsv.set( "BANCO", ( (BigDecimal)dsv.get( "BANCO" ) ).divide( BigDecimalUtil.valueOf( curMoeda ), mathCtx ) );
                }
            }
        }
    }

    /**
     * Runs one day-movement query for an account from its reference date to the end of dtSaldos'
     * day. Returns the first row's VALOR, or zero when there is no row or the value is null. The
     * result set is closed even if reading fails.
     */
    private BigDecimal calculaSaldo( BigDecimal conta, Timestamp referencia, NativeSql query, Timestamp dtSaldos ) throws Exception {

        query.setNamedParameter( "CODCTA", conta );
        query.setNamedParameter( "REFERENCIA", referencia );
        query.setNamedParameter( "DTREF", new Timestamp( TimeUtils.getDayEnd( dtSaldos.getTime() ) ) );
        ResultSet rset = query.executeQuery();
        BigDecimal valor = BigDecimalUtil.ZERO_VALUE;
        try {
            if ( rset.next() ) {
                valor = BigDecimalUtil.getValueOrZero( rset.getBigDecimal( "VALOR" ) );
            }
        } finally {
            rset.close();
        }
        return valor;
    }

    /**
     * Maps each Moeda record the finder returns from CODMOEDA, read as zero when absent, to
     * TIPMOEDA; a repeated code keeps the last record's type.
     */
    private void montaCacheMoeda() throws Exception {
        cacheMoedas = new HashMap<BigDecimal, String>();
        Collection<?> moedas = dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper( "Moeda", "" ) );
        for ( Iterator<?> iterator = moedas.iterator(); iterator.hasNext(); ) {
            DynamicVO moedaVO = (DynamicVO)iterator.next();
            cacheMoedas.put( moedaVO.asBigDecimalOrZero( "CODMOEDA" ), moedaVO.asString( "TIPMOEDA" ) );
        }

    }

    /**
     * Mutable pair of a title's split value and net value, which atualizarValoresEmMoeda rewrites
     * in place.
     */
    public static class Valores {
        private double vlrDesdob;
        private double vlrLiquido;

        public Valores( double vlrDesdob, double vlrLiquido ) {
            this.vlrDesdob = vlrDesdob;
            this.vlrLiquido = vlrLiquido;
        }

        public double getVlrDesdob() {
            return vlrDesdob;
        }

        public double getVlrLiquido() {
            return vlrLiquido;
        }

        public void setVlrDesdob( double vlrDesdob ) {
            this.vlrDesdob = vlrDesdob;
        }

        public void setVlrLiquido( double vlrLiquido ) {
            this.vlrLiquido = vlrLiquido;
        }
    }
}
