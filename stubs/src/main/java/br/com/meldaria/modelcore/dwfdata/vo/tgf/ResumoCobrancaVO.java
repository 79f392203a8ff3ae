package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Stands in for the platform's value object of one partner's line in the collection summary (no
 * entity behind it; ValueObjectManager makes it): the fields the collection facade fills, read
 * back by its callers.
 */
public interface ResumoCobrancaVO extends DynamicVO {

	BigDecimal getCodParc();

	void setCodParc(BigDecimal value);

	String getNomeParc();

	void setNomeParc(String value);

	String getTelefone();

	void setTelefone(String value);

	BigDecimal getTotalJuros();

	void setTotalJuros(BigDecimal value);

	BigDecimal getTotalMulta();

	void setTotalMulta(BigDecimal value);

	BigDecimal getTotalDesdob();

	void setTotalDesdob(BigDecimal value);

	BigDecimal getTotalLiq();

	void setTotalLiq(BigDecimal value);

	Timestamp getPrimVcto();

	void setPrimVcto(Timestamp value);

	Timestamp getUltVcto();

	void setUltVcto(Timestamp value);

	Timestamp getPrimProxCham();

	void setPrimProxCham(Timestamp value);

	Timestamp getPrimPrevBaixa();

	void setPrimPrevBaixa(Timestamp value);
}
