/*
 * Fills the billing-schedule titles grid by delegating to ReguaCobrancaUtils.getTitulos with the
 * FILTROREGUA session property and the DWF facade, ignoring the finder it receives.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.mgefin.model.utils.ReguaCobrancaUtils;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class ReguaTitulosCrudListener extends CRUDServiceListenerAdapter
{
    @Override
    public Collection loadCustomData(FinderWrapper finder) throws Exception
    {
        return ReguaCobrancaUtils.getTitulos(
                JapeSession.getPropertyAsString("FILTROREGUA"),
                EntityFacadeFactory.getDWFFacade()
        );
    }


}
