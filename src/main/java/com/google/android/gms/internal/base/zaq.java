/*
 * Holds a public static int fixed at 2 and a private two-element int array, both set once in the
 * static initializer.
 */
package com.google.android.gms.internal.base;

public final class zaq
{
    public static final int zab;
    private static final int[] zac;

    static
    {
        zac = new int[] { 1, 2 };
        zab = 2;
    }
}
