/*
 * Forwards data-unit CRUD callbacks to a MovimentacaoFinanceiraCrudListener: the four overridden
 * hooks (find, result, insert, update) each pass their argument unchanged to one delegate, and any
 * exception the delegate throws reaches the caller.
 */
package br.com.meldaria.mgefin.model.listeners.dataunit;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.listeners.MovimentacaoFinanceiraCrudListener;
import br.com.meldaria.modelcore.dataunit.listener.IDataUnitCrudListener;

import java.util.Collection;

public class MovimentacaoFinanceiraDataUnitCrudListener implements IDataUnitCrudListener {


    /**
     * Created eagerly, one per adapter; all four callbacks share it, so any state it keeps spans
     * calls on this object.
     */
    private MovimentacaoFinanceiraCrudListener movimentacaoFinanceiraCrudListener = new MovimentacaoFinanceiraCrudListener();

    @Override
    public void beforeFind(FinderWrapper finderWrapper) throws Exception {
        movimentacaoFinanceiraCrudListener.beforeFind(finderWrapper);
    }

    @Override
    public void afterResult(Collection collection) throws Exception {
        movimentacaoFinanceiraCrudListener.afterResult(collection);
    }

    @Override
    public void beforeInsert(DynamicVO dynamicVO) throws Exception {
        movimentacaoFinanceiraCrudListener.beforeInsert(dynamicVO);
    }

    @Override
    public void beforeUpdate(DynamicVO dynamicVO) throws Exception {
        movimentacaoFinanceiraCrudListener.beforeUpdate(dynamicVO);
    }

}
