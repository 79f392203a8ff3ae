/*
 * Computes display positions for layout items of a remittance file in result order. Items of type
 * "G" or with no type get 0 to 0 and don't advance the position.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class ConfiguracaoArquivoRemessaCRUDListener extends CRUDServiceListenerAdapter {
    @Override
    public void afterResult( Collection result )
            throws Exception
    {
        // Running end position. Example: items of TAMANHO 3 then 5 get 1 to 3 and 4 to 8. A
        // missing TAMANHO counts as 0, giving POSINI one past POSFIM.
        BigDecimal posicao = BigDecimal.ZERO;
        Iterator iteItens = result.iterator();
        while ( iteItens.hasNext() ) {
            DynamicVO itemVO = (DynamicVO) iteItens.next();
            if ( "G".equals( itemVO.asString( "TIPO" ) ) || itemVO.asString( "TIPO" ) == null ) {
                itemVO.setProperty( "POSINI", BigDecimal.ZERO );
                itemVO.setProperty( "POSFIM", BigDecimal.ZERO );
            } else {
                itemVO.setProperty( "POSINI", posicao.add( BigDecimal.ONE ) );
                posicao = posicao.add( itemVO.asBigDecimalOrZero( "TAMANHO" ) );
                itemVO.setProperty( "POSFIM", posicao );
            }
        }
    }
}
