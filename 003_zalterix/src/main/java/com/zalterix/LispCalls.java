package com.zalterix;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the invocation handler for Java proxies whose methods run in Lisp. It also offers
 * static calls to Lisp functions by symbol name.
 */
public class LispCalls implements InvocationHandler {

    protected interface Eliminator {
        public void eliminate_lisp_proxy_reference(long p_item_id);
    }

    /**
     * This app id is passed to every native invoke call.
     */
    static int mLispAppId = 0;

    // Cache of symbol descriptors for Lisp symbols that are looked up for calling
    static Hashtable<String, Integer> fbound_symbols_map = new Hashtable<String, Integer>();
    // Cache of symbol descriptors for any external Lisp symbols
    static Hashtable<String, Integer> any_symbols_map = new Hashtable<String, Integer>();

    static Eliminator mEliminator = null;

    long mLispId;
    String mName = "Lisp Proxy handler";
    /**
     * Stays null when the proxy implements a single interface.
     */
    Class[] mInterfaces = null;

    // Released (and set to null) once the Lisp side has finished initializing
    static CountDownLatch initWaitObject = new CountDownLatch(1);

    static Class mObjectClass = Object.class;

    static void internal_finishedInitialization() {
        // The latch is cleared before countDown, so waiters that wake up already see null and
        // report success.
        CountDownLatch co = initWaitObject;
        initWaitObject = null;
        if (co != null) {
            co.countDown();
        }
    }
    static void waitForInitialization(CountDownLatch co) {
        try {
            // Waits at most 50 seconds and ignores the result and any interrupt. Callers then go
            // on to ask Lisp even if initialization has not finished.
            co.await(50, TimeUnit.SECONDS); //initialization wait
        } catch (final InterruptedException e) {
        }
    }


    /**
     * Construct a small object that implements the specified interfaces.
     * The methods of the interface will be calls to Lisp functions.
     * 
     * @param p_item_id ID of the proxy defined in the Lisp world
     * @param interfaces The list of interface classes to implement
     * @param p_proxy_name The name of the proxy.
     * @param p_classloader The classloader
     * @return If successful, the new proxy object. Otherwise the condition string.
     */
    static Object internal_createProxyInstance(long p_item_id, Class[] interfaces, String p_proxy_name, ClassLoader p_classloader) {
        LispCalls handler = new LispCalls();
        handler.mLispId = p_item_id;
        // With only one interface the list is not kept, and invoke uses interface index 0.
        if (interfaces.length > 1) {
            handler.mInterfaces = interfaces;
        }
        handler.mName = p_proxy_name;
        try {
            return Proxy.newProxyInstance(p_classloader, 
                    interfaces,
                    handler);
        } catch(Exception e) {
            // On failure the exception text is returned instead of a proxy, so callers must check
            // the result type.
            return e.toString();
        }
    }

    /**
     * Set the eliminator object.
     * 
     * @param p_eliminator The object responsible for removing the Lisp objects at finalize time.*/
    static void setEliminator(Eliminator p_eliminator) {
        mEliminator = p_eliminator;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases the Lisp-side object behind this handler's id when the handler is collected. It
        // uses the eliminator if one is set, otherwise the native call.
        if (mEliminator != null) {
            mEliminator.eliminate_lisp_proxy_reference(mLispId);
        } else {
            internal_eliminate_lisp_proxy_reference(mLispId);
        }
    }

