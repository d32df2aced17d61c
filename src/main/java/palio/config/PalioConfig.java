package palio.config;

/**
 * Settings of the server.
 */
public class PalioConfig {

	/**
	 * The class path that Java blocks are compiled against: the JVM's own.
	 */
	public static String getClasspath() {
		return System.getProperty("java.class.path");
	}
}
