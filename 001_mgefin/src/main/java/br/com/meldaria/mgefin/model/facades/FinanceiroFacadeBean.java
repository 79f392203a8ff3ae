/*
 * Session EJB facade for financial operations: reconciling and un-reconciling bank movements,
 * returning cheques, splitting a title into installments and reading module parameters. ejbCreate
 * stores the caller's AuthenticationInfo and the DWF entity facade, and the business methods read
 * both, so creation must come first. Each public operation opens its own JapeSession and closes it
 * in finally. conciliarMovimentoBancario, desconciliarMovimentoBancario and parcelar call
 * setupContext to publish the user, company and dates into JapeSessionContext before touching
 * entities. Failures in those operations and in devolverCheque go through
 * throwMGEModelExceptionRollingBack, which marks the container transaction rollback-only before
 * rethrowing as MGEModelException.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgefin.model.utils.DadosDevolucaoCheque;
import br.com.meldaria.mgefin.model.utils.DevolucaoChequeHelpper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.DevolucaoChequeVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.MovimentoBancarioVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.financeiro.util.DadosParcelamento;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.financeiro.util.ParcelamentoEmprestimoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class FinanceiroFacadeBean implements SessionBean {
	
	private AuthenticationInfo authInfo;
	/**
	 * Set by parcelar just before confirmarParcelamentoTitulo, which reads this field rather than
	 * a parameter to decide whether apportionments are copied to the installments.
	 */
	private DadosParcelamento dadosParcelamento;
	private EntityFacade dwfEntityFacade;
	private SessionContext ctx;
	
	public FinanceiroFacadeBean() {
	}
	

	/**
	 * Opens a Jape session only for reading MGEFinParameter; an exception is rethrown as
	 * MGEModelException without marking the transaction for rollback.
	 */
	public Object getMGEFinParameter(String parName) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			return MGEFinParameter.getParameter(parName);
		}catch(java.lang.Exception e){
			MGEModelException.throwMe(e);
			return null;
		}finally {
			JapeSession.close(hnd);
		}
	}
	
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
	
	/**
	 * Matches only movements whose NUBCO is in titulos and whose CONCILIADO is still 'N', so
	 * movements that are already reconciled keep their original date and user.
	 */
	public void conciliarMovimentoBancario(Collection titulos, Timestamp dtConciliacao) throws MGEModelException {		
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			setupContext();
			FinderWrapper finder = new FinderWrapper("MovimentoBancario", null, "MovimentoBancario.NUBCO inCollection[0] and MovimentoBancario.CONCILIADO = 'N'", new Object[] {titulos});
			Collection entities = dwfEntityFacade.findByDynamicFinder(finder);
			// The given date is cut to midnight. When it is null, each movement gets its own
			// DTLANC cut to midnight instead, so a launch at 14:35 is stored as 00:00 of the same
			// day.
			if (dtConciliacao != null) dtConciliacao = new Timestamp(TimeUtils.clearTime(dtConciliacao.getTime()));
			// One instant is taken for the whole batch, so every updated row gets the same
			// DTALTER.
			Timestamp agora = new Timestamp(java.lang.System.currentTimeMillis());
			Iterator ite = entities.iterator();
			while(ite.hasNext()){
			  	PersistentLocalEntity entity = (PersistentLocalEntity) ite.next();
			  	MovimentoBancarioVO vo = (MovimentoBancarioVO) ( (DynamicVO) entity.getValueObject()).wrapInterface(MovimentoBancarioVO.class);
			  	vo.setCONCILIADO("S");
			  	if(dtConciliacao == null) vo.setDHCONCILIACAO(new Timestamp(TimeUtils.clearTime(vo.getDTLANC().getTime())));
			  	else vo.setDHCONCILIACAO(dtConciliacao);
			  	vo.setCODUSU(authInfo.getUserID());
			  	vo.setDTALTER(agora);
			  	entity.setValueObject(vo);
			}
		}catch(java.lang.Exception e){
			throwMGEModelExceptionRollingBack(e);
		}finally {
			JapeSession.close(hnd);
		}
	}	
	
	/**
	 * Reverses conciliarMovimentoBancario. It matches only movements in titulos with CONCILIADO
	 * 'S', clears their conciliation timestamp, and stamps the user and one shared alteration
	 * time.
	 */
	public void desconciliarMovimentoBancario(Collection titulos) throws MGEModelException {		
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			setupContext();
			FinderWrapper finder = new FinderWrapper("MovimentoBancario", null, "MovimentoBancario.NUBCO inCollection[0] and MovimentoBancario.CONCILIADO = 'S'", new Object[] {titulos});
			Collection entities = dwfEntityFacade.findByDynamicFinder(finder);
			Timestamp agora = new Timestamp(java.lang.System.currentTimeMillis());
			Iterator ite = entities.iterator();
			while(ite.hasNext()){
			  	PersistentLocalEntity entity = (PersistentLocalEntity) ite.next();
			  	MovimentoBancarioVO vo = (MovimentoBancarioVO) ( (DynamicVO) entity.getValueObject()).wrapInterface(MovimentoBancarioVO.class);
			  	vo.setCONCILIADO("N");
			  	vo.setDHCONCILIACAO( (Timestamp) null);
			  	vo.setCODUSU(authInfo.getUserID());
			  	vo.setDTALTER(agora);
			  	entity.setValueObject(vo);
			}
		}catch(java.lang.Exception e){
			throwMGEModelExceptionRollingBack(e);
		}finally {
			JapeSession.close(hnd);
		}
	}	
	
	/**
	 * Delegates the return to DevolucaoChequeHelpper over a JDBC session taken from the DWF
	 * facade. It then wraps each resulting DynamicVO as a DevolucaoChequeVO in the helper's order.
	 * Unlike the other writing operations it does not call setupContext. The JDBC session is
	 * closed before the Jape session.
	 */
	public Collection devolverCheque(DadosDevolucaoCheque dados) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try{
			hnd = JapeSession.open();
			jdbc = ((EntityFacade)EntityFacadeFactory.getDWFFacade()).getJdbcWrapper();
			jdbc.openSession();
			DevolucaoChequeHelpper devCheque = new DevolucaoChequeHelpper(dados, authInfo, jdbc);
			Collection<DynamicVO> devolucoes = devCheque.devolver();
			Collection<DevolucaoChequeVO> devolucoesVosTipados = new ArrayList<DevolucaoChequeVO>(devolucoes.size());
			for (DynamicVO devolucaoVO : devolucoes) {
				devolucoesVosTipados.add( (DevolucaoChequeVO) devolucaoVO.wrapInterface(DevolucaoChequeVO.class) );
			}
			return devolucoesVosTipados;
		}catch(Exception e){
			throwMGEModelExceptionRollingBack(e);
			return null;
		}finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Container creation hook. The stored authInfo supplies the user ID for permission checks,
	 * auditing fields and the session context, so every business method depends on it.
	 */
	public void ejbCreate(AuthenticationInfo authInfo) throws CreateException {
		this.authInfo = authInfo;
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	}

	/**
	 * Fails with an IllegalStateException, registered as FIN_E00170 and rolled back, unless the
	 * user holds 'Parcelar' on the financial movement resource. ParcelamentoEmprestimoHelper
	 * builds the installment VOs from titulos as a List. The first element of titulos is then read
	 * as the original title's NUFIN, so titulos must be non-empty and start with a BigDecimal.
	 */
	public void parcelar(DadosParcelamento dadosParcelamento, Collection titulos) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			if(!temAcesso("br.com.meldaria.fin.cad.movimentacaoFinanceira", "Parcelar")) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00170", new IllegalStateException("Usuário não tem permisão para efetuar parcelamentos."));
			}
			setupContext();
			Collection titulosParcelados = ParcelamentoEmprestimoHelper.parcelar(dadosParcelamento, (List)titulos);
			this.dadosParcelamento = dadosParcelamento;
			BigDecimal nuFin = (BigDecimal)titulos.iterator().next();
			confirmarParcelamentoTitulo(titulosParcelados, nuFin);
		}catch(java.lang.Exception e){
			throwMGEModelExceptionRollingBack(e);
		}finally {
			JapeSession.close(hnd);
		}
	}

	public void pingModule(){
	}
	
	private UsuarioVO getUsuarioVO() throws Exception {
		DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Usuario", new Object[] { authInfo.getUserID() }).getValueObject();
		return (UsuarioVO) vo.wrapInterface(UsuarioVO.class);
	}

	/**
	 * The first element of titulosParcelados is taken as the updated original title and each later
	 * one as a new installment. The original row keeps its stored DHMOV, DTNEG, NUFIN and primary
	 * key and takes its other values from the helper's VO. Each remaining VO is created as a new
	 * Financeiro entity.
	 */
	private void confirmarParcelamentoTitulo(Collection titulosParcelados, BigDecimal nuFinOriginal) throws Exception {
		PersistentLocalEntity tituloOriginal = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFinOriginal);
		FinanceiroVO tituloOriginalDoBancoVO = (FinanceiroVO) ( (DynamicVO) tituloOriginal.getValueObject()).wrapInterface(FinanceiroVO.class);
		Collection rateiosOriginal = null;

		// The original's apportionments lose their primary key and NUFIN, so their clones can be
		// attached to the new titles instead of pointing back at the original.
		if (dadosParcelamento.isCopiarRateioParcelas()) {
			rateiosOriginal = tituloOriginalDoBancoVO.getRateioRecDesp();
			Iterator ite = rateiosOriginal.iterator();
			while (ite.hasNext()) {
				DynamicVO ratVO = (DynamicVO) ite.next();
				ratVO.setPrimaryKey(null);
				ratVO.setProperty("NUFIN", null);
			}

		}

		Iterator parcIte = titulosParcelados.iterator();
		FinanceiroVO tituloOriginalVO = (FinanceiroVO)parcIte.next();
		tituloOriginalVO.setDHMOV(tituloOriginalDoBancoVO.getDHMOV());
		tituloOriginalVO.setDTNEG(tituloOriginalDoBancoVO.getDTNEG());
		tituloOriginalVO.setNUFIN(tituloOriginalDoBancoVO.getNUFIN());
		((DynamicVO) tituloOriginalVO).setPrimaryKey(((DynamicVO) tituloOriginalDoBancoVO).getPrimaryKey());
		tituloOriginal.setValueObject(tituloOriginalVO);
		while(parcIte.hasNext()){
			FinanceiroVO parcVO = (FinanceiroVO)parcIte.next();
			if (rateiosOriginal != null && !rateiosOriginal.isEmpty()) {
				// Each installment gets its own clone, so installments never share apportionment
				// VO instances.
				Collection rateiosParcela = ValueObjectManager.getSingleton().cloneValueObjectCollection(rateiosOriginal);
				parcVO.setRateioRecDesp(rateiosParcela);
			}
			dwfEntityFacade.createEntity("Financeiro", parcVO);
		}
	}

	/**
	 * Publishes the logged user, their company, the current instant, today's date, the UsuarioVO
	 * and the model session into JapeSessionContext. Callers open the JapeSession before calling
	 * it.
	 */
	private void setupContext() throws Exception {
		UsuarioVO usuVO = this.getUsuarioVO();
		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
		JapeSessionContext.putProperty("dh_atual", new Timestamp(java.lang.System.currentTimeMillis()));
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
		JapeSessionContext.putProperty("usuarioVO", usuVO);
		JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));
	}

	private boolean temAcesso(String resourceID, String sigla) throws Exception {
		return (new MGEAuthorizationManager()).possuiAcesso(resourceID, sigla, authInfo.getUserID());

	}
	
	/**
	 * Marks the container transaction rollback-only before rethrowing, so changes made during the
	 * failed call are discarded with it.
	 */
	private void throwMGEModelExceptionRollingBack(Throwable e) throws MGEModelException {
		ctx.setRollbackOnly();
 		MGEModelException.throwMe(e);
	}
}
