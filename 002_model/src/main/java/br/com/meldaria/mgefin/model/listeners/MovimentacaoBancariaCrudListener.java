/*
 * Adjusts the bank-movement screen. interceptMetadata drops one option of the ORIGMOV field from
 * the metadata sent to the client, and beforeUpdate stamps the change date only when the session
 * reports changed data.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.Timestamp;

import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

public class MovimentacaoBancariaCrudListener extends CRUDServiceListenerAdapter {

   public DataSet interceptMetadata(final DataSet dataSetMetadata, final Element rootElement)
                                                                                              throws Exception {
      final Object[] params = new Object[] { "TGFMBC", "ORIGMOV" };

      // The data-dictionary lookup of TGFMBC.ORIGMOV supplies the field number that keys the
      // option map; when it finds nothing, the metadata is returned unchanged.
      final Collection<?> campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(
               new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ?", params));

      if (!campos.isEmpty()) {
         final CampoVO campoVO = (CampoVO) (campos.iterator()).next();

         final Map<?, ?> optionsByField = ((DataSetEntity) dataSetMetadata.getEntities().get(
                  "MovimentoBancario")).getOptionsByField();

         if (!optionsByField.isEmpty()) {
            // Options are keyed by field number and then by option value, which is why the value
            // "F" can be removed directly.
            final Map<?, ?> options = (Map<?, ?>) optionsByField.get(campoVO.getNumero());

            if (options != null) {
               /*
                * Remove a opção "F" do campo ORIGMOV
                */
               options.remove("F");
            }
         }
      }

      return dataSetMetadata;
   }

   /**
    * A missing isChanged property counts as false, so this code leaves DTALTER unset.
    */
   @Override
   public void beforeUpdate(final DynamicVO vo) throws Exception {
      /*
       * Propriedade de sessão que indica se houve alteração de dados
       */
      final boolean isChanged = JapeSession.getPropertyAsBoolean("isChanged", false);

      if (isChanged) {
         /*
          * Apenas atualizar a data de alteração se houve alteração
          */
         vo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
      }
   }
}
