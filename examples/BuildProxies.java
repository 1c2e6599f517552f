import com.jalvivik.jnbcore.ProxyJarFile;

/**
 * Writes proxies.jar with Java proxies of System.Object and Demo.Account (a class that the
 * stand-in .NET side hosts), as the .NET proxy tool would through ProxyJarFile.
 * Run: java -cp "target/classes:target/lib/*" examples/BuildProxies.java proxies.jar
 */
public class BuildProxies
{
	public static void main(String[] args) throws Exception
	{
		String[] none = new String[0];
		ProxyJarFile jar = new ProxyJarFile(args[0], true, false); // Java 5 class files, no evaluation licence
		jar.addClass("System.Object", null, none, none, none, new boolean[0], true, false, 0, true, true, false, null, false);
		jar.addClass("Demo.Account", "System.Object", none,
				new String[] { "constructor|System.String|System.Int64", "method|Deposit|System.Int64|System.Int32",
						"method|Describe|System.String|Demo.Account|System.Int32[]" },
				new String[] { "System.Object" }, new boolean[] { false, false, true },
				false, false, 0, true, true, false, null, false);
		jar.close(); // also writes System.BoxedValue and its subclasses and the wrapper classes
	}
}
