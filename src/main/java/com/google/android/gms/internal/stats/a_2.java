/*
 * Empty abstract class in this package with no members.
 */
package com.google.android.gms.internal.stats;

public abstract class a_2 {
}
