/*
 * Holds one integer resource id constant, exposed as resId.
 */
package app.resources;

public abstract class ResIdsPrimary {
    public static final int resId = 2130968811;
}
