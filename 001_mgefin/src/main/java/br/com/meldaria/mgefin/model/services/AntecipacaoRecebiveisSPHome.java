/*
 * Home interface through which clients obtain the AntecipacaoRecebiveisSP remote bean by calling
 * create(). The constants hold its global and component-local JNDI lookup names.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AntecipacaoRecebiveisSPHome extends EJBHome {

    static final String JNDI_NAME = "mge/financeiro/ejb/session/AntecipacaoRecebiveisSP";
    static final String COMP_NAME = "java:comp/env/ejb/AntecipacaoRecebiveisSP";

    AntecipacaoRecebiveisSP create() throws CreateException, RemoteException;
}
