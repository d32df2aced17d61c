/*
 * Turns a span of source that mixes Java statements with embedded Palio constructs into a compiled
 * Java stub, and returns a caller for it. parseCore copies the Java text and replaces each
 * construct the superclass parser recognizes with a call on a numbered field. It writes a class
 * named StubN into a private temp directory, compiles it with the in-process javac, and loads it
 * through a URLClassLoader over that directory. The stub is built with the current instance and
 * the parsed constructs, and its invoke method is wrapped in a MethodCaller. Compiler messages and
 * exceptions come back instead as text in pre tags.
 */
package palio.compiler.parser;

import com.sun.tools.javac.Main;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import palio.Instance;
import palio.PalioException;
import palio.compiler.MethodCaller;
import palio.compiler.PalioCompilerUtils;
import palio.compiler.ParseResult;
import palio.config.PalioConfig;

public class JavaPalioLanguage extends PalioLanguage {

	private int counter = 0;
	private ClassLoader loader = null;
	private File stubdir = null;

	@Override
	public ParseResult parseExecutable(String source, int execStart, char endToken)
			throws PalioException {
		return createGenericExecutable(parseCore(source, execStart, source.length(), endToken));
	}

	@Override
	public ParseResult parseGetter(String source, int getterStart) throws PalioException {
		// Getter syntax has no Java form here: with assertions on this fails, otherwise it returns
		// null.
		assert false;
		return null;
	}

	private ClassLoader getExtendedClassLoader() throws IOException {
		// Created on first use; it loads the compiled stubs from the stub directory.
		if (loader == null) {
			// The parent is this class's loader, so the stub's references to palio types resolve
			// there.
			loader = new URLClassLoader(new URL[]{getStubDir().toURL()}, getClass().getClassLoader());
		}
		return loader;
	}

	/**
	 * A directory of this process's own in the temp directory, made on first use, so no other user
	 * can put files under the stub names.
	 */
	private synchronized File getStubDir() throws IOException {
		if (stubdir == null) {
			stubdir = Files.createTempDirectory("palio-stubs").toFile();
			stubdir.deleteOnExit();
		}
		return stubdir;
	}

