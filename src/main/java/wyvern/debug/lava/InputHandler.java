/*
 * Reads text commands, one per line, and runs them by turning each into a list of tokens that it
 * then folds into nested descriptor objects. parse classifies every identifier in a fixed order:
 * known class, then named variable, then package. resolveInput collapses parenthesized groups from
 * the right, recursing into each one. analyze then merges scopeable/scoper pairs and operator
 * triples. The vars and classes maps are shared state that parse consults, and each descriptor is
 * built with a reference back to this handler.
 */
package wyvern.debug.lava;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import wyvern.debug.lava.descriptor.ArgsDescriptor;
import wyvern.debug.lava.descriptor.ClassDescriptor;
import wyvern.debug.lava.descriptor.Descriptor;
import wyvern.debug.lava.descriptor.OperatorDescriptor;
import wyvern.debug.lava.descriptor.PackageDescriptor;
import wyvern.debug.lava.descriptor.ScopeDescriptor;
import wyvern.debug.lava.descriptor.Scopeable;
import wyvern.debug.lava.descriptor.Scoper;
import wyvern.debug.lava.descriptor.VarDescriptor;
import wyvern.debug.lava.descriptor.VariableDefinitonDescriptor;

/**
 * Closing the handler closes both the input reader and the output stream.
 */
public class InputHandler implements Closeable {
	private static final boolean DEBUG = false;
	
	/**
	 * Alternatives, in order: identifier, double-quoted string that may contain escaped quotes,
	 * integer with a type suffix such as 12L, true/false, and decimal with a float/double suffix
	 * such as 1.5f.
	 */
	private static final String REGEX_ARG =                 "(([a-zA-Z][a-zA-Z0-9]*)|(\"((\\\\\")|[^\"])*?\")|([0-9]+[bsilBSIL])|(true|false)|([0-9]+(\\.[0-9]+)?[fdFD]))";
	/**
	 * Either an optional single argument or a comma-separated list of arguments, each padded by
	 * spaces.
	 */
	private static final String REGEX_ARGUMENTS =           "(( *" + REGEX_ARG + '?' + " *)|( *" + REGEX_ARG + " *(, *" + REGEX_ARG + " *)*))"; 
	private static final String REGEX_ASSIGN =              " *" + InputHandler.REGEX_IDENTIFIER + " *= *" + REGEX_ARG + " *; *";
	private static final String REGEX_BOOLEAN =             "(true|false)";
	private static final String REGEX_DECLARE =             " *" + InputHandler.REGEX_IDENTIFIER + " *" + InputHandler.REGEX_IDENTIFIER + ".*; *";
	private static final String REGEX_FLOAT =               "([0-9]+(\\.[0-9]+)?[fdFD])";
	private static final String REGEX_IDENTIFIER =          "([a-zA-Z][a-zA-Z0-9]*)";
	private static final String REGEX_IMPORT =              " *import *(" + REGEX_IDENTIFIER + "\\.?)+ *; *";
	private static final String REGEX_INTEGER =             "([0-9]+[bsilBSIL])";
	private static final String REGEX_NEW =                 " *" + REGEX_IDENTIFIER + " *= *new *" + REGEX_IDENTIFIER + " *[(]" + REGEX_ARGUMENTS + "*[)] *; *";
	private static final String REGEX_STRING =              "(\"((\\\\\")|[^\"])*?\")";
	
	/**
	 * Matches dotted names, for example java.util.List, as a chain of identifiers each optionally
	 * followed by a dot.
	 */
	private static final Pattern PATTERN_IMPORT =     Pattern.compile("(" + REGEX_IDENTIFIER + "\\.?)+");
	private static final Pattern PATTERN_DECLARE =    Pattern.compile(REGEX_IDENTIFIER);
	private static final Pattern PATTERN_IDENTIFIER = Pattern.compile(REGEX_IDENTIFIER);
	private static final Pattern PATTERN_ARG =        Pattern.compile(REGEX_ARG);
	
	
	/**
	 * Short name to class, seeded with the primitive types; getClassFor consults this map before
	 * any reflective lookup.
	 */
	private final Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
	/**
	 * Named variables that parse resolves identifiers against.
	 */
	private final Map<String, VarDescriptor> vars = new HashMap<String, VarDescriptor>();
	
