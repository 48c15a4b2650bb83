package com.google.android.gms.internal.stats;

/**
 * Marker type that zzg implements; it declares no members.
 */
interface b_2 {
}
