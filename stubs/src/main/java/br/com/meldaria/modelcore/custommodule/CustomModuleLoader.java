// Stands in for the platform's custom module loader: the class is looked up on the class path
// (the module number is where the platform would keep its jar; here every module is the class path).
package br.com.meldaria.modelcore.custommodule;

import br.com.meldaria.jape.EntityFacade;

import java.math.BigDecimal;

public final class CustomModuleLoader {
	private CustomModuleLoader() {
	}

	public static Class<?> getClass(EntityFacade dwfFacade, BigDecimal codModulo, String className) throws Exception {
		return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
	}
}