	/**
	 * tab is the current indentation depth of logVar output; logged holds the objects on the
	 * current logVar path, indexed by depth.
	 */
	private int tab = 0;
	private List<Object> logged = new ArrayList<Object>();
	protected final BufferedReader in;
	protected final PrintStream out;
	
	public InputHandler(final BufferedReader in, final PrintStream out) {
		this.in = in;
		this.out = out;

		
		addImport("byte",    byte.class);
		addImport("short",  short.class);
		addImport("char",    char.class);
		addImport("int",      int.class);
		addImport("long",    long.class);
		addImport("float", float.class);
		addImport("double", double.class);
		addImport("boolean", boolean.class);
		
		// Registers the handler itself as "this"; addVar(type, value, name) can never rebind it
		// because that overload keeps the first binding.
		addVar(this.getClass(), this, "this");
	}
	
	
	/**
	 * Loops until readLine yields null, which happens at end of stream or on an IOException; a
	 * failing command only prints its stack trace to out and the loop goes on.
	 */
	public synchronized void readcommands() {
		String line;
		while ((line=readLine()) != null) {
			try {
				processCommand2(line);
			} catch (Exception e) {
				e.printStackTrace(out);
			}
			debug();
			debug(vars);
			debug(classes);
			debug();
		}
	}
	
	
	/**
	 * Returns false only for a null line; a command that throws still returns true after its trace
	 * is printed.
	 */
	public synchronized boolean doCommand(String line) {
		if (line == null) return false;
		try {
			processCommand2(line);
		} catch (Exception e) {
			e.printStackTrace(out);
		}
		return true;
	}
	
	public void println(final Object o) {
		this.out.println(o);
	}
	

	/**
	 * Always returns null; an empty token list skips resolution entirely.
	 */
	public synchronized Object processCommand2(final String cmd) {
	
		final LinkedList<Object> exp = parse(cmd);
		if (exp != null && exp.size() != 0) resolveInput(exp, 0);
		return null;
	}
	
