/*
 * Turns a whole input stream into a KaplenBaixaDeTitulos by passing each line to addLine. It
 * rejects three cases: an empty stream, a file with no credit records, and any other exception
 * raised while parsing. Each case becomes a MGEModelException whose message is looked up in
 * KaplenSPBean's bundle and which is registered through SKError. The scanner is closed on every
 * path, which also closes the caller's stream.
 */
package br.com.meldaria.mgefin.model.helper.kaplen;

import br.com.meldaria.mgefin.model.services.KaplenSPBean;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.InputStream;
import java.util.Scanner;

public class KaplenBaixaDeTitulosBuilder {
    /**
     * These are bundle keys resolved by i18n, not the message texts themselves.
     */
    private static final String ERRO_ARQUIVO_VAZIO = "ErroArquivoVazio";
    private static final String ERRO_SEM_REGISTRO_CREDITO = "ErroSemRegistroCredito";
    private static final String ERRO_ARQUIVO_INVALIDO = "ErroArquivoInvalido"; 

    public static KaplenBaixaDeTitulos buildFile(InputStream inputStream) throws MGEModelException {
	Scanner scan = null;
	try {
	    final KaplenBaixaDeTitulos baixaDeTitulos = new KaplenBaixaDeTitulos();
	    scan = new Scanner(inputStream);

	    // hasNext looks for a token, so a stream holding only whitespace also counts as empty.
	    if (!scan.hasNext()) {
		throw (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00168", new MGEModelException(i18n(ERRO_ARQUIVO_VAZIO)));
	    }

	    while (scan.hasNextLine()) {
		baixaDeTitulos.addLine(scan.nextLine());
	    }

	    if (baixaDeTitulos.getCreditosDeVendas().isEmpty()) {
		throw (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00169", new MGEModelException(i18n(ERRO_SEM_REGISTRO_CREDITO)));
	    }

	    return baixaDeTitulos;
	} catch (MGEModelException e) {
	    throw e;
	} catch (Exception e) {
	    // Builder failures, such as a wrong record type or an unparsable date, arrive here as
	    // IllegalArgumentException and keep their original cause.
	    MGEModelException erro = new MGEModelException(i18n(ERRO_ARQUIVO_INVALIDO));
	    erro.initCause(e);
	    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00167", erro);
	} finally {
	    if (scan != null) {
		scan.close();
	    }
	}
    }
    
    private static String i18n(final String key) {
	return I18nServerSideBundle.getString(key, KaplenSPBean.class);
    }
}
