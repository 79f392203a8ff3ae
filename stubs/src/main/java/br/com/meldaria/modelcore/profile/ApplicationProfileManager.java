package br.com.meldaria.modelcore.profile;

/**
 * Stands in for the platform's application profile manager: the profile the installation runs
 * under, named by the setting mge.profile (none by default).
 */
public final class ApplicationProfileManager {

	private static final ApplicationProfileManager INSTANCE = new ApplicationProfileManager();

	private ApplicationProfileManager() {
	}

	public static ApplicationProfileManager getInstance() {
		return INSTANCE;
	}

	/** True when the setting mge.profile names the JivaW profile. */
	public boolean isJivaW() {
		return "jivaw".equalsIgnoreCase(System.getProperty("mge.profile", ""));
	}
}
