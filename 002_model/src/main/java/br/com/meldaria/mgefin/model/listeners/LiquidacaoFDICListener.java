/*
 * Supplies the records for this CRUD service from TituloFDICHelper.listaTitulosReceita instead of
 * a standard find, passing the finder through with false as the second argument.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.mgefin.model.helper.TituloFDICHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.util.Collection;

public class LiquidacaoFDICListener extends CRUDServiceListenerAdapter {

    public Collection loadCustomData(FinderWrapper finder) throws Exception {
        
        TituloFDICHelper helper = new TituloFDICHelper();
        
        return helper.listaTitulosReceita(finder , false );

    }
    
}
