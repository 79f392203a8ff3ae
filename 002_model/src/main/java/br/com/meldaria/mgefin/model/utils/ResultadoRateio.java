/*
 * Holds an apportionment result as three separate raw collections, one per split. Unidade pairs a
 * code with a description and a percentage.
 */
package br.com.meldaria.mgefin.model.utils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class ResultadoRateio implements Serializable {

	private Collection porCentroResultado;
	private Collection porNatureza;
	private Collection porProjeto;
	
	/**
	 * Each list starts empty, so getters return null only if a setter was given null.
	 */
	public ResultadoRateio(){
		porCentroResultado = new ArrayList();
		porNatureza = new ArrayList();
		porProjeto = new ArrayList();
	}
	
	/**
	 * Setters store the given reference and getters return the stored one, so callers change the
	 * held list in place.
	 */
	public void setPorCentroResultado(Collection porCentroResultado) {
		this.porCentroResultado = porCentroResultado;
	}
	public Collection getPorCentroResultado() {
		return porCentroResultado;
	}
	public void setPorNatureza(Collection porNatureza) {
		this.porNatureza = porNatureza;
	}
	public Collection getPorNatureza() {
		return porNatureza;
	}
	public void setPorProjeto(Collection porProjeto) {
		this.porProjeto = porProjeto;
	}
	public Collection getPorProjeto() {
		return porProjeto;
	}

	/**
	 * Serializable, so Unidade instances can be kept in the collections and serialized with them.
	 */
	public static class Unidade implements Serializable{
		private BigDecimal codigo;
		private String descricao;
		private double percentual;
		
		/**
		 * The code is fixed here and has no setter. The description stays null and the percentage
		 * 0.0 until set.
		 */
		public Unidade(BigDecimal codigo){
			this.codigo = codigo;
		}
		
		public BigDecimal getCodigo() {
			return codigo;
		}
		public void setDescricao(String descricao) {
			this.descricao = descricao;
		}
		public String getDescricao() {
			return descricao;
		}
		public void setPercentual(double percentual) {
			this.percentual = percentual;
		}
		public double getPercentual() {
			return percentual;
		}
		
	}
	
}
