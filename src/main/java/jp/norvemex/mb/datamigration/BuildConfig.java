package jp.norvemex.mb.datamigration;

/**
 * Build constants. The app is built in the "sp" flavour.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "jp.norvemex.mb.datamigration";
    public static final String FLAVOR = "sp";
}
