/*
 * Compiles Groovy source strings into classes and registers each one under its code and its
 * numeric id. It also records which registered classes each compilation loaded. The inherited
 * class cache is bypassed, so a lookup by name goes to codeToClass. While compileToPalioClass
 * parses, loadClass appends each registered class it loads to loadedClasses. Those names then
 * become the new entry's dependencies, and the new entry is added to each of their usages.
 */
package palio.compiler.groovy;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.codehaus.groovy.control.CompilationFailedException;

import palio.Instance;

public class GroovyEngine extends GroovyClassLoader {

	private final Instance instance;

	public GroovyEngine(Instance instance) {
		this.instance = instance;
	}

	/**
	 * Left empty so that classes defined while parsing stay out of the inherited cache until
	 * compileToPalioClass registers them under their code.
	 */
	protected void setClassCacheEntry(Class cls) {
	}

	protected Class getClassCacheEntry(String name) {
		TracerEntry tracerEntry = codeToClass.get(name);
		return tracerEntry != null ? tracerEntry.compiledClass : null;
	}

	private Map<String, TracerEntry> codeToClass = new HashMap<String, TracerEntry>();
	private Map<Long, TracerEntry> idToClass = new HashMap<Long, TracerEntry>();

	/**
	 * Null outside compileToPalioClass; a name loaded twice during one compilation is listed
	 * twice.
	 */
	private LinkedList<String> loadedClasses = null;

	@Override
	public synchronized Class loadClass(String name, boolean lookupScriptFiles, boolean preferClassOverScript, boolean resolve) throws ClassNotFoundException {
		Class result = super.loadClass(name, lookupScriptFiles, preferClassOverScript, resolve);
		// Only registered classes are recorded, and only while a compilation is in progress, when
		// loadedClasses is non-null. The lock keeps another thread's loads out of a compilation.
		if (codeToClass.get(name) != null) {
			if (loadedClasses != null) {
				loadedClasses.add(name);
			}
		}
		return result;
	}

	private static class TracerEntry {
		private Class compiledClass;
		private LinkedList<TracerEntry> usages = null;
		private LinkedList<TracerEntry> dependencies = null;
	}

	public synchronized Class compileToPalioClass(Long id, String code, String srcCode)
			throws ClassNotFoundException {
		LinkedList<String> parentLoadedClasses = loadedClasses;
		try {
			loadedClasses = new LinkedList<String>();
			// For code "a.b.C" the name is a/b/C.groovy where the separator is '/'.
			String classFileName = code.replace('.', File.separatorChar) + ".groovy";
			Class groovyClass;
			try {
				groovyClass = parseClass(srcCode, classFileName);
			} catch (CompilationFailedException e) {
				throw new ClassNotFoundException("Syntax error in " + code + ": " + e);
			}

			TracerEntry te = new TracerEntry();
			te.compiledClass = groovyClass;
			te.dependencies = new LinkedList<TracerEntry>();
			te.usages = new LinkedList<TracerEntry>();

			for (String child : loadedClasses) {
				te.dependencies.add(codeToClass.get(child));
				codeToClass.get(child).usages.add(te);
			}

			// Registered only after a successful parse, so a syntax error leaves both maps
			// unchanged; the same code or id compiled again replaces its map entry.
			codeToClass.put(code, te);
			idToClass.put(id, te);

			return groovyClass;
		} finally {
			// Restoring the outer list lets a compilation nested inside another's parse hand
			// recording back to the outer one.
			loadedClasses = parentLoadedClasses;
		}
	}
}
