/*
 * Opens the system notification shade or quick-settings panel from an activity, including when the
 * activity's window hides the status bar. setFullscreen first checks whether the window is
 * fullscreen, through either the window flag or the decor view's system UI flag. If neither is
 * set, it expands the panel directly. With the window flag, it adds a full-screen translucent
 * overlay through the window manager and expands the panel from a task posted to that overlay.
 * With only the UI flag, it clears that flag first. expandPanel calls the status bar service by
 * reflection and, on API 21 and later, falls back to an accessibility global action.
 */
package com.ss.launcher.utils;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.lang.reflect.Method;

public class FullscreenHelper {
	private Activity activity;
	/**
	 * Created on the first fullscreen-window call and reused on later calls; cleared only by
	 * removeOverlay.
	 */
	private ImageView overlayView;

	public FullscreenHelper(Activity activity) {
		this.overlayView = null;
		this.activity = activity;
	}

	/**
	 * The flag picks the panel: true asks for quick settings and false for notifications, while
	 * below API 17 a single "expand" method is called for both. A missing service method or a
	 * refused invoke lands in the catch.
	 */
	@SuppressLint({"NewApi", "InlinedApi"})
	private static void expandPanel (Activity activity, boolean fullscreen) {
		String methodName;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			methodName = fullscreen ? "expandSettingsPanel" : "expandNotificationsPanel";
		} else {
			methodName = "expand";
		}

		// try reflection method
		Object service;
		Method method;
		try {
			// If the service lookup returns null, no panel opens and the fallback is not tried
			// either.
			service = activity.getSystemService("statusbar");
			if (service != null) {
				method = service.getClass().getMethod(methodName);
				method.invoke(service);
			}
		} catch (Exception e) {
			// The global action matches the requested panel, so the fallback opens the same panel
			// the reflective call would have.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				MyAccessibilityService.performGlobalActionOrPrompt(activity,
						fullscreen ? GLOBAL_ACTION_QUICK_SETTINGS : GLOBAL_ACTION_NOTIFICATIONS);
			} else {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clearing the field makes a repeated call, or a call before any overlay exists, do nothing.
	 */
	public void removeOverlay() {
		if(overlayView != null) {
			activity.getWindowManager().removeView(overlayView);
			overlayView = null;
		}
	}

	/**
	 * The parameter is passed through to expandPanel as the panel choice (true for quick settings,
	 * false for notifications); it does not turn fullscreen on or off.
	 */
	@SuppressLint({"NewApi", "RtlHardcoded"})
	public void setFullscreen(final boolean fullscreen) {
		WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();

		int systemUiVisibility;
		// The decor view's visibility flags exist only from API 11; older devices read 0, so only
		// the window flag can mark them as fullscreen.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
		else
			systemUiVisibility = 0;

		boolean isFullscreen = (attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
				== WindowManager.LayoutParams.FLAG_FULLSCREEN
				|| (systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN)
				== View.SYSTEM_UI_FLAG_FULLSCREEN;
		// With the status bar already showing, the panel is expanded with no overlay and no flag
		// changes.
		if(!isFullscreen) {
			expandPanel(activity, fullscreen);
			return;
		}

		if((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
				== WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			// The overlay's flags let touches and focus pass through to the windows below, and let
			// it lay out over the whole screen, including outside normal insets.
			if(overlayView == null) {
				overlayView = new ImageView(activity.getApplicationContext());
				overlayView.setFocusable(true);
				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				params.x = 0;
				params.y = 0;
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				params.height = WindowManager.LayoutParams.MATCH_PARENT;
				params.gravity = Gravity.TOP | Gravity.LEFT;
				params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				params.format = PixelFormat.TRANSLUCENT;
				activity.getWindowManager().addView(overlayView, params);
			}

			// Posting runs the expand on the overlay's UI thread queue after addView has returned,
			// instead of inside the same call.
			overlayView.post(new Runnable() {
				@Override
				public void run() {
					expandPanel(activity, fullscreen);
				}
			});
		} else {
			// Only the fullscreen bit is cleared; every other bit read earlier is written back
			// unchanged, and the status bar stays shown after this call.
			systemUiVisibility &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
			activity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
			expandPanel(activity, fullscreen);
		}
	}
}
