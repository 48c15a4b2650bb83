package app.backup.request

/**
 * Lowest app version code that a peer of each device type must run to pair with this app.
 * MigrationSettings.getMinVersion falls back to "Android" for a type not listed here.
 */
val allowedLowestVersions: Map<String, Int> = mapOf(
    "Android" to 36000000,
    "iOS" to 36100000,
    "NFP" to 36000000,
    "KIDS" to 36000000
)
