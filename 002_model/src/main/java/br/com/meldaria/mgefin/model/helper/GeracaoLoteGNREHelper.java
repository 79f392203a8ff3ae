/*
 * Imports a fixed-width GNRE return file line by line, sorting lines by their first character into
 * a header, detail lines and reason lines. The header gives the protocol number and environment,
 * each detail line becomes a Detalhe, and each reason line becomes a Motivo. After the whole file
 * is read, registrarArquivoInfo checks each detail against its Financeiro record, stamps the
 * protocol on the linked LoteGNRE, and writes barcode, status and rejection text to the
 * Financeiro. Parsed data and summary messages live in instance fields, so importar must run
 * before montaResultado, which turns the messages into response XML.
 */
package br.com.meldaria.mgefin.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.FinderException;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

public class GeracaoLoteGNREHelper {
	
	
	/**
	 * Record kinds chosen from a line's first character; FOOTER is recognised but, like
	 * DESCONHECIDO, falls to the default branch in importar and is ignored.
	 */
	private static final int DESCONHECIDO = -1;
	private static final int HEADER = 0;
	private static final int DETALHE = 1;
	private static final int MOTIVO = 2;
	private static final int FOOTER = 9;
	
	/**
	 * Header field positions, 1-based and inclusive as IndiceCampos expects; the protocol spans
	 * ten characters, columns 17 through 26.
	 */
	private static final IndiceCampos PROTOCOLO = new IndiceCampos(17, 26);
	private static final IndiceCampos AMBIENTE = new IndiceCampos(27, 27);
	
	
	/**
	 * Detail field positions; a detail line shorter than 1098 characters makes one of these reads
	 * throw from substring.
	 */
	private static final IndiceCampos SEQGUIA = new IndiceCampos(2, 5);
	private static final IndiceCampos SITUACAOGUIA = new IndiceCampos(6, 6);
	private static final IndiceCampos TIPODOC = new IndiceCampos(15, 15);
	private static final IndiceCampos NRODOCORIGEM = new IndiceCampos(545, 562);
	private static final IndiceCampos VLRPRINCIPAL = new IndiceCampos(919, 933);
	private static final IndiceCampos ATUMONETARIA = new IndiceCampos(934, 948);
	private static final IndiceCampos JUROS = new IndiceCampos(949, 963);
	private static final IndiceCampos MULTA = new IndiceCampos(964, 978);
	private static final IndiceCampos LINHADIGITAVEL = new IndiceCampos(979, 1026);
	private static final IndiceCampos CODBARRAS = new IndiceCampos(1027, 1070);
	private static final IndiceCampos NROCONTROLE = new IndiceCampos(1072, 1087);
	private static final IndiceCampos IDENTGUIA = new IndiceCampos(1088, 1097);
	private static final IndiceCampos GUIAGERCONTIG = new IndiceCampos(1098, 1098);

	
	/**
	 * Reason field positions; MSEQGUIA occupies the same columns as SEQGUIA, which lets
	 * registrarArquivoInfo match each reason to its guide.
	 */
	private static final IndiceCampos MSEQGUIA = new IndiceCampos(2, 5);
	private static final IndiceCampos NOMECAMPO = new IndiceCampos(6, 35);
	private static final IndiceCampos CODMOTREJEICAO = new IndiceCampos(36, 38);
	private static final IndiceCampos DESCMOTREJEICAO = new IndiceCampos(39, 393);

	/**
	 * Summary lines filled by registrarArquivoInfo and emitted by montaResultado.
	 */
	private Collection<String> mensagens = new ArrayList<String>();
	private String nomeArquivo;
	private String nroProtocolo;
	private String ambiente;
	/**
	 * Nothing in this class clears these lists between calls to importar.
	 */
	private Collection<Detalhe> itensFinanceiro = new ArrayList<Detalhe>();
	private Collection<Motivo> itensRejeitados = new ArrayList<Motivo>();

	/**
	 * Closes the reader in finally even when a line fails, and persists only after the whole file
	 * has been parsed. The flag lets a homologation header through instead of cancelling. A file
	 * without detail lines is refused with an exception, and nothing is written.
	 */
	public void importar(FileItem file, boolean ignorarAmbienteHomologacao) throws Exception {
	
		nomeArquivo = file.getName();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(file.getInputStream()));
			String linha;
			while ((linha = reader.readLine()) != null) {
				switch (getTipoIdentificador(linha)) {
				case HEADER :
					processaHeader(linha, ignorarAmbienteHomologacao);
					break;
				case DETALHE:
					processaDetalhe(linha);
					break;
				case MOTIVO:
					processaMotivo(linha);
					break;	
				default:
					break;
				}
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		if (itensFinanceiro.size() > 0) {

			registrarArquivoInfo();
			
		} else {
			throw new Exception("Arquivo não contém financeiro para serem importados.");
		}
	}

