/*
 * Processes the return of bounced cheques tied to one bank movement, one settled financial title
 * at a time. For each title it creates a reversed, settled "compensation" title and a new open
 * "pending" title, then links both to the original in a DevolucaoCheque record under a single
 * return number. devolver is the entry point: buscaFinanceirosDevolucao runs first and fills the
 * fields the later steps read (original movement, ehIndividual, valorDespesas, the
 * cheque-paid-expense flag and partner). When titles exist and no expenses were paid with cheques,
 * a reversed bank movement is created before the loop, and its VLRLANC is overwritten after the
 * loop with the summed return value. Commissions are moved to the new title pair, and partner
 * blocking and cheque traceability are applied to each title.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.cheque.RastreabilidadeChequeUtil;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Per-call state lives in the fields below; they are filled in a fixed order inside devolver, so
 * the private methods expect to be called from there and not on their own.
 */
public class DevolucaoChequeHelpper implements Serializable {

	/**
	 * Flag values stored in ACEITADEV and CONCILIADO.
	 */
	private static final String SIM = "S";
	private static final String NAO = "N";
	/**
	 * RECDESP sign convention: 1 for a receivable, -1 for a payable; RECEITA is also concatenated
	 * into the finder text in buscaFinanceirosDevolucao.
	 */
	private static final int RECEITA = 1;
	private static final int DESPESA = -1;
	
	/**
	 * Shared by both native queries and the return-number key generator.
	 */
	private final JdbcWrapper jdbc;
	private final EntityFacade dwfFacade;
	
	private AuthenticationInfo authInfo;
	private DadosDevolucaoCheque devolucaoCheque;
	private DynamicVO movimentoBancarioOriginalVO;
	/**
	 * True when a single NUFIN was supplied; set in buscaFinanceirosDevolucao before the loop
	 * reads it.
	 */
	private boolean ehIndividual;
	/**
	 * Assigned only on the individual path, from the caller's expense value.
	 */
	private BigDecimal valorDespesas;
	/**
	 * Running total of each title's valorBaixa (cartório expenses included), reset at the start of
	 * devolver and written to the compensation movement's VLRLANC at the end.
	 */
	private BigDecimal valorDevolucao;
	/**
	 * Built lazily and released and nulled after each use, so every title rebuilds it.
	 */
	private NativeSql totalComissoesPorVendedorSql;
	private boolean usaMeldariaCivil;
	/**
	 * Result of validarPagamentoComCheque; copied straight into booTemPagamentoDespesa.
	 */
	private boolean tituloBaixadoComChque;
	private boolean booTemPagamentoDespesa;
	/**
	 * Partner of the first payable row found by validarPagamentoComCheque; stays null when no row
	 * matched, and when set it overrides CODPARC on every compensation title.
	 */
	private BigDecimal codParcDespOrigem;
	private boolean dtNegociacaoIgualDtDevolucao;
	
	public DevolucaoChequeHelpper(DadosDevolucaoCheque dadosDevolucaoCheque, AuthenticationInfo authInfo, JdbcWrapper jdbc) throws Exception {
		// construtor inicializa as variáveis globais e busca alguns parâmetros do
		// sistema
		this.devolucaoCheque = dadosDevolucaoCheque;
		this.authInfo = authInfo;
		this.jdbc = jdbc;
		dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Both flags are read once per instance. The first makes compensation and pending titles
		// subtract the exchange variation from VLRDESDOB; the second makes both new titles take
		// the return date as DTNEG.
		usaMeldariaCivil = (Boolean) MGECoreParameter.getParameter("fin.utiliza.meldariacivil");
		dtNegociacaoIgualDtDevolucao = (Boolean) MGECoreParameter.getParameter("fin.devolucao.cheques.dtneg.igual.dtdev");
	}

