// Stands in for the platform's invoice (note) printing. Plain stand-in: note printing is not
// rebuilt, so generating a note's print answers that it is unavailable, naming the note.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.Collection;

public class ImpressaoNotaHelpper {
	private BigDecimal nuNota;

	public void inicializaNota(BigDecimal nuNota) {
		this.nuNota = nuNota;
	}

	public Collection<DynamicVO> gerarJasperPrintAnexo(int copias) {
		throw new IllegalStateException("Impressão da nota " + nuNota + " indisponível.");
	}
}
