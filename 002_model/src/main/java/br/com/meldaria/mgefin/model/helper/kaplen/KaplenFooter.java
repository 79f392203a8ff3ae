package br.com.meldaria.mgefin.model.helper.kaplen;

/**
 * O Footer finaliza o arquivo com a quantidade de registros.
 */
public class KaplenFooter extends KaplenRecord {
	
	/**
	 * The field is public as well as behind accessors, so code can change it without the setter.
	 */
	public Integer quantidadeDeRegistros;
	
	public KaplenFooter() {
		super(Tipo.Footer);
	}

	public Integer getQuantidadeDeRegistros() {
		return quantidadeDeRegistros;
	}

	public void setQuantidadeDeRegistros(Integer quantidadeDeRegistros) {
		this.quantidadeDeRegistros = quantidadeDeRegistros;
	}


}
