package app.flow;

public final class Failures {
    /**
     * Always throws: marks code that must never run.
     */
    public static void fail() {
        throw new IllegalStateException("This code is unreachable");
    }
}
