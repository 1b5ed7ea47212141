/*
 * Tests InputHandler, which runs one Java-like statement per doCommand call and prints through its
 * PrintStream. The cases cover declarations, constructors, instance and static calls, static
 * fields, imports and error reporting. Variables and imports persist between calls, which
 * importedClass and the final error check rely on.
 */
package wyvern.debug.lava;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;

public class InputHandlerTest {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	/**
	 * The reader is empty, so statements arrive only through doCommand, and everything printed
	 * lands in bytes.
	 */
	private final InputHandler handler = new InputHandler(new BufferedReader(new StringReader("")), new PrintStream(bytes, true));

	/** Runs the lines and returns what they printed, line ends normalised to \n. */
	private String run(String... lines) {
		// Resetting makes each run return only its own output, while the handler keeps its
		// variables.
		bytes.reset();
		for (String line : lines) {
			// doCommand returns true even for failing statements, which print their error instead
			// of throwing.
			assertTrue(handler.doCommand(line));
		}
		return bytes.toString().replace("\r\n", "\n");
	}

	@Test
	public void declareAndPrint() {
		assertEquals("hi\n", run("String s = \"hi\";", "this.println(s);"));
	}

	@Test
	public void newAndMethodCall() {
		assertEquals("[a]\n", run("java.util.ArrayList l = new java.util.ArrayList();", "l.add(\"a\");", "this.println(l);"));
	}

	@Test
	public void staticCallAndStaticField() {
		assertEquals("42\n", run("this.println(Integer.valueOf(\"42\"));"));
		assertEquals("2147483647\n", run("this.println(Integer.MAX_VALUE);"));
	}

	@Test
	public void importedClass() {
		// The import and the declaration print nothing, and m stays defined for the next run.
		assertEquals("", run("import java.util.ArrayList;", "ArrayList m = new ArrayList();"));
		assertEquals("[b]\n", run("m.add(\"b\");", "this.println(m);"));
	}

	@Test
	public void errorsArePrintedAndHandlerGoesOn() {
		String out = run("this.foo();");
		assertTrue(out, out.startsWith("java.lang.RuntimeException: Method not found foo()"));

		out = run("Foo x = new Foo();");
		assertTrue(out, out.startsWith("java.lang.RuntimeException: Class not found: Foo"));

		// the call still runs before the missing ';' is noticed
		out = run("String s = \"hi\";", "this.println(s)");
		assertTrue(out, out.startsWith("hi\njava.lang.RuntimeException: not proper command ending"));

		// s, declared by an earlier run, is still defined, so the handler went on after the error.
		assertEquals("hi\n", run("this.println(s);"));
	}
}
