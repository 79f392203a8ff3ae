/*
 * Surfaces the invoice number of the linked invoice header on note-tracking records and makes that
 * column visible. On a single loaded record and on every row of a result, the NUMNOTA property is
 * copied from CabecalhoNota.NUMNOTA. When metadata is built, the field dictionary entry for
 * TGFACT.NUMNOTA is looked up and its "visivel" attribute is forced to "S" in the
 * AcompanhamentoNota entity.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.util.AtributoCampo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class AcompanhamentoNotaCrudListener extends CRUDServiceListenerAdapter {


    @Override
    public void beforeLoadRecord(DynamicVO vo) throws Exception {
        // Copies the joined header number into the record's own property so the screen can show it
        // as a plain field.
        vo.setProperty( "NUMNOTA", vo.asBigDecimal( "CabecalhoNota.NUMNOTA" ) );
    }
    
    @Override
    public void afterResult(Collection result) throws Exception {
        Iterator ite = result.iterator();
        while(ite.hasNext()) {
            DynamicVO acompanhamentoVO = (DynamicVO) ite.next();
            acompanhamentoVO.setProperty( "NUMNOTA", acompanhamentoVO.asBigDecimal( "CabecalhoNota.NUMNOTA" ) );
        }
    }
    
    @Override
    public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {
        // Finds the dictionary row for this table and column; normally one match, and nothing
        // happens when none is found.
        Object[] params = {"TGFACT", "NUMNOTA"};
        Collection campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO( new FinderWrapper( "dd.Campo", "this.nomeTabela = ? AND this.nome = ?", params));
        Iterator ite = campos.iterator();
        while(ite.hasNext()) {
            CampoVO campoVO = (CampoVO) ite.next();
            Map attributesByField = ((DataSetEntity)dataSetMetadata.getEntities().get("AcompanhamentoNota")).getAttributesByField();
            // Attributes are keyed by the field number from the dictionary; a field absent from
            // this data set is skipped.
            Map referenciaAttributes = (Map) attributesByField.get(campoVO.getNumero());
            if (referenciaAttributes != null) {
                AtributoCampo ac = (AtributoCampo) referenciaAttributes.get("visivel");
                if (ac != null) {
                    ac.setValor("S");
                }
            }
        }
        return dataSetMetadata;
    }
}
