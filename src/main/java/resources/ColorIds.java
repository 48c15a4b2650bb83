/*
 * Holds fixed integer identifiers for four colour resources as compile-time constants.
 */
package resources;

public abstract class ColorIds {
    public static final int primaryId = 2131099689;
    public static final int secondaryId = 2131099690;
    public static final int tertiaryId = 2131099691;
    public static final int quaternaryId = 2131099692;
}
