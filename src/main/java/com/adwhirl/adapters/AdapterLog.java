/*
 * Sends adapter errors to the Android log under one shared tag, prefixed by the adapter's tag;
 * debug calls output nothing.
 */
package com.adwhirl.adapters;

import android.util.Log;

public class AdapterLog {
  public static void e(String TAG, String msg) {
    Log.e("AdWhirl SDK", TAG + ": "+msg);
  }

  public static void e(String TAG, String msg, Throwable t) {
    Log.e("AdWhirl SDK", TAG + ": "+msg, t);
  }

  public static void d(String TAG, String msg) {
  }

  public static void d(String TAG, String msg, Throwable t) {
  }

}
