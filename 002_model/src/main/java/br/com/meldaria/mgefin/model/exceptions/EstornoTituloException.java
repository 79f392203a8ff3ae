/*
 * A model exception with three boolean flags (baixaConciliada, variosTitulos, recomposicao) that
 * the code throwing it can use to describe the failure. Each flag starts false and changes only
 * through its setter.
 */
package br.com.meldaria.mgefin.model.exceptions;

import br.com.meldaria.modelcore.MGEModelException;

public class EstornoTituloException extends MGEModelException
{
	private boolean baixaConciliada;
	
	private boolean variosTitulos;
	
	private boolean recomposicao;
	
	/**
	 * Only the message is set here. A flag must be set through its setter before throwing, or a
	 * catcher reading it sees false.
	 */
	public EstornoTituloException( final String msg )
	{
		super( msg );
	}

	public boolean isBaixaConciliada() {
		return baixaConciliada;
	}

	public void setBaixaConciliada( final boolean baixaConciliada ) {
		this.baixaConciliada = baixaConciliada;
	}

	public boolean isRecomposicao() {
		return recomposicao;
	}

	public void setRecomposicao(boolean recomposicao) {
		this.recomposicao = recomposicao;
	}

	public boolean isVariosTitulos() {
		return variosTitulos;
	}

	public void setVariosTitulos( final boolean variosTitulos ) {
		this.variosTitulos = variosTitulos;
	}

}
