package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the business core's DadosRenegociacao holder: a renegotiation as the screen sends
 * it (RenegociacaoHelper.montaDadosRenegociacao): the origin titles by NUFIN, the new titles
 * (installments) with their fields, whether a total different from the origins' is accepted, and,
 * once made, its number.
 */
public class DadosRenegociacao {

	final Map<BigDecimal, DynamicVO> titOriginais = new LinkedHashMap<BigDecimal, DynamicVO>();
	final List<DynamicVO> parcelas = new ArrayList<DynamicVO>();
	boolean renegociarComDiferenca;
	BigDecimal nureneg;

	/** The origin titles, by NUFIN. */
	public Map<BigDecimal, DynamicVO> getTitOriginais() {
		return titOriginais;
	}

	/** The number of the renegotiation made; null before. */
	public BigDecimal getNureneg() {
		return nureneg;
	}

	// A renegotiation built by its caller (the card invoices): the new titles as value objects,
	// written as they are by RenegociacaoHelper.renegociar, which puts the written rows in their
	// place, and the origins. A new title added so marks the data as built by the caller.
	boolean titulosDoChamador;
	private final List<Financeiro> titOriginaisInformados = new ArrayList<Financeiro>();

	/** The number asked for; zero or null takes the next one. */
	public void setNureneg(BigDecimal nureneg) {
		this.nureneg = nureneg;
	}

	/** Options of the screen's renegotiation that the stand-in's plain renegotiation does not use. */
	public void setDescontoMultasJuros(int descontoMultasJuros) {
	}

	public void setManterNossoNumero(boolean manterNossoNumero) {
	}

	public void setRenegContatoDif(boolean renegContatoDif) {
	}

	public void setAtualizaMetas(boolean atualizaMetas) {
	}

	public void setCopiarRateio(boolean copiarRateio) {
	}

	/** A new title built by the caller, to be written as it is. */
	public void addTitParcelado(DynamicVO titulo) {
		parcelas.add(titulo);
		titulosDoChamador = true;
	}

	/**
	 * The new titles (installments); each gets its NUFIN once the renegotiation is made (those the
	 * caller built are replaced by the rows written).
	 */
	public List<DynamicVO> getTitParcelados() {
		return parcelas;
	}

	public void addTitOriginal(Financeiro titulo) {
		titOriginaisInformados.add(titulo);
	}

	public List<Financeiro> getTitOriginaisInformados() {
		return titOriginaisInformados;
	}

	/** An origin title, with the interest and fine renegotiated with it. */
	public static class Financeiro {
		private final BigDecimal nufin;

		public Financeiro(BigDecimal nufin, BigDecimal vlrJuro, BigDecimal vlrMulta) {
			this.nufin = nufin;
		}

		public BigDecimal getNufin() {
			return nufin;
		}
	}
}