	public LinkedList<Object> parse(final String cmd) {
		final LinkedList<Object> result = new LinkedList<Object>();
		int index = 0;
		final char[] data = cmd.toCharArray();
		final LinkedList<String> keywords = new LinkedList<String>();
		
		StringBuilder sb = new StringBuilder();
		char c;
		while (index < data.length) {
			c = data[index++];
			// The identifier branch; keywords are checked first, then the literals true, false and
			// null, then context decides what the name means.
			if (Character.isJavaIdentifierStart(c)) {
				sb.setLength(0);
				sb.append(c);
				// the first non-identifier character is left for the next round
				while (index < data.length && Character.isJavaIdentifierPart(c = data[index])) {
					index++;
					sb.append(c);
				}
				final String parsed = sb.toString();
				if (Descriptor.isKeyword(parsed)) {
					keywords.add(parsed);
				} else if ("true".equals(parsed)) {
					final Descriptor desc = VarDescriptor.createStrongReferenced(this, true, boolean.class);
					desc.applyKeywords(keywords);
					result.add(desc);
				} else if ("false".equals(parsed)) {
					final Descriptor desc = VarDescriptor.createStrongReferenced(this, false, boolean.class);
					desc.applyKeywords(keywords);
					result.add(desc);
				} else if ("null".equals(parsed)) {
					final Descriptor desc = VarDescriptor.createStrongReferenced(this, null, Object.class);
					desc.applyKeywords(keywords);
					result.add(desc);
				} else if (!result.isEmpty()){
					final Object last = result.getLast(); 
					if (last.equals(".")) {
						result.removeLast();
						final Descriptor desc = new ScopeDescriptor(this, parsed);
						desc.applyKeywords(keywords);
						result.add(desc);
					} else {
						try {
							final Descriptor desc = new ClassDescriptor(this, parsed);
							desc.applyKeywords(keywords);
							result.add(desc);
						} catch (ClassNotFoundException e) {
							if (hasVar(parsed)) {
								final Descriptor desc = getVar(parsed);
								result.add(desc);
							} else {
								// After a class or scope token, an unknown name is taken as a new
								// variable being defined; for example "String s" gives a
								// ClassDescriptor followed by a VariableDefinitonDescriptor.
								if (last instanceof ScopeDescriptor || last instanceof ClassDescriptor) {
									final Descriptor desc = new VariableDefinitonDescriptor(this, parsed);
									desc.applyKeywords(keywords);
									result.add(desc);
								} else {
									try {
										final Descriptor desc = new ClassDescriptor(this, parsed);
										desc.applyKeywords(keywords);
										result.add(desc);
									} catch (ClassNotFoundException e1) {
										final Descriptor desc = new PackageDescriptor(this, parsed);
										desc.applyKeywords(keywords);
										result.add(desc);
									}
								}
							}
						}
					}
				} else {
					// For the first token: try a class, then a known variable, and otherwise treat
					// it as a package name.
					try {
						final Descriptor desc = new ClassDescriptor(this, parsed);
						desc.applyKeywords(keywords);
						result.add(desc);
					} catch (ClassNotFoundException e) {
						if (hasVar(parsed)) {
							final Descriptor desc = getVar(parsed);
							desc.applyKeywords(keywords);
							result.add(desc);
						} else {
							final Descriptor desc = new PackageDescriptor(this, parsed);
							desc.applyKeywords(keywords);
							result.add(desc);
						}
					}
				}
			} else if (c == '.') {
				result.add(".");
			} else if (c == ',') {
				result.add(",");
			} else if (c == '(') {
				result.add("(");
			} else if (c == ')') {
				result.add(")");
			} else if (c == ';') {
				result.add(";");
			} else if (c == '=') {
				Descriptor desc = new OperatorDescriptor(this, "=");
				desc.applyKeywords(keywords);
				result.add(desc);
			} else if (c == '"') {
				sb.setLength(0);
				while (index < data.length && (c = data[index++]) != '"') {
					if (c == '\\' && index < data.length) sb.append(getEscapedChar(data[index++]));
					else sb.append(c);
				}
				final Descriptor desc = VarDescriptor.createStrongReferenced(this, sb.toString(), String.class);
				desc.applyKeywords(keywords);
				result.add(desc);
			}
			
		}
		return result;
	}
	
	/**
	 * Scans backwards for "(", so the rightmost and innermost groups are resolved first. Each
	 * recursive call removes its tokens up to ")" and returns them as an ArgsDescriptor, which
	 * takes the place of the "(".
	 */
	private ArgsDescriptor resolveInput(List<Object> list, final int startindex) {
		ArgsDescriptor descriptor = null;
		debug("resolveInput: " + list.subList(startindex, list.size()));
		
		for (int i = list.size()-1; i >= startindex; i--) {
			if (list.get(i).equals("(")) {
				final ArgsDescriptor args = resolveInput(list, i+1);
				list.set(i, args);
				final Object prev = i - 1 < startindex ? null : list.get(i-1);
				// A Scopeable right before the group can absorb it, for example a method name
				// followed by its arguments, and the pair becomes one descriptor.
				if (prev instanceof Scopeable) {
					final Descriptor desc = ((Scopeable) prev).scope(args);
					if (desc != null) {
						list.set(i, desc);
						list.remove(i-1);
						// Moves i back because removing the element at i-1 shifted the merged
						// descriptor one place left.
						i--;
					}
				}
			}
		}
		
		debug("after z\ufffdr\ufffdjel: " + list.subList(startindex, list.size()));
		analyze(list, startindex);
		
		// Drains tokens from startindex. ";" ends a top-level command and returns null. ")" ends a
		// group and returns the collected args. Only VarDescriptor tokens are collected; commas
		// and other tokens are dropped. Running out of tokens throws, so a command must end in ";"
		// or ")".
		final ArgsDescriptor args = new ArgsDescriptor(this);
		while (startindex < list.size()) {
			final Object o = list.remove(startindex);
			if (o.equals(";")) return descriptor;
			else if (o.equals(")")) {
				return descriptor = args;
			}
			if (o instanceof VarDescriptor) {
				args.addArg((VarDescriptor) o);
			}
			
		}
		
		throw new RuntimeException("not proper command ending "+list);
	}
	
