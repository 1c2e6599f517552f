package com.jalvivik.jnbcore;

class EvalLicenseIndicatorGenerator extends AbstractJavaProxyClass
{
	EvalLicenseIndicatorGenerator(boolean is50Targeted)
	{
		super(null, null, new String[0], false, false, false, false, false);
		throw new UnsupportedOperationException("issue #4");
	}
}
