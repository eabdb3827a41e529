package app.text;

/**
 * Joins a string with the string form of any value.
 */
public final class TextConcat {
    public static String concatenate(String left, Object right) {
        return left + right;
    }
}
