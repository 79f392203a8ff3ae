/*
 * Supplies a fixed log entry for a ResumoExecReguaCobranca run: only the code passed to the
 * constructor varies, while the type, event code and description are constants.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.mgefin.model.regua.cobranca.ResumoExecReguaCobranca;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

class LogResumo implements ResumoExecReguaCobranca.LogSource {
    private BigDecimal codRegua;

    public LogResumo(BigDecimal codRegua) {
        this.codRegua = codRegua;
    }

    @Override
    public BigDecimal getCodRegua() {
        return this.codRegua;
    }

    @Override
    public Timestamp getDataAlteracao() {
        return TimeUtils.getNow();
    }

    @Override
    public String getDescricao() {
        // The text is looked up in the server-side bundle tied to ReguaCobrancaUtils rather than
        // to this class.
        return I18nServerSideBundle.getString("reguadecobranca", ReguaCobrancaUtils.class);
    }

    @Override
    public int getTipo() {
        return 9;
    }

    @Override
    public BigDecimal getCodEvento() {
        return BigDecimal.ZERO;
    }
}
