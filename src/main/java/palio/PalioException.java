package palio;

/**
 * Error raised while compiling or running an object.
 */
public class PalioException extends Exception {

	public PalioException(String message) {
		super(message);
	}

	public PalioException(Throwable cause) {
		super(cause);
	}
}
