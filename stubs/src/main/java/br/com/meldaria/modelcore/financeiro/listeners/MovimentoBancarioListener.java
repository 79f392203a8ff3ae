package br.com.meldaria.modelcore.financeiro.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import host.Database;

import java.math.BigDecimal;
import java.sql.PreparedStatement;

/**
 * Stands in for the platform's persistence of bank movements (MovimentoBancario): a transfer is a
 * movement written with a destination account (CODCTABCOINTDEST, CODLANCDEST, CONCILIADODEST,
 * fields of no column). It takes the next transfer number (NUMTRANSF) when it has none, and its
 * counterpart in the destination account is written with it: the opposite RECDESP, the same value,
 * date, origin and number. Removing a transfer's movement removes its counterpart.
 */
public class MovimentoBancarioListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if (vo.asBigDecimal("CODCTABCOINTDEST") != null && vo.asBigDecimal("NUMTRANSF") == null) {
			vo.setProperty("NUMTRANSF", ComercialUtils.pegaCodigoTGFNUM("NUMTRANSF", "MovimentoBancario", "TGFMBC", "TGFMBC_TRF", BigDecimal.ONE));
		}
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if (vo.asBigDecimal("CODCTABCOINTDEST") == null) {
			return;
		}
		DynamicVO destino = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("MovimentoBancario");
		destino.setProperty("CODCTABCOINT", vo.asBigDecimal("CODCTABCOINTDEST"));
		destino.setProperty("CODLANC", vo.asBigDecimal("CODLANCDEST"));
		destino.setProperty("CONCILIADO", vo.asString("CONCILIADODEST") != null ? vo.asString("CONCILIADODEST") : "N");
		destino.setProperty("RECDESP", vo.asBigDecimalOrZero("RECDESP").negate());
		for (String campo : new String[] { "NUMTRANSF", "ORIGMOV", "DTLANC", "VLRLANC", "NUMDOC", "HISTORICO", "CODTIPOPER", "DHTIPOPER", "DTALTER" }) {
			destino.setProperty(campo, vo.getProperty(campo));
		}
		EntityFacadeFactory.getDWFFacade().createEntity("MovimentoBancario", (EntityVO) destino);
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if (!"T".equals(vo.asString("ORIGMOV")) || vo.asBigDecimal("NUMTRANSF") == null) {
			return;
		}
		String sql = "DELETE FROM TGFMBC WHERE NUMTRANSF = ? AND ORIGMOV = 'T' AND DTLANC = ? AND RECDESP = ?";
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			st.setBigDecimal(1, vo.asBigDecimal("NUMTRANSF"));
			st.setTimestamp(2, vo.asTimestamp("DTLANC"));
			st.setBigDecimal(3, vo.asBigDecimalOrZero("RECDESP").negate());
			st.executeUpdate();
		}
	}
}
