/*
 * Lets Java and a Lisp runtime call each other through native methods. The call methods resolve a
 * Lisp function name to a cached integer symbol id, waiting for Lisp initialization if needed,
 * then hand the arguments and a type string with one character per argument to a native invoker
 * for the expected return type. In the other direction, Lisp objects appear in Java as dynamic
 * proxies whose calls become an interface index and a method index passed to invoke_with_index;
 * finalizing a handler tells Lisp to drop its reference. Initialization state is a one-shot latch
 * that internal_finishedInitialization releases and sets to null.
 */
package com.zalterix;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LispCalls implements InvocationHandler {

    /**
     * When installed through setEliminator, its implementation releases a proxy's Lisp id during
     * finalization in place of the native call.
     */
    protected interface Eliminator {
	void eliminate_lisp_proxy_reference(long lisp_id);
    }
    
    static int mLispAppId;
    /**
     * Name-to-id caches: the fbound map serves callable functions, the other map serves
     * checkLispSymbol with fbound false; checkLispSymbol stores negative ids too, while
     * intern_lisp_symbol_call_lisp stores only non-negative ones.
     */
    static Hashtable<String, Integer> fbound_symbols_map = new Hashtable<String, Integer>();
    static Hashtable<String, Integer> any_symbols_map = new Hashtable<String, Integer>();
    static Eliminator mEliminator = null;
    long mLispId;
    String mName = "Lisp Proxy handler";
    /**
     * Stays null when the proxy implements a single interface.
     */
    Class[] mInterfaces = null;
    /**
     * A null value means initialization has finished.
     */
    static CountDownLatch initWaitObject = new CountDownLatch(1);

    static void internal_finishedInitialization() {
	// This can be called more than once
	CountDownLatch iwo = initWaitObject;
	// The field is cleared before countDown, so a thread woken by the latch already reads null; a
	// second call reads null and does nothing.
	initWaitObject = null;
	if (iwo != null) {
	    iwo.countDown();
	}
    }

    /**
     * Waits at most 50 seconds, and a timeout or interrupt returns silently, so the caller goes on
     * to the native lookup either way.
     */
    static void waitForInitialization(CountDownLatch iwo) {
	try {
	    iwo.await(50, TimeUnit.SECONDS);
	} catch (InterruptedException ex) {
	}
    }

    static Object internal_createProxyInstance(long id, Class[] interfaces, String name, ClassLoader cl) {
	LispCalls handler = new LispCalls();
	handler.mLispId = id;
	if (interfaces.length > 1)
	    handler.mInterfaces = interfaces;
	handler.mName = name;
	try {
	    // On failure the exception text is returned in place of a proxy, so callers must check the
	    // type of the result.
	    return Proxy.newProxyInstance(cl, interfaces, handler);
	} catch (Exception ex) {
	    return ex.toString();
	}
    }

    static void setEliminator(Eliminator el) {
	mEliminator = el;
    }

    /**
     * Runs when the handler is collected, passing the Lisp id to the installed Eliminator if there
     * is one, otherwise to the native release.
     */
    @Override
    protected void finalize() throws Throwable {
	super.finalize();
	if (mEliminator != null)
	    mEliminator.eliminate_lisp_proxy_reference(mLispId);
	else
	    internal_eliminate_lisp_proxy_reference(mLispId);
    }

    static Class mObjectClass = Object.class;

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
	Class inter = method.getDeclaringClass();
	// Methods declared by Object are answered in Java: toString gives the name, equals is true
	// only for a proxy of the same class with the identical handler, and anything else returns the
	// handler's own hashCode.
	if (inter.equals(mObjectClass)) {
	    String name = method.getName();
	    if (name.equals("toString"))
		return mName;
	    if (name.equals("equals")) {
		Object maybe_proxy = args[0];
		if (maybe_proxy != null && maybe_proxy.getClass() == proxy.getClass()) {
		    return Proxy.getInvocationHandler(maybe_proxy) == Proxy.getInvocationHandler(proxy);
		} else
		    return false;
	    }
	    return hashCode();
	} else {
	    // Lisp identifies the method by the positions of its interface and of the method within it
	    int interfaceIndex = 0;
	    if (mInterfaces != null) {
		// With a single interface mInterfaces stays null and the index is always 0; otherwise it
		// is that of the first interface in the array that declares or inherits the method.
		while (!inter.isAssignableFrom(mInterfaces[interfaceIndex]))
		    interfaceIndex++;
	    }
	    int methodIndex = 0;
	    // For interfaces {A, B} and a method declared by B, the loop above stops at 1, so B's
	    // methods are searched.
	    Class interClass = mInterfaces != null ? mInterfaces[interfaceIndex] : proxy.getClass().getInterfaces()[0];
	    // The method index is its position in that interface's getMethods(), the same order
	    // internal_getProxyDefinitions sends to Lisp, so both must enumerate methods the same way.
	    Method[] methods = interClass.getMethods();
	    // If no entry matches, methodIndex ends equal to methods.length.
	    for (Method emethod : methods) {
		if (emethod.equals(method))
		    break;
		methodIndex++;
	    }
	    return invoke_with_index(mLispId, interfaceIndex, methodIndex, args);
	}
    }

    /**
     * Each interface becomes its method count, a colon, then
     * "name=returnType<paramCount,type,...;" per method, closed by '|'; an interface with only
     * void run() gives "1:run=void<0;|".
     */
    static String internal_getProxyDefinitions(Class[] interfaces) {
	StringBuilder sb = new StringBuilder();
	for (Class inter : interfaces) {
	    Method[] methods = inter.getMethods();
	    sb.append(methods.length);
	    sb.append(':');
	    for (Method method : methods) {
		sb.append(method.getName());
		sb.append('=');
		sb.append(method.getReturnType().getName());
		sb.append('<');
		Class[] params = method.getParameterTypes();
		sb.append(params.length);
		for (Class cl : params) {
		    sb.append(',');
		    sb.append(cl.getName());
		}
		sb.append(';');
	    }
	    sb.append('|');
	}
	return sb.toString();
    }

    static native Object invoke_with_index(long lisp_id, int interface_index, int method_index, Object[] params);

    static native void internal_eliminate_lisp_proxy_reference(long lisp_id);

    public native static Object createLispProxy(String name);

    /**
     * Each V and A pair behaves the same, one taking varargs and one an explicit array, and all
     * use the application id in mLispAppId.
     */
    public static int callIntV(String name, Object... args) {
	return invoke_int(mLispAppId, name, args);
    }

    public static int callIntA(String name, Object[] args) {
	return invoke_int(mLispAppId, name, args);
    }

    public static long callLongV(String name, Object... args) {
	return invoke_long(mLispAppId, name, args);
    }

    public static long callLongA(String name, Object[] args) {
	return invoke_long(mLispAppId, name, args);
    }

    public static double callDoubleV(String name, Object... args) {
	return invoke_double(mLispAppId, name, args);
    }

    public static double callDoubleA(String name, Object[] args) {
	return invoke_double(mLispAppId, name, args);
    }

    public static Object callObjectV(String name, Object... args) {
	return invoke_object(mLispAppId, name, args);
    }

    public static Object callObjectA(String name, Object[] args) {
	return invoke_object(mLispAppId, name, args);
    }

    public static void callVoidV(String name, Object... args) {
	invoke_void(mLispAppId, name, args);
    }

    public static void callVoidA(String name, Object[] args) {
	invoke_void(mLispAppId, name, args);
    }

    /**
     * Synchronized so that native interning runs one call at a time; the cache is rechecked inside
     * because another thread may have filled it.
     */
    static synchronized int intern_lisp_symbol_call_lisp(String symbolName) {
	Integer id = fbound_symbols_map.get(symbolName);
	if (id != null && id >= 0)
	    return id;
	id = native_external_interner_for_call(symbolName);
	if (id >= 0)
	    fbound_symbols_map.put(symbolName, id);
	return id;
    }

    /**
     * The cache is read first without the lock, and the latch is waited on only when the name is
     * not already cached.
     */
    static int intern_lisp_symbol(String symbolName) {
	Integer id = fbound_symbols_map.get(symbolName);
	if (id != null && id >= 0)
	    return id;
	{
	    CountDownLatch iwo = initWaitObject;
	    if (iwo != null)
		waitForInitialization(iwo);
	}
	id = intern_lisp_symbol_call_lisp(symbolName);
	if (id >= 0)
	    return id;

	String default_message = "Lisp symbol not found: ";
	// Codes other than -3, -4 and -10 keep the "symbol not found" message.
	switch (id) {
	case -3:
	    default_message = "Lisp package not found in ";
	    break;
	case -4:
	    default_message = "Lisp symbol is not external : ";
	    break;
	case -10:
	    default_message = "Lisp symbol is not fbound : ";
	    break;
	}
	throw new RuntimeException(default_message + symbolName);
    }

    static native int native_external_interner_for_call(String symbolName);

    static native int native_external_interner(String symbolName);

    static int invoke_int(int appId, String funcName, Object[] args) {
	int symbol_id = intern_lisp_symbol(funcName);
	return native_internal_invoke_int(appId, symbol_id, args, create_types_string(args));
    }

    static long invoke_long(int appId, String funcName, Object[] args) {
	int symbol_id = intern_lisp_symbol(funcName);
	return native_internal_invoke_long(appId, symbol_id, args, create_types_string(args));
    }

    static void invoke_void(int appId, String funcName, Object[] args) {
	int symbol_id = intern_lisp_symbol(funcName);
	native_internal_invoke_void(appId, symbol_id, args, create_types_string(args));
    }

    static double invoke_double(int appId, String funcName, Object[] args) {
	int symbol_id = intern_lisp_symbol(funcName);
	return native_internal_invoke_double(appId, symbol_id, args, create_types_string(args));
    }

    static Object invoke_object(int appId, String funcName, Object[] args) {
	int symbol_id = intern_lisp_symbol(funcName);
	return native_internal_invoke_object(appId, symbol_id, args, create_types_string(args));
    }
    
    static native int native_internal_invoke_int(int appId, int symbolId, Object[] args, String typesString);

    static native long native_internal_invoke_long(int appId, int symbolId, Object[] args, String typesString);

    static native void native_internal_invoke_void(int appId, int symbolId, Object[] args, String typesString);

    static native double native_internal_invoke_double(int appId, int symbolId, Object[] args, String typesString);

    static native Object native_internal_invoke_object(int appId, int symbolId, Object[] args, String typesString);

    /**
     * Anything not matched, including null, maps to 'O'.
     */
    static char objectTypeChar(Object obj) {

	if (obj instanceof Integer)
	    return 'I';
	else if (obj instanceof String)
	    return 'X';
	else if (obj instanceof Byte)
	    return 'B';
	else if (obj instanceof Short)
	    return 'S';
	else if (obj instanceof Long)
	    return 'J';
	else if (obj instanceof Double)
	    return 'D';
	else if (obj instanceof Float)
	    return 'F';
	else if (obj instanceof Character)
	    return 'C';
	else if (obj instanceof Boolean)
	    return 'Z';
	else
	    return 'O';
    }

    /**
     * For arguments (1, "a", 2.0) the result is "IXD".
     */
    static String create_types_string(Object[] args) {
	int len = args.length;
	if (len == 0)
	    return "";
	StringBuilder sb = new StringBuilder(len);
	// setLength sizes the builder so each slot can be written by index with setCharAt.
	sb.setLength(len);
	for (int ii = 0; ii < len; ii++) {
	    sb.setCharAt(ii, objectTypeChar(args[ii]));
	}
	return sb.toString();
    }

    public static boolean checkLispSymbol(String symbolName, boolean fbound) {
	Integer id = fbound_symbols_map.get(symbolName);
	// For fbound true, a cached negative id is returned as false without asking Lisp again; for
	// fbound false, the lookup falls through to the other map.
	if (id == null || (!fbound && id < 0)) {
	    if (!fbound)
		id = any_symbols_map.get(symbolName);
	    if (id == null) {
		{
		    CountDownLatch iwo = initWaitObject;
		    if (iwo != null)
			waitForInitialization(iwo);
		}
		id = fbound ? native_external_interner_for_call(symbolName) : native_external_interner(symbolName);
		Hashtable<String,Integer> ht = fbound ? fbound_symbols_map : any_symbols_map;
		// The id is cached whether or not it is negative, so a failed lookup is remembered.
		ht.put(symbolName, id);
	    }
	}
	return id >= 0;
    }

    public static boolean waitForInitialization() {
	// Waits up to 10000 seconds.
	return waitForInitialization(10000);
    }

    public static boolean waitForInitialization(long secondsToWait) {
	return waitForInitialization(secondsToWait, TimeUnit.SECONDS);
    }

    public static boolean waitForInitialization(long timeoutToWait, TimeUnit unit) {
	CountDownLatch iwo = initWaitObject;
	if (iwo == null)
	    return true;
	try {
	    iwo.await(timeoutToWait, unit);
	} catch (Exception ex) {
	    return false;
	}
	// A timeout returns false unless initialization finished meanwhile, since success is judged by
	// the field being null.
	return initWaitObject == null;
    }

    public static String version() {
	// A constant reported to callers, independent of the Lisp side.
	return "8.0";
    }

}
