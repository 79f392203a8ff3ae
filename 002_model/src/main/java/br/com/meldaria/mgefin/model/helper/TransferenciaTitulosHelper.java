package br.com.meldaria.mgefin.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Moves paid receivable titles (Financeiro) to another bank account. It creates bank movements and
 * TransferenciaCheque records, and keeps the generated transfer numbers for display.
 */
public class TransferenciaTitulosHelper {
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private TransferenciaTitulos transfTitulos;
	/**
	 * The user and the parameter are read once, when the helper is built. Calls made later through
	 * the same instance keep these values.
	 */
	private BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
	/**
	 * This grows across every call on this instance and is never cleared.
	 */
	private Collection colTransf = new ArrayList();
	/**
	 * When the parameter is false, line 68 checks each title's bank movement against other users'
	 * cash registers.
	 */
	private boolean paramValidaCaixa = !((Boolean)MGECoreParameter.getParameter("fin.transferencia.cheque.livre")).booleanValue();
	
	public void transferirTitulos(TransferenciaTitulos transfTitulos) throws Exception {
		this.transfTitulos = transfTitulos;
		//sinalizamos na sessão que está em andamento uma transferência de títulos
		JapeSession.putProperty("mov.financeiro.transferencia.titulos", Boolean.TRUE);		 
		this.validarTransferencia();
		
		BigDecimal numTransf     = null;
		BigDecimal nubcoOrigem   = null;
		BigDecimal nubcoDestino  = null;
		BigDecimal codTipTitOrigem  = null;			
		// In combined mode this holds the total of all paid receivables. With usarValorCheque, a
		// nonzero VLRCHEQUE replaces VLRBAIXA. For example, cheque 150 (baixa 140) plus baixa 50
		// gives 200. In individual mode it is overwritten for each title.
		BigDecimal valor = BigDecimal.ZERO;
		
		//se a opção 'Transferências individuais para todos os títulos' não estiver marcada,
		//somaremos os valores dos títulos para gerar o valor total da movimentação bancária 
		if (!transfTitulos.isTransfTitBxsSeparadamente()){
			// This first pass only sums the amounts. Titles that are not paid receivables add
			// nothing.
			for (BigDecimal nufin :  transfTitulos.getNuFins()) {
				DynamicVO finVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nufin });
				//Somente será transferida títulos a receber baixados
				if (finVO.asTimestamp("DHBAIXA") != null && finVO.asInt("RECDESP") == 1)  {
					//Verificaremos se o flag usarValorCheque está marcado
					if (transfTitulos.isUsarValorCheque()){
						//verificaremos se o título é do tipo cheque pelo campo vlrCheque está com valor
						if (finVO.asDouble("VLRCHEQUE") != 0)
							valor = valor.add(finVO.asBigDecimal("VLRCHEQUE"));
						else
							valor = valor.add(finVO.asBigDecimal("VLRBAIXA"));
					}
					else{
						valor = valor.add(finVO.asBigDecimal("VLRBAIXA"));
					}
				}
			}				
		}
		
		// The cash-register check runs for every title, including those that are not paid
		// receivables.
		for (BigDecimal nufin :  transfTitulos.getNuFins()){
			PersistentLocalEntity entityFin = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nufin });
			DynamicVO finVO = (DynamicVO)entityFin.getValueObject();
			if(paramValidaCaixa){
				//antes de prosseguir é necessário verificar se o lançamento não foi incluído no caixa de outro usuário.
				if ( finVO.asInt("NUBCO")>0 ) {
					FinderWrapper finder = new FinderWrapper("MovimentacaoCaixa", "this.NUBCO = ? AND this.CODUSU <> ?", new Object[] { finVO.asBigDecimal("NUBCO"), codUsuLogado });
					Collection<?> movCaixa= dwfEntityFacade.findByDynamicFinder(finder);
					if ( !movCaixa.isEmpty() ) {
						throw new Exception("Não é permitido transferir esse título pois o mesmo foi lançado no Caixa de outro usuário!"+
											"\nNro Nota/Cheque: "+finVO.asBigDecimal("MovimentoBancario.NUMDOC")+"\n" +
											"Nro Único Mov.Bco: "+finVO.asBigDecimal("NUBCO")+"\n" +
											"Nro Único Fin: "+finVO.asBigDecimal("NUFIN"));
					}
				}
			}
			
			//Somente será transferida títulos a receber baixados
			if (finVO.asTimestamp("DHBAIXA") != null && finVO.asInt("RECDESP") == 1)  {
				//sem transferências individuais, o total somado dos títulos não pode ser zero
				if (!transfTitulos.isTransfTitBxsSeparadamente() && valor.doubleValue() == 0){
					// This is checked only when a paid receivable is reached. Titles earlier in
					// the loop may already have been updated by the else branch.
					throw new Exception("Transferência cancelada, total selecionado igual a zero.");
				}
				
				// The type is captured before line 98 overwrites it, so TransferenciaCheque keeps
				// the original type.
				codTipTitOrigem = finVO.asBigDecimal("CODTIPTIT");			
				
				if (transfTitulos.getTipoTitulo() != null) {
					// NUMTRANSF 0 is read as never transferred. A title that was already
					// transferred may keep the same type.
					if (transfTitulos.isExigirTrocaTipTit() && 
						finVO.asInt("CODTIPTIT") == transfTitulos.getTipoTitulo().intValue() &&
						finVO.asInt("NUMTRANSF") == 0){
							throw new Exception("O financeiro já está com este Tipo de Título!\n"
								+ "Transferência cancelada!");
					}
					finVO.setProperty("CODTIPTIT", transfTitulos.getTipoTitulo());
				}
				
				//atualizamos a conta bancária na tabela Financeiro
				finVO.setProperty("CODCTABCOINT", transfTitulos.getContaDestino());
				
				//realizamos o update na entidade Financeiro
				entityFin.setValueObject((EntityVO)finVO);

				//Verificaremos se a opção 'Transferências individuais para todos os títulos' está marcada,
				//para usar, na movimentação, o valor do título
				if (transfTitulos.isTransfTitBxsSeparadamente()){
					//Verificaremos se o flag usarValorCheque está marcado
					if (transfTitulos.isUsarValorCheque() && finVO.asBigDecimalOrZero("VLRCHEQUE").doubleValue() != 0)
						valor = finVO.asBigDecimal("VLRCHEQUE");
					else
						valor = finVO.asBigDecimal("VLRBAIXA");
					
					//criamos o Nro. Único da Transferência
					numTransf     = geraNumTransf();
					
					//geramos a coleção de transferências para ser visualizada pelo usuário ao concluir o processo de transferência
					colTransf.add(numTransf);
					
					//criamos o movimento bancário débito Conta Bancária de Origem
					nubcoOrigem   = incluirMovimentoBancario(finVO, numTransf, new BigDecimal(-1), valor);					
					
					//recuperamos o Nro. Único do registro da receita 
					nubcoDestino  = getNuBcoDestino(numTransf);
					
					//criamos a transferência de cheque
					incluirTransferenciaCheque(numTransf, nufin, nubcoOrigem, nubcoDestino, finVO.asBigDecimal("CODEMPBAIXA"), codTipTitOrigem);				
				}
				else {
					// Combined mode uses one transfer number and one origin movement carrying the
					// full total, shared by every paid title.
					if (numTransf == null){
						numTransf     = geraNumTransf();
						
						//geramos a coleção de transferências para ser visualizada pelo usuário ao concluir o processo de transferência
						colTransf.add(numTransf);
					}
					
					// The movement is built from the first paid title only. Its NOSSONUM, NUMNOTA
					// and PREDATA go into the single movement.
					if (nubcoOrigem == null)
						nubcoOrigem   = incluirMovimentoBancario(finVO, numTransf, new BigDecimal(-1), valor);
					
					// This code never creates the RECDESP = 1 movement. It must already exist
					// after incluirMovimentoBancario, or getNuBcoDestino throws.
					if (nubcoDestino == null)
						nubcoDestino  = getNuBcoDestino(numTransf);
					//criamos a transferência de cheque
					incluirTransferenciaCheque(numTransf, nufin, nubcoOrigem, nubcoDestino, finVO.asBigDecimal("CODEMPBAIXA"), codTipTitOrigem);
				}
			} else {
				// Titles that are not paid receivables only get their type and account changed.
				// They get no bank movement and no exigirTrocaTipTit check.
				codTipTitOrigem = finVO.asBigDecimal("CODTIPTIT");			
				
				//verificamos se o novo tipo de título foi informado
				if (transfTitulos.getTipoTitulo() != null)
					finVO.setProperty("CODTIPTIT", transfTitulos.getTipoTitulo());
				
				//atualizamos a conta bancária na tabela Financeiro
				finVO.setProperty("CODCTABCOINT", transfTitulos.getContaDestino());
				
				//realizamos o update na entidade Financeiro
				entityFin.setValueObject((EntityVO)finVO);
				
				// This reuses the latest transfer number if one exists. In individual mode that is
				// the number of the previous paid title.
				if (numTransf == null){
					numTransf     = geraNumTransf();
					
					//geramos a coleção de transferências para ser visualizada pelo usuário ao concluir o processo de transferência
					colTransf.add(numTransf);
				}
				
				//criamos a transferência de cheque
				incluirTransferenciaCheque(numTransf, finVO.asBigDecimal("NUFIN"), codTipTitOrigem);
			}
		}
	}
	
	/**
	 * Gives the generated numbers in creation order, for example "15,16". It is empty if nothing
	 * was generated.
	 */
	public String getTransferencias() {
		return StringUtils.getCollectionCommaSeparated(this.colTransf);
	}
	
	/**
	 * Used for titles that have no bank movement. The origin and destination NUBCO and the company
	 * fields stay null.
	 */
	private void incluirTransferenciaCheque(BigDecimal numTransf, BigDecimal nufin, BigDecimal codTipTitOrigem) throws Exception {
		incluirTransferenciaCheque(numTransf, nufin, null, null, null, codTipTitOrigem);
	}
	
	//faz a geração do Nro. Único da Transferência
	private BigDecimal geraNumTransf() throws Exception {
		// Every call takes a new number, so each number is generated once and then reused where
		// shared.
		return ComercialUtils.pegaCodigoTGFNUM("NUMTRANSF", "MovimentoBancario", "TGFMBC", "TGFMBC_TRF", BigDecimal.ONE);
	}
	
	/**
	 * The origin and destination accounts always come from the request, not from the title.
	 */
	private void incluirTransferenciaCheque(BigDecimal numTransf, BigDecimal nufin, BigDecimal nubcoOrigem, BigDecimal nubcoDestino, BigDecimal codEmpBaixaOrigem, BigDecimal codTipTitOrigem) throws Exception {
		DynamicVO novaTranferenciaChequeVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("TransferenciaCheque");
		Timestamp dataHora = new Timestamp(System.currentTimeMillis());
		
		novaTranferenciaChequeVO.setProperty("NUFIN", nufin);
		novaTranferenciaChequeVO.setProperty("NUMTRANSF", numTransf);
		novaTranferenciaChequeVO.setProperty("CODUSU", codUsuLogado);
		novaTranferenciaChequeVO.setProperty("DTALTER", dataHora);
		novaTranferenciaChequeVO.setProperty("NUBCOORIG", nubcoOrigem);
		novaTranferenciaChequeVO.setProperty("NUBCODEST", nubcoDestino);
		novaTranferenciaChequeVO.setProperty("CODEMPBAIXAORIG", codEmpBaixaOrigem);
		novaTranferenciaChequeVO.setProperty("CODTIPTITORIG", codTipTitOrigem);
		novaTranferenciaChequeVO.setProperty("CODCTABCOINTORIG", transfTitulos.getContaOrigem());
		novaTranferenciaChequeVO.setProperty("CODCTABCOINTDEST", transfTitulos.getContaDestino());
		
		dwfEntityFacade.createEntity("TransferenciaCheque", (EntityVO) novaTranferenciaChequeVO);
	}
	
	/**
	 * If several TOP records share the code, the first one found is used.
	 */
	private DynamicVO buscaTipoOperacao(BigDecimal codTipoOper) throws Exception {
		//buscamos os dados da TOP para pegar o campo dhAlter
		FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { codTipoOper });
		Collection tops = this.dwfEntityFacade.findByDynamicFinderAsVO(finderTOP);
		if (tops.isEmpty()) {
			throw new IllegalStateException("Não foi possível localizar a TOP: " + codTipoOper);
		}
		return (DynamicVO)tops.iterator().next();
	}
	
	/**
	 * Creates the debit movement in the origin account and fills in the destination fields.
	 * Returns the NUBCO assigned when the entity is created.
	 */
	private BigDecimal incluirMovimentoBancario(DynamicVO finVO, BigDecimal numTransf, BigDecimal recDesp, BigDecimal vlrLanc) throws Exception {
		
		DynamicVO movBancoVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");
		movBancoVO.setProperty("DTLANC", transfTitulos.getDtTransferencia());
		//Incluir o Nosso Número, quando informado, no histórico do mov. bancário
		if(!"".equals(StringUtils.getNullAsEmpty(finVO.asString("NOSSONUM")))){
		  movBancoVO.setProperty("HISTORICO", finVO.asString("NOSSONUM") + " " + transfTitulos.getHistorico());
		} else {
		  movBancoVO.setProperty("HISTORICO", transfTitulos.getHistorico());
		}
		//o movimento bancário é incluído como não conciliado
		movBancoVO.setProperty("CONCILIADO", "N");
		movBancoVO.setProperty("CONCILIADODEST", "N");
		Timestamp dataHora = new Timestamp(System.currentTimeMillis());
		movBancoVO.setProperty("DTALTER", dataHora);
		movBancoVO.setProperty("DTINCLUSAO", dataHora);
		
		//buscamos os dados da TOP para pegar o campo dhAlter
		DynamicVO topVO = buscaTipoOperacao(transfTitulos.getTop());
		movBancoVO.setProperty("CODTIPOPER", transfTitulos.getTop());
		// The movement must carry the TOP's DHALTER, which is why line 232 looks up the TOP.
		movBancoVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
		movBancoVO.setProperty("CODUSU", codUsuLogado);
		movBancoVO.setProperty("ORIGMOV", "T");
		movBancoVO.setProperty("NUMTRANSF", numTransf);
		movBancoVO.setProperty("CODLANC", this.transfTitulos.getLancOrigem());
		movBancoVO.setProperty("CODCTABCOINT", this.transfTitulos.getContaOrigem());
		movBancoVO.setProperty("CODLANCDEST", this.transfTitulos.getLancDestino());
		movBancoVO.setProperty("CODCTABCOINTDEST", this.transfTitulos.getContaDestino());
		movBancoVO.setProperty("VLRLANC", vlrLanc);
		movBancoVO.setProperty("RECDESP", recDesp);
		// A zero NUMNOTA leaves NUMDOC at its default.
		if (finVO.asInt("NUMNOTA") != 0){
			movBancoVO.setProperty("NUMDOC", finVO.asBigDecimal("NUMNOTA"));
		}
		
		if(finVO.asTimestamp("MovimentoBancario.PREDATA") != null) {
			movBancoVO.setProperty("PREDATA", finVO.asTimestamp("MovimentoBancario.PREDATA"));
		}		
		
		PersistentLocalEntity movBancarioEntity = this.dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO) movBancoVO);
		
		// NUBCO is known only after creation, so it is read back from the persisted entity.
		movBancoVO = (DynamicVO)movBancarioEntity.getValueObject();
		return movBancoVO.asBigDecimal("NUBCO");
	}
	
	/**
	 * Checks run in this order: origin account given, accounts different, a cash operator must own
	 * one of the accounts, date within the allowed period, and exclusive accounts belong to the
	 * same company.
	 */
	private void validarTransferencia() throws Exception {
		//validamos a conta origem
		if (transfTitulos.getContaOrigem() == null)
			throw new Exception("Conta Bancária de Origem deve ser informada.");
		
		//validamos para que a conta de origem e destino sejam diferentes 
		if (transfTitulos.getContaOrigem().intValue() == transfTitulos.getContaDestino().intValue())
			throw new Exception("Conta Bancária de Origem e Conta Bancária de Destino devem ser diferentes.");
		
		//buscamos o VO do caixa aberto do usuário para validar o caixa com a conta de origem
		DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(this.codUsuLogado);
		
		//se o usuário for operador de caixa deve ser feita a verificação da conta de origem
		if (caixaVO != null)
			if (caixaVO.asInt("CODCTABCOINT") != transfTitulos.getContaOrigem().intValue() && 
				caixaVO.asInt("CODCTABCOINT") != transfTitulos.getContaDestino().intValue()) {
				throw new Exception("Você é um Operador de Caixa e possui uma conta, por isso uma das contas deve ser igual a sua!");
			}
		
		//validamos o período que a dt. de transferência pode ser lançada
		FinanceiroUtils.validaBaixaNoPeriodoPermitido(transfTitulos.getDtTransferencia(), this.codUsuLogado.intValue());
		
		//validamos as contas bancárias informadas
		DynamicVO contaOrigemVO  = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", transfTitulos.getContaOrigem());
		DynamicVO contaDestinoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", transfTitulos.getContaDestino());
		
		//realizamos a validação da exclusividade das contas
		if ( "S".equals(contaOrigemVO.asString("EXCLUSIVA")) && "S".equals(contaDestinoVO.asString("EXCLUSIVA")) ){
	    	 if (contaOrigemVO.asInt("CODEMP") != contaDestinoVO.asInt("CODEMP")){
	    		 throw new Exception("Contas Exclusivas de Empresas diferentes.");
	    	 }
	     }
	}
	
	/**
	 * Looks up the receita movement that shares the transfer number. If there are several, the
	 * first one found is used.
	 */
	private BigDecimal getNuBcoDestino(BigDecimal numtransf) throws Exception {
		//recuperamos o registro do movimento bancário da transferência com RECDESP = 1 (receita) 
		FinderWrapper finder = new FinderWrapper("MovimentoBancario", "this.NUMTRANSF = ? AND this.RECDESP = 1", new Object[] { numtransf });
		Collection<?> contaDestinoVO = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
		
		//utilizamos o primeiro registro encontrado
		if (!contaDestinoVO.isEmpty()) { 
			return ((DynamicVO)contaDestinoVO.iterator().next()).asBigDecimal("NUBCO");
		} else {
			throw new Exception("Erro interno: registro da receita do mov. bancário não criada em transf. títulos.");
		}
	}

	public TransferenciaTitulosHelper() throws Exception {}

	/**
	 * Request data filled in by the caller and read by transferirTitulos.
	 */
	public static class TransferenciaTitulos {
		private boolean titulosBaixados;
		private BigDecimal contaOrigem;
		private BigDecimal contaDestino;
		private BigDecimal tipoTitulo;
		private BigDecimal top;
		private BigDecimal lancOrigem;
		private BigDecimal lancDestino;
		private BigDecimal empresaBaixa;
		private Timestamp dtTransferencia;
		private String antBxHistBaixa;
		private String historico;
		private boolean usarValorCheque;
		private boolean exigirTrocaTipTit;
		private boolean transfTitBxsSeparadamente;
		
		/**
		 * Titles are processed in this collection's iteration order, which decides which title
		 * builds the combined movement.
		 */
		private Collection<BigDecimal> nuFins;
		
		public boolean isTitulosBaixados() {
			return this.titulosBaixados;
		}

		public void setTitulosBaixados(boolean titulosBaixados) {
			this.titulosBaixados = titulosBaixados;
		}

		public BigDecimal getContaOrigem() {
			return this.contaOrigem;
		}

		public void setContaOrigem(BigDecimal contaOrigem) {
			this.contaOrigem = contaOrigem;
		}

		public BigDecimal getContaDestino() {
			return this.contaDestino;
		}

		public void setContaDestino(BigDecimal contaDestino) {
			this.contaDestino = contaDestino;
		}

		public BigDecimal getTipoTitulo() {
			return this.tipoTitulo;
		}

		public void setTipoTitulo(BigDecimal tipoTitulo) {
			this.tipoTitulo = tipoTitulo;
		}

		public BigDecimal getTop() {
			return this.top;
		}

		public void setTop(BigDecimal top) {
			this.top = top;
		}

		public BigDecimal getLancOrigem() {
			return this.lancOrigem;
		}

		public void setLancOrigem(BigDecimal lancOrigem) {
			this.lancOrigem = lancOrigem;
		}

		public BigDecimal getLancDestino() {
			return this.lancDestino;
		}

		public void setLancDestino(BigDecimal lancDestino) {
			this.lancDestino = lancDestino;
		}

		public BigDecimal getEmpresaBaixa() {
			return this.empresaBaixa;
		}

		public void setEmpresaBaixa(BigDecimal empresaBaixa) {
			this.empresaBaixa = empresaBaixa;
		}

		public Timestamp getDtTransferencia() {
			return this.dtTransferencia;
		}

		public void setDtTransferencia(Timestamp dtTransferencia) {
			this.dtTransferencia = dtTransferencia;
		}

		public String getAntBxHistBaixa() {
			return this.antBxHistBaixa;
		}

		public void setAntBxHistBaixa(String antBxHistBaixa) {
			this.antBxHistBaixa = antBxHistBaixa;
		}

		public String getHistorico() {
			return this.historico;
		}

		public void setHistorico(String historico) {
			this.historico = historico;
		}

		public boolean isUsarValorCheque() {
			return this.usarValorCheque;
		}

		public void setUsarValorCheque(boolean usarValorCheque) {
			this.usarValorCheque = usarValorCheque;
		}

		public boolean isExigirTrocaTipTit() {
			return exigirTrocaTipTit;
		}

		public void setExigirTrocaTipTit(boolean exigirTrocaTipTit) {
			this.exigirTrocaTipTit = exigirTrocaTipTit;
		}

		public boolean isTransfTitBxsSeparadamente() {
			return transfTitBxsSeparadamente;
		}

		public void setTransfTitBxsSeparadamente(boolean transfTitBxsSeparadamente) {
			this.transfTitBxsSeparadamente = transfTitBxsSeparadamente;
		}

		public Collection<BigDecimal> getNuFins() {
			return this.nuFins;
		}

		public void setNuFins(Collection<BigDecimal> nuFins) {
			this.nuFins = nuFins;
		}
	}

}
