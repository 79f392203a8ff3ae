/*
 * Fills derived columns of credit cards on the CRUD service. Each result row and each inserted or
 * updated card gets TITULAR "S" when it has no holder card (NUCCRTITULAR null) and "N" otherwise.
 * Before insert, the masked card number is built from NROCARTAO.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.StringUtils;

import java.util.Collection;

public class CartaoCreditoCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void afterResult(Collection result) throws Exception {
		for (Object line : result) {
			DynamicVO vo = (DynamicVO) line;
			vo.setProperty("TITULAR", vo.asBigDecimal("NUCCRTITULAR") == null ? "S" : "N");
		}
	}

	@Override
	public void beforeInsert(DynamicVO vo) throws Exception {
		vo.setProperty( "NROCARTAOMASC", StringUtils.formataCartao( vo.asString( "NROCARTAO" )));
		super.beforeInsert(vo);
	}

	@Override
	public void afterUpdate(DynamicVO vo) throws Exception {
		vo.setProperty("TITULAR", vo.asBigDecimal("NUCCRTITULAR") == null ? "S" : "N");
		super.afterUpdate(vo);
	}

	@Override
	public void afterInsert(DynamicVO vo) throws Exception {
		vo.setProperty("TITULAR", vo.asBigDecimal("NUCCRTITULAR") == null ? "S" : "N");
		super.afterInsert(vo);
	}

}