	/**
	 * Works left to right until ")" or ";". After a merge it steps back two places, so the new
	 * descriptor can combine with earlier tokens; the check at the end clamps the index back to
	 * startindex.
	 */
	private void analyze(final List<Object> list, final int startindex) {
		
		int index = startindex;
		while (index+1 < list.size()) {
			debug("analyze: "+list+' '+index);
			final Object l = list.get(index);
			final Object m = list.get(index+1);
			if (l.equals(")") || l.equals(";")) break;
			if (l instanceof Scopeable && m instanceof Scoper) {
				final Descriptor desc = ((Scopeable) l).scope((Scoper) m);
				if (desc == null) index++;
				else {
					list.set(index, desc);
					list.remove(index+1);
					index -= 2;
				}
			} else {
				// Reduces everything to the right first, so operators group from the right; in "a
				// = b = c", "b = c" is resolved before "a = ...".
				analyze(list, index+2);
				final Object r = index+2 >= list.size() ? null : list.get(index+2);
				if (l instanceof Descriptor && m instanceof OperatorDescriptor && r instanceof Descriptor) {
					final Descriptor desc = ((OperatorDescriptor) m).scope((Descriptor) l, (Descriptor) r);
					if (desc == null) index++;
					else {
						list.set(index, desc);
						list.remove(index+2);
						list.remove(index+1);
						index -= 2;
					}
				} else index++;
			}
			if (index < startindex) index = startindex;
		}
	}
	
	/**
	 * Keeps the first binding of a name; later calls with the same name are ignored.
	 */
	public void addVar(final Class<?> type, final Object value, final String name) {
		if (!vars.containsKey(name)) {
			final VarDescriptor result = VarDescriptor.createStrongReferenced(this, value, type);
			vars.put(name, result);
		}
	}
	
	/**
	 * Unlike the other overloads, this one replaces any existing binding.
	 */
	public void addVar(final VarDescriptor var, final String name) {
		vars.put(name, var);
	}

	/**
	 * Same first-binding-wins rule as addVar, but the value is held through a weak-referenced
	 * descriptor.
	 */
	public void addWeakVar(final Class<?> type, final Object value, final String name) {
		if (!vars.containsKey(name)) {
			final VarDescriptor result = VarDescriptor.createWeakReferenced(this, value, type);
			vars.put(name, result);
		}
	}
	
	public void removeVar(final String name) {
		vars.remove(name);
	}
	
	public void addImport(final String classname, final Class<?> c) {
		classes.put(classname, c);
	}
	
