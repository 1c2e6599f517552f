/*
 * A Thread base that requires callback listeners to implement terminate.
 */
package com.jalvivik.jnbcore;

public abstract class AbstractDotNetCallbackListener extends Thread 
{
	public abstract void terminate();
}
