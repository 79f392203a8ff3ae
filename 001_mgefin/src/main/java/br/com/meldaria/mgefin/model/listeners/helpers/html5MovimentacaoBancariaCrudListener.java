/*
 * Before a bank movement update, stamps DTALTER with the current time, but only when the session
 * property isChanged is true.
 */
package br.com.meldaria.mgefin.model.listeners.helpers;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;

import java.sql.Timestamp;

public class html5MovimentacaoBancariaCrudListener extends DatasetCRUDListenerAdapter {

    @Override
    public void beforeUpdate(DynamicVO dynamicVO) throws Exception {
        // A missing property counts as false, so no stamp is written.
        boolean isChanged = JapeSession.getPropertyAsBoolean("isChanged", false);
        if (isChanged) {
            dynamicVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
        }
    }

}
