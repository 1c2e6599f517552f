/*
 * STAND-IN: this is not the .NET proxy tool. It plays its part: it reads .NET types from a text
 * file and asks the Java side, over the bridge, to build a jar of Java proxies for them through
 * com.jalvivik.jnbcore.ProxyJarFile.
 */
package dotnetside;

import com.jalvivik.jnbcore.formatters.binary.ObjectReference;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Usage: ProxyTool [-java5] [-eval] host port typesFile jarFile
 * <p>
 * The types file holds one block per .NET type, blocks separated by blank lines; '#' starts a
 * comment line. A block is:
 * <pre>
 * type Demo.Widget                 the .NET name
 * superclass System.Object         (classes; none for System.Object)
 * interfaces Demo.IShape ...       (optional)
 * flags hasDefaultConst            (optional: interface, delegate, hasDefaultConst)
 * constructor|System.Int32         member strings, one a line; "static " before a
 * method|Area|System.Double        static one
 * static method|Create|Demo.Widget|System.Int32
 * event|Changed|System.EventHandler|true|true
 * </pre>
 * An interface goes to ProxyJarFile.addInterface, a class or delegate to addClass, with the
 * superclass chain followed through the types of the file. A failure on the Java side ends the
 * command with the JNBException that names the Java exception.
 */
public class ProxyTool
{
	private static final String S = "java.lang.String", SA = "[Ljava.lang.String;", B = "boolean";

	static class Type
	{
		String name, superclass;
		List<String> interfaces = new ArrayList<String>(), flags = new ArrayList<String>(), members = new ArrayList<String>();
		List<Boolean> isStatic = new ArrayList<Boolean>();
	}

	public static void main(String[] args) throws Exception
	{
		int i = 0;
		boolean java5 = false, eval = false;
		for (; i < args.length && args[i].startsWith("-"); i++)
		{
			java5 |= args[i].equals("-java5");
			eval |= args[i].equals("-eval");
		}
		if (args.length - i != 4)
		{
			System.err.println("Usage: ProxyTool [-java5] [-eval] host port typesFile jarFile");
			System.exit(2);
		}
		Map<String, Type> types = read(args[i + 2]);
		try (JavaSideClient client = new JavaSideClient(args[i], Integer.parseInt(args[i + 1])))
		{
			build(client, types, new File(args[i + 3]).getAbsolutePath(), java5, eval);
		}
		System.out.println("Wrote " + args[i + 3] + " with proxies of " + types.size() + " types");
	}

	static Map<String, Type> read(String file) throws Exception
	{
		Map<String, Type> types = new LinkedHashMap<String, Type>();
		Type t = null;
		for (String line : Files.readAllLines(Paths.get(file)))
		{
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] words = line.split("\\s+");
			if (words[0].equals("type"))
			{
				t = new Type();
				t.name = words[1];
				types.put(t.name, t);
			}
			else if (words[0].equals("superclass"))
				t.superclass = words[1];
			else if (words[0].equals("interfaces"))
				t.interfaces.addAll(List.of(words).subList(1, words.length));
			else if (words[0].equals("flags"))
				t.flags.addAll(List.of(words).subList(1, words.length));
			else
			{
				boolean isStatic = line.startsWith("static ");
				t.members.add(isStatic ? line.substring(7).trim() : line);
				t.isStatic.add(Boolean.valueOf(isStatic));
			}
		}
		return types;
	}

	static void build(JavaSideClient client, Map<String, Type> types, String jar, boolean java5, boolean eval) throws Exception
	{
		ObjectReference jarFile = client.newObject("com.jalvivik.jnbcore.ProxyJarFile", new String[] { S, B, B }, jar, java5, eval);
		for (Type t : types.values())
		{
			String[] interfaces = t.interfaces.toArray(new String[0]), members = t.members.toArray(new String[0]);
			boolean[] isStatic = new boolean[members.length];
			for (int k = 0; k < isStatic.length; k++)
				isStatic[k] = t.isStatic.get(k).booleanValue();
			Object proxy;
			if (t.flags.contains("interface"))
				proxy = client.call(jarFile, "addInterface", new String[] { S, SA, SA, "[Z", "int", B, B, B },
						t.name, interfaces, members, isStatic, 0, java5, java5, eval);
			else
			{
				List<String> chain = new ArrayList<String>();
				for (String s = t.superclass; s != null; s = types.containsKey(s) ? types.get(s).superclass : null)
					chain.add(s);
				proxy = client.call(jarFile, "addClass", new String[] { S, S, SA, SA, SA, "[Z", B, B, "int", B, B, B, SA, B },
						t.name, t.superclass, interfaces, members, chain.toArray(new String[0]), isStatic,
						t.flags.contains("hasDefaultConst"), t.flags.contains("delegate"), 0, java5, java5, eval, null, false);
			}
			client.release((ObjectReference) proxy);
		}
		client.call(jarFile, "close", new String[0]);
		client.release(jarFile);
	}
}
