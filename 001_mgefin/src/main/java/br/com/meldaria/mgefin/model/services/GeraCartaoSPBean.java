/*
 * Provides service operations over credit card records: issue a new holder card, add an additional
 * card tied to a holder, group pending cards into an embossing batch, and export a batch as text
 * lines. Each public operation opens a JapeSession, reads its inputs from the request's "params"
 * element when it needs any, and closes the session in finally. Any exception goes to
 * SPBeanUtils.throwExceptionRollingBack with the stored SessionContext. The batch key NULEB that
 * gerarLoteEmbossamento writes onto cards is the key gerarArquivoLoteEmbossamento later selects
 * them by, so a batch must be built before it can be exported.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.helper.GeraCartaoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

/**
 * Needed for the raw Iterator used in gerarCartaoAdicional.
 */
@SuppressWarnings("rawtypes")
public class GeraCartaoSPBean implements SessionBean {
    /**
     * Kept only so each operation's catch block can hand it to the rollback helper; filled by
     * setSessionContext.
     */
    private SessionContext sessionContext;

    /**
     * These formats are the templates for all calls, and gerarLinha formats with its own copies.
     * It writes the expiry as month then four-digit year in the readable field, and as two-digit
     * year then month inside the two encoded fields.
     */
    private static final SimpleDateFormat FORMAT_MES_ANO = new SimpleDateFormat("MM/yyyy");
    private static final SimpleDateFormat FORMAT_ANO_MES = new SimpleDateFormat("yyMM");

    /**
     * Selects every card whose NULEB equals the requested batch and writes one gerarLinha line per
     * card into a temp file. It then reads the file back into memory, stores it as a session file
     * and returns its session key in the CHAVEARQUIVO attribute. For an empty batch no file is
     * made and no attribute is set, so callers must handle its absence.
     */
    public void gerarArquivoLoteEmbossamento(ServiceContext ctx) throws Exception {
        BufferedWriter bufWriteArquivo = null;
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal nuLeb = XMLUtils.getRequiredContentChildAsBigDecimal(params, "nuLeb");

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finderCartao = new FinderWrapper("CartaoCredito", "this.NULEB = ?", new Object[]{nuLeb});
            Collection<DynamicVO> cartoesLote = dwfFacade.findByDynamicFinderAsVO(finderCartao);

            if (!cartoesLote.isEmpty()) {

                // The file lives in the current service context's temp folder; deleteOnExit
                // removes it only when the JVM stops.
                File arquivo = File.createTempFile("loteEmbossamento", ".txt", ServiceContext.getCurrent().getTempFolder());
                arquivo.deleteOnExit();
                bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));

                int linha = 0;

                for (DynamicVO cartao : cartoesLote) {
                    // Incremented before use, so the first card gets sequence 1; numbering follows
                    // the finder's iteration order.
                    linha++;

                    bufWriteArquivo.write(gerarLinha(cartao, linha));
                }

                // Flushing is required before length() and the read below, or the buffered tail
                // would be missing from the bytes; the writer itself is closed only in finally.
                bufWriteArquivo.flush();

