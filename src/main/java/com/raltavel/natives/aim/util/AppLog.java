/*
 * Wraps the android.util.Log levels behind one static on/off flag that starts on. When the flag is
 * off each method skips Log and returns -1. When it is on, each method passes through whatever Log
 * returns. isEnabled and isActive read the same flag.
 */
package com.raltavel.natives.aim.util;

import android.util.Log;

public final class AppLog
{
/**
 * Every wrapper below reads this one field, so setEnabled changes logging for all callers at once.
 */
private static boolean enabled = true;

public static void setEnabled (boolean on)
   {
   enabled = on;
   }

public static boolean isEnabled ()
   {
   return enabled;
   }

public static boolean isActive ()
   {
   return enabled;
   }

public static int warn (String tag, String msg)
   {
   // -1 marks a call that was skipped; every other wrapper follows the same pattern.
   return !enabled ? -1 : Log.w (tag, msg);
   }

public static int warn (String tag, String msg, Throwable t)
   {
   return !enabled ? -1 : Log.w (tag, msg, t);
   }

public static int verbose (String tag, String msg)
   {
   return !enabled ? -1 : Log.v (tag, msg);
   }

public static int verbose (String tag, String msg, Throwable t)
   {
   return !enabled ? -1 : Log.v (tag, msg, t);
   }

public static int info (String tag, String msg)
   {
   return !enabled ? -1 : Log.i (tag, msg);
   }

public static int info (String tag, String msg, Throwable t)
   {
   return !enabled ? -1 : Log.i (tag, msg, t);
   }

public static int debug (String tag, String msg)
   {
   return !enabled ? -1 : Log.d (tag, msg);
   }

public static int debug (String tag, String msg, Throwable t)
   {
   return !enabled ? -1 : Log.d (tag, msg, t);
   }

public static int error (String tag, String msg)
   {
   return !enabled ? -1 : Log.e (tag, msg);
   }

public static int error (String tag, String msg, Throwable t)
   {
   return !enabled ? -1 : Log.e (tag, msg, t);
   }
}
