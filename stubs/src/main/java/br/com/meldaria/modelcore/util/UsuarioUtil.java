package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * Stands in for the platform's user utilities.
 */
public final class UsuarioUtil {

	private UsuarioUtil() {
	}

	/** What the user's registration lets the user see: expenses (EXIBEDESP) and revenues (EXIBEREC). */
	public static final class AcessosCadastroUsuario {
		private final boolean despesas;
		private final boolean receitas;

		private AcessosCadastroUsuario(boolean despesas, boolean receitas) {
			this.despesas = despesas;
			this.receitas = receitas;
		}

		/** The user's flags; a flag that is not "N" grants the access. */
		public static AcessosCadastroUsuario loadAcessos(BigDecimal codUsu, EntityFacade dwf) throws Exception {
			DynamicVO usuario = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Usuario", codUsu);
			return new AcessosCadastroUsuario(!"N".equals(usuario.asString("EXIBEDESP")), !"N".equals(usuario.asString("EXIBEREC")));
		}

		public boolean exibirDespesas() {
			return despesas;
		}

		public boolean exibirReceitas() {
			return receitas;
		}
	}
}
