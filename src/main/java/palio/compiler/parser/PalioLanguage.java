package palio.compiler.parser;

import java.util.LinkedList;

import palio.PalioException;
import palio.compiler.ParseResult;

/**
 * Palio code: text, with Java blocks $java{ ... } and Palio blocks ${ ... } inside it.
 */
public class PalioLanguage extends Language {

	/**
	 * Result of a construct that writes nothing; a Java block leaves it out of its stub.
	 */
	public static final Object PREPROCESSOR = new Object();

	private static final JavaPalioLanguage java = new JavaPalioLanguage();

	private static final ThreadLocal<Boolean> compress = new ThreadLocal<Boolean>();

	/**
	 * Compiles the whole source; with compressText, each run of white space in its text becomes
	 * one space.
	 */
	public static LinkedList compile(String source, boolean compressText) throws PalioException {
		compress.set(compressText);
		try {
			return (LinkedList) parseCode(source, 0, (char) 0).result;
		} finally {
			compress.remove();
		}
	}

	@Override
	public ParseResult parseExecutable(String source, int execStart, char endToken)
			throws PalioException {
		return parseConstruct(source, execStart);
	}

	@Override
	public ParseResult parseGetter(String source, int getterStart) throws PalioException {
		return null;
	}

	/**
	 * Static, so that JavaPalioLanguage, which calls parseExecutable on itself, gets the Palio
	 * constructs and not its own.
	 */
	private static ParseResult parseConstruct(String source, int start) throws PalioException {
		if (source.startsWith("$java{", start)) {
			ParseResult pr = java.parseExecutable(source, start + 6, '}');
			if (pr == null) {
				throw new PalioException("Unterminated $java{ at " + start);
			}
			return pr;
		}
		if (source.startsWith("${", start)) {
			return parseCode(source, start + 2, '}');
		}
		return null;
	}

	/**
	 * Parses text and constructs up to endToken, or to the end of the source when it is 0.
	 */
	private static ParseResult parseCode(String source, int start, char endToken) throws PalioException {
		LinkedList<Object> items = new LinkedList<Object>();
		StringBuilder text = new StringBuilder();
		int i = start;
		while (true) {
			if (i >= source.length()) {
				if (endToken != 0) {
					throw new PalioException("Unterminated ${ at " + (start - 2));
				}
				break;
			}
			char c = source.charAt(i);
			if (endToken != 0 && c == endToken) {
				i++;
				break;
			}
			ParseResult pr = parseConstruct(source, i);
			if (pr != null) {
				if (text.length() > 0) {
					items.add(text.toString());
					text.setLength(0);
				}
				items.add(pr.result);
				i = pr.end;
				continue;
			}
			if (Boolean.TRUE.equals(compress.get()) && Character.isWhitespace(c)) {
				if (text.length() == 0 || text.charAt(text.length() - 1) != ' ') {
					text.append(' ');
				}
			} else {
				text.append(c);
			}
			i++;
		}
		if (text.length() > 0) {
			items.add(text.toString());
		}
		return new ParseResult(items, i);
	}
}