	private int getTipoIdentificador(String linha) {
	
		int result = DESCONHECIDO;
	
		// Lines that getEmptyAsNull turns into null count as unknown before substring(0, 1) runs
		// on them.
		if (StringUtils.getEmptyAsNull(linha) == null) {
			return result;
		}
		String tipoRegistro = linha.substring(0, 1);
	
		if ("0".equals(tipoRegistro)) {
			result = HEADER; 
		} else if ("1".equals(tipoRegistro)) {
			result = DETALHE;
		} else if("2".equals(tipoRegistro)) {
			result = MOTIVO;
		} else if ("9".equals(tipoRegistro)) {
			result = FOOTER;
		}
		
		return result;
	}

	private void processaHeader(String linha, boolean ignorarAmbienteHomologacao) {
	
		this.nroProtocolo = PROTOCOLO.getValue(linha);
		this.ambiente = AMBIENTE.getValue(linha);
		
		
		// Environment code 9 stops the service with a client confirmation event unless the caller
		// chose to ignore it; this happens while reading, before anything is persisted.
		if (!ignorarAmbienteHomologacao && "9".equals(this.ambiente)) {
			ServiceContext.getCurrent().addClientEvent("CONFIRMAR_AMBIENTE_HOMOLOGACAO", null);
			throw new ServiceCanceledException();
		}
	}

	
	/**
	 * Every numeric field goes through asBigDecimal, so a blank or non-numeric value in any of
	 * them aborts the import with a NumberFormatException.
	 */
	private void processaDetalhe(String linha) throws Exception {

		Detalhe itemFinanceiro = new Detalhe();
		itemFinanceiro.atuMonetaria = ATUMONETARIA.asBigDecimal(linha);
		itemFinanceiro.codBarras = CODBARRAS.getValue(linha);
		itemFinanceiro.guiaGerContig = GUIAGERCONTIG.getValue(linha);
		itemFinanceiro.identGuia = IDENTGUIA.asBigDecimal(linha);
		itemFinanceiro.juros = JUROS.asBigDecimal(linha);
		itemFinanceiro.linhaDigitavel = LINHADIGITAVEL.getValue(linha);
		itemFinanceiro.multa = MULTA.asBigDecimal(linha);
		itemFinanceiro.nroControle = NROCONTROLE.asBigDecimal(linha);
		itemFinanceiro.nroDocOrigem = NRODOCORIGEM.asBigDecimal(linha);
		itemFinanceiro.situacaoGuia  = SITUACAOGUIA.getValue(linha);
		itemFinanceiro.TipoDoc = TIPODOC.asBigDecimal(linha);
		itemFinanceiro.vlrPrincipal = VLRPRINCIPAL.asBigDecimal(linha);
		itemFinanceiro.seqGuia = SEQGUIA.asBigDecimal(linha);
		itensFinanceiro.add(itemFinanceiro);
		
	}
	
	private void processaMotivo(String linha) throws Exception {
		
		Motivo itemMotivo = new Motivo();
		itemMotivo.mSeqGuia = MSEQGUIA.asBigDecimal(linha);
		itemMotivo.codMotRejeicao = CODMOTREJEICAO.asBigDecimal(linha);
		itemMotivo.descMotRejeicao = DESCMOTREJEICAO.getValue(linha);
		itemMotivo.nomeCampo = NOMECAMPO.getValue(linha);
		itensRejeitados.add(itemMotivo);
		
		
	}
	
	/**
	 * Refuses the whole batch when any LoteGNRE already carries this protocol number. Otherwise
	 * each detail is validated and written in turn, so an exception on a later detail arrives
	 * after earlier details were already set on their entities.
	 */
	private void registrarArquivoInfo() throws Exception {
		
		
		final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> loteGNREProcVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("LoteGNRE", "this.NROPROTLOTE = ?", new Object[] { nroProtocolo }));
		if (!loteGNREProcVO.isEmpty()) {
			throw new Exception("Não é possível importar lote de protocolo: " + this.nroProtocolo + ". Lote já foi importado!");
		}

		int qtdRejeitados = 0;
		for (Detalhe item : itensFinanceiro) {

			int codTipTit = MGECoreParameter.getParameterAsInt("com.tipo.titulo.gnre.st");

			// identGuia from the file is used directly as the Financeiro primary key.
			final DynamicVO finVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { item.identGuia });
			
