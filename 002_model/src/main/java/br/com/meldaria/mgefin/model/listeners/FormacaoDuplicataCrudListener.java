/*
 * Reorders the duplicates returned by a search, using a comma-separated list of columns taken from
 * the session property ORDER_BY. When the property is unset, the result keeps its order.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FormacaoDuplicataCrudListener extends CRUDServiceListenerAdapter {
  /**
   * Ordenação das duplicatas. Recebe uma string com o nome das colunas, separadas por vírgula.
   */
  private static final String ORDER_BY = "br.com.meldaria.mgefin.duplicata.orderBy";

  @Override
  public void afterResult(Collection result) throws Exception {
    String orderBy = JapeSession.getPropertyAsString(ORDER_BY);
    if (orderBy == null) {
      return;
    }

    final String[] camposOrdenacao = orderBy.split(",");
    Comparator<DynamicVO> comparator = new Comparator<DynamicVO>() {
      @Override
      public int compare(DynamicVO o1, DynamicVO o2) {
        int result = 0;
        // Columns are compared in the listed order, and the next column is used only while all
        // earlier ones are tied. For example, "A, B" sorts by A and then by B. A null value sorts
        // after any non-null value, and two nulls count as a tie.
        for (int i = 0; i < camposOrdenacao.length && result == 0; i++) {
          final String campo = camposOrdenacao[i].trim();
          Comparable value1 = (Comparable) o1.getProperty(campo);
          Comparable value2 = (Comparable) o2.getProperty(campo);
          if (value1 != null && value2 != null) {
            result = value1.compareTo(value2);
          } else if (value2 != null) {
            result = 1;
          } else if (value1 != null) {
            result = -1;
          }
        }
        return result;
      }
    };
    // The cast requires the result to be a List. Values of each column must be mutually
    // Comparable.
    Collections.sort((List<DynamicVO>) result, comparator);
  }
}
