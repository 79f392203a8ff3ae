/*
 * Fills the financial report dataset with parameters, cleans its rows, and lists bank accounts
 * that were not chosen. The dataset's parameter map gets display flags, filter texts, balance data
 * and a currency label; its rows get empty text in place of null and lose zero-value rows.
 * adicionaParametrosDSVFin is the main step: it calls criaParametrosCreditoDebito when settled
 * items are chosen, and when balances are printed it calls the saldo helpers and
 * montaParametroContasNaoSelecionadas. Every method reads and writes the Parametros object it
 * receives. The fields jdbcWrapper, dwfEntityFacade and utils are used with no null checks, so
 * they must be assigned before any method here runs.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.resources.QueryLoader;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RelatorioGerencialFinanceiroHelper {

	/**
	 * Supplies the balances of other accounts and the balance datasets used when balances are
	 * printed.
	 */
	private RelatoriosGerenciaisUtil utils;

	/**
	 * When true, the time taken to drop zero rows and the credit and debit totals are printed to
	 * standard output.
	 */
	private boolean IMPRIMIR_INFO_DEBUG = false;

	/**
	 * Connection wrapper used for both the unselected-accounts query and the currency-name query.
	 */
	private JdbcWrapper jdbcWrapper;
	/**
	 * Loads each unselected account's ContaBancaria record by primary key to get its description.
	 */
	private EntityFacade dwfEntityFacade;

	/**
	 * Zero makes IMP_NOMEPARC true, and it is only sent for reports that are not synthetic or
	 * monthly synthetic.
	 */
	private int paramNomeOuRazaoSocial;

	/* ================================= */
	/* Private Methods Implementation */
	/* ================================= */
	
	private void montaParametroContasNaoSelecionadas(final Parametros parametros) throws Exception {
	// busca as contas que não estão entre as contas passadas no parâmetro
	// e manda para o relatorio as contas que não foram selecionadas.
		final NativeSql queContas = new NativeSql(jdbcWrapper);
		// The base query is read from a resource, and every filter below is appended to its text
		// buffer in order.
		queContas.loadSql(QueryLoader.class, "queContas.sql");
		// Appends the date conditions to the buffer and returns their values keyed by position;
		// they are bound later under keys 1 to size, so the keys must be consecutive Integers
		// starting at 1.
		final Map sqlParams = montaWhereDatas( queContas.getSqlBuf(), true, parametros );
		String strRecDesp = null;

		// strRecDesp is the SQL sign used to tell revenue (1) from expense (-1) in the filters
		// below.
		if ( parametros.chkConsiderarRenegociacoes ) {
			strRecDesp = "FIN.RECDESP";
		} else {
			// When renegotiations are not counted, a row with NURENEG set is classed by the sign
			// of NURENEG, but only if its RECDESP is 0. For example, NURENEG 7 with RECDESP 0
			// gives 1, while NURENEG 7 with RECDESP -1 gives 0 and passes neither sign filter.
			strRecDesp = "CASE WHEN (FIN.NURENEG IS NULL OR FIN.NURENEG = 0) THEN FIN.RECDESP "
					+ "WHEN FIN.RECDESP <> 0 THEN 0 WHEN FIN.NURENEG < 0 THEN -1 ELSE 1 END";
		}

		if ( parametros.chkInverterDev ) {
			// The join is inserted by replacing text, so the loaded SQL must contain that exact
			// text or alias T, used in the multiplier below, is not defined.
			StringUtils.replaceString("GFFIN FIN",
					"GFFIN  FIN LEFT JOIN TGFTOP T on T.CODTIPOPER = FIN.CODTIPOPER AND T.DHALTER = FIN.DHTIPOPER",
					queContas.getSqlBuf(), false);
			// This flips the sign of rows tied to a note whose movement type is D or E. A revenue
			// row (1) from such a note becomes -1 and is counted as an expense.
			strRecDesp = strRecDesp
					+ " * CASE WHEN FIN.NUNOTA IS NOT NULL AND T.TIPMOV IN ('D','E') THEN -1 ELSE 1 END";
			
		}

		// A condition is added only when exactly one of the two boxes is checked; with both
		// checked, or neither, no status filter is applied. The same rule holds for the
		// revenue/expense and real/provision pairs below.
		if ( ( !parametros.chkPendentes ) || ( !parametros.chkBaixados ) ) {
			if ( parametros.chkPendentes ) {
				queContas.getSqlBuf().append( " AND ( FIN.DHBAIXA IS NULL /* MUDAR BAIXA FUTURA PENDENTE */) " );
			}
			if ( parametros.chkBaixados ) {
				queContas.getSqlBuf().append( " AND ( FIN.DHBAIXA IS NOT NULL /* MUDAR BAIXA FUTURA BAIXADO */) " );
			}
		}

		if ( ( !parametros.chkReceitas ) || ( !parametros.chkDespesas ) ) {
			if ( parametros.chkReceitas ) {
				queContas.getSqlBuf().append( " AND ( " + strRecDesp + " = 1 ) " );
			}
			if ( parametros.chkDespesas ) {
				queContas.getSqlBuf().append( " AND ( " + strRecDesp + " = -1 ) " );
			}
		}

		if ( ( !parametros.chkReal ) || ( !parametros.chkProvisao ) ) {
			if ( parametros.chkReal ) {
				queContas.getSqlBuf().append( " AND ( FIN.PROVISAO = 'N' ) " );
			}
			if ( parametros.chkProvisao ) {
				queContas.getSqlBuf().append( " AND ( FIN.PROVISAO = 'S' ) " );
			}
		}

		// With renegotiations counted, rows with RECDESP 0 are dropped. Otherwise the query keeps
		// rows that were not renegotiated and have a nonzero RECDESP, plus renegotiated rows whose
		// RECDESP is 0.
		if ( parametros.chkConsiderarRenegociacoes ) {
			queContas.getSqlBuf().append( " AND FIN.RECDESP <> 0 " );
		} else {
			queContas.getSqlBuf().append(
					" AND ( ((FIN.NURENEG IS NULL OR FIN.NURENEG = 0) AND FIN.RECDESP <> 0) OR (FIN.NURENEG IS NOT NULL AND FIN.RECDESP = 0) )" );
		}

		// The chosen account codes are written straight into the SQL as a comma-separated NOT IN
		// list, not bound as parameters, so the query returns only accounts outside the user's
		// selection.
		queContas.getSqlBuf().append( " AND MBC.CODCTABCOINT NOT IN ( " );
		for ( int i = 0; i < parametros.listaContas.size(); i++ ) {
			queContas.getSqlBuf().append( (Object) parametros.listaContas.get( i ) );
			if ( i < parametros.listaContas.size() - 1 ) {
				queContas.getSqlBuf().append( ", " );
			}
		}
		queContas.appendSql(")\n");

		// ORDER BY must come after the NOT IN list is closed. The date values are bound only after
		// all the SQL text is complete.
		queContas.appendSql(" ORDER BY 1 ");
		for ( int i = 1; i <= sqlParams.size(); i++ ) {
			queContas.addParameter( sqlParams.get( Integer.valueOf( i ) ) );
		}

		final ResultSet rset = queContas.executeQuery();
		final Collection contasNaoSelecionadas = new ArrayList();
		while ( rset.next() ) {
			// Rows with a null account code are skipped.
			if ( rset.getObject( "CODCTABCOINT" ) != null ) {
				final Map descricaoPorCodCta = new HashMap();

				final BigDecimal codCtaBcoInt = rset.getBigDecimal( "CODCTABCOINT" );
				final DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( 
						"ContaBancaria",
						new Object[] { codCtaBcoInt } );

				descricaoPorCodCta.put( "CODCTABCOINT", codCtaBcoInt );
				// A null or empty account description is stored as an empty string.
				descricaoPorCodCta.put( "DESCRICAO",
						( StringUtils.getEmptyAsNull( contaVO.asString( "DESCRICAO" ) ) == null ? "" : contaVO.asString( "DESCRICAO" ) ) );

				contasNaoSelecionadas.add( descricaoPorCodCta );
			}
		}
		// Resources are released only on this normal path, after every row has been read.
		NativeSql.releaseResources( queContas );
		// When no unselected account is found, CONTAS_NAO_SELECIONADAS is not added at all, so the
		// report sees the parameter missing rather than an empty collection.
		if ( contasNaoSelecionadas.size() == 0 ) {
			return;
		}
		parametros.dsvFin.addParametro( "CONTAS_NAO_SELECIONADAS", contasNaoSelecionadas );
	}


	private void removeZerosDSVFin(final Parametros parametros) {
		long tempoRemoveZeros = System.currentTimeMillis();
		// Moves the cursor back to the start, so the loop below visits every row.
		parametros.dsvFin.inicio();
		
		while ( parametros.dsvFin.proximo() ) {
			// tratar nulos nos campos descrições
			if ( StringUtils.getEmptyAsNull( (String) parametros.dsvFin.get( "DESCRICAO" ) ) == null ) {
				parametros.dsvFin.set( "DESCRICAO", "" );
			}

			if ( StringUtils.getEmptyAsNull( (String) parametros.dsvFin.get( "PAINIVEL4" ) ) == null ) {
				parametros.dsvFin.set( "PAINIVEL4", "" );
			}

			if ( StringUtils.getEmptyAsNull( (String) parametros.dsvFin.get( "PAINIVEL3" ) ) == null ) {
				parametros.dsvFin.set( "PAINIVEL3", "" );
			}

			if ( StringUtils.getEmptyAsNull( (String) parametros.dsvFin.get( "PAINIVEL2" ) ) == null ) {
				parametros.dsvFin.set( "PAINIVEL2", "" );
			}

			if ( StringUtils.getEmptyAsNull( (String) parametros.dsvFin.get( "PAINIVEL1" ) ) == null ) {
				parametros.dsvFin.set( "PAINIVEL1", "" );
			}

			if ( StringUtils.getEmptyAsNull( (String) parametros.dsvFin.get( "NOME_PAINIVEL4" ) ) == null ) {
				parametros.dsvFin.set( "NOME_PAINIVEL4", "" );
			}

			if ( StringUtils.getEmptyAsNull( (String) parametros.dsvFin.get( "NOME_PAINIVEL3" ) ) == null ) {
				parametros.dsvFin.set( "NOME_PAINIVEL3", "" );
			}

			if ( StringUtils.getEmptyAsNull( (String) parametros.dsvFin.get( "NOME_PAINIVEL2" ) ) == null ) {
				parametros.dsvFin.set( "NOME_PAINIVEL2", "" );
			}

			if ( StringUtils.getEmptyAsNull( (String) parametros.dsvFin.get( "NOME_PAINIVEL1" ) ) == null ) {
				parametros.dsvFin.set( "NOME_PAINIVEL1", "" );
			}

			// Only one amount is tested per row: VLRDESDOB normally, or VLRLIQUIDO when the
			// net-value option is on. The two branches exclude each other, so at most one removal
			// happens per row.
			if ( !parametros.chkImprimeValorLiquido) {
				// The amount is first passed through arredondaParaZero, and the row is removed
				// only if that result equals ZERO_VALUE.
				if ( arredondaParaZero( (BigDecimal) parametros.dsvFin.get( "VLRDESDOB" ) ).equals( BigDecimalUtil.ZERO_VALUE ) ) {
					parametros.dsvFin.removeLinhaAtual();
				}
				
			}
			
			if ( parametros.chkImprimeValorLiquido) {
				if ( arredondaParaZero( (BigDecimal) parametros.dsvFin.get( "VLRLIQUIDO" ) ).equals( BigDecimalUtil.ZERO_VALUE ) ) {
					parametros.dsvFin.removeLinhaAtual();
				}
			}
		}
		
		tempoRemoveZeros = System.currentTimeMillis() - tempoRemoveZeros;
		if ( IMPRIMIR_INFO_DEBUG ) {
			System.out.println( "TEMPO REMOVE ZEROS: " + tempoRemoveZeros );
		}
	}

	
	 /**
	  * Adiciona todos os parâmetros ao DSVFin. 
	  */
	private void adicionaParametrosDSVFin(final Parametros parametros) throws Exception {
		 parametros.dsvFin.addParametro( "IMP_TOTAL_DIA", parametros.chkTotalizarPorDia );
		 parametros.dsvFin.addParametro( "IMP_FILTRO", parametros.chkImprimeFiltros );
		 parametros.dsvFin.addParametro( "IMP_DETALHES_SALDO", !parametros.chkImprimeSoTotal );
	
		 if ( !isRelatorioSintetico(parametros) && !isRelatorioSinteticoMensal(parametros) ) {
			 // True only when paramNomeOuRazaoSocial is 0.
			 parametros.dsvFin.addParametro( "IMP_NOMEPARC", paramNomeOuRazaoSocial == 0 );
		 }
		 
		 // One dd/MM/yyyy formatter is shared by every range label in this method.
		 final SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy" );
		 StringBuffer pendentes;
		 
		 // A range label is made only when its option is checked and at least one bound is set. A
		 // missing bound is written as -Infinito or +Infinito, so with only an end date the text
		 // is "-Infinito a " followed by that date.
		 if ( parametros.chkPendentes && ( ( parametros.dtVencFim != null ) || ( parametros.dtVencIni != null ) ) ) {
			 pendentes = new StringBuffer();
			 pendentes.append( parametros.dtVencIni == null ? "-Infinito" : sdf.format( parametros.dtVencIni ) );
			 pendentes.append( " a " )
					  .append( parametros.dtVencFim == null ? "+Infinito" : sdf.format( parametros.dtVencFim ) );
			 // The label is also stored back on parametros, not only sent to the report.
			 parametros.filPendentes = pendentes.toString();
	
			 parametros.dsvFin.addParametro( "FIL_PENDENTES", parametros.filPendentes );
		 }
	
		 StringBuffer baixados;
		 StringBuffer negociados;
		 
		 if ( parametros.chkBaixados && ( ( parametros.dhBaixaIni != null ) || ( parametros.dhBaixaFim != null ) ) ) {
			 baixados = new StringBuffer();
			 baixados.append( parametros.dhBaixaIni == null ? "-Infinito" : sdf.format( parametros.dhBaixaIni ) );
			 baixados.append( " a " )
					 .append( parametros.dhBaixaFim == null ? "+Infinito" : sdf.format( parametros.dhBaixaFim ) );
			 parametros.filBaixados = baixados.toString();
	
			 parametros.dsvFin.addParametro( "FIL_BAIXADOS", parametros.filBaixados );
		 }
	
		 // The negotiation-date label does not depend on any checkbox; it needs only one of its
		 // two dates.
		 if ( ( parametros.dtNegIni != null ) || ( parametros.dtNegFim != null ) ) {
			 negociados = new StringBuffer();
			 negociados.append( parametros.dtNegIni == null ? "-Infinito" : sdf.format( parametros.dtNegIni ) );
			 negociados.append( " a " )
					   .append( parametros.dtNegFim == null ? "+Infinito" : sdf.format( parametros.dtNegFim ) );
			 parametros.filEmitidos = negociados.toString();
	
			 parametros.dsvFin.addParametro( "FIL_EMITIDOS", parametros.filEmitidos );
		 }
		  
		 //Preenchendo parâmetro com o texto "Movimentados de" ou "Entrada e Saída de" (para empresas que parametrizaram para usar dtEntSai)
		 boolean usaDataEntradaSaida= (Boolean) MGECoreParameter.getParameter("usa.dtentsai.relatorio.gerencial");

		 // The movement label depends on two things: whether any movement date is set, and whether
		 // the company parameter chooses the entry/exit date wording.
		 if ( ( parametros.dhMovIni == null ) && ( parametros.dhMovFim == null ) ) {
			 
			 if (usaDataEntradaSaida) {
				 parametros.dsvFin.addParametro( "LBL_DH_MOVIMENTO", "Sem filtro para Entrada e Saída" );
			 } else {
				 parametros.dsvFin.addParametro( "LBL_DH_MOVIMENTO", "Sem filtro para movimentados" );
			 }

		 } else {
			 StringBuffer movimentados;
			 movimentados = new StringBuffer();
			 movimentados.append( ( parametros.dhMovIni == null ) ? "-Infinito" : sdf.format( parametros.dhMovIni ) );
			 movimentados.append( " a " )
						 .append( ( parametros.dhMovFim == null ) ? "+Infinito" : sdf.format( parametros.dhMovFim ) );
			 parametros.filMovimentados = movimentados.toString();
	
			 parametros.dsvFin.addParametro( "FIL_MOVIMENTADOS", parametros.filMovimentados );
			 
			 if (usaDataEntradaSaida) {
				 parametros.dsvFin.addParametro( "LBL_DH_MOVIMENTO", "Entrada e Saída de: " );
			 } else {
				 parametros.dsvFin.addParametro( "LBL_DH_MOVIMENTO", "Movimentados de: " );
			 }
		 }
	
		 // FILTROS is sent only when filters are printed and at least one filter exists, so the
		 // text built below is never empty.
		 if ( parametros.chkImprimeFiltros
				 && ( ( parametros.chkConsiderarNaturezasEspeciais 
						 || parametros.chkConsiderarRenegociacoes
						 || parametros.chkImprimeValorLiquido
						 || ( StringUtils.getEmptyAsNull( parametros.expressaoFiltro ) != null )
						 || !parametros.naturezasFiltradas.isEmpty() 
						 || !parametros.centrosCustoFiltrados.isEmpty() 
						 || !parametros.projetosFiltrados.isEmpty() ) ) ) {
			 // The text is built in this order: the free expression, then one line each for
			 // nature, result-center and project codes joined by ", ", then a single line of
			 // enabled option names joined by ", ", ending with a period. For example,
			 // renegotiations plus net value gives "Considerar as Renegociações, Imprime Valor
			 // Líquido."
			 final StringBuffer filtros = new StringBuffer();
			 if ( StringUtils.getEmptyAsNull( parametros.expressaoFiltro ) != null ) {
				 filtros.append( parametros.expressaoFiltro );
			 }
	
			 if ( !parametros.naturezasFiltradas.isEmpty() ) {
				 filtros.append( "\nNaturezas: " );
				 
				 Iterator iterator = parametros.naturezasFiltradas.iterator();
				 while( iterator.hasNext() ) {
					 final BigDecimal codNat = (BigDecimal) iterator.next();
					 
					 filtros.append( codNat );
					 
					 if ( iterator.hasNext() ) {
						 filtros.append( ", " );
					 }
				 }			
			 }
			 
			 if ( !parametros.centrosCustoFiltrados.isEmpty() ) {
				 filtros.append( "\nCentros de Resultados: " );

				 Iterator iterator = parametros.centrosCustoFiltrados.iterator();
				 while( iterator.hasNext() ) {
					 final BigDecimal codNat = (BigDecimal) iterator.next();
					 
					 filtros.append( codNat );
					 
					 if ( iterator.hasNext() ) {
						 filtros.append( ", " );
					 }
				 }
			 }		 
			 if ( !parametros.projetosFiltrados.isEmpty() ) {
				 filtros.append( "\nProjetos: " );

				 Iterator iterator = parametros.projetosFiltrados.iterator();
				 while( iterator.hasNext() ) {
					 final BigDecimal codNat = (BigDecimal) iterator.next();
					 
					 filtros.append( codNat );
					 
					 if ( iterator.hasNext() ) {
						 filtros.append( ", " );
					 }
				 }
			 }
	
			 // A newline separates the option names from any code lists or expression written
			 // before them.
			 if ( parametros.chkConsiderarNaturezasEspeciais 
					 || parametros.chkConsiderarRenegociacoes
					 || parametros.chkImprimeValorLiquido
					 ) {
				 filtros.append( "\n" );
			 }
	
			 if ( parametros.chkConsiderarRenegociacoes ) {
				 filtros.append( "Considerar as Renegociações" );
				 if ( parametros.chkConsiderarNaturezasEspeciais 
						 || parametros.chkImprimeValorLiquido
						 ) {
					 filtros.append( ", " );
				 }
			 }
			 
			 if ( parametros.chkConsiderarNaturezasEspeciais ) {
				 filtros.append( "Considerar Naturezas Especiais" );
				 if (parametros.chkImprimeValorLiquido) {
					 filtros.append( ", " );
				 }
			 }
			 
			 if ( parametros.chkImprimeValorLiquido ) {
				 filtros.append( "Imprime Valor Líquido" );
			 }
	
			 if ( filtros.length() > 0 ) {
				 filtros.append( "." );
			 }
	
			 parametros.dsvFin.addParametro( "FILTROS", filtros.toString() );
		 }
		 
		 parametros.dsvFin.addParametro( "IMP_FAIXA", parametros.chkImprimeFaixaDetalhes );
		 parametros.dsvFin.addParametro( "GRAU_RELATORIO", BigDecimal.valueOf( parametros.grau ) );
			
		 if ( parametros.chkBaixados ) {
			 // Credit and debit totals are made only when settled items are included.
			 criaParametrosCreditoDebito( parametros.dsvFin, parametros );
	
			 if ( IMPRIMIR_INFO_DEBUG ) {
				 System.out.println( "TOTALCREDITO: " + parametros.dsvFin.getParametro( "TOTALCREDITO" ) );
				 System.out.println( "TOTALDEBITO: " + parametros.dsvFin.getParametro( "TOTALDEBITO" ) );
			 }
		 }
	
		 if ( parametros.chkImprimeSaldos ) {
			 if ( parametros.relatorio.equals( "FILRESFECHDIA" ) ) {
				 // subtraindo um dia da data inicial de baixa
				 parametros.dtSaldos = new Timestamp (TimeUtils.add(parametros.dhBaixaIni.getTime(),-1,5));
				 // For the closing report, balances of the other accounts are taken at the day
				 // before the settlement range and again at its end date, and the balance dataset
				 // is also built for the end date.
				 Map<String, BigDecimal> saldos = utils.montaSaldoOutrasContas( parametros.dtSaldos, parametros.empresa1, parametros.empresa2, parametros.codMoedaAux, parametros.fProcMoeda, parametros.fProcMoedaInexistente );
				 parametros.dsvFin.addParametro( "SALDOREAL_OUTRAS", saldos.get("REAL") );
				 parametros.dsvFin.addParametro( "SALDOBCO_OUTRAS", saldos.get("BCO") );
				 
				 saldos = utils.montaSaldoOutrasContas( parametros.dhBaixaFim, parametros.empresa1, parametros.empresa2, parametros.codMoedaAux, parametros.fProcMoeda, parametros.fProcMoedaInexistente );
				 parametros.dsvFin.addParametro( "SALDOREAL_OUTRAS_FIM", saldos.get("REAL") );
				 parametros.dsvFin.addParametro( "SALDOBCO_OUTRAS_FIM", saldos.get("BCO") );
				 
				 final Map queSaldoFim = utils.montarDataSetSaldos( parametros.listaContas, parametros.dhBaixaFim, null, parametros.codMoedaAux, parametros.fProcMoeda, parametros.fProcMoedaInexistente );
				 parametros.dsvFin.addParametro( "QUE_SALDO_FIM", queSaldoFim.get( "QUE_SALDO" ) );
				 parametros.dsvFin.addParametro( "DT_REFERENCIA_FIM", parametros.dhBaixaFim );
			 }
			 
			 // For other report types, dtSaldos is used exactly as the caller set it; only the
			 // closing report recomputes it above.
			 final Map queSaldo = utils.montarDataSetSaldos(parametros.listaContas, parametros.dtSaldos, parametros.dsvSaldo, parametros.codMoedaAux, parametros.fProcMoeda, parametros.fProcMoedaInexistente );
			 parametros.dsvFin.addParametro( "QUE_SALDO", queSaldo.get( "QUE_SALDO" ) );
			 // The unselected accounts are listed only when balances are printed.
			 montaParametroContasNaoSelecionadas(parametros);
		 }
	
		 // The mask length follows the report type. Anything that is neither a nature nor a
		 // result-center report falls back to the project mask.
		 if ( isRelatorioNatureza(parametros)) {
			 parametros.dsvFin.addParametro( "TAM_MASCARA", BigDecimal.valueOf( parametros.tamMaskNAT ) );
		 } else if ( isRelatorioCentroResultado(parametros)) {
			 parametros.dsvFin.addParametro( "TAM_MASCARA", BigDecimal.valueOf( parametros.tamMaskCCUS ) );
		 } else {
			 parametros.dsvFin.addParametro( "TAM_MASCARA", BigDecimal.valueOf( parametros.tamMaskPROJ ) );
		 }
		
		 parametros.dsvFin.addParametro( "DT_REFERENCIA", parametros.dtSaldos );
		 parametros.dsvFin.addParametro( "VISUALIZAR_SALDO", parametros.chkImprimeSaldos );
		 parametros.dsvFin.addParametro( "IMP_BAIXADOS", parametros.chkBaixados );
	
		 if ( isRelatorioNatureza(parametros)) {
			 String tipoRel = "Natureza";
	
			 // The closing report is a nature report but is labelled Fechamento.
			 if ( parametros.relatorio.equals( "FILRESFECHDIA" ) ) {
				 tipoRel = "Fechamento";
			 }
			 parametros.dsvFin.addParametro( "TIPO_RELATORIO", tipoRel );
		 } else if ( isRelatorioCentroResultado(parametros)) {
			 parametros.dsvFin.addParametro( "TIPO_RELATORIO", "Centro de Resultados" );
		 } else {
			 parametros.dsvFin.addParametro( "TIPO_RELATORIO", "Projeto" );
		 }
	
		 // Passa o parâmetro que determina se deve usar dtentsai
		 parametros.dsvFin.addParametro("USA_DTENTSAI", MGECoreParameter.getParameterAsBoolean("usa.dtentsai.relatorio.gerencial"));
		 parametros.dsvFin.addParametro( "TIPO_ORDENACAO", BigDecimalUtil.valueOf( parametros.regime ) );
		 // Empty by default; it is replaced below only when the currency query returns a row.
		 parametros.dsvFin.addParametro( "NOME_MOEDA", "" );
	
		 if ( isRelatorioSintetico(parametros)) {
			  if( isRelatorioNatureza(parametros)) {
				  parametros.dsvFin.addParametro( "TIT_PORCENTAGEM", "%T.Nat" );
			  } else if( isRelatorioCentroResultado(parametros)) {
				  parametros.dsvFin.addParametro( "TIT_PORCENTAGEM", "%T.CC" );
			  } else {
				  parametros.dsvFin.addParametro( "TIT_PORCENTAGEM", "%T.CC" );
			  }
		 }
		 
		 StringBuffer queMoeda2 = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queMoeda2.sql");
		 PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(queMoeda2.toString());
		 // The currency code is the query's only bound parameter, and only the first row returned
		 // is used.
		 pstm.setInt(1, parametros.codMoedaAux);
		 ResultSet rset = pstm.executeQuery();
		 if (rset.next()) {
			 StringBuffer nomeMoeda = new StringBuffer();
			 nomeMoeda.append("Moeda: ")
			 		  .append(StringUtils.getEmptyAsNull(rset.getString(1)) == null ? "" : rset.getString(1) )
			 		  .append(" na data ");
			 // convMoeda chooses how the label ends. For example, 1 gives "Moeda: " plus the name
			 // plus " na data do vencimento". The value 3 adds the fixed conversion date, or "<não
			 // informada>" when it is null. Any other value leaves the text ending in " na data ".
			 switch (parametros.convMoeda) {
				case 0:
					nomeMoeda.append("da negociação");
					break;
				case 1:
					nomeMoeda.append("do vencimento");
					break;
				case 2:
					nomeMoeda.append("da baixa");
					break;
				case 3:
					SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
					if (parametros.dtConvMoeda != null) {
						Date data = new Date(parametros.dtConvMoeda.getTime());
						nomeMoeda.append(dateFormatter.format(data));
					}else{
						nomeMoeda.append("<não informada>");
					}
					break;
				default:
					break;
			 }
			 parametros.dsvFin.addParametro("NOME_MOEDA", nomeMoeda.toString());
		 }
		 // Only the statement is closed here.
		 pstm.close();
		}
}
