import CalmeVik.JNBWrapper;
import com.jalvivik.jnbcore.DotNetSide;

/**
 * Initialises DotNetSide from a property file and calls a .NET object through its proxy.
 * Run: java -cp "target/classes:target/lib/*" examples/CallDotNet.java dotNetSide.properties
 */
public class CallDotNet
{
	public static void main(String[] args)
	{
		DotNetSide.init(args[0]);
		JNBWrapper wrapper = new JNBWrapper("a control");
		wrapper.doForm(42);
		wrapper.setEmbeddedSize(640, 480);
		System.out.println("Called CalmeVik.JNBWrapper on server " + DotNetSide.boundServer(wrapper)
				+ "; the .NET side is " + (DotNetSide.isAlive() ? "alive" : "gone"));
		DotNetSide.disposeAll();
	}
}
