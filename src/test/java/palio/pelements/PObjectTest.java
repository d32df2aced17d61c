/*
 * Tests PObject through its public methods only. setUp binds a fresh Instance and Current to the
 * test thread. The object helper builds each PObject under that instance, with a new id and the
 * given code, tag, compression and language. Language 1 is Palio code, which is executed and
 * returns its text; 101 is Groovy, which is compiled with getPalioClass.
 */
package palio.pelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Before;
import org.junit.Test;

import palio.Current;
import palio.Instance;
import palio.ObjectExecutionContext;
import palio.PalioException;

public class PObjectTest {

	private Instance instance;
	private long ids;

	/**
	 * A fresh Current per test keeps output and context left by one test out of the next, since
	 * running code writes through Instance.getCurrent().
	 */
	@Before
	public void setUp() {
		instance = new Instance(true);
		Instance.setCurrent(new Current(instance));
	}

	private PObject object(String code, String tag, boolean compress, long language) {
		return new PObject(instance, ++ids, null, null, null, code, tag, null, code, compress, language);
	}

	private String run(String tag, Object... parameters) throws PalioException {
		return (String) object("page", tag, false, 1L).execute(parameters);
	}

	/**
	 * fail() throws an AssertionError rather than a PalioException, so it escapes the catch and
	 * the test fails when nothing is thrown.
	 */
	private static void assertFails(String message, PObject object, boolean execute) {
		try {
			if (execute) {
				object.execute(new Object[0]);
			} else {
				object.getPalioClass();
			}
			fail();
		} catch (PalioException e) {
			assertTrue(e.toString(), e.toString().contains(message));
		}
	}

	@Test
	public void palioCodeRunsCompressedAndRestoresTheContext() throws Exception {
		ObjectExecutionContext outer = new ObjectExecutionContext(null, null);
		Instance.getCurrent().setObjectExecutionContext(outer);
		Instance.getCurrent().getOutput().append("before");
		// "$5" starts no construct, so it stays text. "  " and " \n " each become one space, and
		// inside ${ } the tab becomes one too: "a $5 b" followed by " c".
		assertEquals("a $5 b c", object("page", "a  $5 \n b${\tc}", true, 1L).execute(new Object[0]));
		// Without compression, the newline and the space inside ${ b} are kept as written.
		assertEquals("a\n b", run("a\n${ b}"));
		assertEquals("", object("empty", null, false, 1L).execute(new Object[0]));
		// Checks that running restored the caller's context and left the caller's output holding
		// only "before".
		assertSame(outer, Instance.getCurrent().getObjectExecutionContext());
		assertEquals("before", Instance.getCurrent().getOutput().toString());
	}

	@Test
	public void javaBlocksReadParametersAndRunPalioInside() throws Exception {
		assertEquals("<ul><li>a</li><li>b</li></ul>", run("<ul>$java{ Object[] p = Instance.getCurrent().getObjectExecutionContext().getParameters();"
				+ " for (int i = 0; i < p.length; i++) { ${<li>} Instance.getCurrent().getOutput().append(p[i]); ${</li>} } }</ul>", "a", "b"));
		// The string literal "x}" holds a brace that must not end the block. Of the two strings,
		// only "x}" is longer than one character, so the output is "[x}]".
		assertEquals("[x}]", run("$java{ for (String s : new String[] {\"x}\", \"\\\"\"}) { if (s.length() > 1) { $java{ ${[} } "
				+ "instance.getClass(); Instance.getCurrent().getOutput().append(s); ${]} } } }"));
	}

	@Test
	public void javaAndPalioErrors() throws Exception {
		String out = run("$java{ int i = \"text\"; }");
		// A Java compile error does not throw; the compiler message comes back as output wrapped
		// in pre tags.
		assertTrue(out, out.startsWith("<pre>") && out.contains("incompatible types") && out.endsWith("</pre>"));
		// 2 is the index of "$java{" in "x $java{".
		assertFails("Unterminated $java{ at 2", object("page", "x $java{ int i = 0;", false, 1L), true);
		assertFails("Unterminated ${ at 0", object("page", "${ text", false, 1L), true);
		ObjectExecutionContext outer = Instance.getCurrent().getObjectExecutionContext();
		// The PalioException thrown inside the Java block reaches the caller. The next lines check
		// that the context and output were put back.
		assertFails("PalioException: thrown", object("page", "x$java{ throw new PalioException(\"thrown\"); }", false, 1L), true);
		assertSame(outer, Instance.getCurrent().getObjectExecutionContext());
		assertEquals("", Instance.getCurrent().getOutput().toString());
	}

	@Test
	public void groovyObjectUsesAnotherObjectsClass() throws Exception {
		// Greeter is compiled first so that User, in the same package, can resolve new Greeter().
		object("demo.Greeter", "package demo\nclass Greeter { String greet(String who) { 'Hello, ' + who } }", false, 101L).getPalioClass();
		Class user = object("demo.User", "package demo\nclass User { String hi() { new Greeter().greet('you') } }", false, 101L).getPalioClass();
		assertEquals("Hello, you", user.getMethod("hi").invoke(user.getDeclaredConstructor().newInstance()));
		assertFails("Syntax error in demo.Broken", object("demo.Broken", "class Broken {", false, 101L), false);
	}

	@Test
	public void wrongKindOfObjectIsRefused() {
		assertFails("Object of code demo.A is not a palio code", object("demo.A", "class A {}", false, 101L), true);
		assertFails("Object of code page is not a palio class", object("page", "text", false, 1L), false);
	}

	@Test
	public void restoredObjectRunsAgain() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object("page", "a${b}", false, 1L));
		out.close();
		PObject restored = (PObject) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The restored object is bound to the instance again with setInstance before it runs.
		restored.setInstance(instance);
		assertEquals("page", restored.getCode());
		assertEquals("ab", restored.execute(new Object[0]));
	}

	@Test
	public void withoutCacheCodeTheTagIsDroppedAndTheCodeStillRuns() throws Exception {
		// Only this instance has cacheCode off. The Current from setUp still holds the earlier
		// instance.
		instance = new Instance(false);
		PObject object = object("page", "x$java{ Instance.getCurrent().getOutput().append(1 + 1); }", false, 1L);
		assertEquals("x2", object.execute(new Object[0]));
		assertNull(object.getTag());
		assertEquals("x2", object.execute(new Object[0]));
		try {
			new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(object);
			fail();
		} catch (NotSerializableException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("page"));
		}
	}
}