    /**
     * The method called when a method of the Proxy is called in Java
     * 
     * @param proxy The proxy instance
     * @param method The invoked method
     * @param args The method's arguments
     * @return The result of invoking the lisp function
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        Class inter = method.getDeclaringClass();
        if (inter.equals(mObjectClass)) {
            String method_name = method.getName();
            if (method_name.equals("toString")) {
                return mName;
            }
            if (method_name.equals("equals")) {
                // Object.equals always takes exactly one argument.
                Object temp = args[0];
                // Only an object of the same proxy class can be equal; that check also makes
                // getInvocationHandler valid for temp.
                if (temp != null && temp.getClass() == proxy.getClass()) {
                    return Proxy.getInvocationHandler(temp) == Proxy.getInvocationHandler(proxy);
                } else {
                    return false;
                }
            }
            // The remaining Object method reaching here is hashCode. The handler's own hash
            // matches equals, which compares handlers.
            return this.hashCode();
        }

        int interfaceIdx = 0;
        if (mInterfaces != null) {
            // The index is the position in mInterfaces of the first interface that declares or
            // inherits the method. With a single interface mInterfaces is null and the index
            // stays 0.
            while (!inter.isAssignableFrom(mInterfaces[interfaceIdx])) {
                // Go over the list of interfaces to find out which interface contains this method
                interfaceIdx++;
            }
            inter = mInterfaces[interfaceIdx];
        } else {
            inter = proxy.getClass().getInterfaces()[0];
        }

        // The method index is its position in getMethods() of that interface.
        // internal_getProxyDefinitions lists methods in the same order, so both sides agree on
        // what each index means.
        Method[] methods = inter.getMethods();
        int methodIdx = 0;
        for (Method mt : methods) {
            if (mt.equals(method)) {
                break;
            }
            methodIdx++;
        }

        return invoke_with_index(mLispId, interfaceIdx, methodIdx, args);
    }

    /**
     * Describes every method of every interface, for example "1:run=void<0;|" for one interface
     * with void run(). Each interface is written as a method count and ':', then one
     * "name=returnType<paramCount,type,...;" entry per method, and ends with '|'.
     */
    static String internal_getProxyDefinitions(Class[] interfaces) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Class inter : interfaces) {
            Method[] methods = inter.getMethods();
            stringBuilder.append(methods.length);
            stringBuilder.append(':');
            for (Method mt : methods) {
                stringBuilder.append(mt.getName());
                stringBuilder.append('=');
                stringBuilder.append(mt.getReturnType().getName());
                stringBuilder.append('<');
                Class[] parameters = mt.getParameterTypes();
                stringBuilder.append(parameters.length);
                for (Class paramCls : parameters) {
                    stringBuilder.append(',');
                    stringBuilder.append(paramCls.getName());
                }
                stringBuilder.append(';');
            }
            stringBuilder.append('|');
        }
        return stringBuilder.toString();
    }

    static native Object invoke_with_index(long item_id, int interfaceIdx, int methodIdx, Object[] args);
    static native void internal_eliminate_lisp_proxy_reference(long item_id);

    /**
     * Create a new Lisp object that will be converted to a Java Proxy object.
     * 
     * @param lispFunc The name of the Lisp function.
     * @return The new proxy object
     */
    public static native Object createLispProxy(String lispFunc);

    /**
     * Call a Lisp function, assuming the result will be of type int
     * 
     * @param func_name The name of the Lisp function
     * @param parms All arguments to pass to the function
     * @return The int returned from the Lisp function
     */
    public static int callIntV(String func_name, Object... parms) {
        return invoke_int(mLispAppId, func_name, parms);
    }

    /**
     * Call a Lisp function, assuming the result will be of type int
     * 
     * @param func_name The name of the Lisp function
     * @param parms Array with all arguments to pass to the function
     * @return The int returned from the Lisp function
     */
    public static int callIntA(String func_name, Object[] parms) {
        return invoke_int(mLispAppId, func_name, parms);
    }

    /**
     * Call a Lisp function, assuming the result will be of type long
     * 
     * @param func_name The name of the Lisp function
     * @param parms All arguments to pass to the function
     * @return The long returned from the Lisp function
     */
    public static long callLongV(String func_name, Object... parms) {
        return invoke_long(mLispAppId, func_name, parms);
    }

    /**
     * Call a Lisp function, assuming the result will be of type long
     * 
     * @param func_name The name of the Lisp function
     * @param parms Array with all arguments to pass to the function
     * @return The long returned from the Lisp function
     */
    public static long callLongA(String func_name, Object[] parms) {
        return invoke_long(mLispAppId, func_name, parms);
    }

    /**
     * Call a Lisp function, assuming the result will be of type double
     * 
     * @param func_name The name of the Lisp function
     * @param parms All arguments to pass to the function
     * @return The double returned from the Lisp function
     */
    public static double callDoubleV(String func_name, Object... parms) {
        return invoke_double(mLispAppId, func_name, parms);
    }

    /**
     * Call a Lisp function, assuming the result will be of type double
     * 
     * @param func_name The name of the Lisp function
     * @param parms Array with all arguments to pass to the function
     * @return The double returned from the Lisp function
     */
    public static double callDoubleA(String func_name, Object[] parms) {
        return invoke_double(mLispAppId, func_name, parms);
    }

    /**
     * Call a Lisp function, assuming the result will be an Object. 
     * 
     * @param func_name The name of the Lisp function
     * @param parms All arguments to pass to the function
     * @return The Object returned from the Lisp function
     */
    public static Object callObjectV(String func_name, Object... parms) {
        return invoke_object(mLispAppId, func_name, parms);
    }

    /**
     * Call a Lisp function, assuming the result will be an Object. 
     * 
     * @param func_name The name of the Lisp function
     * @param parms Array with all arguments to pass to the function
     * @return The Object returned from the Lisp function
     */
    public static Object callObjectA(String func_name, Object[] parms) {
        return invoke_object(mLispAppId, func_name, parms);
    }

    /**
     * Call a Lisp function, assuming the result will be void.
     * 
     * @param func_name The name of the Lisp function
     * @param parms All arguments to pass to the function
     */
    public static void callVoidV(String func_name, Object... parms) {
        invoke_void(mLispAppId, func_name, parms);
    }

    /**
     * Call a Lisp function, assuming the result will be void.
     * 
     * @param func_name The name of the Lisp function
     * @param parms Array with all arguments to pass to the function
     */
    public static void callVoidA(String func_name, Object[] parms) {
        invoke_void(mLispAppId, func_name, parms);
    }

    /**
     * Get the descriptor of a Lisp symbol for calling, looking first in the
     * cache and otherwise asking Lisp. Non-negative results are cached.
     * 
     * @param name
     * @return the index we've found in the symbols map, or error code.
     */
    static synchronized int intern_lisp_symbol_call_lisp(String name)
    {
        Integer res = fbound_symbols_map.get(name);
        // Negative error codes are never cached here, so a failed lookup is retried with Lisp on
        // the next call.
        if ((res != null) && (res >= 0)) {
            return res; // Return basically the result we've found in the map
        }
        // Otherwise, call Lisp to add the symbol
        Integer result = native_external_interner_for_call(name);
        if (result >= 0) {
            fbound_symbols_map.put(name, result);
        } 
        return result;
    }

    /**
     * Get the descriptor of a Lisp symbol for calling.
     * If the symbol is not found, throw a runtime exception.
     * 
     * @param name
     * @return the index we've found in the symbols map, or throw an exception.
     */
    static int intern_lisp_symbol(String name)
    {
        // The cache is read without the class lock; only a miss pays for the synchronized native
        // lookup.
        Integer res = fbound_symbols_map.get(name);    
        if ((res != null) && (res >= 0)) {
            return res; // Return basically the result we've found in the map
        }

        // If initializing wait until it is complete.
        CountDownLatch co = initWaitObject;
        // The wait happens only on a cache miss, because only a miss needs Lisp.
        if (co != null) {
            waitForInitialization(co);
        }

        Integer result = intern_lisp_symbol_call_lisp(name);
        if (result >= 0) {
            return result; // Found it
        } else {
            String cause_string = "Lisp symbol not found: ";
            // Maps the native error codes -10, -4 and -3 to messages; any other negative value is
            // reported as "not found".
            switch (result) {
                case -10 : cause_string = "Lisp symbol is not fbound : "; break;
                case -4  : cause_string = "Lisp symbol is not external : "; break;
                case -3  : cause_string = "Lisp package not found in "; break;
                default : break;
            }
            throw new RuntimeException(cause_string+name);
        }
    }

    /**
     * Obtains the lisp internal symbol descriptor of a symbol $name for calling.
     */
    static native int native_external_interner_for_call(String name);

    /**
     * Obtains the lisp internal symbol descriptor of a symbol $name.
     */
    static native int native_external_interner(String name);

    /**
     * This function simply find out if a Lisp symbol is bound or not.
     * 
     * @param name The string representing the Lisp symbol's name
     * @param is_fbound If true - look only through the map of fbound objects
     * @return true if the Lisp symbol exists, false otherwise. 
     */
    public static boolean checkLispSymbol(String name, boolean is_fbound) {
        // The fbound cache is checked even when is_fbound is false, since an fbound symbol also
        // counts as an existing symbol; a failed fbound lookup there does not count against it.
        Integer result = fbound_symbols_map.get(name);
        if (result == null || (!is_fbound && result < 0)) {
            if (!is_fbound) {
                result = any_symbols_map.get(name);
            }
            if (result == null) {
                CountDownLatch co = initWaitObject;
                if (co != null) {
                    waitForInitialization(co);
                }
                result = is_fbound ? native_external_interner_for_call(name) : native_external_interner(name);
                Hashtable<String, Integer> cache = (is_fbound) ? fbound_symbols_map : any_symbols_map;
                // Unlike intern_lisp_symbol_call_lisp, negative results are cached here, so later
                // checks return false without asking Lisp. intern_lisp_symbol still retries them,
                // because it ignores negative entries.
                cache.put(name, result);
            }
        }
        if (result >= 0) {
            return true;
        }
        return false;
    }

    // Convert a Lisp call to internal C calls
    static int invoke_int(int app_id, String name, Object[] parms) 
    {
        return native_internal_invoke_int(app_id, intern_lisp_symbol(name), parms, create_types_string(parms));
    }
    static long invoke_long(int app_id, String name, Object[] parms) 
    {
        return native_internal_invoke_long(app_id, intern_lisp_symbol(name), parms, create_types_string(parms));
    }
    static void invoke_void(int app_id, String name, Object[] parms) 
    {
        native_internal_invoke_void(app_id, intern_lisp_symbol(name), parms, create_types_string(parms));
    }
    static double invoke_double(int app_id, String name, Object[] parms) 
    {
        return native_internal_invoke_double(app_id, intern_lisp_symbol(name), parms, create_types_string(parms));
    }
    static Object invoke_object(int app_id, String name, Object[] parms) 
    {
        return native_internal_invoke_object(app_id, intern_lisp_symbol(name), parms, create_types_string(parms));
    }

    // Forwards the Lisp calls to native code:
    static native int native_internal_invoke_int(int app_id, int s, Object[] parms, String types);
    static native long native_internal_invoke_long(int app_id, int s, Object[] parms, String types);
    static native void native_internal_invoke_void(int app_id, int s, Object[] parms, String types);
    static native double native_internal_invoke_double(int app_id, int s, Object[] parms, String types);
    static native Object native_internal_invoke_object(int app_id, int s, Object[] parms, String types);

    /**
     * A null argument matches no instanceof test and is reported as 'O'.
     */
    static char objectTypeChar(Object obj) {
        if (obj instanceof Integer) {
            return 'I';
        } else if (obj instanceof String) {
            return 'X';
        } else if (obj instanceof Byte) {
            return 'B';
        } else if (obj instanceof Short) {
            return 'S';
        } else if (obj instanceof Long) {
            return 'J';
        } else if (obj instanceof Double) {
            return 'D';
        } else if (obj instanceof Float) {
            return 'F';
        } else if (obj instanceof Character) {
            return 'C';
        } else if (obj instanceof Boolean) {
            return 'Z';
        } else {
            return 'O';
        }
    }

    /**
     * Builds one type character per argument, in argument order. For example, (5, "a", null) gives
     * "IXO". An empty argument array gives "".
     */
    static String create_types_string(Object[] parms)
    {
        int length = parms.length;
        if (length == 0) {
            return "";
        } 
        StringBuilder types_string = new StringBuilder(length);
        // setLength fills the builder with placeholder characters, and the loop then overwrites
        // every one of them.
        types_string.setLength(length);
        for (int i = 0; i < length; i++) {
            types_string.setCharAt(i, objectTypeChar(parms[i]));
        }
        return types_string.toString();
    }

    /**
     * Wait up to 10000 seconds for the completion of the asynchronous initialization code
     * 
     * @return true if the init completion wait object's event has been signaled.  false otherwise.
     */
    public static boolean waitForInitialization() {
        // 10000 seconds, not milliseconds.
        return waitForInitialization(10000L);
    }

    /**
     * Wait up to timeout_in_seconds seconds for the completion of the asynchronous initialization code
     * 
     * @param timeout_in_seconds Waiting for the LispCalls to be initialized
     * @return true if the init completion wait object's event has been signaled.  false otherwise.
     */
    public static boolean waitForInitialization(long timeout_in_seconds) {
        return waitForInitialization(timeout_in_seconds, TimeUnit.SECONDS);
    }

    /**
     * Wait up to timeout for the completion of the asynchronous initialization code
     * 
     * @param timeout The value of the timeout before giving up
     * @param unit The timeunit by which to interpret the timeout value
     * @return true if the init completion wait object's event has been signaled.  false otherwise.
     */
    public static boolean waitForInitialization(long timeout, TimeUnit unit) {
        CountDownLatch co = initWaitObject;
        if (co == null) 
            return true;
        try {
            // This blocks until the event is set or the timeout elapses
            co.await(timeout, unit);
        } catch (final Exception e) {
            return false;
        }
        // A timeout leaves the latch in place, so this is true only once
        // internal_finishedInitialization has run.
        return initWaitObject == null;
    }

    public static String version() 
    {
        return "8.0";
    }


}
