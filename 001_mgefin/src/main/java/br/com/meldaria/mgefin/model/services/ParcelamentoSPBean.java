/*
 * Runs a parcelamento of the financial titles described by the request's <parcel> element and
 * writes the resulting titles into the response. It builds DadosParcelamento from the XML and
 * saves it, and the boolean returned by save picks one of two paths. One path checks, splits and
 * confirms the titles. The other loads the original titles, validates them, and returns both the
 * originals and the installments. Everything runs inside a JapeSession carrying a property that
 * flags the parcelamento, and any failure marks the container transaction rollback-only.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.financeiro.util.DadosParcelamento;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.ParcelamentoRenegociacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * A classe de implementacao do bean deve sempre declarar implements SessionBean
 */
public class ParcelamentoSPBean implements SessionBean
{
  /**
   * Stored by setSessionContext and read only by throwExceptionRollingBack.
   */
  private SessionContext context;

  public void ejbActivate()  throws EJBException, RemoteException { }


  public void ejbCreate() throws CreateException { }


  public void ejbPassivate()  throws EJBException, RemoteException { }


  public void ejbRemove() throws EJBException, RemoteException { }


  public void parcelar(ServiceContext ctx) throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbcWrapper = null;

    try {
      hnd = JapeSession.open();
      EntityFacade centralFacade = EntityFacadeFactory.getDWFFacade();
      jdbcWrapper = centralFacade.getJdbcWrapper();

      hnd.setFindersMaxRows(-1);
      // The property is set before any helper runs, so every helper call below sees it.
      JapeSession.putProperty("mov.financeiro.parcelamento", Boolean.TRUE);

      Element parcel = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parcel");

      DadosParcelamento dadosParcelamento = ParcelamentoRenegociacaoHelper.montaDadosParcelamento(parcel);
      dadosParcelamento.setManterNunota(true);
      // The result of save selects the branch. True verifies, splits and confirms the titles.
      // False splits the original titles and skips the confirm step.
      boolean parcelamentoCrm = dadosParcelamento.save();
      if(parcelamentoCrm == true) {
          ParcelamentoRenegociacaoHelper.verificaTitulo(jdbcWrapper, dadosParcelamento);
          Collection titulosParcelados = ParcelamentoRenegociacaoHelper.parcelar(dadosParcelamento);
          ParcelamentoRenegociacaoHelper.confirmarParcelamentoTitulo(dadosParcelamento,titulosParcelados);
          // Only the installments are returned on this path; the originals are not listed.
          ctx.getBodyElement().addContent(ParcelamentoRenegociacaoHelper.buildXMLTitulosParcelados(titulosParcelados));
      }else{
          // Loads the Financeiro rows whose NUFIN is among the request's titles, ordered by
          // RECDESP descending and then by DTVENC ascending.
          FinderWrapper find = new FinderWrapper("Financeiro", null, "$IN{this.NUFIN}IN$ inCollection[0]", new Object[] { dadosParcelamento.getTitulos() });
          find.setOrderBy("Financeiro.RECDESP desc,Financeiro.DTVENC");
          Collection titulosOriginais = centralFacade.findByDynamicFinderAsVO(find);

          // All three validations run before parcelar, so a rejected title stops the request
          // before any installments are built.
          ParcelamentoRenegociacaoHelper.validaComissao(jdbcWrapper, titulosOriginais);
          FinanceiroUtils.validaReceitaDespesasOrig(titulosOriginais);
          ParcelamentoRenegociacaoHelper.validaTitulosOutrosImpostos(jdbcWrapper, titulosOriginais);
          Collection titulosParcelados = ParcelamentoRenegociacaoHelper.parcelar(dadosParcelamento, titulosOriginais);

          // The originals are appended before the installments, so the response lists them in that
          // order.
          ctx.getBodyElement().addContent(ParcelamentoRenegociacaoHelper.buildXMLTitulosOriginais(titulosOriginais));
          ctx.getBodyElement().addContent(ParcelamentoRenegociacaoHelper.buildXMLTitulosParcelados(titulosParcelados));
      }

    } catch (Exception e) {
      // Marks the transaction rollback-only, so whatever save or the helpers wrote is undone.
      throwExceptionRollingBack(e);
    } finally {
      JdbcWrapper.closeSession(jdbcWrapper);
      JapeSessionContext.clear();
      JapeSession.close(hnd);
    }
  }

  public void setSessionContext(SessionContext ctx)  throws EJBException, RemoteException {
    context = ctx;
  }

  private void throwExceptionRollingBack(Throwable throwable) throws MGEModelException
  {
      // The rollback mark is placed before the exception is passed to throwMe.
      context.setRollbackOnly();
      MGEModelException.throwMe(throwable);
  }
}
