package palio.compiler.parser;

import java.util.LinkedList;

import palio.PalioException;
import palio.compiler.ParseResult;

/**
 * A language that code of an object is written in.
 */
public abstract class Language {

	/**
	 * Parses the construct that starts at execStart, or returns null when none starts there.
	 */
	public abstract ParseResult parseExecutable(String source, int execStart, char endToken)
			throws PalioException;

	public abstract ParseResult parseGetter(String source, int getterStart) throws PalioException;

	/**
	 * Wraps the result in a LinkedList, which runs in place; null stays null.
	 */
	protected ParseResult createGenericExecutable(ParseResult result) {
		if (result == null) {
			return null;
		}
		LinkedList<Object> executable = new LinkedList<Object>();
		executable.add(result.result);
		return new ParseResult(executable, result.end);
	}

	/**
	 * Returns the local types registered by this thread's compilation, and clears them; no
	 * language here registers any.
	 */
	public static LinkedList<Object> getAndClearLocalTypes() {
		return new LinkedList<Object>();
	}
}