	/**
	 * Scans from sourceStart to sourceStop while tracking bracket depth. Returns null when
	 * endToken is non-zero and never found at depth zero, or when a string literal has no end.
	 */
	private ParseResult parseCore(String source, int sourceStart, int sourceStop, char endToken)
			throws PalioException {
		StringBuffer sb = new StringBuffer(2048);
		LinkedList<Object> callables = new LinkedList<Object>();
		int parCount = 0;
		while (true) {
			if (sourceStart >= sourceStop) {
				if (endToken != 0) {
					return null;
				}
				break;
			}
			char peek = source.charAt(sourceStart);
			// With endToken '}' on "{ a; } }", the first '}' drops the depth from 1 to 0 and is
			// copied, and the second ends the scan.
			if (parCount <= 0 && endToken == peek) {
				break;
			}
			switch (peek) {
				case '(':
				case '[':
				case '{':
					parCount += 1;
					break;
				case ')':
				case ']':
				case '}':
					parCount -= 1;
					break;
				// String literals are copied whole, so brackets and end tokens inside them are
				// neither counted nor matched.
				case '"':
					int end = PalioCompilerUtils.endOfString(source, sourceStart);
					if (end == -1) {
						return null;
					}
					sb.append(source.substring(sourceStart, end + 1));
					sourceStart = end + 1;
					continue;
				default:
					// Any other character is offered to the superclass parser, and a non-null
					// result means a construct ran up to pr.end. Its text is dropped. Unless its
					// result is null or PREPROCESSOR, a call takes its place; for example, the
					// third such construct becomes
					// PalioCompiler.execute((LinkedList)_callable_3);.
					ParseResult pr = super.parseExecutable(source, sourceStart, (char) 0);
					if (pr != null) {
						sourceStart = pr.end;
						if (pr.result != null) {
							if (pr.result != PalioLanguage.PREPROCESSOR) {
								String name = "PalioCompiler.execute((LinkedList)_callable_" + (callables.size() + 1) + ");";
								callables.addLast(pr.result);
								sb.append(name);
							}
						}
						continue;
					}
			}
			sb.append(peek);
			sourceStart++;
		}
		assert parCount == 0;
		// Steps past the end token; every ParseResult below reports this position.
		sourceStart++;
		String pname;
		// Each stub gets a fresh name such as Stub1 or Stub2, so its .java and .class files get
		// distinct names in the stub directory.
		synchronized (JavaPalioLanguage.class) {
			pname = "Stub" + (++counter);
		}

		FileWriter writer = null;
		File javafile = null;
		File tempdir;

		String[] options;
		try {
			tempdir = getStubDir();
			javafile = new File(tempdir, pname + ".java");
			writer = new FileWriter(javafile);
			String classpath = PalioConfig.getClasspath();
			// The same options are also written into the generated file as a trailing comment.
			options = new String[]{
					"-source", "1.8", "-target", "1.8",
					"-classpath", classpath,
					javafile.getAbsolutePath()
			};
			writer.write(
					"/*\n" +
							" * This java source file was generated automatically by jPalio Server.\n" +
							" * This is temporary file, that is to be automatically deleted.\n" +
							" */\n" +
							"\n" +
							"import java.util.*;\n" +
							"import java.io.*;\n" +
							"import java.math.BigDecimal;\n" +
							"import java.sql.Blob;\n" +
							"import java.sql.Clob;\n" +
							"\n" +
							"import palio.*;\n" +
							"import palio.compiler.*;\n" +
							"\n" +
							"public class " + pname + " {\n" +
							'\n' +
							"\tprivate final Instance instance;\n" +
							'\n'
			);

			int size = callables.size();
			// One field per construct, numbered from 1 to match the calls placed in sb.
			for (int i = 1; i <= size; i++) {
				writer.write("\tprivate final Object _callable_");
				writer.write(Integer.toString(i));
				writer.write(";\n");
			}
			if (!callables.isEmpty()) {
				writer.write('\n');
			}
			writer.write(
					"\tpublic " + pname + "(Instance instance, LinkedList callables) {\n" +
							"\t\tthis.instance = instance;\n"
			);

			// The caller passes null when there are no constructs; otherwise fields are filled in
			// list order, so _callable_i gets the i-th construct.
			if (callables.isEmpty()) {
				writer.write("\t\tassert callables == null;\n");
			} else {
				writer.write("\n\t\tIterator callableIterator = callables.iterator();\n");
				for (int i = 1; i <= size; i++) {
					writer.write("\t\t_callable_");
					writer.write(Integer.toString(i));
					writer.write(" = callableIterator.next();\n");
				}
				writer.write("\t\tassert !callableIterator.hasNext();\n");
			}
			writer.write(
					"\t}\n" +
							"\n" +
							"\tpublic void invoke() throws PalioException { "
			);
			writer.write(sb.toString());
			writer.write(" }\n" +
									"\n" +
									"}"
			);
			writer.write("\n" +
									 "/**\n" +
									 " Compilation parameters:"
			);
			writer.write(Arrays.toString(options));
			writer.write("\n*/");

			writer.close();

		} catch (IOException e) {
			// On a write failure the partial file is closed and deleted, and the stack trace
			// becomes the result.
			try {
				if (writer != null) {
					writer.close();
				}
				if (javafile != null) {
					javafile.delete();
				}
			} catch (IOException ex) {
				//Ignored
			}
			return generateParseResult(e, sourceStart);
		}
		//Compilation phase
		StringWriter swriter = new StringWriter();
		PrintWriter log = new PrintWriter(swriter);
		// Returns 0 on success and writes diagnostics to log; with no -d option the class file
		// lands next to the source in the stub directory.
		int status = Main.compile(options, log);
		log.close();
		try {
			javafile.delete();
		} catch (Exception e) {
			//Ignore
		}
		if (status == 0) { //Compile successful
			Class stubClazz;
			try {
				stubClazz = Class.forName(pname, true, getExtendedClassLoader());
				try {
					// The class is already defined by this point, so its file is no longer needed.
					new File(tempdir, pname + ".class").delete();
				} catch (Exception e) {
					//Ignore
				}
				Constructor ctor = stubClazz.getConstructor(Instance.class, LinkedList.class);
				// The stub is bound to the instance current at parse time.
				Object stub = ctor.newInstance(Instance.getCurrent().getInstance(), callables.isEmpty() ? null : callables);
				Method invoker = stubClazz.getDeclaredMethod("invoke");
				return new ParseResult(new MethodCaller(stub, invoker, new Object[0]), sourceStart);
			} catch (Exception e) {
				return generateParseResult(e, sourceStart);
			}
		} else {
			// A failed compile yields javac's messages as text rather than a caller.
			StringBuffer buffer = swriter.getBuffer();
			buffer.insert(0, "<pre>\n");
			buffer.append("\n</pre>");
			return new ParseResult(buffer.toString(), sourceStart);
		}
	}

	private static ParseResult generateParseResult(Exception e, int sourceStart) {
		StringWriter swriter = new StringWriter(2048);
		PrintWriter pwriter = new PrintWriter(swriter);
		pwriter.println("<pre>");
		e.printStackTrace(pwriter);
		pwriter.println("</pre>");
		pwriter.close();
		return new ParseResult(swriter.getBuffer().toString(), sourceStart);
	}
}
