/*
 * Shows an overlay window that lists one app's clearable notifications, with a first row that
 * launches the app itself. The constructor and reload fill the shared notifications list. When an
 * app is set, index 0 is a null placeholder for the launch row. show4 builds the panel, adds it to
 * the activity's window manager and registers two broadcast receivers, and dismiss undoes both.
 * The same list backs the ArrayAdapter, so receivers, swipes and clicks change it and then notify
 * the adapter, while inflated notification views are cached by key in viewCache until dismiss
 * clears them.
 */
package com.ss.launcher.counter;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import app.display.DisplayUtils;

import com.android.cts.squarehomepro.R;

import com.ss.launcher.utils.LaunchableItem;
import com.ss.launcher.utils.LauncherCompat;
import com.ss.view.AnimateListView;
import com.ss.view.AnimRes;
import com.ss.view.Converter;
import com.ss.view.IdRes;
import com.ss.view.LayoutRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@TargetApi(18)
public class NotificationsPanel {
	/**
	 * Index 0 holds null for the launch-app row and real notifications follow. This same list
	 * object is handed to the ArrayAdapter in show4, so changes here appear after
	 * notifyDataSetChanged.
	 */
	private List<StatusBarNotification> notifications = new ArrayList<>(10);
	private NotificationsPanelCallback callback;
	private Activity activity;
	private Context themedContext;
	private LaunchableItem componentInfo;
	private RelativeLayout panelView;
	/**
	 * Maps a notification key, or "__launch_app" for the first row, to its inflated view, so
	 * scrolling does not inflate RemoteViews again. It is emptied on dismiss and on count updates.
	 */
	private HashMap<String, View> viewCache = new HashMap<>(10);

	/**
	 * Rebuilds the list in place when ACTION_ON_UPDATE_COUNTS arrives while the panel is showing.
	 */
	private BroadcastReceiver clearReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Skips the rebuild when the panel was dismissed or, on API 19+, is no longer attached
			// to a window.
			if (panelView == null || (Build.VERSION.SDK_INT >= 19 && !panelView.isAttachedToWindow())) return;
			AnimateListView listView = panelView.findViewById(R.id.list_view);
			if (listView == null) return;
			// prepareAnimation is called before the data changes, as the swipe handler also does.
			listView.prepareAnimation();
			notifications.clear();
			// The cache is cleared too, since cached views may belong to notifications that
			// changed or were removed.
			viewCache.clear();
			loadNotifications();
			((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
		}
	};

