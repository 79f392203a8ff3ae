/*
 * A remote EJB with one executeQuery method, which takes a raw partitions Map plus a BigDecimal
 * analiticoInt and returns a raw Map.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBObject;

public interface RelFluxoCxSinCuboExecutor extends EJBObject {
    
    public Map executeQuery(Map partitionsMap, BigDecimal analiticoInt) throws MGEModelException, RemoteException;

}
