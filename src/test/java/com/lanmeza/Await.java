package com.lanmeza;

import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

/**
 * Waits for what another thread does, polling instead of sleeping a fixed time.
 */
public class Await {

    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(50);
        }
    }
}
