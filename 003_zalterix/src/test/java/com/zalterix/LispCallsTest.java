/*
 * Exercises LispCalls against the loaded runtime. It covers typed calls taking either varargs (V)
 * or an Object array (A), and Lisp errors surfacing as RuntimeException messages. It also covers
 * symbol checks, Lisp-backed proxies and the version string. Symbols are passed as PACKAGE:NAME
 * strings, where CL and COMMON-LISP, and CL-USER and COMMON-LISP-USER, reach the same packages.
 */
package com.zalterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.function.IntBinaryOperator;
import java.util.function.UnaryOperator;
import org.junit.BeforeClass;
import org.junit.Test;

public class LispCallsTest {

    @BeforeClass
    public static void loadRuntime() {
        // The host loads the runtime, which binds LispCalls' natives.
        System.loadLibrary("lispruntime");
    }

    @Test
    public void callsLispFunctionsOfEachKind() {
        assertEquals(7, LispCalls.callIntV("CL:+", 3, 4));
        // Short and byte arguments are accepted alongside int: 4 + 2 + 3 gives 9.
        assertEquals(9, LispCalls.callIntA("COMMON-LISP:+", new Object[] {4, (short) 2, (byte) 3}));
        // 5000000000 is beyond int range, so the long variant is needed to carry the sum.
        assertEquals(5000000001L, LispCalls.callLongV("CL:+", 5000000000L, 1));
        assertEquals(-2L, LispCalls.callLongA("CL:+", new Object[] {-1L, -1}));
        assertEquals(3.5, LispCalls.callDoubleV("CL:+", 1.5, 2), 0);
        // A float and a double mix: 2.0 + 0.25 is exactly 2.25, so the delta is 0.
        assertEquals(2.25, LispCalls.callDoubleA("CL:+", new Object[] {2.0f, 0.25}), 0);
        assertEquals("HELLO, LISP", LispCalls.callObjectV("CL:STRING-UPCASE", "Hello, Lisp"));
        assertEquals(12, LispCalls.callObjectA("CL:+", new Object[] {5, 7}));

        // *RESULT* is Lisp state kept between calls: set here, then read back through
        // SYMBOL-VALUE.
        LispCalls.callVoidV("CL:SET", "CL-USER:*RESULT*", "first");
        assertEquals("first", LispCalls.callObjectV("CL:SYMBOL-VALUE", "CL-USER:*RESULT*"));
        // Setting through the long package name and reading through the CL-USER nickname shows
        // both reach one symbol.
        LispCalls.callVoidA("CL:SET", new Object[] {"COMMON-LISP-USER:*RESULT*", 64});
        assertEquals(64, LispCalls.callIntV("CL:SYMBOL-VALUE", "CL-USER:*RESULT*"));
    }

    @Test
    public void lispErrorsComeBackAsJavaExceptions() {
        RuntimeException wrongArgument = assertThrows(RuntimeException.class,
                () -> LispCalls.callIntV("CL:+", 1, "two"));
        // The exception message is the text of the Lisp error.
        assertEquals("The value \"two\" is not of type NUMBER", wrongArgument.getMessage());
        RuntimeException unbound = assertThrows(RuntimeException.class,
                () -> LispCalls.callObjectV("CL:SYMBOL-VALUE", "CL:+"));
        assertEquals("The variable CL:+ is unbound", unbound.getMessage());
        // STRING-UPCASE returns a string, which the int variant rejects with an exception instead
        // of converting.
        assertThrows(RuntimeException.class, () -> LispCalls.callIntV("CL:STRING-UPCASE", "abc"));
    }

    @Test
    public void symbolsAreFoundOrReported() {
        assertEquals("Lisp symbol not found: CL:NO-SUCH-FUNCTION", assertThrows(RuntimeException.class,
                () -> LispCalls.callVoidV("CL:NO-SUCH-FUNCTION")).getMessage());
        // A missing package gets its own message, naming the whole qualified name.
        assertEquals("Lisp package not found in NO-SUCH-PACKAGE:+", assertThrows(RuntimeException.class,
                () -> LispCalls.callIntV("NO-SUCH-PACKAGE:+", 1)).getMessage());
        // The symbol exists and has a value but no function, a third distinct error.
        assertEquals("Lisp symbol is not fbound : CL-USER:*RESULT*", assertThrows(RuntimeException.class,
                () -> LispCalls.callObjectV("CL-USER:*RESULT*")).getMessage());

        // With true the symbol must name a function; with false a bound variable passes too, while
        // an unknown symbol fails.
        assertTrue(LispCalls.checkLispSymbol("CL:SET", true));
        assertTrue(LispCalls.checkLispSymbol("CL:SET", false));
        assertFalse(LispCalls.checkLispSymbol("CL-USER:*RESULT*", true));
        assertTrue(LispCalls.checkLispSymbol("CL-USER:*RESULT*", false));
        assertFalse(LispCalls.checkLispSymbol("CL:NO-SUCH-VARIABLE", false));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void lispProxiesRunLispMethods() throws Throwable {
        // Each call to the Lisp constructor gives a separate proxy backed by its own Lisp object,
        // checked below through mLispId.
        Object calculator = LispCalls.createLispProxy("CL-USER:MAKE-CALCULATOR");
        Object other = LispCalls.createLispProxy("CL-USER:MAKE-CALCULATOR");
        IntBinaryOperator adder = (IntBinaryOperator) calculator;
        assertEquals(5, adder.applyAsInt(2, 3));
        // One proxy implements several Java interfaces, and each method runs in Lisp: here adding
        // and upcasing.
        assertEquals("ABC", ((UnaryOperator<Object>) calculator).apply("abc"));

        LispCalls handler = (LispCalls) Proxy.getInvocationHandler(calculator);
        // toString gives the constructor's fully qualified name, and hashCode is the handler's.
        // equals holds only for the same proxy, not for another proxy or the handler itself.
        assertEquals("COMMON-LISP-USER:MAKE-CALCULATOR", calculator.toString());
        assertEquals(handler.hashCode(), calculator.hashCode());
        assertTrue(calculator.equals(calculator));
        assertFalse(calculator.equals(other));
        assertFalse(calculator.equals(handler));
        assertNotEquals(handler.mLispId, ((LispCalls) Proxy.getInvocationHandler(other)).mLispId);

        // Collecting the handler releases its Lisp object: through the eliminator when one is set,
        // which here only records the id, else through the runtime.
        List<Long> released = new Vector<Long>();
        LispCalls.setEliminator(id -> released.add(id));
        // finalize is called directly, as collection would. With an eliminator set, only the id is
        // recorded, so the object still answers at the next call.
        handler.finalize();
        assertTrue(released.contains(handler.mLispId));
        assertEquals(9, adder.applyAsInt(4, 5));
        LispCalls.setEliminator(null);
        // With no eliminator the runtime frees the object. Calls through this proxy then throw,
        // while the other proxy's object still works.
        handler.finalize();
        assertThrows(RuntimeException.class, () -> adder.applyAsInt(4, 5));
        assertEquals(3, ((IntBinaryOperator) other).applyAsInt(1, 2));
    }

    @Test
    public void versionIsEight() {
        assertEquals("8.0", LispCalls.version());
    }
}
