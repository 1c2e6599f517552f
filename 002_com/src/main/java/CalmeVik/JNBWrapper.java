package CalmeVik;

import com.jalvivik.jnbcore.DotNetObjectBase;
import com.jalvivik.jnbcore.ExceptionFactory;
import com.jalvivik.jnbcore.InternalConstructorMarker;
import com.jalvivik.jnbcore.JNBException;

/**
 * Java-side proxy for the .NET type CalmeVik.JNBWrapper. Each public method forwards one call by
 * name, with its .NET parameter type list, to the object identified by theObjID.
 */
public class JNBWrapper extends DotNetObjectBase {
	final private String dotNetType = "CalmeVik.JNBWrapper";

	protected JNBWrapper(InternalConstructorMarker m, String s) {
		super(m, s);
	}

	protected JNBWrapper(InternalConstructorMarker m, String goodForNotifier, long id) {
		super(m, goodForNotifier, id);
	}

	/**
	 * Builds the .NET object on the .NET side, passing theControl typed as System.Object, and
	 * registers the returned handle with this proxy.
	 */
	public JNBWrapper(Object theControl) {
		super(marker, "CalmeVik.JNBWrapper");
		Object[] myJava2DotNetArgs = convertArgsFromJava(
				new String[] { "System.Object" }, new Object[] { theControl });
		try {
			this
					.register(this.myDotNetSideProxy
							.construct("CalmeVik.JNBWrapper",
									new String[] { "System.Object" },
									myJava2DotNetArgs));
		} catch (Throwable t) {
			// Bridge failures arrive as JNBException and are translated by ExceptionFactory. Other
			// throwables are rethrown as Error or RuntimeException.
			if (t instanceof JNBException) {
				ExceptionFactory.throwException(
						(com.jalvivik.jnbcore.JNBException) t, objMap);
			} else {
				if (t instanceof Error)
					throw (Error) t;
				else
					throw (RuntimeException) t;
			}
		}
	}

	public void doForm(long hWnd) {
		try {
			// The handle crosses as System.Int64, boxed in a Long, so all 64 bits of hWnd reach
			// the .NET side.
			this.myDotNetSideProxy.voidVirtualCall(this.theObjID, "doForm",
					new String[] { "System.Int64" },
					new Object[] { new Long(hWnd) });

		} catch (Throwable t) {
			if (t instanceof JNBException) {
				ExceptionFactory.throwException(
						(com.jalvivik.jnbcore.JNBException) t, objMap);
			} else {
				if (t instanceof Error)
					throw (Error) t;
				else
					throw (RuntimeException) t;
			}
		}
	}

	public void undoForm() {
		try {
			this.myDotNetSideProxy.voidVirtualCall(this.theObjID, "undoForm",
					new String[] {}, new Object[] {});

		} catch (Throwable t) {
			if (t instanceof JNBException) {
				ExceptionFactory.throwException(
						(com.jalvivik.jnbcore.JNBException) t, objMap);
			} else {
				if (t instanceof Error)
					throw (Error) t;
				else
					throw (RuntimeException) t;
			}
		}
	}
	
	public void releaseThreads(){
		try {
			this.myDotNetSideProxy.voidVirtualCall(this.theObjID, "releaseThreads",
					new String[] {}, new Object[] {});

		} catch (Throwable t) {
			if (t instanceof JNBException) {
				ExceptionFactory.throwException(
						(com.jalvivik.jnbcore.JNBException) t, objMap);
			} else {
				if (t instanceof Error)
					throw (Error) t;
				else
					throw (RuntimeException) t;
			}
		}
	}
	
}