                // The file is attached to the session returned by MGESession.getSessaoPai, not to
                // the request's own session.
                HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());

                byte[] arquivoBytes = new byte[(int) arquivo.length()];
                FileInputStream fileInputStream = new FileInputStream(arquivo);
                fileInputStream.read(arquivoBytes);
                fileInputStream.close();
                // The key is derived from the batch number, for example nuLeb 42 gives "lote42",
                // so exporting the same batch again replaces the earlier file under that key.
                String chaveSessaoArquivo = "lote" + nuLeb;
                session.setAttribute(chaveSessaoArquivo, SessionFile.createSessionFile(chaveSessaoArquivo, "text/plain", arquivoBytes));
                ctx.getBodyElement().setAttribute("CHAVEARQUIVO", chaveSessaoArquivo);
            }
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            if (bufWriteArquivo != null) bufWriteArquivo.close();
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds one CRLF-terminated, comma-separated record. It holds the sequence number passed
     * through StringUtils.stringZero with width 5, the grouped card number, the upper-cased name
     * and the expiry as MM/yyyy. Two encoded fields follow: "B", the number, "^", the name padded
     * to 27, "^", the yyMM expiry and fixed digits; then the number, "=", yyMM and fixed digits.
     * For an expiry in March 2027 the readable field is "03/2027" and both encoded fields carry
     * "2703". If NOMENOCARTAO comes back null, toUpperCase throws and the whole export goes to the
     * rollback helper.
     */
    private String gerarLinha(DynamicVO cartao, int linha) {
        String nomeCartao = cartao.asString("NOMENOCARTAO").toUpperCase();
        String nroCartao = cartao.asString("NROCARTAO");
        Date dtVencimento = cartao.asTimestamp("DTVENCIMENTO");
        // SimpleDateFormat keeps mutable parsing state, so formatting with the shared static
        // instances from concurrent calls could corrupt output; each call therefore works on
        // clones.
        SimpleDateFormat formatMesAno = (SimpleDateFormat) FORMAT_MES_ANO.clone();
        SimpleDateFormat formatAnoMes = (SimpleDateFormat) FORMAT_ANO_MES.clone();
        StringBuffer sb = new StringBuffer();
        sb.append(StringUtils.stringZero(linha, 5));
        sb.append(",");
        sb.append(getNroCartaoFormatado(nroCartao));
        sb.append(",");
        sb.append(nomeCartao);
        sb.append(",");
        sb.append(formatMesAno.format(dtVencimento));
        sb.append(",");
        sb.append("B");
        sb.append(nroCartao);
        sb.append("^");
        sb.append(StringUtils.padr(nomeCartao, 27, " "));
        sb.append("^");
        sb.append(formatAnoMes.format(dtVencimento));
        sb.append("5010000000000000000000");
        sb.append(",");
        sb.append(nroCartao);
        sb.append("=");
        sb.append(formatAnoMes.format(dtVencimento));
        sb.append("501000000000");
        sb.append("\r\n");

        return sb.toString();
    }

    /**
     * Splits the first 19 characters into groups of 5, 5, 4, 4 and 1. For "1234567890123456789"
     * this gives "12345 67890 1234 5678 9". Characters past the 19th are dropped, and a null or
     * shorter number yields an empty field rather than an exception.
     */
    private String getNroCartaoFormatado(String nroCartao) {
        return nroCartao != null && nroCartao.length() >= 19 ? String.format("%s %s %s %s %s", nroCartao.substring(0, 5), nroCartao.substring(5, 10), nroCartao.substring(10, 14), nroCartao.substring(14, 18), nroCartao.substring(18, 19)) : "";
    }

    /**
     * Collects every card with STATUS 'S', no embossing date and no batch, and fails with
     * FIN_E00009 when there are none. Otherwise it creates one LoteEmbossamento row recording the
     * user and card count. Each selected card is then marked 'B' and linked to the new batch, and
     * NULEB and QTDCARTOES are returned as body attributes. Marked cards no longer match the
     * filter, so a second call does not pick them up again.
     */
    public void gerarLoteEmbossamento(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Collection<PersistentLocalEntity> cartoesLote = dwfFacade.findByDynamicFilter("CartaoCredito", "this.STATUS = 'S' AND this.DTEMBOSSAMENTO IS NULL AND this.NULEB IS NULL");

            if (cartoesLote.isEmpty()) {
                // The thrown exception lands in this method's own catch, so it is reported through
                // the rollback helper like any other failure.
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00009", new IllegalArgumentException("Nenhum cartão encontrado para geração do lote."));
            }

            // One timestamp is shared so the batch's DHGERACAO and every card's DTEMBOSSAMENTO are
            // identical.
            Timestamp now = TimeUtils.getNow();
            DynamicVO loteEntity = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LoteEmbossamento");
            loteEntity.setProperty("DHGERACAO", now);
            loteEntity.setProperty("CODUSU", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
            loteEntity.setProperty("QTDCARTOES", BigDecimal.valueOf(cartoesLote.size()));
            loteEntity = (DynamicVO) dwfFacade.createEntity("LoteEmbossamento", loteEntity).getValueObject();
            // The batch number is read from the value object returned by createEntity, so cards
            // are linked only after the batch row exists.
            BigDecimal nuLeb = loteEntity.asBigDecimal("NULEB");

            for (PersistentLocalEntity cartaoEntity : cartoesLote) {
                DynamicVO cartaoVO = (DynamicVO) cartaoEntity.getValueObject();
                cartaoVO.setProperty("DTEMBOSSAMENTO", now);
                cartaoVO.setProperty("STATUS", "B");
                cartaoVO.setProperty("NULEB", nuLeb);
                cartaoEntity.setValueObject(cartaoVO);
            }

            ctx.getBodyElement().setAttribute("NULEB", String.valueOf(nuLeb));
            ctx.getBodyElement().setAttribute("QTDCARTOES", String.valueOf(cartoesLote.size()));
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Creates an additional card for a partner and CPF pair, bound to the holder card
     * nuCcrTitular. Only the first non-cancelled card found for that pair is inspected. Status R
     * or P gives FIN_E00011, which asks for cancellation, and any other status gives FIN_E00010. A
     * holder card with status 'C' is rejected with FIN_E00012. Unlike gerarNovoCartao, this sets
     * no STATUS and does not call the GeraCartaoHelper calculations before creating the card.
     */
    public void gerarCartaoAdicional(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codParceiro = XMLUtils.getRequiredContentChildAsBigDecimal(params, "codParceiro");
            String nomeNoCartao = XMLUtils.getRequiredContentChildAsString(params, "nomeNoCartao");
            String cpf = XMLUtils.getRequiredContentChildAsString(params, "cpf");
            BigDecimal nuCcrTitular = XMLUtils.getRequiredContentChildAsBigDecimal(params, "nuCcrTitular");

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            FinderWrapper finderCartao = new FinderWrapper("CartaoCredito", "this.CODPARC = ? AND this.CGC_CPF = ? AND this.STATUS <> 'C'", new Object[]{codParceiro, cpf});
            Collection<DynamicVO> cartoesAtivos = dwfFacade.findByDynamicFinderAsVO(finderCartao);

            if (!cartoesAtivos.isEmpty()) {
                Iterator iterator = cartoesAtivos.iterator();
                if (iterator.hasNext()) {
                    DynamicVO vo = (DynamicVO) iterator.next();
                    if (!"R".equals(vo.asString("STATUS")) && !"P".equals(vo.asString("STATUS"))) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00010", new Exception("Já existe um cartão adicional cadastrado para esse Cliente"));
                    } else {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00011", new Exception("Já existe um cartão adicional cadastrado para esse Cliente, para gerar um novo cartão adicional é necessário que o cartão atual esteja com o status Cancelado."));
                    }
                }
            }

            DynamicVO cartaoTitularVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CartaoCredito", nuCcrTitular);

            if ("C".equals(cartaoTitularVO.asString("STATUS"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00012", new Exception("Para gerar um cartão adicional é necessário que o cartão titular esteja ativo."));
            }

            Timestamp now = new Timestamp(System.currentTimeMillis());
            DynamicVO cartaoCreditoNovo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CartaoCredito");
            cartaoCreditoNovo.setProperty("DTCADASTRO", now);
            cartaoCreditoNovo.setProperty("DHALTER", now);
            cartaoCreditoNovo.setProperty("CODUSU", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
            cartaoCreditoNovo.setProperty("NOMENOCARTAO", nomeNoCartao);
            cartaoCreditoNovo.setProperty("CODPARC", codParceiro);
            cartaoCreditoNovo.setProperty("CGC_CPF", cpf);
            cartaoCreditoNovo.setProperty("NUCCRTITULAR", nuCcrTitular);

            PersistentLocalEntity cartaoEntity = dwfFacade.createEntity("CartaoCredito", cartaoCreditoNovo);
            cartaoCreditoNovo = (DynamicVO) cartaoEntity.getValueObject();
            cartaoEntity.setValueObject(cartaoCreditoNovo);

        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Issues a replacement holder card for a partner in three steps. First each of the partner's
     * non-cancelled cards without NUCCRTITULAR, that is each current holder card, is set to 'C'.
     * Next a new card with STATUS 'S' is created. Finally every additional card of the partner is
     * repointed to the new card's NUCCR. The cancelling runs before the new card exists, so the
     * new card cannot be caught by it.
     */
    public void gerarNovoCartao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codParceiro = XMLUtils.getRequiredContentChildAsBigDecimal(params, "codParceiro");
            String nomeNoCartao = XMLUtils.getRequiredContentChildAsString(params, "nomeNoCartao");

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            FinderWrapper finderCartao = new FinderWrapper("CartaoCredito", "this.CODPARC = ? AND this.STATUS <> 'C'", new Object[]{codParceiro});
            Collection<PersistentLocalEntity> cartoesAtivos = dwfFacade.findByDynamicFinder(finderCartao);

            if (!cartoesAtivos.isEmpty()) {
                for (PersistentLocalEntity entityCartao : cartoesAtivos) {
                    DynamicVO cartaoVO = (DynamicVO) entityCartao.getValueObject();

                    // Additional cards keep their status here; only holder cards are cancelled.
                    if (cartaoVO.getProperty("NUCCRTITULAR") == null) {
                        cartaoVO.setProperty("STATUS", "C");
                        entityCartao.setValueObject(cartaoVO);
                    }
                }
            }

            Timestamp now = new Timestamp(System.currentTimeMillis());
            DynamicVO cartaoCreditoNovo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CartaoCredito");
            cartaoCreditoNovo.setProperty("STATUS", "S");
            cartaoCreditoNovo.setProperty("DTCADASTRO", now);
            cartaoCreditoNovo.setProperty("DHALTER", now);
            cartaoCreditoNovo.setProperty("CODUSU", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
            cartaoCreditoNovo.setProperty("NOMENOCARTAO", nomeNoCartao);
            cartaoCreditoNovo.setProperty("CODPARC", codParceiro);
            // Both helper calls receive the value object before createEntity, so whatever they set
            // is stored with the insert.
            GeraCartaoHelper.calculaVencimentoCartao(cartaoCreditoNovo);
            GeraCartaoHelper.calculaNumeroCartao(cartaoCreditoNovo);

            PersistentLocalEntity cartaoEntity = dwfFacade.createEntity("CartaoCredito", cartaoCreditoNovo);
            // Reading the value object back after creation is what makes the new NUCCR available
            // when the additional cards are relinked below.
            cartaoCreditoNovo = (DynamicVO) cartaoEntity.getValueObject();
            cartaoEntity.setValueObject(cartaoCreditoNovo);

            // vincula os cartões adicionais do parceiro ao novo cartão titular

            Collection<PersistentLocalEntity> cartoesAdicionais = dwfFacade.findByDynamicFinder(
                    new FinderWrapper("CartaoCredito", "this.CODPARC = ? AND this.NUCCRTITULAR IS NOT NULL ", new Object[]{codParceiro})
            );

            // The relink query has no STATUS condition, so cancelled additional cards are
            // repointed to the new holder as well.
            if (!cartoesAdicionais.isEmpty()) {
                for (PersistentLocalEntity entityCartao : cartoesAdicionais) {
                    DynamicVO cartaoVO = (DynamicVO) entityCartao.getValueObject();
                    cartaoVO.setProperty("NUCCRTITULAR", cartaoCreditoNovo.asBigDecimal("NUCCR"));
                    entityCartao.setValueObject(cartaoVO);
                }
            }

        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            JapeSession.close(hnd);
        }
    }

    @Override
    public void ejbActivate() throws EJBException, RemoteException {
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
    }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        // Retained for the rollback helper; the lifecycle callbacks above store no other state.
        this.sessionContext = ctx;
    }


}
