/*
 * Package-private empty abstract class with no members.
 */
package com.google.android.gms.internal.stats;

abstract class c_2 {
}
