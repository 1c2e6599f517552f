/*
 * STAND-IN: part of the stand-in .NET side (see dotnetside.StandInServer); not a real .NET type.
 */
package dotnetside.types;

/**
 * Stands in for Demo.Account, the .NET class whose generated proxy the proxy-jar tests call: a
 * balance, instance and static methods.
 */
public class Demo_Account
{
	public static final String TYPE = "Demo.Account";

	public final String owner;
	public long balance;

	public Demo_Account(String owner, long balance)
	{
		this.owner = owner;
		this.balance = balance;
	}

	public long Deposit(int amount)
	{
		if (amount < 0)
			throw new IllegalArgumentException("negative amount " + amount);
		balance += amount;
		return balance;
	}

	/** A new account holding the given share of this one's balance. */
	public Demo_Account Split(double share)
	{
		return new Demo_Account(owner + "'", (long) (balance * share));
	}

	public Object Tag(Object o)
	{
		return o;
	}

	public static String Describe(Demo_Account a, int[] extra)
	{
		long sum = a.balance;
		for (int x : extra)
			sum += x;
		return a.owner + ":" + sum;
	}
}
