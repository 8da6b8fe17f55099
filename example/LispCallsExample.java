/*
 * Walks through LispCalls from main. It loads the lispruntime library itself and reports whether
 * initialization finished within the one-argument timeout of 5. It then prints typed call results
 * and a set-then-read of CL-USER:*RESULT*. It also prints a function check on that variable, two
 * methods of a Lisp-backed proxy, and the message of a failed call.
 */
import com.zalterix.LispCalls;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;

/**
 * Does the host's part (loads the Lisp runtime, here its stand-in from stubs/), then calls Lisp
 * through LispCalls as a Java caller would. Run it as the README says, after the build.
 */
public class LispCallsExample {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) {
        System.loadLibrary("lispruntime");
        System.out.println("runtime up: " + LispCalls.waitForInitialization(5));

        System.out.println("(+ 19 23) as int: " + LispCalls.callIntV("CL:+", 19, 23));
        // 4000000000 is past int range, so callLongV is used.
        System.out.println("(+ 4000000000 5) as long: " + LispCalls.callLongV("CL:+", 4000000000L, 5));
        System.out.println("(+ 0.5 2) as double: " + LispCalls.callDoubleV("CL:+", 0.5, 2));
        System.out.println("(string-upcase \"bug form\"): " + LispCalls.callObjectV("CL:STRING-UPCASE", "bug form"));
        LispCalls.callVoidV("CL:SET", "CL-USER:*RESULT*", 7);
        System.out.println("*result* after set: " + LispCalls.callObjectV("CL:SYMBOL-VALUE", "CL-USER:*RESULT*"));
        // Prints false: *RESULT* holds a value, not a function.
        System.out.println("is CL-USER:*RESULT* a function? " + LispCalls.checkLispSymbol("CL-USER:*RESULT*", true));

        Object calculator = LispCalls.createLispProxy("CL-USER:MAKE-CALCULATOR");
        System.out.println(calculator + " applyAsInt(2, 3): " + ((IntBinaryOperator) calculator).applyAsInt(2, 3));
        System.out.println(calculator + " apply(\"abc\"): " + ((Function<Object, Object>) calculator).apply("abc"));

        try {
            // CL has no such function, so this throws a RuntimeException whose message names the
            // symbol.
            LispCalls.callIntV("CL:NO-SUCH-FUNCTION", 1);
        } catch (RuntimeException e) {
            System.out.println("caught: " + e.getMessage());
        }
    }
}