	/**
	 * Recursively prints every instance field of val inside indented braces. If a field refers to
	 * an object already on the current path, only its toString is printed, which stops endless
	 * recursion on cyclic graphs.
	 */
	private synchronized void logVar(final String tag, final Object val) {
		int i;
		for (i = 0; i < tab; i++) out.print('\t');
		if (val != null) {
			out.println(val.getClass().getSimpleName()+" "+tag+": "+val);
			for (i = 0; i < tab; i++) out.print('\t');
			out.println("{");
			logged.add(tab, val);
			tab++;
			final Class<?> c = val.getClass();
		
			for (final Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					final boolean access = f.isAccessible();
					// Makes private fields readable before getField reads them.
					if (!access) f.setAccessible(true);
					final Class<?> type = f.getType();
					final String name = f.getName();
					final Object fieldVal = getField(f, val);
			    
					if (type.isArray()) {
						for (i = 0; i < tab; i++) out.print('\t');
						try {
							// Reference-type arrays print element by element; a primitive array
							// fails the Object[] cast and is printed through its plain toString.
							final Object[] array = (Object[]) fieldVal;
							out.println(type.getSimpleName()+" "+name+": "+Arrays.toString(array));
						} catch (ClassCastException e) {
							out.println(type.getSimpleName()+" "+name+": "+fieldVal);
						}
					} else if (!type.isPrimitive()) {
						boolean alreadyLogged = false;
						for (final Object o : logged) {
							if (o == fieldVal) {
								alreadyLogged = true;
								break;
							}
						}
						if (alreadyLogged) {
							for (i = 0; i < tab; i++) out.print('\t');
							out.println(type.getSimpleName()+" "+name+": "+fieldVal);
						} else logVar(name, fieldVal);
					} else {
						for (i = 0; i < tab; i++) out.print('\t');
						out.println(type.getSimpleName()+" "+name+": "+fieldVal);
					}
				}
			}
			tab--;
			// After the decrement, tab equals the index this call used in logged.add, so this pops
			// exactly its own entry.
			logged.remove(tab);
			for (i = 0; i < tab; i++) out.print('\t');
			out.println("}");
		} else out.println(tag+": "+null);
		
	}
	
	/**
	 * Returns a placeholder text when reflection fails, so a dump continues past unreadable
	 * fields.
	 */
	private static Object getField(final Field f, final Object obj) {
		try {
			return f.get(obj);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return "--- Variable value not available ---";
	}

	private boolean hasVar(final String tag) {
		return vars.containsKey(tag);
	}

	private VarDescriptor getVar(final String tag) {
		return vars.get(tag);
	}

	/**
	 * Looks up the imports map, then the name as given, then with a "java.lang." prefix, so
	 * "String" resolves to java.lang.String. If both reflective lookups fail, the second
	 * ClassNotFoundException reaches the caller.
	 */
	public Class<?> getClassFor(final String name) throws ClassNotFoundException {
		Class<?> c;
		if (classes.containsKey(name)) c = classes.get(name);
		else {
			try {
				c = Class.forName(name);
			} catch (ClassNotFoundException e) {
				c = Class.forName("java.lang."+name);
			}
		}
		return c;
	}
	
	/**
	 * An IOException is printed and reported as null, which ends readcommands the same way end of
	 * input does.
	 */
	private String readLine() {
		String s;
		try {
			s = in.readLine();
		} catch (IOException e) {
			e.printStackTrace();
			s = null;
		}
		return s;
	}
	
	@Override
	public void close() throws IOException {
		try {
			in.close();
		} finally {
			out.close();
		}
	}
	
	/**
	 * Maps the character after a backslash to its escape value; an unrecognized one, such as 'x',
	 * yields character 0.
	 */
	public static char getEscapedChar(final char c) {
		switch(c) {
		case 'b': return '\b';
		case 't': return '\t';
		case 'n': return '\n';
		case 'f': return '\f';
		case 'r': return '\r';
		
		case '"': return '\"';
		case '\'': return '\'';
		case '\\': return '\\';
		default : return 0;
		}			
	}
	
	/**
	 * Accepts only an ASCII letter followed by letters or digits, so "_a" and "$x" are rejected.
	 */
	public static boolean isJavaIdentifier(final String s) {
		return PATTERN_IDENTIFIER.matcher(s).matches();
	}
	
	/**
	 * Prints to System.out only when DEBUG is set.
	 */
	public static void debug(final Object s) {
		if (DEBUG) System.out.println(s);
	}

	public static void debug() {
		if (DEBUG) System.out.println();
	}
}
