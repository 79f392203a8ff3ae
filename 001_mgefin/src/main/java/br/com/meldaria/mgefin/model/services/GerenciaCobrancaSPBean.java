/*
 * Serves a collection-management screen for receivable titles as an EJB session bean. Each public
 * service opens a Jape session, loads the caller's user data into the session context through
 * setupContext, writes its answer into the request's body element, and closes what it opened in
 * finally. aplicarFiltro turns request attributes into a Criteria via montaCriterio and compiles
 * it against the Financeiro DAO. It wraps that in hand-built SQL plus per-user certification
 * rules, then groups the titles by partner into XML. registrarContato records a contact against a
 * set of titles and marks the container transaction for rollback if anything fails.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.Criteria;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.dwfdata.vo.RelacionamentoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.RelacionamentoCobrancaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.financeiro.gercob.FiltroGerenciaCobranca;
import br.com.meldaria.modelcore.financeiro.gercob.RegistroContato;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Apart from the container's SessionContext, every value lives in locals or in the Jape session
 * context that each call fills again.
 */
public class GerenciaCobrancaSPBean
  implements SessionBean
{
  /**
   * Token marking the spot in the query where adicionaCriterioCentralCertificacao puts the
   * per-user certification conditions.
   */
  private static final String CHAVE_WHERE_CERTIFICACAO = "${WHERE_CENTRAL_CERTIFICACAO}";
  /**
   * Set by the container through setSessionContext and used only to mark the transaction for
   * rollback in throwModelExceptionRollingBack.
   */
  private SessionContext sessionContext;

  /**
   * Produces one XML entry per partner with totals and date bounds over the matching titles. The
   * data goes into ctx's body element rather than into the returned collection.
   */
  public Collection aplicarFiltro(ServiceContext ctx)
    throws MGEModelException
  {
    JdbcWrapper jdbc = null;
    Collection result = null;
    JapeSession.SessionHandle hnd = null;
    try {
      // The session must be open before setupContext, because setupContext stores its properties
      // in the session context.
      hnd = JapeSession.open();

      setupContext(ctx);

      AuthenticationInfo authInfo = (AuthenticationInfo)ctx.getAutentication();
      // Without query permission this throws, and the catch below turns the error into a
      // MGEModelException.
      verificaAcesso("br.com.meldaria.fin.con.gerenciaCobranca", MGEAuthorizationManager.SIGLA_CONSULTAR, "Usuário não tem permisão para consultar a gerência de cobrança", authInfo);

      BigDecimal codUsu = authInfo.getUserID();

      Element dadosGerenciaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

      FiltroGerenciaCobranca filtro = new FiltroGerenciaCobranca();
      filtro.setCodParc(XMLUtils.getAttributeAsBigDecimal(dadosGerenciaElem, "codParc"));
      filtro.setExpFiltro(XMLUtils.getAttributeAsString(dadosGerenciaElem, "expFiltro"));
      filtro.setVctoIni(XMLUtils.getAttributeAsTimestamp(dadosGerenciaElem, "vencIni"));
      filtro.setVctoFin(XMLUtils.getAttributeAsTimestamp(dadosGerenciaElem, "vencFinal"));
      Element personalFilter = dadosGerenciaElem.getChild("personalFilter");
      // A personal filter's expression replaces the expFiltro attribute read just above. Its
      // parameters are attached only when the expression is present.
      if (personalFilter != null) {
        String filterExpression = XMLUtils.getContentChildAsString(personalFilter, "expression");
        filtro.setExpFiltro(filterExpression);
        if (filterExpression != null) {
          Collection parameters = ParameterUtils.processParameters(personalFilter.getChild("parameters"));
          filtro.setExpParams(parameters);
        }
      }
      boolean previsaoVencida = XMLUtils.getAttributeAsString(dadosGerenciaElem, "somentePrevVenc").equals("true");
      filtro.setPrevisaoVencida(previsaoVencida);

      boolean jurosMultasCalculados = XMLUtils.getAttributeAsBoolean(dadosGerenciaElem, "jurosMultasCalculados");
      filtro.setJurosMultasCalculados(jurosMultasCalculados);

      // Fixed rules, such as open receivable titles only, come from montaCriterio. Optional bounds
      // are added only for the filter fields that were sent.
      Criteria criteria = montaCriterio(filtro);
      EntityDAO finDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro");

      CriteriaCompiler criteriaCompiler = new CriteriaCompiler(finDAO, criteria.toString());
      criteriaCompiler.compile();
      // Binds the criteria's parameter values in order, so the finder yields a WHERE text with
      // placeholders, the values to bind, and any extra tables the compiled expression refers to.
      FinderWrapper japeFinder = criteriaCompiler.buildFinder(criteria.getParams().toArray(), null);

      StringBuffer sqlBuf = new StringBuffer(512);
      sqlBuf.append(" SELECT ");
      sqlBuf.append("		TGFFIN.CODPARC,");
      sqlBuf.append("		PAR.NOMEPARC,");
      sqlBuf.append("		PAR.TELEFONE,");
      sqlBuf.append("		PAR.CGC_CPF,");
      sqlBuf.append("		PAR.RAZAOSOCIAL,");
      sqlBuf.append("		TGFFIN.NUFIN,");
      sqlBuf.append("		TGFFIN.VLRJURO,");
      sqlBuf.append("		TGFFIN.VLRMULTA,");
      sqlBuf.append("		TGFFIN.VLRDESDOB,");
      // Net total per title: for example, 100 + 2 interest + 3 fine + 5 notary costs gives 110.
      sqlBuf.append("		(TGFFIN.VLRDESDOB + TGFFIN.VLRJURO + TGFFIN.VLRMULTA + TGFFIN.DESPCART) as TOTAL_LIQ,");
      sqlBuf.append("		TGFFIN.DTVENC,");
      // Takes the latest next-call date over every contact linked to this title through TGFREF. It
      // is null when the title has no contact.
      sqlBuf.append("		(SELECT MAX(TEL.DHPROXCHAM) FROM TGFREF COB,TGFTEL TEL WHERE ");
      sqlBuf.append("		COB.NUFIN = TGFFIN.NUFIN AND TEL.NUREL = COB.NUREL) AS PROXIMA_CHAMADA,");
      sqlBuf.append("		TGFFIN.DTBAIXAPREV AS PREV_BAIXA,");
      sqlBuf.append("		TGFFIN.DESPCART ");
      sqlBuf.append("FROM TGFFIN TGFFIN,TGFPAR PAR ");

      // Each entry is appended as a comma, the map value, a space and the map key, so the tables
      // the compiled WHERE relies on appear in FROM.
      Map addTables = japeFinder.getAdditionalTables();
      if (addTables != null) {
        Iterator ite = addTables.entrySet().iterator();
        while (ite.hasNext()) {
          Map.Entry entry = (Map.Entry)ite.next();
          sqlBuf.append(',').append(entry.getValue()).append(' ').append(entry.getKey());
        }
      }

      sqlBuf.append(" WHERE TGFFIN.CODPARC = PAR.CODPARC AND TGFFIN.PROVISAO <> 'S' ");

      // An empty WHERE from the finder is treated as absent, so no empty "AND ()" is produced.
      String criteriaExp = StringUtils.getEmptyAsNull(japeFinder.getWhere());
      if (criteriaExp != null) {
        sqlBuf.append(" AND (").append(criteriaExp).append(')');
      }

      // When titles are distributed per partner, only partners whose collector is the logged user
      // are listed. The user ID is concatenated as a literal, so it adds no bind parameter.
      boolean distribuicaoTitulosParceiro = ((Boolean)MGECoreParameter.getParameter("fin.distribuicao.titulos.parceiro")).booleanValue();
      if (distribuicaoTitulosParceiro) {
        sqlBuf.append(" AND (PAR.CODUSUCOBR = ").append(codUsu).append(") ");
      }

      // Placeholder later replaced by the central certification criteria
      sqlBuf.append("${WHERE_CENTRAL_CERTIFICACAO}");

      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

      // ORDER BY is appended after the placeholder, so the certification conditions are spliced in
      // before it and stay inside the WHERE.
      sqlBuf.append(" ORDER BY PAR.NOMEPARC ");

      NativeSql nativeSql = new NativeSql(jdbc);
      // The finder values must be added before the certification parameters, because the finder's
      // placeholders come earlier in the SQL text than the certification conditions.
      Object[] values = japeFinder.getValues();
      if (values != null) {
        for (int i = 0; i < values.length; i++) {
          nativeSql.addParameter(values[i]);
        }
      }
      adicionaCriterioCentralCertificacao(codUsu, nativeSql, sqlBuf);

      // -1 is passed so that no row limit is requested and every matching title can be read.
      nativeSql.setMaxRows(-1);
      ResultSet rset = nativeSql.executeQuery(sqlBuf.toString());

      result = new ArrayList();
      // Groups rows by CODPARC. Partner columns are copied only from the first row seen for each
      // code, and later rows only add to the totals.
      Map<BigDecimal, Parceiro> parceiros = new HashMap<BigDecimal, Parceiro>();
      while (rset.next()) {
        BigDecimal codParc = rset.getBigDecimal("CODPARC");
        Parceiro parceiro = parceiros.get(codParc);
        if (parceiro == null) {
          parceiro = new Parceiro();
          parceiro.nomeParc = rset.getString("NOMEPARC");
          parceiro.telParc = rset.getString("TELEFONE");
          parceiro.codParc = rset.getBigDecimal("CODPARC");
          parceiro.cnpjCpf = rset.getString("CGC_CPF");
          parceiro.razaoSocial = rset.getString("RAZAOSOCIAL");
          parceiros.put(codParc, parceiro);
        }

        parceiro.nuFins.add(rset.getBigDecimal("NUFIN"));
        // Amounts are summed as doubles and rounded to two places only when written to XML.
        parceiro.totalDesdob += rset.getDouble("VLRDESDOB");
        parceiro.totalJuros += rset.getDouble("VLRJURO");
        parceiro.totalMulta += rset.getDouble("VLRMULTA");
        parceiro.totalLiq += rset.getDouble("TOTAL_LIQ");
        parceiro.totalDespCartorio += rset.getDouble("DESPCART");

        Timestamp dtVenc = rset.getTimestamp("DTVENC");
        Timestamp dtProxCham = rset.getTimestamp("PROXIMA_CHAMADA");
        Timestamp dtBaixaPrev = rset.getTimestamp("PREV_BAIXA");

        // A null date only sticks while every row so far was null. Otherwise nulls are skipped:
        // dates 10/03, null, 05/03 leave menorVcto at 05/03 and maiorVcto at 10/03.
        if ((parceiro.menorVcto == null) || ((dtVenc != null) && (parceiro.menorVcto.after(dtVenc)))) {
          parceiro.menorVcto = dtVenc;
        }
        if ((parceiro.maiorVcto == null) || ((dtVenc != null) && (parceiro.maiorVcto.before(dtVenc)))) {
          parceiro.maiorVcto = dtVenc;
        }
        if ((parceiro.menorProxCham == null) || ((dtProxCham != null) && (parceiro.menorProxCham.after(dtProxCham)))) {
          parceiro.menorProxCham = dtProxCham;
        }
        if ((parceiro.menorPrevBaixa == null) || ((dtBaixaPrev != null) && (parceiro.menorPrevBaixa.after(dtBaixaPrev))))
        {
          parceiro.menorPrevBaixa = dtBaixaPrev;
        }
      }

      // HashMap iteration order is unspecified, so the SQL ordering is lost. Partners are
      // therefore sorted again by name, ignoring case, with a null name treated as empty.
      List<Parceiro> parceiroAsList = new ArrayList<Parceiro>(parceiros.values());
      Collections.sort(parceiroAsList, new Comparator<Parceiro>()
      {
        @Override
        public int compare(Parceiro p1, Parceiro p2) {
          return StringUtils.getNullAsEmpty(p1.nomeParc).compareToIgnoreCase(StringUtils.getNullAsEmpty(p2.nomeParc));
        }
      });
      // Dates are sent as day/month/year text; for example, 5 March becomes 05/03 with the year in
      // four digits.
      SimpleDateFormat dtForm = new SimpleDateFormat("dd/MM/yyyy");
      Element parcsElem = new Element("parceiros");
      Iterator ite = parceiroAsList.iterator();
      while (ite.hasNext()) {
        Parceiro parc = (Parceiro)ite.next();
        Element parcElem = new Element("parceiro");
        Element nuFins = new Element("nuFins");
        Iterator iteNuFin = parc.nuFins.iterator();
        while (iteNuFin.hasNext()) {
          BigDecimal nuFin = (BigDecimal)iteNuFin.next();
          XMLUtils.addContentElement(nuFins, "nuFin", nuFin);
        }
        parcElem.addContent(nuFins);
        parcElem.setAttribute("totalJuros", String.valueOf(BigDecimalUtil.getRounded(parc.totalJuros, 2)));
        parcElem.setAttribute("totalMulta", String.valueOf(BigDecimalUtil.getRounded(parc.totalMulta, 2)));
        parcElem.setAttribute("totalDesdob", String.valueOf(BigDecimalUtil.getRounded(parc.totalDesdob, 2)));
        parcElem.setAttribute("totalDespCartorio", String.valueOf(BigDecimalUtil.getRounded(parc.totalDespCartorio, 2)));
        parcElem.setAttribute("totalLiq", String.valueOf(BigDecimalUtil.getRounded(parc.totalLiq, 2)));
        // The title count is the number of NUFIN values gathered. A title appears once per row, so
        // this equals the number of rows for the partner.
        parcElem.setAttribute("qtdTitulos", String.valueOf(parc.nuFins.size()));

        XMLUtils.addAttributeElement(parcElem, "codParc", parc.codParc);
        XMLUtils.addAttributeElement(parcElem, "nomeParc", parc.nomeParc);
        XMLUtils.addAttributeElement(parcElem, "telParc", parc.telParc);
        XMLUtils.addAttributeElement(parcElem, "razaoSocial", parc.razaoSocial);
        XMLUtils.addAttributeElement(parcElem, "cnpjCpf", parc.cnpjCpf);

        if (parc.menorProxCham != null)
          parcElem.setAttribute("dtProxCham", dtForm.format(parc.menorProxCham));
        else {
          // With no prior contact, a fixed message is sent in place of a date.
          parcElem.setAttribute("dtProxCham", "Sem contato prévio");
        }
        if (parc.maiorVcto != null) {
          parcElem.setAttribute("maxDtVenc", dtForm.format(parc.maiorVcto));
        }
        if (parc.menorVcto != null) {
          parcElem.setAttribute("minDtVenc", dtForm.format(parc.menorVcto));
        }

        parcsElem.addContent(parcElem);
      }

      ctx.getBodyElement().addContent(parcsElem);
    } catch (Exception e) {
      // Any failure, including a denied access, is rethrown as MGEModelException. The finally
      // block still closes the JDBC wrapper and the Jape session.
      MGEModelException.throwMe(e);
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }

    return result;
  }

  /**
   * Writes the financial parameters needed for interest and fine calculation into a 'parametros'
   * element of the response.
   */
  public Collection carregarParametros(ServiceContext ctx) throws MGEModelException
  {
    JdbcWrapper jdbc = null;
    Collection result = null;
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      setupContext(ctx);

      BigDecimal taxaDiariaJuros = (BigDecimal)MGEFinParameter.getParameter("taxa.diaria.juros.atraso");
      BigDecimal taxaMulta = (BigDecimal)MGEFinParameter.getParameter("percentual.multa");
      BigDecimal diasCarencia = (BigDecimal)MGEFinParameter.getParameter("dias.carencia.calculo.juros.multa");
      boolean calculoJuroSimples = ((Boolean)MGEFinParameter.getParameter("calculo.juros.simples")).booleanValue();
      boolean validaDtVenc = ((Boolean)MGECoreParameter.getParameter("fin.gerencia.cobranca.valida.data.vencimento")).booleanValue();

      Element paramElem = new Element("parametros");
      XMLUtils.setAttibuteValue(paramElem, "taxaDiariaJuros", taxaDiariaJuros);
      XMLUtils.setAttibuteValue(paramElem, "taxaMulta", taxaMulta);
      XMLUtils.setAttibuteValue(paramElem, "diasCarencia", diasCarencia);
      // Interest type is coded as "0" for simple interest and "1" otherwise.
      XMLUtils.setAttibuteValue(paramElem, "tipoJuros", calculoJuroSimples ? "0" : "1");
      XMLUtils.setAttibuteValue(paramElem, "validaDtVenc", validaDtVenc);

      ctx.getBodyElement().addContent(paramElem);
    }
    catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }

    return result;
  }

  public void ejbActivate() throws EJBException, RemoteException
  {
  }

  public void ejbPassivate() throws EJBException, RemoteException
  {
  }

  public void ejbRemove() throws EJBException, RemoteException
  {
  }

  /**
   * Lists the contact-history codes that apply to collection, those with COBRANCA 'S' or 'A',
   * sorted by description, under dados/ocorrencias.
   */
  public void getDadosContato(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      setupContext(ctx);
      EntityFacade facade = EntityFacadeFactory.getDWFFacade();
      Element dadosElem = new Element("dados");

      FinderWrapper finderWrapperOco = new FinderWrapper("HistoricoTele", null, "(this.COBRANCA = 'S' OR this.COBRANCA = 'A')");
      finderWrapperOco.setOrderBy("this.DESCRHIST");
      Element ocorrenciasElem = new Element("ocorrencias");
      Iterator ite = facade.findByDynamicFinderAsVO(finderWrapperOco).iterator();
      while (ite.hasNext()) {
        Element ocorrenciaElem = new Element("ocorrencia");
        DynamicVO dynamicVO = (DynamicVO)ite.next();
        XMLUtils.addAttributeElement(ocorrenciaElem, "codHist", dynamicVO.getProperty("CODHIST"));
        XMLUtils.addAttributeElement(ocorrenciaElem, "descrHist", dynamicVO.getProperty("DESCRHIST"));
        ocorrenciasElem.addContent(ocorrenciaElem);
      }
      dadosElem.addContent(ocorrenciasElem);
      ctx.getBodyElement().addContent(dadosElem);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Records one contact for several titles. With no nuRel it creates a relationship row and links
   * each title to it. With a nuRel it updates that row's fields and creates no new links.
   */
  public void registrarContato(ServiceContext ctx) throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

      setupContext(ctx);
      AuthenticationInfo authInfo = (AuthenticationInfo)ctx.getAutentication();

      // Set before any work and reset to FALSE in finally, so the flag does not outlive this call
      // even when an error is thrown.
      JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", Boolean.TRUE);
      verificaAcesso("br.com.meldaria.fin.con.gerenciaCobranca", MGEAuthorizationManager.SIGLA_INCLUIR, "Usuário não tem permisão para incluir contatos", authInfo);

      Element dadosContatoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

      RegistroContato dados = new RegistroContato();

      dados.setCodContato(XMLUtils.getAttributeAsBigDecimal(dadosContatoElem, "contato"));
      dados.setCodOcorrencia(XMLUtils.getAttributeAsBigDecimal(dadosContatoElem, "ocorrencia"));
      dados.setComentario(XMLUtils.getAttributeAsString(dadosContatoElem, "comentario"));
      dados.setPrevisaoPgto(XMLUtils.getAttributeAsTimestamp(dadosContatoElem, "dtPrevisao"));
      dados.setProxChamada(XMLUtils.getAttributeAsTimestamp(dadosContatoElem, "dtProxContato"));

      BigDecimal nuRel = XMLUtils.getAttributeAsBigDecimal(dadosContatoElem, "nuRel");
      BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(dadosContatoElem, "codParc");
      dados.setSituacao(XMLUtils.getAttributeAsString(dadosContatoElem, "pendente"));

      // An absent nuRel selects creation of a new relationship. A present one selects an update of
      // an existing one.
      boolean inclusao = nuRel == null;

      RelacionamentoVO relVO = null;
      if (inclusao)
        relVO = incluirRelacionamento(dados, codParc, authInfo);
      else {
        // This session property is set only on the update path, before the relationship entity is
        // loaded and saved.
        JapeSession.putProperty("br.com.meldaria.mgefin.gerencia.cobranca", true);

        PersistentLocalEntity ple = dwfFacade.findEntityByPrimaryKey("Relacionamento", new Object[] { nuRel });

        DynamicVO vo = (DynamicVO)ple.getValueObject();
        vo.setProperty("CODCONTATO", dados.getCodContato());
        vo.setProperty("CODHIST", dados.getCodOcorrencia());
        vo.setProperty("COMENTARIOS", dados.getComentario());
        vo.setProperty("DHPROXCHAM", dados.getProxChamada());
        vo.setProperty("PENDENTE", dados.getSituacao());

        // Saving the changed value object back is what persists the edited fields. In this branch
        // the expected payment date is not stored on the relationship.
        ple.setValueObject((EntityVO)vo);

        relVO = (RelacionamentoVO)vo.wrapInterface(RelacionamentoVO.class);
      }

      Timestamp dtProvBaixa = dados.getPrevisaoPgto();
      Collection titulos = new ArrayList();
      // Every child of the required nuFins element must hold a number. A child that is not
      // readable as a number aborts the whole registration.
      Collection nuFinsElemList = XMLUtils.getRequiredChild(dadosContatoElem, "nuFins").getChildren();
      Iterator ite = nuFinsElemList.iterator();
      while (ite.hasNext()) {
        Element nuFinElem = (Element)ite.next();
        titulos.add(XMLUtils.getRequiredContentAsBigDecimal(nuFinElem));
      }
      // An empty nuFins list is rejected after the relationship was already created or updated.
      // The catch then marks the transaction for rollback, so those changes are undone too.
      if (titulos.isEmpty()) {
        throw ((MGEModelException)SKError.registry(TSLevel.ERROR, "FIN_E00026", new MGEModelException("Não existem títulos para Registro de Contato.")));
      }

      // Defaults are loaded once, and each title gets its own clone, so setting NUFIN for one link
      // does not change another.
      DynamicVO baseVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("RelacionamentoCobranca", RelacionamentoCobrancaVO.class);
      ite = titulos.iterator();
      while (ite.hasNext()) {
        BigDecimal nuFin = (BigDecimal)ite.next();
        if (inclusao) {
          RelacionamentoCobrancaVO relCobVO = (RelacionamentoCobrancaVO)baseVO.buildClone();
          relCobVO.setNUFIN(nuFin);
          relCobVO.setNUREL(relVO.getNUREL());
          dwfFacade.createEntity("RelacionamentoCobranca", relCobVO);
        }
        // When an expected payment date was given, it is copied to every listed title's
        // DTBAIXAPREV, in both creation and update modes.
        if (dtProvBaixa != null) {
          DynamicVO finVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin, FinanceiroVO.class);

          PersistentLocalEntity fin = dwfFacade.findEntityByPrimaryKey("Financeiro", finVO.getProperty("NUFIN"));
          finVO.setProperty("DTBAIXAPREV", dtProvBaixa);
          fin.setValueObject((EntityVO)finVO);
        }
      }
    } catch (Exception e) {
      // Unlike the read services, this path marks the container transaction for rollback before
      // rethrowing, so partial inserts and updates are discarded.
      throwModelExceptionRollingBack(e);
    } finally {
      JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", Boolean.FALSE);
      JapeSession.close(hnd);
    }
  }

  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
  {
    this.sessionContext = ctx;
  }

  /**
   * Builds one rule for each of seven TGFFIN columns from the user's certification settings. Every
   * rule with a WHERE is joined with AND and its parameters are added in the same order. The
   * placeholder is then replaced in the query, or removed when no rule applies.
   */
  private void adicionaCriterioCentralCertificacao(BigDecimal codUsu, NativeSql nativeSql, StringBuffer query)
    throws Exception
  {
    StringBuffer whereCentral = new StringBuffer();
    Collection filtrosCentral = new ArrayList();
    filtrosCentral.add(CentralCertificacaoUtils.buildRegraCentral(codUsu, "EMPRESA", "TGFFIN", "CODEMP"));
    filtrosCentral.add(CentralCertificacaoUtils.buildRegraCentral(codUsu, "CENTRO DE RESULTADO", "TGFFIN", "CODCENCUS"));
    filtrosCentral.add(CentralCertificacaoUtils.buildRegraCentral(codUsu, "NATUREZA", "TGFFIN", "CODNAT"));
    filtrosCentral.add(CentralCertificacaoUtils.buildRegraCentral(codUsu, "PROJETO", "TGFFIN", "CODPROJ"));
    filtrosCentral.add(CentralCertificacaoUtils.buildRegraCentral(codUsu, "CONTA BANCÁRIA", "TGFFIN", "CODCTABCOINT"));
    filtrosCentral.add(CentralCertificacaoUtils.buildRegraCentral(codUsu, "PARCEIRO", "TGFFIN", "CODPARC"));
    filtrosCentral.add(CentralCertificacaoUtils.buildRegraCentral(codUsu, "TOP", "TGFFIN", "CODTIPOPER"));

    Iterator ite = filtrosCentral.iterator();
    while (ite.hasNext()) {
      CentralCertificacaoUtils.FiltroCentral filtroCentral = (CentralCertificacaoUtils.FiltroCentral)ite.next();
      if (filtroCentral.getWhere() != null) {
        whereCentral.append(" AND ").append(filtroCentral.getWhere());
        // Parameters are added in the same loop as their conditions, which keeps the bind order
        // matching the order of the placeholders.
        nativeSql.addParameter(filtroCentral.getParametros());
      }
    }
    StringUtils.replaceString("${WHERE_CENTRAL_CERTIFICACAO}", whereCentral.length() > 0 ? whereCentral.toString() : "", query, false);
  }

  /**
   * Creates an active relationship for the partner, with the caller as both attendant and user and
   * the current time as call time. It returns the stored row, which carries the assigned NUREL.
   */
  private RelacionamentoVO incluirRelacionamento(RegistroContato dados, BigDecimal codParc, AuthenticationInfo authInfo) throws Exception
  {
    RelacionamentoVO relVO = (RelacionamentoVO)EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("Relacionamento", RelacionamentoVO.class);

    relVO.setCODPARC(codParc);
    relVO.setCODCONTATO(dados.getCodContato());
    relVO.setCODATENDENTE(authInfo.getUserID());
    relVO.setCODUSU(authInfo.getUserID());
    relVO.setDHCHAMADA(new Timestamp(System.currentTimeMillis()));
    relVO.setCODHIST(dados.getCodOcorrencia());
    relVO.setTIPCHAM("A");
    relVO.setDHPROXCHAM(dados.getProxChamada());
    relVO.setPENDENTE(dados.getSituacao());
    // When no pending flag is sent, it is derived from the next-call date: with a next call the
    // contact stays pending as "S", without one it is "N".
    if (relVO.getPENDENTE() == null) {
      if (dados.getProxChamada() != null)
        relVO.setPENDENTE("S");
      else {
        relVO.setPENDENTE("N");
      }
    }
    relVO.setCOMENTARIOS(dados.getComentario());

    PersistentLocalEntity rel = EntityFacadeFactory.getDWFFacade().createEntity("Relacionamento", relVO);
    // The value object is read from the created entity, not from relVO, so the returned NUREL is
    // the one actually stored.
    return (RelacionamentoVO)((DynamicVO)rel.getValueObject()).wrapInterface(RelacionamentoVO.class);
  }

  /**
   * Clauses are joined with AND, so every filter given narrows the result.
   */
  private Criteria montaCriterio(FiltroGerenciaCobranca filtro) throws Exception {
    Criteria criterio = new Criteria();

    criterio.addTokenAnd("TGFFIN.PROVISAO <> 'S'");
    criterio.addTokenAnd("TGFFIN.DHBAIXA IS NULL");
    // Besides skipping provisional titles, this keeps only unsettled titles with RECDESP 1.
    criterio.addTokenAnd("TGFFIN.RECDESP = 1");
    if (filtro.getCodParc() != null) {
      criterio.addTokenAnd("TGFFIN.CODPARC = ?", filtro.getCodParc());
    }
    if (filtro.isPrevisaoVencida()) {
      // "Overdue forecast" keeps titles whose expected settlement date is before today's date.
      criterio.addTokenAnd("TGFFIN.DTBAIXAPREV < ?", new Timestamp(TimeUtils.getToday()));
    }
    if (filtro.getVctoIni() != null) {
      // Both due-date bounds are truncated to the start of their day before comparison; for
      // example, an input of 15/03 at 14:30 becomes 15/03 at 00:00.
      criterio.addTokenAnd("TGFFIN.DTVENC >= ?", new Timestamp(TimeUtils.clearTime(filtro.getVctoIni().getTime())));
    }
    if (filtro.getVctoFin() != null) {
      criterio.addTokenAnd("TGFFIN.DTVENC <= ?", new Timestamp(TimeUtils.clearTime(filtro.getVctoFin().getTime())));
    }

    // Unless the request says interest and fines were already calculated, only titles with zero or
    // null fine and interest are kept.
    if (!filtro.isJurosMultasCalculados()) {
      criterio.addTokenAnd("nullValue(TGFFIN.VLRMULTA, 0) = 0 AND nullValue(TGFFIN.VLRJURO, 0) = 0");
    }
    // The user's expression is wrapped in parentheses so that any OR inside it cannot escape the
    // surrounding AND chain.
    if (filtro.getExpFiltro() != null)
      criterio.addTokenAnd(new StringBuffer().append('(').append(filtro.getExpFiltro()).append(')').toString(), filtro.getExpParams());

    return criterio;
  }

  /**
   * Loads the caller's Usuario row and puts the user ID, company, current time, today's date, user
   * object, authentication and model session into the Jape session context. Each service calls it
   * after opening its session.
   */
  private void setupContext(ServiceContext ctx)
    throws Exception
  {
    AuthenticationInfo authInfo = (AuthenticationInfo)ctx.getAutentication();
    UsuarioVO usuVO = (UsuarioVO)((DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] { authInfo.getUserID() })).wrapInterface(UsuarioVO.class);

    JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
    JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
    JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
    JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
    JapeSessionContext.putProperty("usuarioVO", usuVO);
    JapeSessionContext.putProperty("authInfo", authInfo);
    JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));
  }

  private void throwModelExceptionRollingBack(Exception e) throws MGEModelException
  {
    // Rollback is marked before rethrowing so the container discards the transaction even though
    // the caller sees only the exception.
    this.sessionContext.setRollbackOnly();
    MGEModelException.throwMe(e);
  }

  /**
   * Throws an IllegalStateException carrying msg when the user lacks the given right on the
   * resource.
   */
  private void verificaAcesso(String resourceID, String sigla, String msg, AuthenticationInfo authInfo) throws Exception {
    if (!new MGEAuthorizationManager().possuiAcesso(resourceID, sigla, authInfo.getUserID()))
      throw ((IllegalStateException)SKError.registry(TSLevel.ERROR, "FIN_E00027", new IllegalStateException(msg)));
  }

  /**
   * Per-partner accumulator filled row by row in aplicarFiltro: identity columns once, sums and
   * date bounds for every title row.
   */
  private class Parceiro
  {
    BigDecimal codParc;
    /**
     * Holds the NUFIN of every title row for this partner. Its size is sent as the title count.
     */
    Collection nuFins = new ArrayList();
    String nomeParc;
    String telParc;
    String razaoSocial;
    String cnpjCpf;
    Timestamp maiorVcto;
    Timestamp menorPrevBaixa;
    Timestamp menorProxCham;
    Timestamp menorVcto;
    double totalDesdob;
    double totalJuros;
    double totalLiq;
    double totalMulta;
    double totalDespCartorio;

    Parceiro()
    {
    }
  }
}
