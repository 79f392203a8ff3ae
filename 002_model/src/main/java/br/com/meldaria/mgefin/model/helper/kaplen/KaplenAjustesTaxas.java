/*
 * Represents one fee or adjustment line of the settlement file, filled field by field through
 * setters by KaplenAjustesTaxasBuilder. The no-argument constructor tags the object with
 * Tipo.AjustesTaxas. KaplenBuilder.validate compares that tag with the type code in field 0, so
 * this class is accepted only for adjustment lines. TipoDeAjuste turns the three-letter code of
 * field 3 into a constant through a static map that is built once, when the class loads.
 */
package br.com.meldaria.mgefin.model.helper.kaplen;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 *  AjustesTaxas registra os ajustes das taxas.
 */
public class KaplenAjustesTaxas extends KaplenRecord {
	private Timestamp dataDoAjusteDebito;
	private BigDecimal valorDoAjuste;
	private TipoDeAjuste tipoDeAjuste;
	/**
	 * Holds the text of field 4. The builder trims surrounding spaces before storing it.
	 */
	private String DescricaoDoAjusteTarifa;
	private String banco;
	private String agencia;
	private String contaCorrente;
	private Operadora operadora;
	private String codigoDaLoja;

	/**
	 * Kind of adjustment. Each constant carries the code the file uses for it: TAR, AJU or CAN.
	 */
	enum TipoDeAjuste {
		Tarifas("TAR"), Ajustes("AJU"), Cancelamentos("CAN");

		private String cod;
		private static final Map<String, TipoDeAjuste> lookup = new HashMap<String, TipoDeAjuste>();

		static {
			for (TipoDeAjuste s : TipoDeAjuste.values()) {
				lookup.put(s.cod, s);
			}
		}

		private TipoDeAjuste(String cod) {
			this.cod = cod;
		}

		/**
		 * Uses HashMap.get, so a code outside the three, such as "XYZ", returns null. The record
		 * then keeps a null tipoDeAjuste and no error is raised.
		 */
		public static TipoDeAjuste lookupByCod(String cod) {
			return lookup.get(cod);
		}
	}
	
	public KaplenAjustesTaxas() {
		super(Tipo.AjustesTaxas);
	}
	
	public Timestamp getDataDoAjusteDebito() {
		return dataDoAjusteDebito;
	}
	public void setDataDoAjusteDebito(Timestamp dataDoAjusteDebito) {
		this.dataDoAjusteDebito = dataDoAjusteDebito;
	}
	public BigDecimal getValorDoAjuste() {
		return valorDoAjuste;
	}
	public void setValorDoAjuste(BigDecimal valorDoAjuste) {
		this.valorDoAjuste = valorDoAjuste;
	}
	public TipoDeAjuste getTipoDeAjuste() {
		return tipoDeAjuste;
	}
	public void setTipoDeAjuste(TipoDeAjuste tipoDeAjuste) {
		this.tipoDeAjuste = tipoDeAjuste;
	}
	public String getDescricaoDoAjusteTarifa() {
		return DescricaoDoAjusteTarifa;
	}
	public void setDescricaoDoAjusteTarifa(String descricaoDoAjusteTarifa) {
		DescricaoDoAjusteTarifa = descricaoDoAjusteTarifa;
	}
	public String getBanco() {
		return banco;
	}
	public void setBanco(String banco) {
		this.banco = banco;
	}
	public String getAgencia() {
		return agencia;
	}
	public void setAgencia(String agencia) {
		this.agencia = agencia;
	}
	public String getContaCorrente() {
		return contaCorrente;
	}
	public void setContaCorrente(String contaCorrente) {
		this.contaCorrente = contaCorrente;
	}
	public Operadora getOperadora() {
		return operadora;
	}
	public void setOperadora(Operadora operadora) {
		this.operadora = operadora;
	}
	public String getCodigoDaLoja() {
		return codigoDaLoja;
	}
	public void setCodigoDaLoja(String codigoDaLoja) {
		this.codigoDaLoja = codigoDaLoja;
	}


	

}
