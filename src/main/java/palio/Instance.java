package palio;

import palio.compiler.groovy.GroovyEngine;

/**
 * One application: its settings, its Groovy engine, and the Current of each thread that serves it.
 */
public class Instance {

	private static final ThreadLocal<Current> current = new ThreadLocal<Current>();

	private final boolean cacheCode;
	private final GroovyEngine groovyEngine;

	/**
	 * @param cacheCode whether objects keep their source after compiling
	 */
	public Instance(boolean cacheCode) {
		this.cacheCode = cacheCode;
		this.groovyEngine = new GroovyEngine(this);
	}

	public GroovyEngine getGroovyEngine() {
		return groovyEngine;
	}

	public boolean cacheCode() {
		return cacheCode;
	}

	public static Current getCurrent() {
		return current.get();
	}

	/**
	 * Makes the given Current the calling thread's; a host calls it before running objects.
	 */
	public static void setCurrent(Current newCurrent) {
		current.set(newCurrent);
	}
}