			if (finVO == null) {
				throw new Exception("Financeiro da guia não encontrado para o arquivo de pagamento que está sendo importado.");
			}

			if (finVO.asInt("CODTIPTIT") != codTipTit) {
				throw new Exception("Tipo de título do financeiro da guia diferente do informado no parâmetro (TIPTITGNREST).");
			}

			// RECDESP must be -1: a value of 0 gets the renegotiation message, and any other value
			// gets the not-an-expense message.
			if (finVO.asInt("RECDESP") == 0) {
				throw new Exception("Não é possível importar dados da GNRE, pois o financeiro da guia foi renegociado.");
			}
			if (finVO.asInt("RECDESP") != -1) {
				throw new Exception("Não é possível importar dados da GNRE, pois o financeiro da guia não é uma despesa.");
			}
			PersistentLocalEntity loteGNREEntity = null;

			// A missing LoteGNRE is reported as a lot not generated by this server.
			try {
				loteGNREEntity = entityFacade.findEntityByPrimaryKey("LoteGNRE", finVO.asBigDecimal("NROLOTEGNRE"));
			} catch (FinderException e) {
				throw new MGEModelException("O arquivo enviado não contém um lote gerado por este servidor. Certifique-se de importar lotes gerados por este mecanismo.");
			}
			
			DynamicVO loteGNREVO = (DynamicVO) loteGNREEntity.getValueObject();
			// Every detail rewrites its lot's protocol, so details sharing one lot set the same
			// value repeatedly.
			loteGNREVO.setProperty("NROPROTLOTE", nroProtocolo);	
			loteGNREEntity.setValueObject( (EntityVO) loteGNREVO);		
			
			
			// finVO is only a value object, so the entity is loaded by NUFIN in order to save
			// changes through setValueObject.
			PersistentLocalEntity financeiroEntity = entityFacade.findEntityByPrimaryKey("Financeiro", finVO.asBigDecimal("NUFIN"));
			DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
			
			financeiroVO.setProperty("CODBARRA", item.codBarras);
			financeiroVO.setProperty("LINHADIGITAVEL", item.linhaDigitavel);
			
			// Maps situacaoGuia codes 0 to 3 to status text; any other code leaves status null,
			// and that null is written to STATUSGNRE.
			String status = null;
			if (item.situacaoGuia.equals("0")) {
				status = "Processada com sucesso";
			} else if (item.situacaoGuia.equals("1")) {
				status = "Inválidada pelo portal";
			} else if (item.situacaoGuia.equals("2")) {
				status = "Inválidada pela UF";
			} else if (item.situacaoGuia.equals("3")) {
				status = "Erro de comunicação";
			}
			
			
			financeiroVO.setProperty("STATUSGNRE", status );
			
			// Every reason with the same sequence number overwrites REJEICAOGNRE, so the last one
			// wins, but a guide counts once: guide 3 with two reasons adds 1 to qtdRejeitados.
			boolean rejeitado = false;
			for (Motivo itemMot : itensRejeitados) {
				if (item.seqGuia.compareTo(itemMot.mSeqGuia) == 0) {
					financeiroVO.setProperty("REJEICAOGNRE", itemMot.descMotRejeicao);
					rejeitado = true;
				}
			}
			if (rejeitado) {
				qtdRejeitados++;
			}
		
			financeiroEntity.setValueObject((EntityVO) financeiroVO);
			
		}

		mensagens.add("Total de lotes processados: " + itensFinanceiro.size());
		mensagens.add("Quantidade de lotes rejeitados: " + qtdRejeitados);
		
		// Derived as detail lines minus guides with a reason, e.g. 5 details and 2 rejected guides give 3.
		mensagens.add("Quantidade de lotes aprovados: " + (itensFinanceiro.size() - qtdRejeitados));	
			
	}

	/**
	 * Adds an avisos element with one aviso child per message to the response body; with no
	 * messages the body is left untouched.
	 */
	public void montaResultado(ServiceContext ctx) throws Exception {
	
		Element responseElem = ctx.getBodyElement();

		if (!mensagens.isEmpty()) {
	
			Element avisosElem = new Element("avisos");
	
			for (String msg : mensagens) {
	
				Element msgElem = new Element("aviso");
				msgElem.addContent(msg);
				avisosElem.addContent(msgElem);
				
			}
			responseElem.addContent(avisosElem);
			
		}
		
	}
	
}
