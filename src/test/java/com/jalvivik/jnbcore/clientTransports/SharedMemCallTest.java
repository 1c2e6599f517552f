package com.jalvivik.jnbcore.clientTransports;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvivik.jnbcore.DotNetClassNotFoundException;
import com.jalvivik.jnbcore.DotNetObjectBase;
import com.jalvivik.jnbcore.ExceptionFactory;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.NotImplementedException;
import dotnetside.EntryLog;
import dotnetside.types.CalmeVik_JNBWrapper;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Java calls .NET through shared memory: the entry library found in the javaEntry folder (the
 * native stand-in) hands each request to the stand-in .NET side. No property picks the init
 * call, and the assembly list stops at its first missing number.
 */
class SharedMemCallTest
{
	@TempDir
	static Path folder;

	/** A proxy of a .NET type that the stand-in does not host. */
	static class Unhosted extends DotNetObjectBase
	{
		Unhosted() throws JNBException
		{
			super(marker, "Unhosted.Type");
			try
			{
				register(myDotNetSideProxy.construct("Unhosted.Type", new String[0], new Object[0]));
			}
			catch (JNBException e)
			{
				ExceptionFactory.throwException(e, objMap);
			}
		}
	}

	@BeforeAll
	static void init() throws Exception
	{
		SharedMemInitTest.initSharedMem(folder, "assemblyList.1", "first.dll", "assemblyList.2", "second.dll", "assemblyList.4", "fourth.dll");
	}

	@Test
	void wrapperCallReachesDotNetThroughTheEntryLibrary() throws Exception
	{
		new CalmeVik.JNBWrapper("form").doForm(42);
		CalmeVik_JNBWrapper wrapper = CalmeVik_JNBWrapper.instances.get(0);
		assertEquals("form", wrapper.control);
		assertEquals(List.of("doForm(42)"), wrapper.calls);
		assertEquals(List.of("dotNetInit()", "setAssemblies([first.dll, second.dll], " + ProcessHandle.current().pid() + ", "
				+ System.getProperty("java.vm.vendor").hashCode() + ", " + InetAddress.getLocalHost().getHostName() + ")"), EntryLog.calls);
	}

	@Test
	void dotNetExceptionComesBackAsItsProxy()
	{
		DotNetClassNotFoundException e = assertThrows(DotNetClassNotFoundException.class, Unhosted::new);
		assertTrue(e.getMessage().contains("Unhosted.Type"), e.getMessage());
	}

	@Test
	void resolveEntryPicksTheLibraryForTheJvmsBitnessInAFolder()
	{
		String library = folder.resolve(SharedMemInitTest.entryName()).toString();
		assertEquals(library, SharedMemClientTransport.resolveEntry(folder.toString()));
		assertEquals(library, SharedMemClientTransport.resolveEntry(library));
	}

	@Test
	void dontCompressIsNotImplemented()
	{
		assertThrows(NotImplementedException.class, () -> new SharedMemClientTransport().dontCompress());
	}
}
