package com.android.cts.squarehomepro;

/**
 * Holds the flag, value and preferences fixed at construction and hands them, with the dialog
 * click, to AppSettings.applyTabletModeChange.
 */
public final class ConfirmClickListener2 implements android.content.DialogInterface.OnClickListener
{
   public final MainActivity activity;
   public final boolean enabled;
   public final int value;
   public final android.content.SharedPreferences prefs;

   public ConfirmClickListener2(MainActivity activity, boolean enabled, int value, android.content.SharedPreferences prefs)
   {
      this.activity = activity;
      this.enabled = enabled;
      this.value = value;
      this.prefs = prefs;
   }

   @Override
   public void onClick(android.content.DialogInterface dialog, int which)
   {
      AppSettings.applyTabletModeChange(activity, enabled, value, prefs, dialog, which);
   }
}
