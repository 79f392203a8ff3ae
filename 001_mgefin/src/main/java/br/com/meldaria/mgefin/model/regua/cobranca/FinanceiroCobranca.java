/*
 * Wraps one Financeiro record, identified by its NUFIN, for use in billing-rule processing. The
 * stored record is loaded lazily on first access. Field writes go to that cached copy, and the
 * names of changed fields are tracked. save then copies only those fields onto a freshly loaded
 * entity and drops the cache. NUFIN and VLRLIQUIDO are read from the constructor arguments instead
 * of the record. Removal is always refused.
 */
package br.com.meldaria.mgefin.model.regua.cobranca;

import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.utils.ReguaCobrancaUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class FinanceiroCobranca implements Registro {

	/**
	 * Cached record, loaded on the first getVoFinanceiro call. It is cleared after each successful
	 * save, so the next read reloads it.
	 */
	private DynamicVO voFinanceiro;
	private Collection<BigDecimal> titulosAgrupados;
	private Collection<BigDecimal> notas;
	private BigDecimal nuFin;
	private BigDecimal valorLiquido;
	/**
	 * Names passed to setCampo, except VLRLIQUIDO. save writes back only these fields.
	 */
	private HashSet<String> camposAlterados;

	public FinanceiroCobranca(BigDecimal nuFin, BigDecimal valorLiquido) {
		this.nuFin = nuFin;
		this.valorLiquido = valorLiquido;
		this.titulosAgrupados = new HashSet<BigDecimal>();
		this.notas = new HashSet<BigDecimal>();
		this.camposAlterados = new HashSet<String>();
	}

	public Collection<BigDecimal> getNotas() {
		return Collections.unmodifiableCollection(notas);

	}

	public void addNuNota(BigDecimal nuNota) {
		this.notas.add(nuNota);
	}

	public Collection<BigDecimal> getTitulosAgrupados() {
		return Collections.unmodifiableCollection(titulosAgrupados);

	}

	public void addTituloAgrupado(BigDecimal nufin) {
		this.titulosAgrupados.add(nufin);
	}

	public boolean isAgrupado() {
		return !this.titulosAgrupados.isEmpty();

	}

	public BigDecimal asBigDecimal(String prop) {
		return (BigDecimal) getCampo(prop);
	}

	public String asString(String prop) {
		return (String) getCampo(prop);
	}

	public DynamicVO asDymamicVO(String prop) throws Exception {
		return getVoFinanceiro().asDymamicVO(prop);
	}

	public Timestamp asTimestamp(String prop) {
		return (Timestamp) getCampo(prop);
	}

	private DynamicVO getVoFinanceiro() throws Exception {
		if (this.voFinanceiro == null) {
			this.voFinanceiro = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { this.nuFin });
		}

		return this.voFinanceiro;
	}

	/**
	 * Reads straight from the loaded record, so NUFIN and VLRLIQUIDO come from the database here,
	 * not from the constructor values that getCampo returns. A null value gives an empty string,
	 * and timestamps are formatted as day, month and year.
	 */
	public String getFormatedValue(String col) throws Exception {
		Object value = (getVoFinanceiro()).getProperty(col);

		String strValue;
		if (value != null) {
			if (value instanceof Timestamp) {
				strValue = TimeUtils.formataDDMMYYYY(value);
			} else if (value instanceof BigDecimal) {
				// Numbers depend on field metadata: with no metadata they use plain toString, user
				// type "I" uses a whole-number pattern, and any other type is formatted as
				// currency with two decimals.
				FieldMetadata fm = ReguaCobrancaUtils.getFieldMetadata(col);

				if (fm == null) {
					strValue = value.toString();
				} else if (fm != null && "I".equals(fm.getUserType())) {
					strValue = StringUtils.formatNumeric("###0;-###0", value);
				} else {
					strValue = BigDecimalUtil.formatCurrency((BigDecimal) value, 2);
				}
			} else {
				strValue = value.toString();
			}
		} else {
			strValue = "";
		}

		return strValue;
	}

	public String getColumnAlignment(String col) throws Exception {
		// A null value, or any type other than timestamp or number, is aligned left.
		Object value = getCampo(col);
		String alignment;
		if (value instanceof Timestamp) {
			alignment = "center";
		} else if (value instanceof BigDecimal) {
			alignment = "right";
		} else {
			alignment = "left";
		}
		return alignment;
	}

	public void remove() {
		throw SKError.registry(TSLevel.ERROR, "FIN_E00207",
				new IllegalAccessError("Erro interno: Para o contexto da régua de cobrança não é permitido remover registros."));
	}

	public void save() {
		// When nothing has changed, it returns without touching the database.
		if(camposAlterados.isEmpty())
			return;
		try {
			// Loads a fresh entity instead of saving the cached record, so only the tracked fields
			// overwrite stored values and every other column keeps what is stored.
			PersistentLocalEntity ple = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Financeiro", new Object[] { this.nuFin });
			DynamicVO vo = (DynamicVO) ple.getValueObject();

			for (String fieldName : this.camposAlterados) {
				vo.setProperty(fieldName, getVoFinanceiro().getProperty(fieldName));
			}
			
			ple.setValueObject(vo);
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00208", new IllegalStateException(e));
		}
		
		// Reached only after a successful write. If the write fails, the cache and the
		// changed-field set are kept, so a later save retries the same fields.
		this.voFinanceiro = null;
		this.camposAlterados.clear();
	}

	public void setCampo(String nome, Object valor) throws Exception {
		if ("NUFIN".equals(nome)) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00209",
					new IllegalAccessError("Erro interno: Não é permitido alterar o NUFIN."));
		}

		// VLRLIQUIDO is changed in the cached record but not tracked, so save never writes it, and
		// getCampo still returns the constructor value.
		if (!"VLRLIQUIDO".equals(nome)) {
			this.camposAlterados.add(nome);
		}

		getVoFinanceiro().setProperty(nome, valor);
	}

	/**
	 * NUFIN and VLRLIQUIDO are answered without loading the record. Any other name triggers the
	 * lazy load, and a load failure is raised as FIN_E00210.
	 */
	public Object getCampo(String nome) {
		if ("NUFIN".equals(nome)) {
			return this.nuFin;
		}
		if ("VLRLIQUIDO".equals(nome)) {
			return this.valorLiquido;
		}
		try {
			return getVoFinanceiro().getProperty(nome);
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00210", new IllegalStateException(e));
		}
	}

	/**
	 * Identity is the NUFIN alone, which matches hashCode, so a set holds one entry per title.
	 */
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof FinanceiroCobranca))
			return false;
	
		FinanceiroCobranca financeiroCobranca = (FinanceiroCobranca)obj;
		return this.nuFin.equals(financeiroCobranca.nuFin);	
	}

	public int hashCode() {
		return this.nuFin == null ? 0 : this.nuFin.hashCode();
	}
}
