/*
 * Enforces credit-card rules at persistence time. On insert, it takes the CPF/CNPJ from the card
 * or else from the partner, rejects a second non-cancelled card for the same partner and document,
 * and fills status, registration date, expiry, number and masked number. On update, it limits
 * edits by status and only allows the status path S, then B, then A, then R or P.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.helper.GeraCartaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

public class CartaoCreditoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cartaoVO = (DynamicVO) event.getVo();

		String cgcCpf = cartaoVO.asString("CGC_CPF");
		// A blank document falls back to the partner's CGC_CPF, read by CODPARC.
		if (StringUtils.isEmpty(cgcCpf)) {
			DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					cartaoVO.asBigDecimal("CODPARC"));
			cgcCpf = parceiroVO.asString("CGC_CPF");
		}

		// Any card of this partner with the same document and a status other than 'C' blocks the
		// insert; the message names the first card found.
		FinderWrapper finder = new FinderWrapper("CartaoCredito",
				"this.CODPARC = ? AND this.CGC_CPF = ? AND this.STATUS <> 'C'",
				new Object[] { cartaoVO.asBigDecimal("CODPARC"), cgcCpf });
		Collection cartoes = dwfFacade.findByDynamicFinder(finder);
		if (!cartoes.isEmpty()) {
			DynamicVO outroCartaoVO = (DynamicVO) ((PersistentLocalEntity) cartoes.iterator().next()).getValueObject();
			throw new Exception(String.format(
					"Já existe um cartão cadastrado para esse Cliente com status diferente de Cancelado.\nVocê deve cancelar o cartão anterior para continuar com essa operação.\nCartão: %s",
					outroCartaoVO.asString("NROCARTAO")));
		}

		// Every new card starts in status "S", the embossing stage.
		cartaoVO.setProperty("STATUS", "S");
		cartaoVO.setProperty("DTCADASTRO", new Timestamp(new Date().getTime()));
		cartaoVO.setProperty("CGC_CPF", cgcCpf);

		// Expiry is calculated first, then the number; the mask must come last because it reads
		// the NROCARTAO just generated.
		GeraCartaoHelper.calculaVencimentoCartao(cartaoVO);
		GeraCartaoHelper.calculaNumeroCartao(cartaoVO);
		cartaoVO.setProperty("NROCARTAOMASC",
				  StringUtils.formataCartao(cartaoVO.asString("NROCARTAO")));
	}
	
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO cartaoVO = (DynamicVO) event.getVo();
		DynamicVO cartaoCreditoAntigoVO = (DynamicVO) event.getOldVO();
		ModifingFields modifingFields = event.getModifingFields();
		
		// Checked even when STATUS is not being edited: a card already past "S" can never go back
		// to it.
		if ( ("S".equals(cartaoVO.asString("STATUS")) ) && ( !"S".equals(cartaoCreditoAntigoVO.asString("STATUS")) )) {
			throw new Exception("Não é permitido voltar o cartão para embossamento.");
		}
		// Name and partner can change only while the card is still in "S".
		if (modifingFields.isModifing("NOMENOCARTAO") && !"S".equals(cartaoVO.asString("STATUS"))) {
			throw new Exception("Não é permito alterar o nome no cartão nesse status do cartão.");
		}
		if (modifingFields.isModifing("CODPARC") && !"S".equals(cartaoVO.asString("STATUS"))) {
			throw new Exception("Não é permito alterar o parceiro nesse status do cartão.");
		}
		// Only status changes need the transition checks below.
		if (!modifingFields.isModifing("STATUS")) {
			return;
		}
		// Trace: S to B requires NULEB; B to A; A to R or P. For example, old B with new R is
		// rejected, and old A with new R passes.
		if ( ("B".equals(cartaoVO.asString("STATUS")) ) && ( !"S".equals(cartaoCreditoAntigoVO.asString("STATUS")) )) {
			throw new Exception("Para mudar status para Bloqueado, o cartão deve antes estar em embossamento.");
		}
		if (cartaoVO.asBigDecimal("NULEB") == null && "B".equals(cartaoVO.asString("STATUS")) && "S".equals(cartaoCreditoAntigoVO.asString("STATUS"))) {
			throw new Exception("Para mudar status para Bloqueado, deve antes ser gerado o embossamento.");
		}
		if ("A".equals(cartaoVO.asString("STATUS")) && !"B".equals(cartaoCreditoAntigoVO.asString("STATUS"))) {
			throw new Exception("Para mudar status para Ativo, o cartão deve antes estar bloqueado.");
		}
		if ("R".equals(cartaoVO.asString("STATUS")) && !"A".equals(cartaoCreditoAntigoVO.asString("STATUS"))) {
			throw new Exception("Para mudar status para Roubado, o cartão deve antes estar ativo.");
		}
		if ("P".equals(cartaoVO.asString("STATUS")) && !"A".equals(cartaoCreditoAntigoVO.asString("STATUS"))) {
			throw new Exception("Para mudar status para Perda, o cartão deve antes estar ativo.");
		}
		
	}

}
