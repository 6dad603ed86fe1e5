/*
 * Logging calls that take a tag and message and discard both.
 */
package com.quameto.android.solitaires;

class SolitaireLog {

    public static void d(String tag, String message) {}

    public static void e(String tag, String message) {}
}
