/*
 * Derives a display-only STATUSLIB code for a payment authorization from its linked limit release
 * before the record is loaded. Codes are 1 pending, 2 no request, 3 authorized and 4 not
 * authorized.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.math.BigDecimal;

public class AutorizacaoPagamentoCrudListener extends CRUDServiceListenerAdapter {
    
    
    
    /** The Constant PENDENTE. */
    private static final BigDecimal PENDENTE = BigDecimal.ONE;
    
    
    
    /** The Constant SEM_SOLICITACAO. */
    private static final BigDecimal SEM_SOLICITACAO = BigDecimal.valueOf( 2 );
    
    
    
    /** The Constant AUTORIZADO. */
    private static final BigDecimal AUTORIZADO = BigDecimal.valueOf( 3 );
    
    
    
    /** The Constant NAO_AUTORIZADO. */
    private static final BigDecimal NAO_AUTORIZADO = BigDecimal.valueOf( 4 );
    
    
    
    
    /* (non-Javadoc)
     * @see br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter#beforeLoadRecord(br.com.meldaria.jape.vo.DynamicVO)
     */
    @Override
    public void beforeLoadRecord( DynamicVO vo ) throws Exception {
        // Trace: no LiberacaoLimite gives 2; a release with no DHLIB gives 1; REPROVADO "N" and
        // VLRLIBERADO 150 gives 3; REPROVADO "N" with VLRLIBERADO 0, or REPROVADO "S", gives 4.
        // The initial zero is always replaced.
        BigDecimal status = BigDecimal.ZERO;
        if ( vo.getProperty( "LiberacaoLimite" ) == null ) status = SEM_SOLICITACAO; else if ( vo.getProperty( "LiberacaoLimite.DHLIB" ) == null ) status = PENDENTE; else {
            
            if ( "N".equals( vo.asString( "LiberacaoLimite.REPROVADO" ) ) && ( vo.asDouble( "LiberacaoLimite.VLRLIBERADO" ) > 0.0D ) ) {
                
                status = AUTORIZADO;
            } else {
                
                status = NAO_AUTORIZADO;
            }
        }
        
        vo.setProperty( "STATUSLIB", status );
    }
}
