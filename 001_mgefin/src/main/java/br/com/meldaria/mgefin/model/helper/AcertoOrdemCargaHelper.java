/*
 * Reads a user's stored configuration XML through ConfigUtils for two purposes: the list of
 * selected title types and a preference set. getConfigTiposTitulos builds on
 * getConfigTiposTitulosAsXML, which drops title types whose record is marked inactive.
 * getPreferenciaAcertoOC reads the resourceID plus ".pref" entry into a Preferencia inside a
 * JapeSession and fails with a registered error when the config or a referenced operation type is
 * missing. TipoTitulo and Preferencia carry the results; the Preferencia fields are filled only by
 * getPreferenciaAcertoOC.
 */
package br.com.meldaria.mgefin.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class AcertoOrdemCargaHelper {
	/**
	 * Appended to the caller's resourceID to form the preference key, so resourceID "x" is read as
	 * "x.pref".
	 */
	private final static String PREFRENCE_SUFIX = ".pref";
	public final static String ID_CONFIG_TIP_TITULO = "br.com.meldaria.mgefin.rotinas.acerto.configuracaoTiposTitulosAcerto";
	
	/**
	 * Turns each remaining selected entry into a TipoTitulo; every entry must have CODTIPTIT and
	 * DESCRTIPTIT children, and the result is empty when the user has no saved selection.
	 */
	public static Collection<TipoTitulo> getConfigTiposTitulos(BigDecimal codUsuLogado) throws Exception {
		Collection<TipoTitulo> tiposTitulos = new ArrayList<TipoTitulo>();
		List<Element> tipsTitsList = getConfigTiposTitulosAsXML(codUsuLogado).getChildren();
		for (Element tipTitElem: tipsTitsList) {
			BigDecimal codTipTit = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(tipTitElem, "CODTIPTIT"));
			String descricao = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(tipTitElem, "DESCRTIPTIT"));
			tiposTitulos.add(new TipoTitulo(codTipTit, descricao));
		}
		
		return tiposTitulos;
	}
	
	public static Element getConfigTiposTitulosAsXML(BigDecimal codUsuLogado) throws Exception {
		Element configElem = ConfigUtils.getConfigAsXML(codUsuLogado, ID_CONFIG_TIP_TITULO);
		// A missing config or missing "selecionadas" child yields a new empty element, so callers
		// get an empty list instead of null.
		Element selecionadasElem = (configElem != null) && (configElem.getChild("selecionadas") != null) ? configElem.getChild("selecionadas") : new Element("selecionadas");
		// Detaching separates the element from its config document so that the removals below stay
		// off that document and callers can attach the element elsewhere, which JDOM refuses for
		// an element that still has a parent.
		selecionadasElem.detach();
		// An explicit iterator is used so that entries can be removed during the loop without a
		// ConcurrentModificationException.
		Iterator<Element> itElementos = selecionadasElem.getChildren().iterator();
		while (itElementos.hasNext()) {
			Element tipTitElem = itElementos.next();
			BigDecimal codTipTit = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(tipTitElem, "CODTIPTIT"));
			DynamicVO titVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{codTipTit});
			// Only an explicit "N" drops the entry; any other ATIVO value, including null, keeps
			// it.
			if ("N".equals(titVO.asString("ATIVO"))) {
				itElementos.remove();
			}
			
		}
		return selecionadasElem;
	}
	
	/**
	 * Every numeric preference is read as required; only the two boolean flags may be absent. The
	 * three operation-type codes must each match a TipoOperacao row, whose DHALTER is then
	 * recorded.
	 */
	public static Preferencia getPreferenciaAcertoOC(String resourceID, BigDecimal codUsuLogado) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			// The session is opened for the finder queries and closed in the finally block, even
			// when a validation error is thrown.
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element config = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID + PREFRENCE_SUFIX);
			// A user who never saved preferences for this resource gets FIN_E00121 instead of a
			// partly filled object.
			if (config == null) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00121",
						new IllegalStateException("Não é possível gerar o financeiro. Defina as suas preferências através da opção \"Preferências\"."));
			} else {
				Preferencia pref = new Preferencia();
				pref.codTopDif = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codTopDif");
				pref.codBancoDif = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codBancoDif");
				pref.codCenCusDif = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codCenCusDif");
				// The XML tag is "codContaBancoDif", which differs from the field name
				// codContaBancDif.
				pref.codContaBancDif = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codContaBancoDif");
				pref.codLancBaixaDespDif = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codLancBaixaDespDif");
				pref.codNatDif = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codNatDif");
				pref.codProjDif = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codProjDif");
				pref.codTipTitDif = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codTipTitDif");
				pref.codTopBaixaDespDif = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codTopBaixaDespDif");
				
				pref.transfCtaPadraoCtx = XMLUtils.getContentChildAsBoolean(config, "transfCtaPadraoCtx");
				pref.permiteDespCtx = XMLUtils.getContentChildAsBoolean(config, "permiteDespCtx");
				pref.codTopTransfDespCtx = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codTopTransfDespCtx");
				pref.codLancTransfDespCtx = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codLancTransfDespCtx");
				pref.codLancTransfRecCtx = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codLancTransfRecCtx");
				
				// When more than one row matches the code, the first one returned by the iterator
				// supplies the timestamp.
				Collection<DynamicVO> topList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{pref.codTopDif}));
				if (topList.isEmpty()) {
					throw SKError.registry(TSLevel.ERROR, "FIN_E00531",
							new Exception("É necessário informar a TOP. Faça essa configuração nas preferências da tela."));
				} 
				
				DynamicVO topVO = (DynamicVO)topList.iterator().next();
				pref.dhTopDif = topVO.asTimestamp("DHALTER");
				
				Collection<DynamicVO> topBaixaList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{pref.codTopBaixaDespDif}));
				if (topBaixaList.isEmpty()) {
					throw SKError.registry(TSLevel.ERROR, "FIN_E00532",
							new Exception("É necessário informar a TOP p/ baixa despesa. Faça essa configuração nas preferências da tela. Faça essa configuração nas preferências da tela."));
				}

				
				DynamicVO topBaixaVO = (DynamicVO)topBaixaList.iterator().next();
				pref.dhTopBaixaDespDif = topBaixaVO.asTimestamp("DHALTER");
				

				Collection<DynamicVO> topTransfList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{pref.codTopTransfDespCtx}));
				if (topTransfList.isEmpty()) {
					throw SKError.registry(TSLevel.ERROR, "FIN_E00533",
							new Exception("É necessário informar a TOP p/ Transferência. Faça essa configuração nas preferências da tela."));
				}
				
				DynamicVO topTransfVO = (DynamicVO)topTransfList.iterator().next();
				pref.dhTopTransfDespCtx = topTransfVO.asTimestamp("DHALTER");
				
				return (pref);
			}

		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the whole configuration stored under ID_CONFIG_TIP_TITULO, detached and without the
	 * inactive-type filter, or null when the user has none.
	 */
	public static Element getPreferenciaAcertoOCAsXML(BigDecimal codUsuLogado) throws Exception {
		Element configElem = ConfigUtils.getConfigAsXML(codUsuLogado, ID_CONFIG_TIP_TITULO);
		
		if (configElem != null) {
			configElem.detach();
			return configElem;
		}
		
		return null;
		
	}
	
	/**
	 * Immutable pair of title-type code and description, built from one selected XML entry.
	 */
	static public class TipoTitulo {
		
		private BigDecimal codTipTit;
		private String descricao;
		
		public TipoTitulo(BigDecimal codTipTit, String descricao) {
			super();
			this.codTipTit = codTipTit;
			this.descricao = descricao;
		}
		
		public BigDecimal getCodTipTit() {
			return codTipTit;
		}
		public String getDescricao() {
			return descricao;
		}
	}
	
	/**
	 * Holds the preference values; the outer class writes the private fields directly, and
	 * historicoDif is the only field with a setter and the only one never read from the config.
	 */
	static public class Preferencia {
		
		private BigDecimal codBancoDif;
		private BigDecimal codCenCusDif;
		private BigDecimal codContaBancDif;
		private BigDecimal codLancBaixaDespDif;
		private BigDecimal codNatDif;
		private BigDecimal codProjDif;
		private BigDecimal codTipTitDif;
		private BigDecimal codTopDif;
		private BigDecimal codTopBaixaDespDif;
		
		/**
		 * The DHALTER values of the matching TipoOperacao rows, captured when the preferences are
		 * loaded.
		 */
		private Timestamp dhTopDif;
		private Timestamp dhTopBaixaDespDif;
		
		private String historicoDif;
		
		private boolean transfCtaPadraoCtx;
		private boolean permiteDespCtx;
		private BigDecimal codTopTransfDespCtx;
		private Timestamp dhTopTransfDespCtx;
		private BigDecimal codLancTransfDespCtx;
		private BigDecimal codLancTransfRecCtx;
		
		public BigDecimal getCodBancoDif() {
			return codBancoDif;
		}
		public BigDecimal getCodCenCusDif() {
			return codCenCusDif;
		}
		public BigDecimal getCodContaBancDif() {
			return codContaBancDif;
		}
		public BigDecimal getCodLancBaixaDespDif() {
			return codLancBaixaDespDif;
		}
		public BigDecimal getCodNatDif() {
			return codNatDif;
		}
		public BigDecimal getCodProjDif() {
			return codProjDif;
		}
		public BigDecimal getCodTipTitDif() {
			return codTipTitDif;
		}
		public BigDecimal getCodTopDif() {
			return codTopDif;
		}
		public BigDecimal getCodTopBaixaDespDif() {
			return codTopBaixaDespDif;
		}
		public Timestamp getDhTopDif() {
			return dhTopDif;
		}
		public Timestamp getDhTopBaixaDespDif() {
			return dhTopBaixaDespDif;
		}
		public boolean isTransfCtaPadraoCtx() {
			return transfCtaPadraoCtx;
		}
		public boolean isPermiteDespCtx() {
			return permiteDespCtx;
		}
		public BigDecimal getCodTopTransfDespCtx() {
			return codTopTransfDespCtx;
		}
		public BigDecimal getCodLancTransfDespCtx() {
			return codLancTransfDespCtx;
		}
		public BigDecimal getCodLancTransfRecCtx() {
			return codLancTransfRecCtx;
		}
		public Timestamp getDhTopTransfDespCtx() {
			return dhTopTransfDespCtx;
		}
		public String getHistoricoDif() {
			return historicoDif;
		}
		public void setHistoricoDif(String historicoDif) {
			this.historicoDif = historicoDif;
		}
		
	}

}
