/*
 * Calls Failures.fail first, then returns a fresh KotlinNothingValueException instance.
 */
package app.flow;

import kotlin.KotlinNothingValueException;

public final class UnreachableKt {
    public static KotlinNothingValueException unreachable() {
        Failures.fail();
        // The exception is returned, not thrown; throwing it is left to callers.
        return new KotlinNothingValueException();
    }
}
