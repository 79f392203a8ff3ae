// Stands in for the platform's stored-procedure caller. Row parameters (addDBInputParameter) are
// written to EXECPARAMS under the execution id, where the procedure reads them; the positional
// inputs are passed to CALL NAME(?, ...); the callback runs after the call, on the same connection.
package br.com.meldaria.jape.util;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ProcedureCaller {
	private final String procName;
	private final String executionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
	private final List<Object[]> dbParams = new ArrayList<Object[]>();
	private final List<Object> inputs = new ArrayList<Object>();

	public ProcedureCaller(String procName) {
		this.procName = procName;
	}

	public String getExecutionID() {
		return executionId;
	}

	/** tipo: I integer, F decimal, S text, D date; the value goes to the column of that type. */
	public void addDBInputParameter(String tipo, int sequencia, String nome, Object valor) {
		dbParams.add(new Object[] { tipo, sequencia, nome, valor });
	}

	public void addInputParameter(Object valor) {
		inputs.add(valor);
	}

	public void execute(Connection conn, Runnable afterCall) throws Exception {
		if (procName == null || !procName.matches("[A-Za-z_][A-Za-z0-9_$.]*")) {
			throw new IllegalArgumentException("Nome de procedimento inválido: " + procName);
		}
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO EXECPARAMS (IDSESSAO, SEQUENCIA, NOME, TIPO, INTEIRO, NUMDEC, TEXTO, DTA) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
			for (Object[] p : dbParams) {
				String tipo = (String) p[0];
				st.setString(1, executionId);
				st.setInt(2, (Integer) p[1]);
				st.setString(3, (String) p[2]);
				st.setString(4, tipo);
				st.setObject(5, "I".equals(tipo) ? p[3] : null);
				st.setObject(6, "F".equals(tipo) ? p[3] : null);
				st.setObject(7, "S".equals(tipo) ? p[3] : null);
				st.setObject(8, "D".equals(tipo) ? p[3] : null);
				st.executeUpdate();
			}
		}
		StringBuilder sql = new StringBuilder("CALL ").append(procName).append('(');
		for (int i = 0; i < inputs.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		try (CallableStatement cs = conn.prepareCall(sql.append(')').toString())) {
			for (int i = 0; i < inputs.size(); i++) {
				Object v = inputs.get(i);
				cs.setObject(i + 1, v instanceof Integer ? BigDecimal.valueOf((Integer) v) : v);
			}
			cs.execute();
		}
		if (afterCall != null) {
			afterCall.run();
		}
	}
}
