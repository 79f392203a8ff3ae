package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.helper.RecDespHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

/**
 * Stands in for the business core's installment plan of titles (parcelamento), done as a
 * renegotiation: the titles' signed total split into equal installments (the last one takes the
 * cents left), falling due one interval after another from the base date (every intervaloDias days
 * for the frequency 11, else monthly; the base date is today when none is given), each with the
 * first title's fields, its note only when kept, of the kind of the total. Confirming the plan
 * records it as a renegotiation of the titles into the installments (RenegociacaoHelper).
 */
public final class ParcelamentoRenegociacaoHelper {

	private ParcelamentoRenegociacaoHelper() {
	}

	/**
	 * The plan the screen sends: {@code <parcel save="S|N" nroparcel="3" cpyrat="S|N"><freq value="11"
	 * dias="30"/><venc nova="dd/MM/yyyy"/><tits nufins="1,2"/></parcel>}.
	 */
	public static DadosParcelamento montaDadosParcelamento(Element parcel) throws Exception {
		DadosParcelamento dados = new DadosParcelamento();
		dados.salvar = "S".equals(parcel.getAttributeValue("save"));
		dados.copiarRateioParcelas = "S".equals(parcel.getAttributeValue("cpyrat"));
		dados.nroParcelas = numero(parcel.getAttributeValue("nroparcel"));
		if (dados.nroParcelas <= 0) {
			throw new MGEModelException("Informe o número de parcelas.");
		}
		Element freq = parcel.getChild("freq");
		dados.frequencia = freq == null ? 0 : numero(freq.getAttributeValue("value"));
		dados.intervaloDias = freq == null ? 0 : numero(freq.getAttributeValue("dias"));
		if (dados.frequencia == DadosParcelamento.FREQUENCIA_DIAS && dados.intervaloDias <= 0) {
			throw new MGEModelException("Informe o intervalo de dias entre as parcelas.");
		}
		Element venc = parcel.getChild("venc");
		dados.dataBase = venc == null ? null : TimeUtils.buildTimestamp(venc.getAttributeValue("nova"));
		Element tits = parcel.getChild("tits");
		if (tits != null && tits.getAttributeValue("nufins") != null) {
			for (String nuFin : tits.getAttributeValue("nufins").split(",")) {
				if (!nuFin.trim().isEmpty()) {
					dados.titulos.add(new BigDecimal(nuFin.trim()));
				}
			}
		}
		if (dados.titulos.isEmpty()) {
			throw new MGEModelException("Informe os títulos a parcelar.");
		}
		return dados;
	}

	private static int numero(String texto) {
		return texto == null || texto.trim().isEmpty() ? 0 : new BigDecimal(texto.trim()).intValue();
	}

	/** Refuses a title of the plan that does not exist, is settled or renegotiated, and titles whose total is zero. */
	public static void verificaTitulo(JdbcWrapper jdbc, DadosParcelamento dados) throws Exception {
		Collection<DynamicVO> titulos = carregar(dados.titulos);
		for (BigDecimal nuFin : dados.titulos) {
			if (titulos.stream().noneMatch(t -> nuFin.equals(t.asBigDecimal("NUFIN")))) {
				throw new MGEModelException("O título " + nuFin + " não existe.");
			}
		}
		RenegociacaoHelper.validarOrigens(titulos);
	}

	/** The installments of the plan's titles. */
	public static Collection<DynamicVO> parcelar(DadosParcelamento dados) throws Exception {
		return parcelar(dados, carregar(dados.titulos));
	}

	/** The titles by NUFIN, receivables first, then by due date. */
	static Collection<DynamicVO> carregar(Collection<BigDecimal> nuFins) throws Exception {
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUFIN inCollection[0]", new Object[] { nuFins });
		finder.setOrderBy("this.RECDESP DESC, this.DTVENC");
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}