	/**
	 * Returns one DevolucaoCheque VO per processed title; with no titles found the loop is
	 * skipped, no movement is created and the list is empty.
	 */
	public Collection<DynamicVO> devolver() throws Exception {
		
		// Verifica se a data de vencimento do novo título é maior que a data
		// da devolução
		if (devolucaoCheque.dtVctoPendencia != null && devolucaoCheque.dtVctoPendencia.before(devolucaoCheque.dtDevolucao)) {
			// Reached only when a due date was given and is strictly before the return date; an
			// equal date is accepted.
			throw SKError.registry(TSLevel.ERROR, "FIN_E00286", new IllegalArgumentException("Data de vencimento para o novo título deve ser maior que a data da devolução!"));
		}
		
		// Must run before anything else here, since it loads movimentoBancarioOriginalVO and sets
		// the flags and amounts used below.
		Collection<PersistentLocalEntity> financeirosDevolucao = buscaFinanceirosDevolucao();

		DynamicVO movimentoCompensacao = null;
		// With cheque-paid expenses no reversed movement is created, so the compensation titles
		// get a null NUBCO.
		if (!booTemPagamentoDespesa && !financeirosDevolucao.isEmpty()) {
			movimentoCompensacao = incluiMovimentoBancarioCompensacao();
		}
		// Drawn once and shared by every title of this call, which ties them together as one
		// return.
		BigDecimal numeroDevolucao = getProximoNumeroDevolucao();
		
		Collection<DynamicVO> devolucoes = new ArrayList<DynamicVO>();
		
		// Once switched on it stays on for the remaining titles of the batch.
		boolean lancarVlrCheque = false;
		valorDevolucao = BigDecimal.ZERO;
		
		// Passed to incluiPendencia so that a batch with exactly one title still receives the new
		// due date.
		int qtdFinDevolucao = financeirosDevolucao.size();
		for (PersistentLocalEntity financeiroOrigem : financeirosDevolucao) {
			
			DynamicVO financeiroOrigemVO = (DynamicVO) financeiroOrigem.getValueObject();
			
			// Batch mode only: the first title whose cheque value exceeds both its own baixa and
			// the original movement amount switches this and all later titles to the cheque value.
			// Example: VLRCHEQUE 500, VLRBAIXA 300, VLRLANC 450 sets it; with VLRLANC 600 it stays
			// off.
			if (!lancarVlrCheque && !ehIndividual) {
				double vlrCheque = financeiroOrigemVO.asDouble("VLRCHEQUE");
				double vlrBaixa = financeiroOrigemVO.asDouble("VLRBAIXA");
				double vlrLanc = movimentoBancarioOriginalVO.asDouble("VLRLANC");
				
				// Se o valor do cheque for maior, joga o valor do cheque ao inves do valor da explosao
				if (vlrCheque > 0 && vlrCheque > vlrBaixa && vlrCheque > vlrLanc) {
					lancarVlrCheque = true;
				}
			}
			
			BigDecimal numeroFinanceiroOrigem = financeiroOrigemVO.asBigDecimal("NUFIN");
			
			// Se o título tiver data de baixa posterior a data de devolução
			if (financeiroOrigemVO.asTimestamp("DHBAIXA").after(devolucaoCheque.getDtDevolucao())) {
				String errorMessage = "Impossível processar Devolução para o título ";
				errorMessage += numeroFinanceiroOrigem;
				errorMessage += ".\nA data da baixa é posterior à data de Devolução informada.";
				throw SKError.registry(TSLevel.ERROR, "FIN_E00287", new MGEModelException(errorMessage));
			}
			
			financeiroOrigemVO.lock("CODPROD");
			
			BigDecimal valorCheque = financeiroOrigemVO.asBigDecimalOrZero("VLRCHEQUE");			
			BigDecimal valorDesdobramento = financeiroOrigemVO.asBigDecimalOrZero("VLRDESDOB");
			BigDecimal valorBaixa = financeiroOrigemVO.asBigDecimalOrZero("VLRBAIXA");
			financeiroOrigemVO.asBigDecimal("NUBCO");
			
			BigDecimal valorDespesasComCartorio = BigDecimal.ZERO;
			BigDecimal valorVarCambial = BigDecimal.ZERO;
			
			if (usaMeldariaCivil) { // Com Meldaria Civil considera também a variação cambial
				valorVarCambial = financeiroOrigemVO.asBigDecimalOrZero("VLRVARCAMBIAL");
			}
			
			// Example: flag on and VLRCHEQUE 500 gives desdobramento and baixa 500. Otherwise the
			// desdobramento takes VLRBAIXA, so both branches replace the VLRDESDOB read above.
			if(lancarVlrCheque && valorCheque.compareTo(BigDecimal.ZERO) > 0){
				valorDesdobramento = valorCheque;
				valorBaixa = valorCheque;
			} else {
				valorDesdobramento = valorBaixa;
			}

			// Se for a partir de devolução individual e o valorDespesas maior que 0.
			if (ehIndividual && valorDespesas.compareTo(BigDecimal.ZERO) > 0) {
				// Example: expenses 120 over a desdobramento of 100 give 20 in cartório expenses
				// and a baixa of 120; expenses of 80 fail here with FIN_E00288.
				if (valorDespesas.compareTo(valorDesdobramento) < 0) {
					throw SKError.registry(TSLevel.ERROR, "FIN_E00288", new IllegalArgumentException("Valor da devolução deve ser maior ou igual ao valor baixado!"));
				}
				valorDespesasComCartorio = BigDecimalUtil.getValueOrZero(valorDespesas).subtract(valorDesdobramento);
				valorBaixa = valorBaixa.add(valorDespesasComCartorio);
			}
						
			// Sums the baixa after the cartório addition, so the movement total includes those
			// expenses.
			valorDevolucao = valorDevolucao.add(valorBaixa);
			
			// The check sits inside the loop, so a batch with cheque-paid expenses and no matching
			// titles returns an empty list without this error.
			if (!ehIndividual && booTemPagamentoDespesa) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00289", new IllegalArgumentException("Quando existe pagamento de despesas com cheques, somente a opção 'Devolução Individual' é permitida."));
			}
			
			// Null when the reversed movement was skipped at the top of devolver.
			BigDecimal numeroDaMovimentacao = movimentoCompensacao != null ? movimentoCompensacao.asBigDecimal("NUBCO") : null;

			// Compensation and pending titles are created first because their generated NUFINs are
			// needed for the DevolucaoCheque record and the commission moves.
			BigDecimal numeroDaCompensacao = incluiCompensacao(numeroDaMovimentacao, numeroDevolucao, financeiroOrigemVO, valorCheque, valorDesdobramento, valorBaixa, valorDespesasComCartorio, valorVarCambial);
			BigDecimal numeroDaPendencia = incluiPendencia(financeiroOrigemVO, valorCheque, valorDesdobramento, valorVarCambial, valorDespesasComCartorio, qtdFinDevolucao);
			DynamicVO devolucaoChequeVO = registraDevolucao(numeroDevolucao, financeiroOrigemVO, numeroDaCompensacao, numeroDaPendencia, numeroFinanceiroOrigem);
			devolucoes.add(devolucaoChequeVO);

			// Se não aceitar comissão pendente
			BigDecimal numeroNota = financeiroOrigemVO.asBigDecimalOrZero("NUNOTA");
			// A NUNOTA that is absent reads as zero and skips the check; the check runs after this
			// title's new records already exist.
			if (!devolucaoCheque.isAceitaComissaoPendente() && numeroNota.intValue() != 0) {
				// Verifica se ainda possui comissão pendente de pagamento
				if (existemComissoesPendentes(numeroFinanceiroOrigem, numeroNota)) {
					String errorMessage = "Impossível processar Devolução para o título ";
					errorMessage += numeroFinanceiroOrigem;
					errorMessage += ".\nComissão ainda pendente de pagamento.";
					throw SKError.registry(TSLevel.ERROR, "FIN_E00287", new MGEModelException(errorMessage));
				}
			}
			
			// Cria novos registros e recalcula comissões pelo vendedor
			atualizaComissoesPagasPorEsteCheque(numeroFinanceiroOrigem, numeroDaCompensacao, numeroDaPendencia);
			// Bloqueia o parceiro
			if (devolucaoCheque.isBloquearParceiro()) {
				bloquearParceiro(financeiroOrigemVO);
			}
			// Atualiza tipo de título do título de origem
			if (devolucaoCheque.isAlteraTipTitOrigem()) {
				financeiroOrigemVO.setProperty("CODTIPTIT", devolucaoCheque.getCodTipTitulo());
			}
			// Atualiza o número da devolução no título de origem
			financeiroOrigemVO.setProperty("NUDEV", numeroDevolucao);
			financeiroOrigem.setValueObject((EntityVO) financeiroOrigemVO);
			
			// registra a devolução na rastreabilidade de cheques
			if (RastreabilidadeChequeUtil.usaRastreabilidadeCheque()) {
				RastreabilidadeChequeUtil.registrarDevolucao(financeiroOrigemVO, devolucaoChequeVO, numeroDevolucao);
			}

		}

