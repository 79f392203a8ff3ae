/*
 * Guards the CartaoCredito entity. On insert, it fills CGC_CPF from the partner when blank. It
 * then refuses a second card for the same partner and document unless every existing one has
 * STATUS 'C'. After that it sets the initial status, registration time, computed fields and masked
 * number. On update, it keeps the status flow S → B → A → R/P, as the error messages describe.
 * Name and partner may change only while the new status is S. Statuses outside these rules, such
 * as C, may be set from any state.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
        if (StringUtils.isEmpty(cgcCpf)) {
            // The partner is read by CODPARC only when the card itself carries no document.
            DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", cartaoVO.asBigDecimal("CODPARC"));
            cgcCpf = parceiroVO.asString("CGC_CPF");
        }
        
        // The duplicate search uses the resolved document, so a card inserted without CGC_CPF is
        // compared by the partner's document.
        FinderWrapper finder = new FinderWrapper("CartaoCredito", "this.CODPARC = ? AND this.CGC_CPF = ? AND this.STATUS <> 'C'", new Object[] { cartaoVO.asBigDecimal("CODPARC"), cgcCpf });
        Collection cartoes = dwfFacade.findByDynamicFinder(finder);
        
        if (!cartoes.isEmpty()) {
            DynamicVO outroCartaoVO = (DynamicVO) (((PersistentLocalEntity) cartoes.iterator().next()).getValueObject());
            // Only the first matching card's number appears in the message, even when several
            // match.
            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00017", new Exception(String.format("Já existe um cartão cadastrado para esse Cliente com status diferente de Cancelado.\nVocê deve cancelar o cartão anterior para continuar com essa operação.\nCartão: %s", new Object[] { outroCartaoVO.asString("NROCARTAO") })));
        }
        
        // STATUS is forced to "S" whatever the caller sent, which is the only way a card enters S.
        cartaoVO.setProperty("STATUS", "S");
        cartaoVO.setProperty("DTCADASTRO", new Timestamp(new Date().getTime()));
        cartaoVO.setProperty("CGC_CPF", cgcCpf);
        
        GeraCartaoHelper.calculaVencimentoCartao(cartaoVO);
        GeraCartaoHelper.calculaNumeroCartao(cartaoVO);
        
        // NROCARTAO is read only after the helper calls, so the mask reflects whatever number they
        // left on the VO.
        cartaoVO.setProperty("NROCARTAOMASC", StringUtils.formataCartao(cartaoVO.asString("NROCARTAO")));
    }
    
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO cartaoVO = (DynamicVO) event.getVo();
        DynamicVO cartaoCreditoAntigoVO = (DynamicVO) event.getOldVO();
        
        ModifingFields modifingFields = event.getModifingFields();
        
        // This runs even when STATUS is not being modified; it blocks any move into S from another
        // status.
        if ("S".equals(cartaoVO.asString("STATUS")) && !("S".equals(cartaoCreditoAntigoVO.asString("STATUS")))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00018", new Exception("Não é permitido voltar o cartão para embossamento."));
        }
        
        // The new status is checked, so renaming in the same update that moves S to B is rejected.
        if (modifingFields.isModifing("NOMENOCARTAO") && !("S".equals(cartaoVO.asString("STATUS")))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00019", new Exception("Não é permito alterar o nome no cartão nesse status do cartão."));
        }
        
        if (modifingFields.isModifing("CODPARC") && !("S".equals(cartaoVO.asString("STATUS")))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00020", new Exception("Não é permito alterar o parceiro nesse status do cartão."));
        }
        
        // The remaining rules apply only when the update actually changes STATUS.
        if (!(modifingFields.isModifing("STATUS"))) {
            return;
        }
        
        if (("B".equals(cartaoVO.asString("STATUS"))) && !("S".equals(cartaoCreditoAntigoVO.asString("STATUS")))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00021", new Exception("Para mudar status para Bloqueado, o cartão deve antes estar em embossamento."));
        }
        
        // Reached only when the move into B starts from S: the new VO must then already carry a
        // NULEB, otherwise the move is refused.
        if ((cartaoVO.asBigDecimal("NULEB") == null) && ("B".equals(cartaoVO.asString("STATUS"))) && ("S".equals(cartaoCreditoAntigoVO.asString("STATUS")))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00022", new Exception("Para mudar status para Bloqueado, deve antes ser gerado o embossamento."));
        }
        
        // A comes only from B, while R and P below come only from A.
        if (("A".equals(cartaoVO.asString("STATUS"))) && !("B".equals(cartaoCreditoAntigoVO.asString("STATUS")))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00023", new Exception("Para mudar status para Ativo, o cartão deve antes estar bloqueado."));
        }
        
        if (("R".equals(cartaoVO.asString("STATUS"))) && !("A".equals(cartaoCreditoAntigoVO.asString("STATUS")))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00024", new Exception("Para mudar status para Roubado, o cartão deve antes estar ativo."));
        }
        
        if (("P".equals(cartaoVO.asString("STATUS"))) && !("A".equals(cartaoCreditoAntigoVO.asString("STATUS")))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00025", new Exception("Para mudar status para Perda, o cartão deve antes estar ativo."));
        }
    }
}