	/**
	 * Registered in show4 for the same action string that sendDismissBroadcast sends.
	 */
	private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NotificationsPanel.this.dismiss();
		}
	};

	/**
	 * Hooks supplied by the host: an optional extra view placed in the panel container, the
	 * handler for a notification row click, and the builder used for the reply dialog.
	 */
	public interface NotificationsPanelCallback {
		View createCustomView(Context themedContext, NotificationsPanel notificationsPanel);
		/**
		 * hasCallback receives the result of BadgeCounter2.isMatchingNotification for the clicked
		 * notification.
		 */
		void onNotificationClick(StatusBarNotification notification, boolean hasCallback);
		AlertDialog.Builder createDialogBuilder();
	}


	/**
	 * Loads notifications at once, so hasMultipleNotifications can be asked before show4 is
	 * called.
	 */
	public NotificationsPanel(Activity activity, LaunchableItem componentInfo, NotificationsPanelCallback callback) {
		this.activity = activity;
		this.componentInfo = componentInfo;
		this.callback = callback;
		loadNotifications();
	}

	/**
	 * Appends to notifications without clearing it first, so callers clear it before calling. With
	 * a null componentInfo nothing is added, not even the placeholder.
	 */
	private void loadNotifications() {
		if (componentInfo != null) {
			BadgeCounter2.fetchNotifications(componentInfo.getComponentName(), componentInfo.getUser(), notifications, true, true);
			// Walks backward so that removing index i does not shift entries that are still to be
			// checked.
			for(int i = notifications.size() - 1; i >= 0; i--) {
				StatusBarNotification sbn = notifications.get(i);
				// Drops entries that have no content intent, cannot be cleared, or have neither a
				// heads-up nor a normal content view to render.
				if (!BadgeCounter2.hasContentIntent(sbn) || !sbn.isClearable()|| (getHeadsUpContentView(activity, sbn.getNotification()) == null && getContentView(activity, sbn.getNotification()) == null))
					notifications.remove(i);
			}
			// The null at index 0 stands for the launch row, which the adapter and the click and
			// swipe handlers treat as position 0.
			notifications.add(0, null);
		}
	}

	/**
	 * Closes any panel whose dismissReceiver is registered, since each show4 call registers one
	 * for this action.
	 */
	public static void sendDismissBroadcast(Context context) {
		Intent intent = new Intent("com.ss.launcher.counter.NotificationsPanel.ACTION_DISMISS");
		context.sendBroadcast(intent);
	}

	/**
	 * Depth-first search that matches on the class name suffix rather than on a type. It returns
	 * the first match in child order, or null.
	 */
	private View findHeaderView(ViewGroup group) {
		View result;
		for(int i = 0, n = group.getChildCount(); i < n; i++) {
			View child = group.getChildAt(i);
			String name = child.getClass().getName();
			if (name.endsWith(".NotificationHeaderView")) return child;
			if (child instanceof ViewGroup) {
				if ((result = findHeaderView((ViewGroup) child)) != null) return result;
			}
		}
		return null;
	}

	/**
	 * Prefers the prebuilt contentView. On API 24+ it otherwise rebuilds the Notification.Builder
	 * and asks it to create the view; any exception there, or an older API, gives null.
	 */
	public static RemoteViews getContentView(Context context, Notification notification) {
		if (notification.contentView != null) return notification.contentView;
		if (Build.VERSION.SDK_INT >= 24) {
			try {
				return Notification.Builder.recoverBuilder(context, notification).createContentView();
			} catch(Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Uses the same fallback as getContentView, but for the heads-up layout. The
	 * headsUpContentView field is read only on API 21+.
	 */
	private RemoteViews getHeadsUpContentView(Context context, Notification notification) {
		if (Build.VERSION.SDK_INT >= 21 && notification.headsUpContentView != null) return notification.headsUpContentView;
		if (Build.VERSION.SDK_INT >= 24) {
			try {
				return Notification.Builder.recoverBuilder(context, notification).createHeadsUpContentView();
			} catch(Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Below API 20 the key is the string concatenation of package, tag and id, so a null tag
	 * becomes the text "null": package p, no tag, id 7 gives "pnull7". The key serves as the cache
	 * key and, hashed, as the adapter item id.
	 */
	private String getNotificationKey(StatusBarNotification sbn) {
		return Build.VERSION.SDK_INT >= 20? sbn.getKey() : sbn.getPackageName() + sbn.getTag() + sbn.getId();
	}

	/**
	 * Notification.actions exists from API 19. A null notification counts as having no actions.
	 */
	private boolean hasActions(Notification notification) {
		return Build.VERSION.SDK_INT >= 19 && notification != null && notification.actions != null && notification.actions.length > 0;
	}

	/**
	 * Returns true if any TextView in the tree has a default text color whose
	 * DisplayUtils.getInverseLuminance is below 0.15. Every child is still visited after a hit.
	 */
	private boolean hasDarkText(ViewGroup group) {
		boolean result = false;
		for(int i = 0, n = group.getChildCount(); i < n; i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				result |= hasDarkText((ViewGroup) child);
			} else if (child instanceof TextView) {
				int color = ((TextView) child).getTextColors().getDefaultColor();
				if (DisplayUtils.getInverseLuminance(color) < 0.15f) result = true;
			}
		}
		return result;
	}

	/**
	 * Uses the heads-up layout only when the notification has no actions and a heads-up view
	 * exists; otherwise it uses the normal content view.
	 */
	private ViewGroup inflateNotificationView(StatusBarNotification notification) {
		RemoteViews views;
		Notification notif = notification.getNotification();
		boolean isHeadsUp;

		if (!hasActions(notif) && (views = getHeadsUpContentView(activity, notif)) != null) { // HeadsUp경우 액션버튼표시안됨
			isHeadsUp = true;
		} else {
			views = getContentView(activity, notif);
			isHeadsUp = false;
		}

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		try {
			// Inflates the RemoteViews layout with no parent, then reapplies it to fill in the
			// values. If views is null or inflation fails, the exception is caught and null is
			// returned.
			ViewGroup result = (ViewGroup) inflater.inflate(views.getLayoutId(), null);
			views.reapply(activity, result);
			// Keeps the remote view's children from taking focus, so taps are handled as list item
			// clicks.
			result.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			// The tag records the heads-up choice as a Boolean, which getView reads to decide
			// whether to bind action buttons.
			result.setTag(isHeadsUp);

			// 샤오미는 각 notification에 앱 아이콘과 앱 레이블 표시하기 때문에 중복된 내용으로 안보이도록 숨깁니다.
			if (Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
				View header = findHeaderView(result);
				if (header != null) header.setVisibility(View.INVISIBLE);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Inflates the last real notification to sample its text colors and picks a dark or light
	 * device-default theme for the panel. The sample is cached under its key so the adapter reuses
	 * it. With only the placeholder row, or when inflation fails, the activity itself is used.
	 */
	private void updateThemeContext() {
		if (hasMultipleNotifications()) {
			StatusBarNotification notification = notifications.get(notifications.size() - 1);
			if (notification != null) {
				ViewGroup test = inflateNotificationView(notification);
				if (test != null) {
					themedContext = hasDarkText(test) ? new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault)
							: new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light);
					viewCache.put(getNotificationKey(notification), test);
					return;
				}
			}
		}
		themedContext = activity;
	}

	/**
	 * Returns false when no panel is showing. The receivers are unregistered here to match the
	 * registration at the end of show4, the only place that sets panelView.
	 */
	public boolean dismiss() {
		if (panelView != null) {
			activity.unregisterReceiver(clearReceiver);
			activity.unregisterReceiver(dismissReceiver);
			Context context = panelView.getContext();
			// The first child is the inflated panel container and carries the exit animation. The
			// root is what gets removed from the window.
			View panel = panelView.getChildAt(0);
			Animation exitAnim = AnimationUtils.loadAnimation(context, AnimRes.exitAnim);
			final Animation.AnimationListener exitListener = new Animation.AnimationListener() {
				private View panel;

				{
					// Captures panelView now, because the field is set to null before the
					// animation ends.
					panel = panelView;
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					panel.setVisibility(View.INVISIBLE);
					// Removal from the window manager is posted instead of done inside the
					// animation callback, and any exception while removing is ignored.
					panel.post(new Runnable() {
						@Override
						public void run() {
							try {
								Context context = panel.getContext();
								WindowManager windowManager = context instanceof Activity ? ((Activity) context).getWindowManager()
										: (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
								windowManager.removeView(panel);
							} catch (Exception x) {
							}
						}
					});
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			};
			exitAnim.setAnimationListener(exitListener);
			if (panelView.getVisibility() == View.VISIBLE) {
				panel.startAnimation(exitAnim);
			} else {
				// Never shown, so an exit animation would not run. Finish at once.
				exitListener.onAnimationEnd(exitAnim);
			}
			// Clearing the field at once makes a second dismiss return false and stops the pending
			// visibility loop started in show4.
			panelView = null;

			viewCache.clear();
			return true;
		}
		return false;
	}

	/**
	 * True when at least one real notification exists besides the placeholder.
	 */
	public boolean hasMultipleNotifications() {
		return notifications.size() > 1;
	}

	/**
	 * Holds a row's container, which shows one notification view or the launch view, and the row's
	 * action buttons, whose clicks it also handles.
	 */
	private class NotificationHolder implements View.OnClickListener{
		FrameLayout container;
		LinearLayout actionsLayout;

		View getChildView() {
			return container.getChildCount() > 0? container.getChildAt(0) : null;
		}

		/**
		 * A cached view may still sit in another recycled row, so it is detached from its old
		 * parent before being added here.
		 */
		void setChild(View view) {
			container.removeAllViews();
			if (view != null && view.getParent() != container) {
				if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
				container.addView(view);
			}
		}

		/**
		 * With three buttons and two actions, buttons 0 and 1 are bound and button 2 is hidden. A
		 * null notification hides all buttons.
		 */
		void bindActions(Notification notification) {
			if (hasActions(notification)) {
				int n = Math.min(actionsLayout.getChildCount(), notification.actions.length);
				for(int i = 0; i < n; i++) {
					Notification.Action action = notification.actions[i];
					TextView view = (TextView) actionsLayout.getChildAt(i);

					boolean hasInput;
					if (Build.VERSION.SDK_INT >= 20) {
						RemoteInput[] inputs = action.getRemoteInputs();
						// An action with more than one remote input, or whose first input offers
						// choices, gets no button. A single free-text input keeps its button and
						// is handled by the dialog.
						hasInput = inputs != null && (inputs.length > 1 || inputs[0].getChoices() != null);
					} else {
						hasInput = false;
					}

					if (hasInput) view.setVisibility(View.GONE);
					else {
						view.setVisibility(View.VISIBLE);
						view.setText(action.title);
						view.setOnClickListener(this);
						view.setTag(action);
					}
				}

				for(int i = n; i < actionsLayout.getChildCount(); i++) actionsLayout.getChildAt(i).setVisibility(View.GONE);
			} else {
				for(int i = 0; i < actionsLayout.getChildCount(); i++) actionsLayout.getChildAt(i).setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View v) {
			// The tag holds the Notification.Action set in bindActions. Actions with remote inputs
			// open the text dialog; the others fire their PendingIntent directly and log if it was
			// cancelled.
			if (Build.VERSION.SDK_INT >= 19) {
				final Notification.Action action = (Notification.Action) v.getTag();
				if (Build.VERSION.SDK_INT >= 20 && action.getRemoteInputs() != null) showRemoteInputDialog(action);
				else {
					try {
						action.actionIntent.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@TargetApi(19)
		private void showRemoteInputDialog(final Notification.Action action) {
			AlertDialog.Builder builder = callback != null ? callback.createDialogBuilder() : new AlertDialog.Builder(actionsLayout.getContext());
			View dialogView = View.inflate(builder.getContext(), R.layout.counter_dialog_input_notification_action, null);
			final EditText editText = dialogView.findViewById(R.id.editText);
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (editText != null && hasFocus) {
						// The keyboard is requested in a posted runnable, and only while the field
						// is attached, since the dialog window may not be ready when focus
						// arrives.
						editText.post(new Runnable() {
							@Override
							public void run() {
								if (editText != null && editText.isAttachedToWindow()) {
									InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
								}
							}
						});
					}
				}
			});

			builder.setTitle(action.title).setView(dialogView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@TargetApi(20)
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CharSequence text = editText.getText();
					// Empty text sends nothing.
					if (!TextUtils.isEmpty(text)) {
						Bundle results = new Bundle();
						RemoteInput[] inputs = action.getRemoteInputs();
						// The same text is stored under every input's result key, attached to a
						// fill-in intent with RemoteInput.addResultsToIntent, and sent through the
						// action's PendingIntent.
						for(RemoteInput input : inputs) results.putString(input.getResultKey(), text.toString());

						Intent response = new Intent();
						RemoteInput.addResultsToIntent(inputs, response, results);

						try {
							action.actionIntent.send(editText.getContext(), 0, response);
						} catch (PendingIntent.CanceledException e) {
							e.printStackTrace();
						}
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);

			builder.show();
			// Requesting focus after show triggers the focus listener above, which raises the
			// keyboard.
			editText.requestFocus();
		}
	}

	/**
	 * Builds a full-window root that closes on the back key or on taps that reach it, with the
	 * panel pinned bottom-center at a fixed width. It then sets up the list and adapter, adds the
	 * root to the activity's window manager, and registers both receivers.
	 */
	public void show4(CharSequence title, Drawable appIcon, CharSequence appName) {
		// The theme must be chosen first, since every view below is inflated with themedContext.
		updateThemeContext();

		panelView = new RelativeLayout(themedContext) {
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					dismiss();
					return true;
				}
				return super.dispatchKeyEvent(event);
			}
		};
		panelView.requestFocus();
		panelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		ViewGroup panelContainer = (ViewGroup) View.inflate(themedContext, R.layout.counter_panel, null);
		panelContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				activity.getResources().getDimensionPixelSize(R.dimen.counter_panel_width),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		panelView.addView(panelContainer, params);
		panelView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});

		if (callback != null) {
			View customView = callback.createCustomView(themedContext, this);
			if (customView != null) {
				FrameLayout container = panelView.findViewById(R.id.panel_container);
				container.addView(customView);
			}
		}

		// Change padding for navigation bar.
		Rect rect = new Rect();
		DisplayUtils.getInsets(activity, rect);
		panelView.setPadding(rect.left, rect.top, rect.right, rect.bottom);

		TextView titleTextView = panelView.findViewById(IdRes.panelTitle);
		titleTextView.setText(title);
		// Cancels every clearable notification in the list through BadgeCounter2; the list itself
		// is not changed here.
		panelView.findViewById(R.id.clear_butt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for(StatusBarNotification notification : notifications) {
					if (notification != null && notification.isClearable())
						BadgeCounter2.cancelNotification(notification);
				}
			}
		});
		final AnimateListView listView = panelView.findViewById(R.id.list_view);

		// When DisplayUtils.getInverseLuminance of the title color is below 0.5, the panel
		// background gets a color filter and the list gets one-pixel dividers.
		if (DisplayUtils.getInverseLuminance(titleTextView.getTextColors().getDefaultColor()) < 0.5f) {
			ColorDrawable divider = new ColorDrawable(0x4DA0A0A0);
			panelView.getChildAt(0).getBackground().setColorFilter(0xE0000000, PorterDuff.Mode.SRC_ATOP);
			listView.setDivider(divider);
			listView.setDividerHeight(1);
		}

		listView.setOnSwipeListener(new AnimateListView.SwipeListener() {
			@Override
			public boolean canSwipePosition(int position) {
				// Row 0, the launch row, cannot be swiped away.
				return position > 0;
			}

			@Override
			public void onSwipe(AnimateListView listView, int position) {
				ArrayAdapter adapter = (ArrayAdapter) listView.getAdapter();
				StatusBarNotification sbn = (StatusBarNotification) adapter.getItem(position);

				ViewGroup.LayoutParams params = listView.getLayoutParams();
				// Pins the list to its current pixel height before the row is removed, so the list
				// keeps that height after the removal.
				params.height = listView.getHeight();
				((ViewGroup) listView.getParent()).updateViewLayout(listView, params);
				listView.prepareAnimation();

				// Removes by object from the shared list, refreshes the adapter, then cancels the
				// notification.
				notifications.remove(sbn);
				adapter.notifyDataSetChanged();

				BadgeCounter2.cancelNotification(sbn);
			}
		});
		listView.setSwipeColor(0xfff44336);
		// Gives AnimateListView a stable identity per item. The placeholder maps to the same
		// "__launch_app" string used as its cache key.
		listView.setItemIdMapper(new Converter() {
			@Override
			public Object convert(Object item) {
				if (item == null) return "__launch_app";
				return getNotificationKey((StatusBarNotification) item);
			}
		});
		listView.setVerticalFadingEdgeEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 launches the app through LauncherCompat and shows the error message as a
				// toast on failure.
				if (position == 0) {
					Intent intent = LauncherCompat.getInstance().createLaunchIntent(componentInfo.getComponentName(), componentInfo.getUser());
					try {
						activity.startActivity(intent);
					} catch (Exception x) {
						Toast.makeText(activity, x.getMessage(), Toast.LENGTH_LONG).show();
					}
				} else {
					// Reads the shared list directly; positions match because the adapter wraps
					// this same list.
					StatusBarNotification sbn = notifications.get(position);
					if (BadgeCounter2.isMatchingNotification(sbn)) {
						if (callback != null) callback.onNotificationClick(sbn, true);
					} else {
						if (callback != null) callback.onNotificationClick(sbn, false);
					}
				}

				// The panel closes after any row click.
				dismiss();
			}
		});

		ArrayAdapter adapter;
		listView.setAdapter(adapter = new ArrayAdapter<StatusBarNotification>(themedContext, 0, notifications) {
			@Override
			public long getItemId(int position) {
				// Row 0 has a fixed id; other rows use the hash of their notification key.
				if (position == 0) return 1013018485;
				StatusBarNotification sbn = getItem(position);
				return getNotificationKey(sbn).hashCode();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(themedContext, R.layout.counter_item, null);
					NotificationHolder holder = new NotificationHolder();
					holder.container = convertView.findViewById(R.id.container);
					holder.actionsLayout = convertView.findViewById(R.id.actions_layout);
					convertView.setTag(holder);
				}

				NotificationHolder holder = (NotificationHolder) convertView.getTag();
				View view;

				if (position == 0) {
					// A cached view is reused unless it is attached to a parent and is not this
					// row's current child. In that case a fresh view is inflated and replaces the
					// cache entry.
					if ((view = viewCache.get("__launch_app")) == null || view.getParent() != null && view != holder.getChildView()) {
						view = View.inflate(themedContext, LayoutRes.listItem, null);
						view.findViewById(IdRes.subtitle).setVisibility(View.GONE);
						ImageView icon = view.findViewById(IdRes.icon);
						icon.setBackgroundResource(R.drawable.shape_circle);
						// Doubles the icon's left padding and applies it on all four sides.
						int padding = icon.getPaddingLeft() * 2;
						icon.setPadding(padding, padding, padding, padding);
						icon.setImageDrawable(appIcon);
						((TextView) view.findViewById(IdRes.title)).setText(appName);
						viewCache.put("__launch_app", view);
					}

					holder.setChild(view);
					holder.bindActions(null);
				} else {
					StatusBarNotification sbn = getItem(position);
					Notification notification = sbn.getNotification();
					String cacheKey = getNotificationKey(sbn);
					view = viewCache.get(cacheKey);

					if (view == null || view.getParent() != null && view != holder.getChildView()) {
						if ((view = inflateNotificationView(sbn)) != null)
							viewCache.put(cacheKey, view);
					}

					if (view != null) {
						holder.setChild(view);
						// Heads-up views were chosen only for notifications without actions, so
						// their rows show no buttons; other views get their actions bound.
						if (!(boolean) view.getTag()) {
							holder.bindActions(notification);
							return convertView;
						}
					} else {
						holder.setChild(null);
					}

					holder.bindActions(null);
				}
				return convertView;
			}
		});

		// The overlay fills the screen and lays out inside the whole screen area.
		WindowManager.LayoutParams params2 = new WindowManager.LayoutParams();
		params2.width = WindowManager.LayoutParams.MATCH_PARENT;
		params2.height = WindowManager.LayoutParams.MATCH_PARENT;
		params2.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Each copied flag is set only if the activity's window has it, so the overlay lays out
		// like the activity.
		params2.flags |= lp.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;

		if (Build.VERSION.SDK_INT >= 19) {
			if (Build.VERSION.SDK_INT >= 21) {
				params2.flags |= lp.flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
				params2.flags |= lp.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			}

			if (Build.VERSION.SDK_INT >= 28)
				params2.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

			params2.flags |= lp.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			params2.flags |= lp.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;

			if (Build.VERSION.SDK_INT >= 30) {
				params2.systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			}
		} else {
			// Below API 19, system UI visibility bits are copied from the activity, masked by
			// DisplayUtils.getTransparentBackgroundFlag, and only when that mask is nonzero.
			int flags = DisplayUtils.getTransparentBackgroundFlag();
			if (flags != 0) params2.systemUiVisibility |= lp.systemUiVisibility & flags;
		}


		params2.format = PixelFormat.TRANSLUCENT;
		params2.windowAnimations = 0;

		WindowManager wm = activity != null ? activity.getWindowManager() : (WindowManager) panelView.getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.addView(panelView, params2);
		// Added invisible so the enter animation starts only after layout.
		panelView.setVisibility(View.INVISIBLE);
		panelView.post(new Runnable() {
			@Override
			public void run() {
				if (panelView == null) return;
				View panel = panelView.getChildAt(0);
				// Reposts itself until the panel has a nonzero width, and stops if dismiss has
				// cleared panelView in the meantime.
				if (panel.getWidth() > 0) {
					panelView.setVisibility(View.VISIBLE);
					Animation enterAnim = AnimationUtils.loadAnimation(panelView.getContext(), AnimRes.enterAnim);
					panel.startAnimation(enterAnim);
				} else {
					panelView.post(this);
				}
			}
		});
		// Registered last; dismiss unregisters both receivers.
		activity.registerReceiver(clearReceiver, new IntentFilter("com.ss.launcher.counter.ACTION_ON_UPDATE_COUNTS"));
		activity.registerReceiver(dismissReceiver, new IntentFilter("com.ss.launcher.counter.NotificationsPanel.ACTION_DISMISS"));
	}

	/**
	 * Refreshes the list only while no panel is shown; while one is open, clearReceiver handles
	 * updates.
	 */
	public void reload() {
		if (panelView == null) {
			notifications.clear();
			loadNotifications();
		}
	}
}
