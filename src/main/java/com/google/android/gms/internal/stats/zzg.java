/*
 * Final class implementing b_2 with no members beyond two constructors: a private one and one that
 * ignores its c_2 argument.
 */
package com.google.android.gms.internal.stats;

final class zzg implements b_2 {

    private zzg() {
    }

    zzg(c_2 unused) {
    }
}
