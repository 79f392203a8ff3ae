package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.SessionContext;

/**
 * Stands in for the platform's service bean utilities.
 */
public final class SPBeanUtils {

	private SPBeanUtils() {
	}

	/** Puts the service's user into the session context as the logged user. */
	public static void setupContext(ServiceContext ctx) {
		JapeSessionContext.putProperty("usuario_logado", ctx.getAutentication().getUserID());
	}

	/** Marks the transaction rollback-only and rethrows the error as an MGEModelException. */
	public static void throwExceptionRollingBack(Throwable e, SessionContext context) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
