package br.com.meldaria.jape.util;

/**
 * Stands in for the data layer's access to the transaction manager. The stand-in's transactions
 * (host.Database) never time out, so a timeout set here changes nothing.
 */
public final class TXManagerUtil {

	private static final TXManagerUtil INSTANCE = new TXManagerUtil();

	private TXManagerUtil() {
	}

	public static TXManagerUtil lookup() {
		return INSTANCE;
	}

	/** Seconds the current transaction may last; the stand-in's transactions have no limit. */
	public void setTransactionTimeout(int seconds) {
	}
}
