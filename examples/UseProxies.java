import com.jalvivik.jnbcore.DotNetSide;

/**
 * Calls the .NET class Demo.Account through the proxies that BuildProxies wrote.
 * Run: java -cp "target/classes:target/lib/*:proxies.jar" examples/UseProxies.java dotNetSide.properties
 */
public class UseProxies
{
	public static void main(String[] args)
	{
		DotNetSide.init(args[0]);
		Demo.Account account = new Demo.Account("ann", 10);
		System.out.println("balance " + account.Deposit(5) + ", " + Demo.Account.Describe(account, new int[] { 1, 2 }));
	}
}
