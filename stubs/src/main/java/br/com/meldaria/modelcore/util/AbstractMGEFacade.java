package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import javax.ejb.SessionContext;

/**
 * Stands in for the business core's base of the module facades: the caller's authentication, the
 * entity facade and the session context, and a rollback on error.
 */
public abstract class AbstractMGEFacade {

	protected EntityFacade dwfEntityFacade;
	protected AuthenticationInfo authInfo;
	protected SessionContext ctx;

	protected void initialize(AuthenticationInfo authInfo) {
		this.authInfo = authInfo;
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	}

	/** Marks the transaction rollback-only and rethrows the error as an MGEModelException. */
	protected void throwMGEModelExceptionRollingBack(Exception e) throws MGEModelException {
		ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/** Puts the caller's user into the session context as the logged user. */
	protected void setupContext() {
		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
	}
}