	/** The installments (Financeiro value objects, not written) of the titles' signed total. */
	public static Collection<DynamicVO> parcelar(DadosParcelamento dados, Collection<DynamicVO> titulosOriginais) throws Exception {
		if (titulosOriginais.isEmpty()) {
			throw new MGEModelException("Informe os títulos a parcelar.");
		}
		BigDecimal total = BigDecimal.ZERO;
		StringBuilder nuFins = new StringBuilder();
		for (DynamicVO titulo : titulosOriginais) {
			total = total.add(titulo.asBigDecimalOrZero("VLRDESDOB").multiply(BigDecimal.valueOf(RecDespHelper.getRecDespTitulo((FinanceiroVO) titulo.wrapInterface(FinanceiroVO.class)))));
			nuFins.append(nuFins.length() == 0 ? "" : ", ").append(titulo.asBigDecimal("NUFIN"));
		}
		if (total.signum() == 0) {
			throw new MGEModelException("A soma dos títulos de origem não pode ser zero.");
		}
		int n = dados.nroParcelas;
		BigDecimal valor = total.abs().divide(BigDecimal.valueOf(n), 2, RoundingMode.DOWN);
		DynamicVO base = titulosOriginais.iterator().next();
		Timestamp dataBase = dados.dataBase != null ? dados.dataBase : new Timestamp(TimeUtils.getToday());
		List<DynamicVO> parcelas = new ArrayList<DynamicVO>();
		for (int i = 1; i <= n; i++) {
			DynamicVOImpl parcela = new DynamicVOImpl("Financeiro");
			for (String campo : RenegociacaoHelper.CAMPOS_ORIGEM) {
				parcela.setProperty(campo, base.getProperty(campo));
			}
			parcela.setProperty("NUNOTA", dados.manterNunota ? base.getProperty("NUNOTA") : null);
			parcela.setProperty("RECDESP", BigDecimal.valueOf(total.signum()));
			parcela.setProperty("DESDOBRAMENTO", String.valueOf(i));
			parcela.setProperty("DTNEG", new Timestamp(TimeUtils.getToday()));
			parcela.setProperty("DTVENC", new Timestamp(dados.frequencia == DadosParcelamento.FREQUENCIA_DIAS
					? TimeUtils.add(dataBase.getTime(), i * dados.intervaloDias, Calendar.DAY_OF_MONTH)
					: TimeUtils.add(dataBase.getTime(), i, Calendar.MONTH)));
			parcela.setProperty("VLRDESDOB", i < n ? valor : total.abs().subtract(valor.multiply(BigDecimal.valueOf(n - 1))));
			parcela.setProperty("HISTORICO", "Parcela " + i + "/" + n + " dos títulos " + nuFins);
			parcelas.add(parcela);
		}
		return parcelas;
	}

	/**
	 * Records the plan: the titles renegotiated into the installments, which get their NUFIN and
	 * NURENEG; with the apportionment copied, each installment takes the titles' combined one
	 * (ClassificacaoRateio).
	 */
	public static void confirmarParcelamentoTitulo(DadosParcelamento dados, Collection<DynamicVO> titulosParcelados) throws Exception {
		List<DynamicVO> origens = new ArrayList<DynamicVO>(carregar(dados.titulos));
		Collection<DynamicVO> rateio = null;
		if (dados.copiarRateioParcelas) {
			ClassificacaoRateio classificacao = new ClassificacaoRateio();
			for (DynamicVO origem : origens) {
				classificacao.adicionaTitulo((FinanceiroVO) origem.wrapInterface(FinanceiroVO.class));
			}
			rateio = classificacao.montaListaRateio(0, "F");
		}
		RenegociacaoHelper.gravarRenegociacao(origens, new ArrayList<DynamicVO>(titulosParcelados),
				AuthenticationInfo.getCurrent().getUserID(), rateio);
	}

	/** Refuses a title whose commission was closed (a TGFCOM row of it with a closing title, NUFIN other than 0). */
	public static void validaComissao(JdbcWrapper jdbc, Collection<DynamicVO> titulos) throws Exception {
		refusa(jdbc, titulos, "SELECT 1 FROM TGFCOM WHERE NUFINORIG = ? AND NUFIN <> 0", "tem comissão fechada");
	}

	/** Refuses a title with other taxes (TGFIMF rows). */
	public static void validaTitulosOutrosImpostos(JdbcWrapper jdbc, Collection<DynamicVO> titulos) throws Exception {
		refusa(jdbc, titulos, "SELECT 1 FROM TGFIMF WHERE NUFIN = ?", "tem outros impostos");
	}

	private static void refusa(JdbcWrapper jdbc, Collection<DynamicVO> titulos, String sql, String motivo) throws Exception {
		PreparedStatement st = jdbc.getPreparedStatement(sql);
		for (DynamicVO titulo : titulos) {
			st.setBigDecimal(1, titulo.asBigDecimal("NUFIN"));
			try (ResultSet rs = st.executeQuery()) {
				if (rs.next()) {
					throw new MGEModelException("O título " + titulo.asBigDecimal("NUFIN") + " " + motivo + " e não pode ser parcelado.");
				}
			}
		}
	}

	/** A titulosOriginais element with a titulo element per title. */
	public static Element buildXMLTitulosOriginais(Collection<DynamicVO> titulos) {
		return elemento("titulosOriginais", titulos);
	}

	/** A titulosParcelados element with a titulo element per installment (its NUFIN and NURENEG once recorded). */
	public static Element buildXMLTitulosParcelados(Collection<DynamicVO> titulos) {
		return elemento("titulosParcelados", titulos);
	}

	private static Element elemento(String nome, Collection<DynamicVO> titulos) {
		Element elem = new Element(nome);
		for (DynamicVO titulo : titulos) {
			Element item = new Element("titulo");
			for (String campo : new String[] { "NUFIN", "NURENEG", "DESDOBRAMENTO", "RECDESP", "DTVENC", "VLRDESDOB" }) {
				Object valor = DynamicVOImpl.of(titulo).getProperties().get(campo);
				if (valor != null) {
					item.setAttribute(campo, valor instanceof java.util.Date ? TimeUtils.formataDDMMYYYY((java.util.Date) valor)
							: valor instanceof BigDecimal ? ((BigDecimal) valor).toPlainString() : valor.toString());
				}
			}
			elem.addContent(item);
		}
		return elem;
	}
}
