/*
 * Checks that LispCalls calls made before the native runtime loads block instead of failing, and
 * complete once it loads. The caller thread must already be waiting before the library is loaded.
 */
package com.zalterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

// Surefire gives this class a JVM of its own, so the runtime is not loaded when it starts.
public class InitializationTest {

    @Test
    public void callsWaitUntilTheRuntimeHasLoaded() throws Exception {
        assertFalse(LispCalls.waitForInitialization(100, TimeUnit.MILLISECONDS));
        FutureTask<Integer> call = new FutureTask<Integer>(() -> LispCalls.callIntV("CL:+", 20, 22));
        Thread caller = new Thread(call);
        caller.start();
        // TIMED_WAITING shows the call is parked waiting for initialization; loading before that
        // point would skip the blocking path.
        while (caller.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        assertFalse(call.isDone());

        System.loadLibrary("lispruntime");
        assertTrue(LispCalls.waitForInitialization(1));
        assertEquals(42, (int) call.get(10, TimeUnit.SECONDS));
    }
}
