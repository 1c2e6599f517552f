package com.jalvivik.jnbcore;

/**
 * Generates com.jalvivik.jnbcore.EvalLicenseIndicator, the empty final class whose presence
 * marks a proxy jar built under an evaluation licence.
 */
class EvalLicenseIndicatorGenerator extends AbstractJavaProxyClass
{
	EvalLicenseIndicatorGenerator(boolean is50Targeted)
	{
		super("com.jalvivik.jnbcore.EvalLicenseIndicator", null, new String[0], false, false, is50Targeted, true, false);
		// not a proxy, so it extends Object rather than the proxy base
		cg.setSuperclassName("java.lang.Object");
	}
}
