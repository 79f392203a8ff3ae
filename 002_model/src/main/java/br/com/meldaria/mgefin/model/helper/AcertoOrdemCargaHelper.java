/*
 * Reads per-user XML configuration to supply the title types and preferences used under the acerto
 * configuration IDs. getConfigTiposTitulos turns the element from getConfigTiposTitulosAsXML into
 * TipoTitulo objects; that element is the detached "selecionadas" list, with entries whose
 * TipoTitulo record has ATIVO = "N" removed. getPreferenciaAcertoOC reads a separate config keyed
 * by the caller's resource ID plus ".pref" inside its own Jape session. It copies the XML values
 * into a Preferencia and adds the DHALTER timestamp of three operation codes looked up in
 * TipoOperacao.
 */
package br.com.meldaria.mgefin.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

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
	 * Immutable pair of a title type code and its description, built from one
	 * CODTIPTIT/DESCRTIPTIT entry of the selected-types XML.
	 */
	public static class TipoTitulo {
		
		private BigDecimal codTipTit;
		private String descricao;
		
		public TipoTitulo(BigDecimal codTipTit, String descricao) {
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
	 * Fields are assigned directly by getPreferenciaAcertoOC through outer-class access. Only
	 * historicoDif has a setter and it is not read from the XML here, so it stays null until a
	 * caller sets it.
	 */
	public static class Preferencia {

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
		 * The three timestamps are not in the XML; each holds the DHALTER of the TipoOperacao row
		 * matching codTopDif, codTopBaixaDespDif or codTopTransfDespCtx.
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

	/**
	 * Appended to the caller's resource ID to form the preference config key, so resource X is
	 * read from key X.pref.
	 */
	private static final String PREFRENCE_SUFIX = ".pref";
	
	/**
	 * Config key read by both getConfigTiposTitulosAsXML and getPreferenciaAcertoOCAsXML.
	 */
	public static final String ID_CONFIG_TIP_TITULO = "br.com.meldaria.mgefin.rotinas.acerto.configuracaoTiposTitulosAcerto";
	
	/**
	 * Keeps the element order of the filtered XML; a missing config or an empty selection yields
	 * an empty collection, not null.
	 */
	public static Collection<TipoTitulo> getConfigTiposTitulos(BigDecimal codUsuLogado) throws Exception
	{
		Collection<TipoTitulo> tiposTitulos = new ArrayList<>();
		List<Element> tipsTitsList = getConfigTiposTitulosAsXML(codUsuLogado).getChildren();

		for (Element tipTitElem : tipsTitsList) {
			BigDecimal codTipTit = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(tipTitElem, "CODTIPTIT"));
			String descricao = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(tipTitElem, "DESCRTIPTIT"));
			tiposTitulos.add(new TipoTitulo(codTipTit, descricao));
		}

		return tiposTitulos;
	}	

	public static Element getConfigTiposTitulosAsXML(BigDecimal codUsuLogado) throws Exception
	{
		Element configElem = ConfigUtils.getConfigAsXML(codUsuLogado, ID_CONFIG_TIP_TITULO);
		// Falls back to a fresh empty "selecionadas" element when there is no config or no such
		// child, so the loop below and callers always get an element.
		Element selecionadasElem = (configElem != null && configElem.getChild("selecionadas") != null)? configElem.getChild("selecionadas") : new Element("selecionadas");
		// Detaching removes the list from its config parent so it can be returned and attached
		// elsewhere; the fresh fallback element has no parent, so this changes nothing for it.
		selecionadasElem.detach();
		
		// Removendo tipos de títulos que foram desativados 
		Iterator<Element> itElementos = selecionadasElem.getChildren().iterator();
		while(itElementos.hasNext())
		{
			Element tipTitElem = itElementos.next();
			BigDecimal codTipTit = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(tipTitElem, "CODTIPTIT"));
			
			// Each selected entry costs one primary-key lookup of TipoTitulo.
			DynamicVO titVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[] { codTipTit });
			
			// Only an explicit "N" drops the entry; any other value, including null, keeps it.
			if("N".equals(titVO.asString("ATIVO")))
			{
				itElementos.remove();
			}
		}
		
		return selecionadasElem;
	}
	
	public static Preferencia getPreferenciaAcertoOC(String resourceID, BigDecimal codUsuLogado) throws Exception
	{
		JapeSession.SessionHandle hnd = null;

		try {
			// The session opened here is closed in finally on every exit, including the exceptions
			// thrown below.
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element config = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID + PREFRENCE_SUFIX);

			// A missing preference config stops the process with a message asking the user to set
			// preferences first.
			if (config == null) {
				throw new IllegalStateException("Não é possível gerar o financeiro. Defina as suas preferências através da opção \"Preferências\".");
			}

			Preferencia pref = new Preferencia();
			pref.codTopDif = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codTopDif");
			pref.codBancoDif = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codBancoDif");
			pref.codCenCusDif = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codCenCusDif");
			pref.codContaBancDif = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codContaBancoDif");
			pref.codLancBaixaDespDif = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codLancBaixaDespDif");
			pref.codNatDif = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codNatDif");
			pref.codProjDif = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codProjDif");
			pref.codTipTitDif = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codTipTitDif");
			pref.codTopBaixaDespDif = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codTopBaixaDespDif");

			// The two flags use the non-required boolean reader, while every code field uses the
			// required reader.
			pref.transfCtaPadraoCtx = XMLUtils.getContentChildAsBoolean(config, "transfCtaPadraoCtx");
			pref.permiteDespCtx = XMLUtils.getContentChildAsBoolean(config, "permiteDespCtx");
			pref.codTopTransfDespCtx = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codTopTransfDespCtx");
			pref.codLancTransfDespCtx = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codLancTransfDespCtx");
			pref.codLancTransfRecCtx = XMLUtils.getRequiredContentChildAsBigDecimal(config, "codLancTransfRecCtx");

			// Each of the three lookups keeps the first row for its code; an empty result makes
			// next() throw NoSuchElementException.
			Collection<DynamicVO> topList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { pref.codTopDif }));
			DynamicVO topVO = topList.iterator().next();
			pref.dhTopDif = topVO.asTimestamp("DHALTER");

			Collection<DynamicVO> topBaixaList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { pref.codTopBaixaDespDif }));
			DynamicVO topBaixaVO = topBaixaList.iterator().next();
			pref.dhTopBaixaDespDif = topBaixaVO.asTimestamp("DHALTER");
			
			Collection<DynamicVO> topTransfList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { pref.codTopTransfDespCtx }));
			DynamicVO topTransfVO = topTransfList.iterator().next();
			pref.dhTopTransfDespCtx = topTransfVO.asTimestamp("DHALTER");
			
			return pref;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the whole config stored under ID_CONFIG_TIP_TITULO, detached, or null when none
	 * exists; unlike getConfigTiposTitulosAsXML it neither descends to "selecionadas" nor filters
	 * inactive types.
	 */
	public static Element getPreferenciaAcertoOCAsXML(BigDecimal codUsuLogado) throws Exception
	{
		Element configElem =  ConfigUtils.getConfigAsXML(codUsuLogado, ID_CONFIG_TIP_TITULO);

		if (configElem != null) {
			configElem.detach();
			return configElem;
		}
		
		return null;
	}

}
