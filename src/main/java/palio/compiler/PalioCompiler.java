package palio.compiler;

import java.util.LinkedList;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.compiler.parser.PalioLanguage;

/**
 * Compiles Palio code into a LinkedList of items and runs them: a String is written to the
 * current output, a LinkedList runs in place and a MethodCaller is called.
 */
public class PalioCompiler {

	public static LinkedList compileTag(String tag, boolean compress) throws PalioException {
		return PalioLanguage.compile(tag, compress);
	}

	public static void execute(LinkedList items) throws PalioException {
		for (Object item : items) {
			if (item instanceof String) {
				Instance.getCurrent().getOutput().append((String) item);
			} else if (item instanceof LinkedList) {
				execute((LinkedList) item);
			} else if (item instanceof MethodCaller) {
				((MethodCaller) item).call();
			}
		}
	}

	/**
	 * Runs the items into a fresh output and returns the text written; the previous output is
	 * put back afterwards, also when running throws.
	 */
	public static String executeWithReturn(LinkedList items) throws PalioException {
		Current current = Instance.getCurrent();
		StringBuffer previous = current.getOutput();
		StringBuffer output = new StringBuffer();
		current.setOutput(output);
		try {
			execute(items);
		} finally {
			current.setOutput(previous);
		}
		return output.toString();
	}
}
