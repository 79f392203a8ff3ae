package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;

import host.Database;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the platform's link of a freight title (CT-e/CTRC) to notes: the title's value
 * (VLRDESDOB) is apportioned over the notes by weight (criterion "P", TGFCAB.PESO) or by note value
 * ("V", TGFCAB.VLRNOTA), each share added to the note's freight (TGFCAB.VLRFRETE) and recorded in
 * TGFVCT; linking again first undoes the title's earlier links. Unlinking takes the recorded shares
 * back from the notes given.
 */
public class VinculoFinCTHelper {

	private final List<BigDecimal> notas;
	private final BigDecimal nuFin;
	private final String criterioRateio;

	public VinculoFinCTHelper(List<BigDecimal> notas, BigDecimal nuFin, String criterioRateio, Boolean vinculo) {
		this.notas = notas;
		this.nuFin = nuFin;
		this.criterioRateio = criterioRateio;
	}

	/** Apportions the title's value over the notes; answers the notes that got a share, in order. */
	public List<BigDecimal> ratearValorFrete() throws Exception {
		String coluna = "P".equals(criterioRateio) ? "PESO" : "V".equals(criterioRateio) ? "VLRNOTA" : null;
		if (coluna == null) {
			throw new IllegalArgumentException("Critério de rateio do frete inválido: " + criterioRateio + " (P - peso, V - valor da nota).");
		}
		DynamicVO fin = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
		Connection conn = Database.connection();
		desvincular(conn, "SELECT NUNOTA, VLRFRETE FROM TGFVCT WHERE NUFIN = ?", nuFin);

		List<BigDecimal> bases = new ArrayList<BigDecimal>();
		BigDecimal total = BigDecimal.ZERO;
		for (BigDecimal nota : notas) {
			try (PreparedStatement st = conn.prepareStatement("SELECT " + coluna + " FROM TGFCAB WHERE NUNOTA = ?")) {
				st.setBigDecimal(1, nota);
				try (ResultSet rs = st.executeQuery()) {
					if (!rs.next()) {
						throw new IllegalArgumentException("Nota " + nota + " não encontrada.");
					}
					BigDecimal base = rs.getBigDecimal(1) == null ? BigDecimal.ZERO : rs.getBigDecimal(1);
					bases.add(base);
					total = total.add(base);
				}
			}
		}
		if (total.signum() <= 0) {
			throw new IllegalStateException("As notas informadas não têm " + ("P".equals(criterioRateio) ? "peso" : "valor")
					+ " para o rateio do frete.");
		}

		BigDecimal valor = fin.asBigDecimalOrZero("VLRDESDOB");
		BigDecimal restante = valor;
		BigDecimal baseRestante = total;
		List<BigDecimal> rateadas = new ArrayList<BigDecimal>();
		for (int i = 0; i < notas.size(); i++) {
			if (bases.get(i).signum() <= 0) {
				continue;
			}
			// The last note with a base takes what rounding left over, so the shares add up to the value.
			BigDecimal parte = bases.get(i).compareTo(baseRestante) == 0 ? restante
					: valor.multiply(bases.get(i)).divide(total, 2, RoundingMode.HALF_UP);
			restante = restante.subtract(parte);
			baseRestante = baseRestante.subtract(bases.get(i));
			executar(conn, "UPDATE TGFCAB SET VLRFRETE = NVL(VLRFRETE, 0) + ? WHERE NUNOTA = ?", parte, notas.get(i));
			executar(conn, "INSERT INTO TGFVCT (NUFIN, NUNOTA, VLRFRETE) VALUES (?, ?, ?)", nuFin, notas.get(i), parte);
			rateadas.add(notas.get(i));
		}
		return rateadas;
	}

	/** Takes the title's shares back from the notes given and drops their links. */
	public void desvincularFinCT() throws Exception {
		int desvinculadas = 0;
		for (BigDecimal nota : notas) {
			desvinculadas += desvincular(Database.connection(), "SELECT NUNOTA, VLRFRETE FROM TGFVCT WHERE NUFIN = ? AND NUNOTA = ?", nuFin, nota);
		}
		if (desvinculadas == 0) {
			throw new IllegalStateException("O financeiro " + nuFin + " não está vinculado às notas informadas.");
		}
	}

	/** Undoes the links the query selects; answers how many. */
	private int desvincular(Connection conn, String sql, Object... params) throws Exception {
		List<Object[]> vinculos = new ArrayList<Object[]>();
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					vinculos.add(new Object[] { rs.getBigDecimal(1), rs.getBigDecimal(2) });
				}
			}
		}
		for (Object[] vinculo : vinculos) {
			executar(conn, "UPDATE TGFCAB SET VLRFRETE = VLRFRETE - ? WHERE NUNOTA = ?", vinculo[1], vinculo[0]);
			executar(conn, "DELETE FROM TGFVCT WHERE NUFIN = ? AND NUNOTA = ?", nuFin, vinculo[0]);
		}
		return vinculos.size();
	}

	private static void executar(Connection conn, String sql, Object... params) throws Exception {
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			st.executeUpdate();
		}
	}
}
