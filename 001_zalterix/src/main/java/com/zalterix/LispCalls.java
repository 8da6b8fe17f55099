/*
 * Bridges Java and a native Lisp runtime in two directions. The static call methods turn a
 * function name into a symbol id, which is cached and resolved natively only once startup has
 * finished. They then pass the arguments, with one type character per argument, to a native
 * invoke. Proxies created here forward interface calls to a Lisp object by interface and method
 * index, and internal_getProxyDefinitions describes the same method order.
 * internal_finishedInitialization releases any thread waiting on startup.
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
     * Passed as the instance id to every native invoke made by the call methods.
     */
    static int mLispAppId = 0;

    /**
     * Name to id caches: fbound_symbols_map for callable lookups and any_symbols_map for plain
     * existence checks. checkLispSymbol may store negative ids in either map.
     */
    static Hashtable<String, Integer>   fbound_symbols_map  = new Hashtable<String, Integer>();
    static Hashtable<String, Integer>   any_symbols_map     = new Hashtable<String, Integer>();

    /**
     * Identifies the Lisp object behind this proxy, for forwarding calls and for release on
     * finalization.
     */
    long        mLispId;
    String      mName                   = "Lisp Proxy handler";
    Class[]     mInterfaces             = null;
    /**
     * Null once startup has finished. Readers copy it to a local first because it can become null
     * at any moment.
     */
    static CountDownLatch initWaitObject    = new CountDownLatch(1);
    static Class mObjectClass = Object.class;
    static Eliminator mEliminator = null;

    protected interface Eliminator {
        void eliminate_lisp_proxy_reference(long id);
    };
    /**
     * The field is cleared before the countdown, so later readers skip waiting and threads already
     * holding the latch are released. A second call finds null and does nothing.
     */
    static void internal_finishedInitialization() {
        CountDownLatch iwo = initWaitObject;
        initWaitObject = null;
        if (iwo != null) {
            iwo.countDown();
        }
    }

    /**
     * Waits at most 50 seconds. On timeout or interrupt it just returns, and the caller goes on to
     * the native lookup anyway.
     */
    static void waitForInitialization(CountDownLatch iwo) {
        try {
            iwo.await(50L, TimeUnit.SECONDS);
        } 
        catch (InterruptedException ex) {
        }
    }

    /**
     * On failure this returns the exception text instead of a proxy, so callers may receive a
     * String. With a single interface, mInterfaces stays null.
     */
    static Object internal_createProxyInstance(long lisp_id, Class[] interfaces, String name, ClassLoader cl) {
        LispCalls handler = new LispCalls();
        handler.mLispId = lisp_id;
        if (interfaces.length > 1)
            handler.mInterfaces = interfaces;
        handler.mName = name;                
        try {
            return Proxy.newProxyInstance(cl, interfaces, handler);
        } 
        catch (Exception ex) {
            return ex.toString();
        }
    }

    static void setEliminator(Eliminator el) {
        mEliminator = el;
    }

    @Override
    protected void finalize() throws Throwable    {
        super.finalize();
        if (mEliminator != null) {
            mEliminator.eliminate_lisp_proxy_reference(mLispId);
        }
        else {
            internal_eliminate_lisp_proxy_reference(mLispId);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Class inter = method.getDeclaringClass();

        // Object methods are answered in Java. equals is true only for a proxy of the same
        // generated class sharing this very handler, and hashCode falls through to this handler's
        // own hashCode.
        if (inter.equals(mObjectClass)) {
            String name = method.getName();
            if (name.equals("toString")) {
                return mName;
            }
            if (name.equals("equals")) {
                Object other = args[0];
                if (other != null && other.getClass() == proxy.getClass()) {
                    if (Proxy.getInvocationHandler(other) == Proxy.getInvocationHandler(proxy)) {
                        return true;
                    }
                    else
                        return false;
                }             
                return false;
            }

            return hashCode();
        }
        // Lisp identifies the method by the interface's position and the method's position in it
        int interface_index = 0;
        // mInterfaces is set only for proxies with more than one interface. A single-interface
        // proxy always reports interface index 0, and otherwise the index is that of the first
        // interface passed at creation that declares or inherits the method.
        if (mInterfaces != null) {
            while (!inter.isAssignableFrom(mInterfaces[interface_index]))
                interface_index++;
            inter = mInterfaces[interface_index];
        } else
            inter = proxy.getClass().getInterfaces()[0];
        // The method index is the position in that interface's getMethods(), which is the same
        // order internal_getProxyDefinitions uses to describe the interface to Lisp. Both must walk
        // the methods the same way.
        Method[] methods = inter.getMethods();
        // If the method is third in getMethods(), the loop breaks with method_index 2.
        int method_index = 0;
        for (Method emethod : methods) {
            if (emethod.equals(method)) {
                break;
            }
            method_index++;
        }
        return invoke_with_index(mLispId, interface_index, method_index, args);
    }


    /**
     * Each interface becomes "count:" followed by "name=returnType<argCount,type...;" per method,
     * then "|". For example, an interface declaring only void run(int) yields
     * "1:run=void<1,int;|".
     */
    static String internal_getProxyDefinitions(Class[] interfaces) {
        StringBuilder strb = new StringBuilder();
        for (Class inter : interfaces) {
            Method[] methods = inter.getMethods();
            strb.append(methods.length);
            strb.append(':');
            for (Method emethod : methods) {
                strb.append(emethod.getName());
                strb.append('=');
                strb.append(emethod.getReturnType().getName());
                strb.append('<');
                Class[] args = emethod.getParameterTypes();
                strb.append(args.length);
                for (Class arg : args) {
                    strb.append(',');
                    strb.append(arg.getName());
                }
                strb.append(';');
            }
            strb.append('|');
        }
        return strb.toString();
    }

    native static Object invoke_with_index(long lisp_id, int interface_index, int method_index, Object[] args);
    native static void internal_eliminate_lisp_proxy_reference(long id);
    public native static Object createLispProxy(String definition);
    /**
     * The V and A variants differ only in taking varargs or an array. Both route through the
     * invoke_ helpers with mLispAppId.
     */
    public static int callIntV(String funcname, Object... args) {
        return invoke_int(mLispAppId, funcname, args);
    }
    public static int callIntA(String funcname, Object[] args) {
        return invoke_int(mLispAppId, funcname, args);
    }
    public static double callDoubleV(String funcname, Object... args) {
        return invoke_double(mLispAppId, funcname, args);
    }
    public static double callDoubleA(String funcname, Object[] args) {
        return invoke_double(mLispAppId, funcname, args);
    }
    public static Object callObjectV(String funcname, Object... args) {
        return invoke_object(mLispAppId, funcname, args);
    }
    public static Object callObjectA(String funcname, Object[] args) {
        return invoke_object(mLispAppId, funcname, args);
    }
    public static void callVoidV(String funcname, Object... args) {
        invoke_void(mLispAppId, funcname, args);
    }        
    public static void callVoidA(String funcname, Object[] args) {
        invoke_void(mLispAppId, funcname, args);
    }
          
    /**
     * Synchronized, so only one thread resolves a name natively at a time. The cache is rechecked
     * first because another thread may have filled it. Negative results are not cached, so a
     * failing name is looked up again on every call.
     */
    static synchronized int intern_lisp_symbol_call_lisp(String symbol_name) {
        Integer symbol_id = fbound_symbols_map.get(symbol_name);
        if (symbol_id != null  && symbol_id >= 0) {
            return symbol_id;
        }
        symbol_id = native_external_interner_for_call(symbol_name);
        if (symbol_id >= 0)
            fbound_symbols_map.put(symbol_name, symbol_id);
        return symbol_id;
    }

    /**
     * This read skips the lock, since Hashtable methods lock on their own. On a miss it waits for
     * startup and then takes the synchronized path.
     */
    static int intern_lisp_symbol(String symbol_name)   {
        Integer symbol_id = fbound_symbols_map.get(symbol_name); // avoids the synchronized call
        if (symbol_id != null  && symbol_id >= 0)
            return symbol_id;
        CountDownLatch iwo = initWaitObject;
        if (iwo != null) {
            waitForInitialization(iwo);
        }
        symbol_id = intern_lisp_symbol_call_lisp(symbol_name);
        if (symbol_id >= 0)
            return symbol_id;
        // Codes -3, -4 and -10 get specific messages, and any other negative id reports the symbol
        // as not found.
        String default_message = "Lisp symbol not found: ";
        switch (symbol_id) {
        case -3: default_message = "Lisp package not found in "; break;
        case -4: default_message = "Lisp symbol is not external : "; break;
        case -10: default_message = "Lisp symbol is not fbound : "; break;
        }
        throw new RuntimeException(default_message + symbol_name);                
    }


    native static int native_external_interner_for_call(String symbolName);
    native static int native_external_interner(String symbolName);
    /**
     * Returns true when the symbol resolves to a non-negative id. With fboundp true, a cached
     * negative id answers false without another lookup. With fboundp false, a miss or a negative
     * callable id falls back to any_symbols_map and then to native_external_interner. Both
     * outcomes are cached there too.
     */
    public static boolean checkLispSymbol(String symbol_name, boolean fboundp) {
        Integer symbol_id = fbound_symbols_map.get(symbol_name);
        if (symbol_id == null || (!fboundp && symbol_id < 0))  {
            if (!fboundp) {
                symbol_id = any_symbols_map.get(symbol_name);
            }
            if (symbol_id == null) {            
                CountDownLatch iwo = initWaitObject;
                if (iwo != null)
                    waitForInitialization(iwo);            
                symbol_id = fboundp ? native_external_interner_for_call(symbol_name) :  native_external_interner(symbol_name);
                Hashtable<String, Integer>   ht  = fboundp ? fbound_symbols_map : any_symbols_map;

                ht.put(symbol_name, symbol_id);
            }
        }
        if (symbol_id >= 0)
            return true;
        return false;
    }

    /**
     * intern_lisp_symbol throws RuntimeException for unknown names before any native call is made.
     */
    static int invoke_int(int lisp_app_instance_id, String funcname, Object[] args) {
        int id = intern_lisp_symbol(funcname);
        return native_internal_invoke_int(lisp_app_instance_id, id, args, create_types_string(args));
    }

    static  void invoke_void(int lisp_app_instance_id, String funcname, Object[] args) {
        int id = intern_lisp_symbol(funcname);
        native_internal_invoke_void(lisp_app_instance_id, id, args, create_types_string(args));
    }

    static double invoke_double(int lisp_app_instance_id, String funcname, Object[] args) {
        int id = intern_lisp_symbol(funcname);
        return native_internal_invoke_double(lisp_app_instance_id, id, args, create_types_string(args));
    }

    static Object invoke_object(int lisp_app_instance_id, String funcname, Object[] args) {
        int id = intern_lisp_symbol(funcname);
        return native_internal_invoke_object(lisp_app_instance_id, id, args, create_types_string(args));
    }

    native static int native_internal_invoke_int(int lisp_app_instance_id, int id, Object[] args, String types_string);
    native static void native_internal_invoke_void(int lisp_app_instance_id, int id, Object[] args, String types_string);
    native static double native_internal_invoke_double(int lisp_app_instance_id, int id, Object[] args, String types_string);
    native static Object native_internal_invoke_object(int lisp_app_instance_id, int id, Object[] args, String types_string);

    /**
     * For wrapped primitives the letters match the JNI signature letters. 'X' marks a String, and
     * anything else, including null, gets 'O'.
     */
    static char objectTypeChar(Object obj) {
        if (obj instanceof Integer) {  return 'I';  }
        if (obj instanceof String)  {  return 'X';  }
        if (obj instanceof Byte)    {  return 'B';  }
        if (obj instanceof Short)   {  return 'S';  }
        if (obj instanceof Long)    {  return 'J';  }
        if (obj instanceof Double)  {  return 'D';  }
        if (obj instanceof Float)   {  return 'F';  }
        if (obj instanceof Character){ return 'C';  }
        if (obj instanceof Boolean) {  return 'Z';  }
        return 'O';
    }

    // One type character per argument, passed to the native side along with the arguments
    static String create_types_string(Object[] objs) {
        // A varargs call with no arguments arrives as an empty array, which gives "". Arguments
        // (5, "a", null) give "IXO".
        int len = objs.length;
        if (len == 0)
            return ""; 
        StringBuilder sb = new StringBuilder(len);
        // setLength makes the builder exactly len characters long, so each slot can be overwritten
        // in place.
        sb.setLength(len);
        for (int ii = 0; ii < len; ii++) {
            sb.setCharAt(ii, objectTypeChar(objs[ii]));
        }
        return sb.toString();
    }
    /**
     * The default timeout is 10000 seconds, since the unit used below is SECONDS.
     */
    public static boolean waitForInitialization() {
        return waitForInitialization(10000);
    }
    public static boolean waitForInitialization(long timeout) {
        return waitForInitialization(timeout, TimeUnit.SECONDS);
    }
    /**
     * Returns true if startup has already finished, and false if interrupted. Otherwise it returns
     * true only when the field was cleared during the wait, so a timeout gives false.
     */
    public static boolean waitForInitialization(long timeout, TimeUnit timeunit) {
        CountDownLatch iwo = initWaitObject;
        if (iwo == null)
            return true;
        try {
            iwo.await(timeout, timeunit);
        } catch (Exception ex) {
            return false;
        }
        return initWaitObject == null;
    }
}
