package com.jalvivik.transaction;

class JavaTM
{
	static int convertFlagsToInt(int flags) { throw new UnsupportedOperationException("issue #10"); }
}
