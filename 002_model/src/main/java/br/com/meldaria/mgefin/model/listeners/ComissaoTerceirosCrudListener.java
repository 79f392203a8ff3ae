/*
 * Before comission records are searched, applies the certification filter for commissions to the
 * finder, using the result-center and seller scopes and the CODCENCUSPAD field.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

public class ComissaoTerceirosCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		CentralCertificacaoUtils.regraCertificacaoComissao(finder, "Centro de Resultado",
				"Vendedor", "CODCENCUSPAD", true);
	}

}
