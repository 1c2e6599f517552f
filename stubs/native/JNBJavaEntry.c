/*
 * STAND-IN: this is not the .NET entry library. The real one hosts the .NET runtime inside the
 * JVM's process on Windows and cannot be had here. This stand-in implements the natives of
 * com.jalvivik.jnbcore.clientTransports.SharedMemClientTransport: each init call and setAssemblies
 * are recorded through dotnetside.EntryLog.record, and dotNetCall hands the request bytes to the
 * stand-in .NET side in the same JVM (dotnetside.StandInServer.handle) and returns its reply.
 * The init calls return 0, or -1 while the system property dotnetside.failInit is set.
 * The Maven build compiles it with gcc against the JDK's JNI headers into
 * target/libJNBJavaEntry.so.
 */
#include <jni.h>

#define INIT(signature) JNIEXPORT jint JNICALL Java_com_jalvivik_jnbcore_clientTransports_SharedMemClientTransport_##signature

static jobject box(JNIEnv *env, jint i)
{
	jclass c = (*env)->FindClass(env, "java/lang/Integer");
	return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;"), i);
}

/* Records the call name(args) with dotnetside.EntryLog. */
static void record(JNIEnv *env, const char *name, jsize n, jobject *args)
{
	jclass log = (*env)->FindClass(env, "dotnetside/EntryLog");
	jobjectArray array = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/Object"), NULL);
	jsize i;
	for (i = 0; i < n; i++)
		(*env)->SetObjectArrayElement(env, array, i, args[i]);
	(*env)->CallStaticVoidMethod(env, log, (*env)->GetStaticMethodID(env, log, "record", "(Ljava/lang/String;[Ljava/lang/Object;)V"),
		(*env)->NewStringUTF(env, name), array);
}

/* Records an init call and returns its result. */
static jint init(JNIEnv *env, const char *name, jsize n, jobject *args)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	record(env, name, n, args);
	return (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "dotnetside.failInit")) == NULL ? 0 : -1;
}

INIT(dotNetInit__)(JNIEnv *env, jclass c)
{
	return init(env, "dotNetInit", 0, NULL);
}

INIT(dotNetInit__I)(JNIEnv *env, jclass c, jint mta)
{
	jobject args[] = { box(env, mta) };
	return init(env, "dotNetInit", 1, args);
}

INIT(dotNetInit__Ljava_lang_String_2)(JNIEnv *env, jclass c, jstring appConfig)
{
	jobject args[] = { appConfig };
	return init(env, "dotNetInit", 1, args);
}

INIT(dotNetInit__Ljava_lang_String_2I)(JNIEnv *env, jclass c, jstring appConfig, jint mta)
{
	jobject args[] = { appConfig, box(env, mta) };
	return init(env, "dotNetInit", 2, args);
}

INIT(dotNetInitAppBase__Ljava_lang_String_2)(JNIEnv *env, jclass c, jstring appBase)
{
	jobject args[] = { appBase };
	return init(env, "dotNetInitAppBase", 1, args);
}

INIT(dotNetInitAppBase__Ljava_lang_String_2I)(JNIEnv *env, jclass c, jstring appBase, jint mta)
{
	jobject args[] = { appBase, box(env, mta) };
	return init(env, "dotNetInitAppBase", 2, args);
}

INIT(dotNetInitAppBase__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jclass c, jstring appConfig, jstring appBase)
{
	jobject args[] = { appConfig, appBase };
	return init(env, "dotNetInitAppBase", 2, args);
}

INIT(dotNetInitAppBase__Ljava_lang_String_2Ljava_lang_String_2I)(JNIEnv *env, jclass c, jstring appConfig, jstring appBase, jint mta)
{
	jobject args[] = { appConfig, appBase, box(env, mta) };
	return init(env, "dotNetInitAppBase", 3, args);
}

JNIEXPORT void JNICALL Java_com_jalvivik_jnbcore_clientTransports_SharedMemClientTransport_setAssemblies(JNIEnv *env, jclass c,
	jobjectArray assemblies, jint jvmNumber, jint providerNumber, jstring hostName)
{
	jobject args[] = { assemblies, box(env, jvmNumber), box(env, providerNumber), hostName };
	record(env, "setAssemblies", 4, args);
}

/* Serves one request; a failure of the .NET side gives null. */
JNIEXPORT jbyteArray JNICALL Java_com_jalvivik_jnbcore_clientTransports_SharedMemClientTransport_dotNetCall(JNIEnv *env, jclass c,
	jbyteArray request)
{
	jclass server = (*env)->FindClass(env, "dotnetside/StandInServer");
	jobject reply = (*env)->CallStaticObjectMethod(env, server, (*env)->GetStaticMethodID(env, server, "handle", "([B)[B"), request);
	if ((*env)->ExceptionCheck(env))
	{
		(*env)->ExceptionClear(env);
		return NULL;
	}
	return reply;
}
