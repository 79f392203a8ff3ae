/*
 * Home interface that clients look up under COMP_NAME or JNDI_NAME and call create() on for
 * AutorizacaoPagamentosSP references.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AutorizacaoPagamentosSPHome extends EJBHome {
    /**
     * Relative to the caller's own java:comp/env naming environment.
     */
    public static final String COMP_NAME = "java:comp/env/ejb/AutorizacaoPagamentosSP";
    public static final String JNDI_NAME = "mge/financeiro/ejb/session/AutorizacaoPagamentosSP";

    public AutorizacaoPagamentosSP create() throws CreateException, RemoteException;
}
