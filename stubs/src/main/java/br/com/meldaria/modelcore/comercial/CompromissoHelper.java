package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

import org.jdom.Element;

/** PENDING: placeholder, replaced by its real stand-in in this issue. */
public final class CompromissoHelper {
	public static class InfoParams {
		public void addProvisao(Collection<BigDecimal> nuFins) {
			throw new UnsupportedOperationException();
		}
	}

	public static class FaturamentoParams {
		public void addProvisao(Collection<BigDecimal> nuFins) {
			throw new UnsupportedOperationException();
		}

		public void setCodTipOper(BigDecimal codTipOper) {
		}

		public void setDtVenc(Timestamp dtVenc) {
		}

		public void setValor(BigDecimal valor) {
		}

		public void setCopiarRateio(boolean copiarRateio) {
		}
	}

	public static class EstornoParams {
		public void addNuFin(Collection<BigDecimal> nuFins) {
			throw new UnsupportedOperationException();
		}
	}

	public static class ResumoEstornoFaturamento {
		public Element buildElement() {
			throw new UnsupportedOperationException();
		}
	}

	public static Element getInfoFaturamentoProvisao(JdbcWrapper jdbc, InfoParams params) throws Exception {
		throw new UnsupportedOperationException();
	}

	public static ResumoEstornoFaturamento faturar(FaturamentoParams params) throws Exception {
		throw new UnsupportedOperationException();
	}

	public static ResumoEstornoFaturamento estornar(EstornoParams params) throws Exception {
		throw new UnsupportedOperationException();
	}
}
