/*
 * Parses a whole settlement file from a stream into a KaplenBaixaDeTitulos by feeding each line to
 * addLine in order. A stream with no content, or a file without any sales credit line, is rejected
 * with a localized message. Any other exception raised while parsing becomes a localized
 * invalid-file error, with the original exception kept as its cause.
 */
package br.com.meldaria.mgefin.model.helper.kaplen;

import br.com.meldaria.mgefin.model.services.KaplenSPBean;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import java.io.InputStream;
import java.util.Scanner;

public class KaplenBaixaDeTitulosBuilder {

	private static final String ERRO_ARQUIVO_VAZIO = "ErroArquivoVazio";
	private static final String ERRO_SEM_REGISTRO_CREDITO = "ErroSemRegistroCredito";
	
	private static final String ERRO_ARQUIVO_INVALIDO = "ErroArquivoInvalido";
	
	public static KaplenBaixaDeTitulos buildFile(InputStream inputStream) throws MGEModelException {
		Scanner scanner = null;
		try {
			KaplenBaixaDeTitulos baixaDeTitulos = new KaplenBaixaDeTitulos();
		
			scanner = new Scanner(inputStream);
			// hasNext looks for a token, so a stream holding only blank lines or spaces also
			// counts as empty.
			if (!scanner.hasNext()) {
				throw new MGEModelException(i18n(ERRO_ARQUIVO_VAZIO));
			}

			while (scanner.hasNextLine()) {
				baixaDeTitulos.addLine(scanner.nextLine());
			}
			
			if (baixaDeTitulos.getCreditosDeVendas().isEmpty()) {
				throw new MGEModelException(i18n(ERRO_SEM_REGISTRO_CREDITO));
			}
			return baixaDeTitulos;
		} catch (MGEModelException e) {
			throw e;
		} catch (Exception e) {
			MGEModelException erro = new MGEModelException(i18n(ERRO_ARQUIVO_INVALIDO));
			erro.initCause(e);
			throw erro;
		}
		finally {
			// Scanner.close also closes the underlying InputStream, so the caller's stream is
			// closed on every exit path.
			if(scanner!=null) {
				scanner.close();
			}
		}
	}
	
	private static String i18n(String key) {
	    return I18nServerSideBundle.getString(key, KaplenSPBean.class);
	}
}
