// Stands in for the platform's programmed-action helper: where a user writes a programmed action's
// procedure, it asks the module's context (a ContextoAcaoProgramada, by class name) for the
// procedure's name and the skeleton of its body, on the database's own dialect.
package br.com.meldaria.modelcore.helper.acaoprogramada;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import org.jdom.CDATA;
import org.jdom.Element;

public final class AcaoProgramadaHelper {
	private AcaoProgramadaHelper() {
	}

	/**
	 * &lt;procedimento nome="NAME" interface="the Java actions' interface"&gt; holding the body the
	 * context writes for the name it reads from the action's element.
	 */
	public static Element getProcedureStub(String contexto, Element acao) throws Exception {
		ContextoAcaoProgramada ctx = (ContextoAcaoProgramada) Class.forName(contexto).getDeclaredConstructor().newInstance();
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		String nome = ctx.getProcName(acao, dwf);
		Element procedimento = new Element("procedimento").setAttribute("nome", nome)
				.setAttribute("interface", ctx.getInterfaceToSearch().getName());
		return procedimento.addContent(new CDATA(ctx.getProcedureStub(dwf, nome, acao)));
	}
}
