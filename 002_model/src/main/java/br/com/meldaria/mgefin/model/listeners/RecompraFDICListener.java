/*
 * Supplies the custom data for this CRUD screen by delegating to
 * TituloFDICHelper.listaTitulosReceita, passing the incoming finder and the flag true.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.mgefin.model.helper.TituloFDICHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.util.Collection;

public class RecompraFDICListener extends CRUDServiceListenerAdapter {

	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		TituloFDICHelper helper = new TituloFDICHelper();
		return helper.listaTitulosReceita(finder, true);
	}

}
