/*
 * Gives the injection tests a private field and a private method to open, a method with two
 * returns that records its body, and a method whose body is replaced.
 */
package net.melsanex.wailt.inject;

/**
 * The class the injection tests transform.
 */
public class InjectTarget implements Runnable {

    private int secret = 7;

    private int hidden() {
        return secret;
    }

    public int value(int x) {
        InjectionTest.record("body");
        if (x > 0) return 1;
        return 2;
    }

    public String name() {
        return "old";
    }

    @Override
    public void run() {
        hidden();
    }
}
