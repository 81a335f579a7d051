/*
 * A single compile-time constant; while it is false, branches on it stay off.
 */
package unnamed;

public final class Debug {
    public static final boolean enabled = false;
}