		// The movement was cloned with the original VLRLANC; it is replaced here by the summed
		// baixa of all processed titles.
		if (movimentoCompensacao != null) {
			setValorLancMovBanc(movimentoCompensacao);
		}

		return devolucoes;
	}

	/**
	 * Reloads the entity by NUBCO and writes VLRLANC back through setValueObject.
	 */
	private void setValorLancMovBanc(DynamicVO movimentoCompensacao) throws Exception {
		// Atualiza a movimentação bancária criada para devolução.
		PersistentLocalEntity movimentoEntity = dwfFacade.findEntityByPrimaryKey("MovimentoBancario", movimentoCompensacao.asBigDecimal("NUBCO"));
		DynamicVO movBancVO = (DynamicVO) movimentoEntity.getValueObject();
		movBancVO.setProperty("VLRLANC", valorDevolucao);
		movimentoEntity.setValueObject((EntityVO) movBancVO);
	}
	
	/**
	 * Besides returning the titles, sets movimentoBancarioOriginalVO, ehIndividual,
	 * booTemPagamentoDespesa and valorDespesas, all of which devolver reads afterwards.
	 */
	private Collection<PersistentLocalEntity> buscaFinanceirosDevolucao() throws Exception {
		// Buscando a movimentação bancária origem
		movimentoBancarioOriginalVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", devolucaoCheque.getNuBco());

		// A devolução é individual quando o NUFIN é informado.
		ehIndividual = devolucaoCheque.getNuFinIndividual() != null;
		
		// Validar se movimento bancário possui pagamento com cheque        
		validarPagamentoComCheque(movimentoBancarioOriginalVO.asBigDecimal("NUBCO"));
		// Calls validarPagamentoComCheque first so this copy holds its result.
		booTemPagamentoDespesa = tituloBaixadoComChque;
		
		Collection<PersistentLocalEntity> financeirosDevolucao = null;

		if (ehIndividual) {
			// Se for uma devolução individual, recupera o financeiro através do NUFIN.
			boolean movimentoAceitaDevolucaoIndividual = SIM.equals(movimentoBancarioOriginalVO.asString("HistoricoBancario.ACEITADEV"));
			
			// ACEITADEV is read through the HistoricoBancario reference; any value other than "S",
			// including null, rejects the individual return.
			if (!movimentoAceitaDevolucaoIndividual) { // Se movimentação não permite devolução individual
				throw SKError.registry(TSLevel.ERROR, "FIN_E00290", new MGEModelException("Esta movimentação bancária não aceita devolução individual."));
			}
			
			// The title is loaded by key alone, without the NUBCO, DHBAIXA or NUDEV filters used
			// by the batch finders.
			PersistentLocalEntity financeiroDevolucaoIndividual = dwfFacade.findEntityByPrimaryKey("Financeiro", devolucaoCheque.getNuFinIndividual());
			financeirosDevolucao = new ArrayList<>();
			financeirosDevolucao.add(financeiroDevolucaoIndividual);
			
			valorDespesas = devolucaoCheque.getVlrDespesas();
		} else {
			
			FinderWrapper finder = null;
			// With cheque-paid expenses only receivables (RECDESP 1) are returned; otherwise every
			// settled, not-yet-returned title of the movement.
			if (booTemPagamentoDespesa) { // Com pagamento de despesas busca somente as receitas
				finder = new FinderWrapper("Financeiro", "this.NUBCO = ? and this.RECDESP = "+ RECEITA +" and this.DHBAIXA is not null and (this.NUDEV = 0 or this.NUDEV is null) ", movimentoBancarioOriginalVO.asBigDecimal("NUBCO"));
			} else {
				finder = new FinderWrapper("Financeiro", "this.NUBCO = ? and this.DHBAIXA is not null and (this.NUDEV = 0 or this.NUDEV is null) ", movimentoBancarioOriginalVO.asBigDecimal("NUBCO"));
			}

			financeirosDevolucao = dwfFacade.findByDynamicFinder(finder);
		}

		return financeirosDevolucao;
	}

	/**
	 * Creates the reversed bank movement: a clone of the original with RECDESP negated (for
	 * example, 1 becomes -1), the caller's account, bank entry code, operation, history and return
	 * date, marked unreconciled.
	 */
	private DynamicVO incluiMovimentoBancarioCompensacao() throws Exception {
		DynamicVO copiaMovimentoBancarioVO = movimentoBancarioOriginalVO.buildClone();
		
		// Clearing the key and references, plus nulling NUBCO, lets createEntity insert a new row
		// instead of targeting the original.
		copiaMovimentoBancarioVO.setPrimaryKey(null);
		copiaMovimentoBancarioVO.clearReferences();
		
		// Limpando campos para novas atribuições
		anulaCampos(copiaMovimentoBancarioVO, "NUBCO", "DHTIPOPER", "DHCONCILIACAO");
		
		// Configurando atributos com o sentido inverso ao do movimento original
		copiaMovimentoBancarioVO.setProperty("RECDESP", copiaMovimentoBancarioVO.asBigDecimal("RECDESP").negate());
		copiaMovimentoBancarioVO.setProperty("CODCTABCOINT", devolucaoCheque.getCodConta());
		copiaMovimentoBancarioVO.setProperty("CODLANC", devolucaoCheque.getCodLctoBanc());
		copiaMovimentoBancarioVO.setProperty("CODTIPOPER", devolucaoCheque.getCodTipOperBaixa());
		copiaMovimentoBancarioVO.setProperty("HISTORICO", devolucaoCheque.getHistoricoBco());
		copiaMovimentoBancarioVO.setProperty("DTLANC", devolucaoCheque.getDtDevolucao());
		copiaMovimentoBancarioVO.setProperty("ORIGMOV", "F");
		copiaMovimentoBancarioVO.setProperty("CONCILIADO", NAO);

		PersistentLocalEntity movimentoBancarioCompensacao = dwfFacade.createEntity("MovimentoBancario", (EntityVO) copiaMovimentoBancarioVO);
		return (DynamicVO) movimentoBancarioCompensacao.getValueObject();
	}

	/**
	 * Takes the next NUDEV from the Financeiro key generator over TGFFIN.NUDEV with transaction
	 * locking turned on.
	 */
	private BigDecimal getProximoNumeroDevolucao() throws Exception {
		TgfNumKeyGen geradorDeNumeroDevolucao = new TgfNumKeyGen("Financeiro", "TGFFIN", "NUDEV");
		geradorDeNumeroDevolucao.setUseTxLock(true);
		EntityDAO financeiroDAO = dwfFacade.getDAOInstance("Financeiro");
		return (BigDecimal) geradorDeNumeroDevolucao.generateKey(new KeyGenerateEvent(financeiroDAO, jdbc, null));
	}

	/**
	 * Builds the compensation title: a clone of the original with the opposite RECDESP, settled on
	 * the return date. Its baixa equals its desdobramento and DESPCART is zero, so cartório
	 * expenses land only on the pending title.
	 */
	private BigDecimal incluiCompensacao(BigDecimal numeroDaMovimentacao, BigDecimal numeroDevolucao, DynamicVO financeiroOrigemVO, BigDecimal valorCheque, BigDecimal valorDesdobramento, BigDecimal valorBaixa, BigDecimal valorDespesasComCartorio, BigDecimal valorVarCambial) throws Exception, PersistenceException {
		// Copia o vo do titulo
		DynamicVO compensacaoVO = financeiroOrigemVO.buildClone();
		
		// limpa vo e atributos
		compensacaoVO.setPrimaryKey(null);
		compensacaoVO.clearReferences();
		
		// Example: desdobramento 100 and a baixa of 120 from devolver give this title a VLRBAIXA
		// of 100.
		valorBaixa = valorDesdobramento;

		// Seta que tudo foi quitado de desconto, juros e etc. pois como o
		// valor da baixa é igual ao valor do desdobramento, deve ficar
		// zerado
		anulaOutrosValores(compensacaoVO);

		// Limpa campos setados e obrigatorios conforme necessario
		anulaCampos(compensacaoVO, "NUFIN", "NURENEG", "NUNOTA", "DHTIPOPER", "DHTIPOPERBAIXA");
		
		compensacaoVO.setProperty("DHMOV", TimeUtils.getNow());
		compensacaoVO.setProperty("DTENTSAI", new Timestamp(TimeUtils.getToday()));
		compensacaoVO.setProperty("NUBCO", numeroDaMovimentacao);
		compensacaoVO.setProperty("NUDEV", numeroDevolucao);
		
		if (usaMeldariaCivil) {
			// With Meldaria Civil the desdobramento is net of exchange variation, but VLRBAIXA
			// keeps the full value. Example: 1000 with variation 20 gives VLRDESDOB 980 and
			// VLRBAIXA 1000.
			valorDesdobramento = BigDecimalUtil.getValueOrZero(valorDesdobramento).subtract(valorVarCambial);
			compensacaoVO.setProperty("VLRVARCAMBIAL", BigDecimalUtil.getRounded(valorVarCambial, 2));
		}
		
		// Set only when validarPagamentoComCheque found a cheque-paid payable.
		if (codParcDespOrigem != null) {
			compensacaoVO.setProperty("CODPARC", codParcDespOrigem);
		}
		
		compensacaoVO.setProperty("VLRCHEQUE", BigDecimalUtil.getRounded(valorCheque, 2));
		compensacaoVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(valorDesdobramento, 2));
		compensacaoVO.setProperty("DESPCART", BigDecimal.ZERO);
		
		// The same pending operation code is used for both new titles; DHTIPOPER takes its latest
		// version.
		BigDecimal codTop = devolucaoCheque.getCodTipOperPendencia();
		compensacaoVO.setProperty("CODTIPOPER", codTop);
		compensacaoVO.setProperty("DHTIPOPER", getUltimoDhAlter(codTop));
		
		compensacaoVO.setProperty("CODTIPTIT", devolucaoCheque.getCodTipTitulo());
		compensacaoVO.setProperty("CODNAT", devolucaoCheque.getCodNatureza());
		// Seta os valores referentes a baixa.
		compensacaoVO.setProperty("VLRBAIXA", BigDecimalUtil.getRounded(valorBaixa, 2));
		compensacaoVO.setProperty("DHBAIXA", devolucaoCheque.getDtDevolucao());
		compensacaoVO.setProperty("CODTIPOPERBAIXA", devolucaoCheque.getCodTipOperBaixa());
		compensacaoVO.setProperty("CODUSUBAIXA", authInfo.getUserID());
		// A nonzero company in the request wins; zero falls back to the company copied from the
		// original.
		compensacaoVO.setProperty("CODEMPBAIXA", devolucaoCheque.getCodEmpBaixa().intValue() != 0 ? devolucaoCheque.getCodEmpBaixa() : compensacaoVO.asBigDecimal("CODEMP"));
		compensacaoVO.setProperty("CODCTABCOINT", devolucaoCheque.getCodConta() != null ? devolucaoCheque.getCodConta() : compensacaoVO.asBigDecimal("CODCTABCOINT"));

		compensacaoVO.setProperty("ORIGEM", "F");
		compensacaoVO.setProperty("HISTORICO", devolucaoCheque.getHistoricoBco());
		
		// Tested before RECDESP is inverted below, so it checks the original's sign. For an
		// individual return of a receivable with cheque-paid expenses, the compensation is left
		// unsettled and loses its cheque and bank link data.
		if(ehIndividual && booTemPagamentoDespesa && compensacaoVO.asBigDecimal("RECDESP").intValue() == RECEITA){
			compensacaoVO.setProperty("NUMNOTA", BigDecimal.ZERO);
			// Anula os dados referentes ao titulo do cheque, ultima baixa e nosso numero.
			anulaCampos(compensacaoVO, "VLRBAIXA", "CODEMPBAIXA", "DHBAIXA", "CODTIPOPERBAIXA", 
										  "CODUSUBAIXA", "NUBCO", "NUDEV", "VLRCHEQUE", "NOSSONUM");
			// Anula os dados de leitura do cheque e o código de barras
			anulaCampos(compensacaoVO, "NOMEEMITENTE_CMC7", "CONTA_CMC7", "AGENCIA_CMC7", "CODIGOBARRA");
		}
		
		// Must come after the condition above, which reads the original sign from the clone.
		compensacaoVO.setProperty("RECDESP", financeiroOrigemVO.asBigDecimalOrZero("RECDESP").negate()); // Altera o RECDESP para seu oposto
		
		
		
		if (dtNegociacaoIgualDtDevolucao) {
			compensacaoVO.setProperty("DTNEG", devolucaoCheque.getDtDevolucao());
		}
				
		PersistentLocalEntity compensacao = dwfFacade.createEntity("Financeiro", (EntityVO) compensacaoVO);
		
		return ((DynamicVO) compensacao.getValueObject()).asBigDecimal("NUFIN");
	}

	/**
	 * Loads every version of the operation type ordered by DHALTER descending and takes the first,
	 * the most recent one; throws FIN_E00291 when none exists.
	 */
	private Timestamp getUltimoDhAlter(BigDecimal codTop) throws Exception {
		FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", codTop);
		finder.setOrderBy("DHALTER DESC");
		
		Collection<DynamicVO> topCol = dwfFacade.findByDynamicFinderAsVO(finder);
		
		if (topCol != null && !topCol.isEmpty()) {
			DynamicVO topVO = topCol.iterator().next();
			return topVO.asTimestamp("DHALTER");
		}
		
		throw SKError.registry(TSLevel.ERROR, "FIN_E00291", new IllegalArgumentException("TOP não encontrada - " + codTop));
	}

	/**
	 * Builds the pending title: an unsettled clone of the original with the same RECDESP, carrying
	 * the cheque value, the desdobramento and the cartório expenses under the pending operation
	 * type.
	 */
	private BigDecimal incluiPendencia(DynamicVO financeiroOrigemVO, BigDecimal valorCheque, BigDecimal valorDesdobramento, BigDecimal valorVarCambial, BigDecimal valorDespesasComCartorio, int qtdFinDevolucao) throws Exception, PersistenceException {		
		// Faz uma cópia da origem
		DynamicVO pendenciaVO = financeiroOrigemVO.buildClone();
		
		// Limpando a instância
		pendenciaVO.setPrimaryKey(null);
		pendenciaVO.clearReferences();

		// Anula outros valores
		anulaOutrosValores(pendenciaVO);

		// Anula alguns campos setados que não serão utilizados
		anulaCampos(pendenciaVO, "NUFIN", "DHTIPOPER", "DHBAIXA", "CODTIPOPERBAIXA", "DHTIPOPERBAIXA", "CODUSUBAIXA");
		// Removes the settlement, bank and return links so the new title starts open.
		anulaCampos(pendenciaVO, "CODEMPBAIXA", "VLRBAIXA", "NURENEG", "NUNOTA", "NUBCO", "NUDEV");

		// Grava os valores desdobramento e cheque que deverão aparecer, além
		// da nova operação
		pendenciaVO.setProperty("DHMOV", TimeUtils.getNow());
		pendenciaVO.setProperty("DTENTSAI", new Timestamp(TimeUtils.getToday()));

		// The new due date applies to individual returns or to a batch of exactly one title; in
		// larger batches each pending title keeps the original DTVENC.
		if((ehIndividual && devolucaoCheque.getDtVctoPendencia() != null) || (qtdFinDevolucao == 1 && devolucaoCheque.getDtVctoPendencia() != null)){
			pendenciaVO.setProperty("DTVENC", devolucaoCheque.getDtVctoPendencia());
			pendenciaVO.setProperty("DTVENCINIC", devolucaoCheque.getDtVctoPendencia());
		}

		if (devolucaoCheque.isAlteraTipTitPend()) {
			pendenciaVO.setProperty("CODTIPTIT", devolucaoCheque.getCodTipTitulo());
		}

		// verifica se é para copiar o nosso nº para o número da nota
		if (devolucaoCheque.isCopiarNossoNumParaNumeroNota()) {
			try {
				// An empty or null NOSSONUM fails with FIN_E00293, while a non-numeric one fails
				// in the number conversion and becomes FIN_E00292.
				String nossoNum = StringUtils.getEmptyAsNull(pendenciaVO.asString("NOSSONUM"));
				if (nossoNum == null) {
					throw SKError.registry(TSLevel.ERROR, "FIN_E00293", new Exception("Não foi possível copiar o Nro Cheque para Nro Nota, o Nro Cheque está vazio ou nulo"));
				}
				pendenciaVO.setProperty("NUMNOTA", BigDecimalUtil.valueOf(nossoNum));
			} catch (NumberFormatException e) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00292", new Exception("Não foi possível copiar o 'Nosso Número' para o 'Número da Nota'!", e));
			}
		}

		// Example: a desdobramento of 100 with a variation of 20 gives VLRDESDOB 80, with
		// VLRVARCAMBIAL 20 stored separately.
		if (usaMeldariaCivil) {
			valorDesdobramento = BigDecimalUtil.getValueOrZero(valorDesdobramento).subtract(valorVarCambial);
			pendenciaVO.setProperty("VLRVARCAMBIAL", BigDecimalUtil.getRounded(valorVarCambial, 2));
		}
		
		pendenciaVO.setProperty("VLRCHEQUE", BigDecimalUtil.getRounded(valorCheque, 2));
		pendenciaVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(valorDesdobramento, 2));
		// Unlike the compensation title, this one keeps the cartório expenses, for example 20 from
		// a baixa of 120 over 100.
		pendenciaVO.setProperty("DESPCART", BigDecimalUtil.getRounded(valorDespesasComCartorio, 2));
		
		BigDecimal codTop = devolucaoCheque.getCodTipOperPendencia();
		pendenciaVO.setProperty("CODTIPOPER", codTop);
		pendenciaVO.setProperty("DHTIPOPER", getUltimoDhAlter(codTop));
		
		pendenciaVO.setProperty("CODNAT", devolucaoCheque.getCodNatureza());
		pendenciaVO.setProperty("ORIGEM", "F");
		pendenciaVO.setProperty("HISTORICO", devolucaoCheque.getHistoricoBco());
		
		if (dtNegociacaoIgualDtDevolucao) {
			pendenciaVO.setProperty("DTNEG", devolucaoCheque.getDtDevolucao());
		}

		// Insere no banco de dados a nova pendencia
		PersistentLocalEntity pendencia = dwfFacade.createEntity("Financeiro", (EntityVO) pendenciaVO);
		
		return ((DynamicVO) pendencia.getValueObject()).asBigDecimal("NUFIN");
	}

	/**
	 * Maps the pair by the original sign. For a receivable original, the pending title is the new
	 * receivable (NUFINREC) and the compensation is the payable (NUFINDESP); a payable original
	 * swaps them.
	 */
	private DynamicVO registraDevolucao(BigDecimal numeroDevolucao, DynamicVO financeiroOrigemVO, BigDecimal numeroDaCompensacao, BigDecimal numeroDaPendencia, BigDecimal numeroFinanceiroOrigem) throws Exception, PersistenceException {
		DynamicVO devolucaoChequeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("DevolucaoCheque");

		devolucaoChequeVO.setProperty("NUDEV", numeroDevolucao);
		devolucaoChequeVO.setProperty("ALINEACHEQDEV", devolucaoCheque.getCodAlinea());
		devolucaoChequeVO.setProperty("CODTIPTIT", financeiroOrigemVO.asBigDecimal("CODTIPTIT"));
		devolucaoChequeVO.setProperty("NUFINORIG", numeroFinanceiroOrigem);
		
		if (financeiroOrigemVO.asBigDecimal("RECDESP").intValue() == RECEITA) { // Se for Conta a Receber
			devolucaoChequeVO.setProperty("NUFINREC", numeroDaPendencia);
			devolucaoChequeVO.setProperty("NUFINDESP", numeroDaCompensacao);
		} else {
			devolucaoChequeVO.setProperty("NUFINREC", numeroDaCompensacao);
			devolucaoChequeVO.setProperty("NUFINDESP", numeroDaPendencia);
		}

		PersistentLocalEntity devolucaoChequeEntity = dwfFacade.createEntity("DevolucaoCheque", (EntityVO) devolucaoChequeVO);
		return (DynamicVO) devolucaoChequeEntity.getValueObject();
	}

	/**
	 * Fetches commissions with NUFIN 0 for this note whose NUFINORIG is 0 or this title. Only a
	 * row with NUFINORIG 0 counts as pending, so rows already tied to this title alone return
	 * false.
	 */
	private boolean existemComissoesPendentes(BigDecimal numeroFinanceiro, BigDecimal numeroNota) throws Exception {
		// Verifica se existem comissões que não foram pagas isoladamente
		// Ou são somente pendencias por ineficiencia no processo de baixa
		// Do lote de comissoes
		
		String whereComissoesPendentes = "(NUFINORIG = 0 OR NUFINORIG = ?) AND NUNOTAORIG = ? AND NUFIN = 0";
		FinderWrapper comissoesPendentesFinder = new FinderWrapper("ValorComissaoVendedor", whereComissoesPendentes);
		
		comissoesPendentesFinder.setFinderArguments(new Object[]{numeroFinanceiro, numeroNota});
		comissoesPendentesFinder.setOrderBy("NUFINORIG DESC");
		
		Collection<DynamicVO> comissoesPendentes = dwfFacade.findByDynamicFinderAsVO(comissoesPendentesFinder);
		
		for (DynamicVO comissaoPendenteVO : comissoesPendentes) {
			
			if (comissaoPendenteVO.asInt("NUFINORIG") == 0) {
				// A comissão não possui um financeiro de origem associado, 
				// Nesse caso, existe comissão pendente de pagamento
				return true;
			}
		}
		
		// Nesse caso, não existe comissão pendente de pagamento
		return false;
	}

	/**
	 * Deletes the commission rows with negative NUFIN generated from the original title. It then
	 * sums the remaining ones per seller and type and records each total twice. Example: seller 7,
	 * type V, total 50 gives -50 on the compensation title and +50 on the pending title.
	 */
	private void atualizaComissoesPagasPorEsteCheque(BigDecimal numeroFinanceiroOrigem, BigDecimal numeroCompensacao, BigDecimal numeroPendencia) throws Exception {
		
		// Deleta as comissões criadas por este cheque
		dwfFacade.removeByCriteria(new FinderWrapper("ValorComissaoVendedor", "NUFINORIG = ? AND NUFIN < 0", numeroFinanceiroOrigem)); 

		// Built for each title and released after reading; only the NUFINORIG parameter
		// changes.
		if (totalComissoesPorVendedorSql == null) {
			totalComissoesPorVendedorSql = new NativeSql(jdbc);
			totalComissoesPorVendedorSql.setReuseStatements(true);

			totalComissoesPorVendedorSql.appendSql(" SELECT CODVEND, TIPO, SUM(VLRCOM) AS VLRCOM");
			totalComissoesPorVendedorSql.appendSql(" FROM TGFCOM");
			// Counts a commission when it is paid (NUFIN > 0), when the original title appears as
			// NUFINREC in TGFMDC, or when CODFUNC is positive.
			totalComissoesPorVendedorSql.appendSql(" WHERE NUFINORIG = :NUFINORIG AND ((NUFIN > 0 OR EXISTS (SELECT 1 FROM TGFMDC WHERE NUFINREC = :NUFINORIG )) OR (CODFUNC >0))");
			totalComissoesPorVendedorSql.appendSql(" GROUP BY CODVEND, TIPO");
		}

		totalComissoesPorVendedorSql.setNamedParameter("NUFINORIG", numeroFinanceiroOrigem);
		ResultSet rsetTotalComissoesPorVendedor = null;
		try {
			rsetTotalComissoesPorVendedor = totalComissoesPorVendedorSql.executeQuery();

			while (rsetTotalComissoesPorVendedor.next()) {
				BigDecimal totalComissoes = rsetTotalComissoesPorVendedor.getBigDecimal("VLRCOM");
				String tipoComissao = rsetTotalComissoesPorVendedor.getString("TIPO");
				BigDecimal codigoVendedor = rsetTotalComissoesPorVendedor.getBigDecimal("CODVEND");

				DynamicVO comissaoCompensacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ValorComissaoVendedor");
				comissaoCompensacaoVO.setProperty("NUFIN", BigDecimal.ZERO);
				comissaoCompensacaoVO.setProperty("NUNOTAORIG", BigDecimal.ZERO);
				comissaoCompensacaoVO.setProperty("NUFINORIG", numeroCompensacao);
				comissaoCompensacaoVO.setProperty("VLRCOM", totalComissoes.negate());
				comissaoCompensacaoVO.setProperty("TIPO", tipoComissao);
				comissaoCompensacaoVO.setProperty("CODVEND", codigoVendedor);
				dwfFacade.createEntity("ValorComissaoVendedor", (EntityVO) comissaoCompensacaoVO);

				DynamicVO comissaoPendenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ValorComissaoVendedor");
				comissaoPendenciaVO.setProperty("NUFIN", BigDecimal.ZERO);
				comissaoPendenciaVO.setProperty("NUNOTAORIG", BigDecimal.ZERO);
				comissaoPendenciaVO.setProperty("NUFINORIG", numeroPendencia);
				comissaoPendenciaVO.setProperty("VLRCOM", totalComissoes);
				comissaoPendenciaVO.setProperty("TIPO", tipoComissao);
				comissaoPendenciaVO.setProperty("CODVEND", codigoVendedor);
				dwfFacade.createEntity("ValorComissaoVendedor", (EntityVO) comissaoPendenciaVO);
			}

		} finally {
			if (rsetTotalComissoesPorVendedor != null) {
				rsetTotalComissoesPorVendedor.close();
			}
			NativeSql.releaseResources(totalComissoesPorVendedorSql);
			totalComissoesPorVendedorSql = null;
		}

	}

	/**
	 * Marks the original title's partner as blocked, keeping any reason already recorded and
	 * filling a default one only when MOTBLOQ is null.
	 */
	private void bloquearParceiro(DynamicVO financeiroOrigemVO) throws Exception, PersistenceException {
		PersistentLocalEntity parceiroEntity = dwfFacade.findEntityByPrimaryKey("Parceiro", financeiroOrigemVO.asBigDecimal("CODPARC"));
		
		DynamicVO parceiroVO = (DynamicVO) parceiroEntity.getValueObject();
		
		parceiroVO.setProperty("BLOQUEAR", "S");

		if (parceiroVO.asString("MOTBLOQ") == null) {
			parceiroVO.setProperty("MOTBLOQ", "Devolução de Cheque");
		}

		parceiroEntity.setValueObject((EntityVO) parceiroVO);
	}

	/**
	 * Shared by both new titles so that neither inherits adjustment amounts, VLRVARCAMBIAL or the
	 * cheque number from the original; incluiCompensacao and incluiPendencia set VLRVARCAMBIAL
	 * again afterwards when needed.
	 */
	private void anulaOutrosValores(DynamicVO financeiroVO) {
		String[] camposParaAnular = { "VLRJURO", "VLRMULTA", "DESPCART", "VLRDESC", "VLRINSS", "VLRIRF", "VLRISS", "VLRVENDOR", "CARTAODESC", "VLRVARCAMBIAL", "VLRMULTANEGOC", "VLRJURONEGOC", "VLRMULTALIB", "VLRJUROLIB", "DESDOBDUPL", "NUCHQ" };
		
		anulaCampos(financeiroVO, camposParaAnular);
	}

	private void anulaCampos(DynamicVO dynamicVO, String... camposParaAnular) {
		for (String campo : camposParaAnular) {
			dynamicVO.setProperty(campo, null);
		}
	}

	/**
	 * Looks for a settled, not-yet-returned receivable of the movement whose latest 'P' transfer
	 * without a destination movement points to a movement that settled a payable. Finding any such
	 * row sets tituloBaixadoComChque and takes CODPARC from the first row.
	 */
	private void validarPagamentoComCheque(BigDecimal nubco) throws Exception {
		ResultSet result = null;	
		NativeSql pagamentosComCheque = null;
		try{			
			pagamentosComCheque = new NativeSql(jdbc);
			pagamentosComCheque.setReuseStatements(true);
			pagamentosComCheque.appendSql("SELECT DISTINCT");
			pagamentosComCheque.appendSql(" PAG.NUMNOTA");
			pagamentosComCheque.appendSql(", PAG.RECDESP");
			pagamentosComCheque.appendSql(", PAG.SERIENOTA" );
			pagamentosComCheque.appendSql(", PAG.DESDOBRAMENTO");
			pagamentosComCheque.appendSql(", PAG.DTNEG");
			pagamentosComCheque.appendSql(", PAG.DTVENC");
			pagamentosComCheque.appendSql(", PAG.DHBAIXA" ); 
			pagamentosComCheque.appendSql(", PAG.VLRBAIXA" );
			pagamentosComCheque.appendSql(", PAR.RAZAOSOCIAL");
			pagamentosComCheque.appendSql(", PAG.NUFIN");
			pagamentosComCheque.appendSql(", PAG.CODEMP");
			pagamentosComCheque.appendSql(", PAG.VLRCHEQUE ");	
			pagamentosComCheque.appendSql(", PAG.CODPARC ");
			pagamentosComCheque.appendSql("FROM TGFFIN FIN");
			pagamentosComCheque.appendSql(", TGFTRC TRC");
			pagamentosComCheque.appendSql(", TGFFIN PAG");
			pagamentosComCheque.appendSql(", TGFPAR PAR ");
			pagamentosComCheque.appendSql("WHERE FIN.NUBCO = :NUBCO ");
			pagamentosComCheque.appendSql("AND FIN.DHBAIXA IS NOT NULL ");
			pagamentosComCheque.appendSql("AND (FIN.NUDEV = 0 OR FIN.NUDEV IS NULL) ");
			pagamentosComCheque.appendSql("AND FIN.RECDESP = 1 ");
			pagamentosComCheque.appendSql("AND TRC.NUFIN = FIN.NUFIN ");
			pagamentosComCheque.appendSql("AND TRC.NUBCODEST IS NULL ");
			pagamentosComCheque.appendSql("AND TRC.TIPOTRANSF = 'P' ");
			pagamentosComCheque.appendSql("AND TRC.NUMTRANSF = (SELECT MAX(C.NUMTRANSF) FROM TGFTRC C ");
			pagamentosComCheque.appendSql("WHERE C.NUFIN = FIN.NUFIN ");
			pagamentosComCheque.appendSql("AND C.NUBCODEST IS NULL ");
			pagamentosComCheque.appendSql("AND C.TIPOTRANSF = 'P') ");
			pagamentosComCheque.appendSql("AND PAG.NUBCO = TRC.NUBCOORIG ");
			pagamentosComCheque.appendSql("AND PAG.RECDESP = -1 ");
			pagamentosComCheque.appendSql("AND PAG.CODPARC = PAR.CODPARC ");
			pagamentosComCheque.setNamedParameter("NUBCO", nubco);
	
			result = pagamentosComCheque.executeQuery();				
			// Only the first row is read; a second matching row does not change the result.
			if (result.next()) {
				tituloBaixadoComChque = true;
				codParcDespOrigem = result.getBigDecimal("CODPARC");
			} else {
				tituloBaixadoComChque = false;
			}
		} finally {
			if(result!=null)
				result.close();
			if (pagamentosComCheque != null)
				NativeSql.releaseResources(pagamentosComCheque);
		}
	}

}
