/*
 * Holds one fixed integer identifier for a style resource.
 */
package resources;

public abstract class StyleIds {
    public static final int styleId = 2131820778;
}
