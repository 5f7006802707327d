/*
 * Holds one fixed integer resource identifier as a compile-time constant.
 */
package app.res;

public final class ResourceIds {
    public static final int resourceId = 2130968651;
}
