/*
 * A remote EJB that returns a Saldo for a codBanco and a dtSaldo Timestamp. It extends EJBObject
 * directly rather than MGEModelModule.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.mgefin.model.utils.Saldo;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;

import javax.ejb.EJBObject;

public interface SaldosFacade extends EJBObject {

	/**
	 * Declares plain Exception, so callers must handle any checked failure.
	 */
	public abstract Saldo getSaldo(final BigDecimal codBanco, final Timestamp dtSaldo) throws Exception, RemoteException;

}
