package br.com.meldaria.modelcore.util;

import javax.ejb.EJBObject;

/**
 * Stands in for the business core's remote module view, which the module facades extend.
 */
public interface MGEModelModule extends EJBObject {
}
