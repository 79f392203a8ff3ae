/*
 * Adjusts the bank movement screen: it removes the "F" choice of the ORIGMOV field from the
 * metadata, and before an update it stamps dates according to flags set in the session.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.util.TipoOperacaoUtils;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

public class MovimentacaoBancariaCrudListener extends CRUDServiceListenerAdapter
{
  public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement)
    throws Exception
  {
    Object[] params = { "TGFMBC", "ORIGMOV" };
    // Reads the dictionary record of field ORIGMOV in table TGFMBC to get its number, which is the
    // key into the option map of the MovimentoBancario entity.
    Collection<?> campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ?", params));

    if (!(campos.isEmpty())) {
      CampoVO campoVO = (CampoVO)campos.iterator().next();
      Map<?, ?> optionsByField = ((DataSetEntity)dataSetMetadata.getEntities().get("MovimentoBancario")).getOptionsByField();

      if (!(optionsByField.isEmpty())) {
        Map<?, ?> options = (Map)optionsByField.get(campoVO.getNumero());

        if (options != null) {
          // Removing the key drops only that one choice; nothing is removed when the field is not
          // found or has no option map.
          options.remove("F");
        }
      }
    }
    return dataSetMetadata;
  }

  public void beforeUpdate(DynamicVO vo) throws Exception {
    // Both flags default to false when they are not set in the session.
    boolean isChanged = JapeSession.getPropertyAsBoolean("isChanged", Boolean.valueOf(false)).booleanValue();
    boolean isChangedTipoOper = JapeSession.getPropertyAsBoolean("isChangedTipoOpe", Boolean.valueOf(false)).booleanValue();

    if (isChanged) {
      vo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
    }
    if (isChangedTipoOper) {
      DynamicVO topVO = TipoOperacaoUtils.getTopVO(vo.asBigDecimal("CODTIPOPER"));
      // Copies the DHALTER of the operation type given by CODTIPOPER into the row's DHTIPOPER.
      vo.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
    }
  }
}
