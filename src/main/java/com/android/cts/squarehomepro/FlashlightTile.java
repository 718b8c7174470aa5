/*
 * Home-screen tile that switches the device flashlight on or off from onSettingsApplied and shows
 * an on or off icon, with custom icons and a label kept in the tile's JSON. On API 23 and later
 * the torch is driven through CameraManager by the id of a back-facing camera with a flash, and a
 * TorchCallback registered while attached keeps that id in step with torch changes it reports. On
 * older versions the tile holds an open legacy Camera in torch mode. Whether the torch is on is
 * read only from those two fields, so both turn-off paths must clear them. While the app is not
 * unlocked, a lock badge covers the tile and the toggle opens a purchase dialog instead.
 */
package com.android.cts.squarehomepro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ss.view.MenuLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FlashlightTile extends BaseTile implements SquareTileView.TileData {
	private SquareTileView squareView;
	private String label;
	/**
	 * Lock badge that refreshLockState shows while AppSettings2 reports the app as not unlocked.
	 */
	private View lockedView;

	/**
	 * Names of custom icons for the off and on states, saved as "i0" and "i1"; getIcon uses the
	 * built-in drawable when BitmapLoader returns null for them.
	 */
	private String offIconName;
	private String onIconName;
	
	/**
	 * Legacy torch handle for API levels below 23: non-null while this tile has the camera open in
	 * torch mode.
	 */
	@SuppressWarnings("deprecation")
	private Camera camera;

	/**
	 * Held as Object and cast to CameraManager.TorchCallback only inside API 23+ branches; it is
	 * created once and reused on every attach.
	 */
	private Object torchCallback;
	/**
	 * Id of the back-facing flash camera whose torch is on, on API 23+; null means off.
	 */
	private String torchCameraId;

	public FlashlightTile(Context context) {
		super(context);

		squareView = new SquareTileView(context);
		addView(squareView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		squareView.bind(this, this);

		View view = View.inflate(context, R.layout.layout_tile_locked, null);
		addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lockedView = view.findViewById(R.id.imageLocked);
	}

	private void applyLabel(String name) {
		// Empty strings are stored as null, so getLabel falls back to the default flashlight text
		// and putExtraJson leaves the "l" key out.
		this.label = TextUtils.isEmpty(name) ? null : name;
		refreshLockState();
		refresh();
	}

	/**
	 * Switches the torch off by the same path turnOnTorch used. Each branch clears its state field
	 * in finally, so the tile reads as off even when the call throws and only a failure toast is
	 * shown.
	 */
	private void turnOffTorch() {
		if (Build.VERSION.SDK_INT >= 23) {
			CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
			try {
				if (torchCameraId != null) {
					manager.setTorchMode(torchCameraId, false);
				} else {
					Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
			} finally {
				torchCameraId = null;
			}
		} else {
			try {
				if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					// Flash mode is reset and the preview stopped before the camera is released;
					// the catch also releases it, so the camera is not kept open after a failure.
					Parameters parameters = camera.getParameters();
					parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
					camera.setParameters(parameters);
					camera.stopPreview();
					camera.release();
				} else {
					Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				camera.release();
				Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
			} finally {
				camera = null;
			}
		}
	}

	/**
	 * Picks the first camera in getCameraIdList that has a flash and faces back, records its id
	 * and turns its torch on. Without CAMERA permission it only requests it and returns, leaving
	 * the torch off.
	 */
	private void turnOnTorch() {
		if (Build.VERSION.SDK_INT >= 23) {
			MainActivity activity = (MainActivity) getContext();
			if (!activity.hasPermissions(new String[] {Manifest.permission.CAMERA})) {
				activity.requestPermission(Manifest.permission.CAMERA);
				return;
			}
			CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
			try {
				for (String id : manager.getCameraIdList()) {
					CameraCharacteristics characteristic = manager.getCameraCharacteristics(id);
					if (characteristic.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) &&
							characteristic.get(CameraCharacteristics.LENS_FACING) ==
							CameraCharacteristics.LENS_FACING_BACK)
					{
						torchCameraId = id;
						manager.setTorchMode(torchCameraId, true);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				torchCameraId = null;
			}
			// Reached only when no camera matched or an exception cleared the id.
			Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
		} else {
			try {
				if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					// Torch mode is set on the opened camera before startPreview; turnOffTorch
					// undoes these steps in reverse order.
					camera = Camera.open();
					Parameters parameters = camera.getParameters();
					parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
					camera.setParameters(parameters);
					camera.startPreview();
				} else {
					Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// camera is still null here when Camera.open itself threw, hence the check before
				// release.
				if (camera != null) {
					camera.release();
				}
				camera = null;
				Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shows the lock badge when not unlocked; otherwise hides it and calls squareView.onAttach.
	 * Torch state changes also end in this call, so it is the tile's refresh step after a toggle.
	 */
	private void refreshLockState() {
		if (!AppSettings2.isUnlocked(getContext())) {
			lockedView.setVisibility(View.VISIBLE);
		} else {
			lockedView.setVisibility(View.INVISIBLE);
			squareView.onAttach();
		}
	}

	/**
	 * Ignores data and returns the built-in on icon.
	 */
	static Drawable loadTileIcon(Context context, JSONObject data) {
		return androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_flashlight_on);
	}

	/**
	 * Torch state comes only from the field of the path for the running API level.
	 */
	private boolean isTorchOn() {
		if (Build.VERSION.SDK_INT >= 23) {
			return torchCameraId != null;
		} else {
			return camera != null;
		}
	}

	private void applyOffIcon(String name) {
		this.offIconName = name;
		refreshLockState();
		refresh();
	}

	private void applyOnIcon(String name) {
		this.onIconName = name;
		refreshLockState();
		refresh();
	}

	@Override
	public boolean isBadgeShown() {
		return false;
	}

	@Override
	public boolean isNotiDisabled() {
		return false;
	}

	@Override
	protected void onMenuLayoutCreated(MenuLayout menu) {
		super.onMenuLayoutCreated(menu);
		menu.findViewById(R.id.btnInfo).setVisibility(View.GONE);
	}

	@Override
	protected void addOptions(List<MenuEntry> options) {
		// Icon order must match the entries of menu_tile_flashlight_options_entries, and each icon
		// resource is also the action key that onMenuEntrySelected switches on.
		Integer[] icons = new Integer[] {R.drawable.ic_color, R.drawable.ic_flashlight_off, R.drawable.ic_flashlight_on, R.drawable.ic_text};
		String[] texts = getResources().getStringArray(R.array.menu_tile_flashlight_options_entries);
		addMenuEntries(options, icons, texts);
	}

	@Override
	protected void putExtraJson(JSONObject data) throws JSONException {
		// Null fields are left out; loadSubclassJson maps a missing key back to null, so unset
		// values stay unset after a save and load.
		if (offIconName != null) data.put("i0", offIconName);
		if (onIconName != null) data.put("i1", onIconName);
		if (label != null) data.put("l", label);
	}

	@Override
	public void initPadding() {}

	@Override
	protected boolean hasNoIconShadow() {
		return squareView.isVisibleNode();
	}

	@Override
	public boolean isHomeEnabled() {
		return false;
	}

	@Override
	protected boolean hasNoOutline() {
		return squareView.hasFocusableContent();
	}

	@Override
	public Drawable getBubbleIcon() {
		return null;
	}

	@Override
	public SquareTileView.ImageFactory getFullImageFactory() {
		return null;
	}

	@Override
	public Drawable getIcon() {
		Drawable icon;
		// The icon size setting is used for both width and height of a custom icon.
		int dpi = AppSettings2.getInstance(getContext()).getIconSize();
		if (isTorchOn()) {
			if ((icon = BitmapLoader.loadDrawable(getContext(), onIconName, dpi, dpi, false)) != null) {
				return icon;
			} else {
				icon = androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_flashlight_on);
			}
		} else {
			if ((icon = BitmapLoader.loadDrawable(getContext(), offIconName, dpi, dpi, false)) != null) {
				return icon;
			} else {
				icon = androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_flashlight_off);
			}
		}
		return icon;
	}

	@Override
	public CharSequence getLabel() {
		return TextUtils.isEmpty(label) ? getContext().getText(R.string.flashlight) : label;
	}

	@Override
	public int getNotiCount() {
		return 0;
	}

	@Override
	public Icon getNotiLargeIcon() {
		return null;
	}

	@Override
	public Icon getNotiSmallIcon() {
		return null;
	}

	@Override
	public CharSequence getNotiText() {
		return null;
	}

	@Override
	public int getPrimaryColor() {
		return Color.TRANSPARENT;
	}

	@Override
	public int getType() {
		return 13;
	}

	@Override
	protected boolean hasNoTileShadow() {
		return squareView.isEmpty();
	}

	@Override
	public void invalidate() {
		super.invalidate();
		squareView.invalidate();
	}

	@Override
	public boolean isNotiIconPreferred() {
		return false;
	}

	@Override
	protected boolean allowsHalfWidth() {
		return true;
	}

	@Override
	public boolean isTvIcon() {
		return false;
	}

	@Override
	protected void onAppearanceChanged() {
		squareView.onResume();
	}

	@Override
	public boolean isSquareLayout() {
		return false;
	}

	@Override
	protected boolean drawBadge(Canvas canvas) {
		return squareView.drawFrame(canvas, lastActivityTime);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Torch callbacks arrive on AppSettings2's handler; the callback is registered on every
		// attach and unregistered in onDetachedFromWindow.
		if (Build.VERSION.SDK_INT >= 23) {
			CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
			if (manager != null) {
				if (torchCallback == null) {
					torchCallback = new CameraManager.TorchCallback() {
						@Override
						public void onTorchModeChanged(String id, boolean enabled) {
							super.onTorchModeChanged(id, enabled);
							CameraManager manager =
									(CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
							try {
								CameraCharacteristics characteristic =
										manager.getCameraCharacteristics(id);
								// Only back-facing cameras with a flash count, the same test
								// turnOnTorch uses.
								if (characteristic.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) &&
										characteristic.get(CameraCharacteristics.LENS_FACING) ==
										CameraCharacteristics.LENS_FACING_BACK)
								{
									// Adopts the id when a torch comes on and none is tracked, and
									// clears it when a matching torch goes off while one is
									// tracked. Other cases return without refreshing; for example,
									// after turnOnTorch has set torchCameraId, the callback
									// reporting that same torch as enabled hits the return.
									if (enabled && torchCameraId == null) {
										torchCameraId = id;
									} else if (!enabled && torchCameraId != null) {
										torchCameraId = null;
									} else {
										return;
									}
									refreshLockState();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
				}
				manager.registerTorchCallback((CameraManager.TorchCallback) torchCallback, AppSettings2.getInstance(getContext()).getHandler());
			}
		}
		refreshLockState();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (Build.VERSION.SDK_INT >= 23 &&  torchCallback != null) {
			try {
				CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
				// Failures while unregistering are ignored.
				manager.unregisterTorchCallback((CameraManager.TorchCallback) torchCallback);
			} catch (Exception e) {}
		}
	}

	@Override
	protected void onFocusStateChanged(boolean focused) {
		squareView.setEnabledState(focused);
	}

	@Override
	protected void onSettingsApplied() {
		// Not unlocked: the purchase dialog is shown and the torch is left as it is. Otherwise the
		// torch is toggled by its current state and the tile refreshed.
		if (!AppSettings2.isUnlocked(getContext())) {
			CommonUtils.showPurchaseDialog((Activity) getContext());
		} else {
			if (isTorchOn()) {
				turnOffTorch();
			} else {
				turnOnTorch();
			}
			refreshLockState();
		}
	}

	@Override
	protected void onSlotSizeChanged() {
		super.onSlotSizeChanged();
		squareView.onHide();
	}

	@Override
	protected void loadSubclassJson(JSONObject data) throws JSONException {
		// A missing key yields null, the same as a value never set.
		offIconName = data.has("i0") ? data.getString("i0") : null;
		onIconName = data.has("i1") ? data.getString("i1") : null;
		label = data.has("l") ? data.getString("l") : null;
		onSlotSizeChanged();
	}

	@Override
	protected void setPressedVisual(boolean pressed) {
		showTileMenu(pressed);
	}

	public void setLabel(String name) {
		applyLabel(name);
	}

	public void setOffIcon(String name) {
		applyOffIcon(name);
	}
	
	public void setOnIcon(String name) {
		applyOnIcon(name);
	}
	
	@SuppressLint("NonConstantResourceId")
	@Override
	protected void onMenuEntrySelected(MenuEntry entry) {
		if (getContext() instanceof MainActivity) {
			MainActivity activity = (MainActivity) getContext();
			// Dispatch is keyed on the icon resource given to each entry in addOptions, and runs
			// only when the context is a MainActivity.
			switch (entry.iconRes) {
				case R.drawable.ic_color:
					registerTileOptions();
					break;
				case R.drawable.ic_flashlight_on:
					// The icon choice is handed to MainActivity.showIconMenu with a forwarder
					// bound to this tile; the off entry uses a different forwarder class.
					activity.showIconMenu(activity.getString(R.string.icon_on), new StringForwarder(this));
					break;
				case R.drawable.ic_flashlight_off:
					activity.showIconMenu(activity.getString(R.string.icon_off), new StringForwarderAlt(this));
					break;
				case R.drawable.ic_text:
					String title = activity.getString(R.string.flashlight);
					String message = activity.getString(R.string.label);
					String initial = label;
					// The text dialog starts from the current label, which is null when the
					// default text is in use.
					CommonUtils.showTextInputDialog(activity, null, message, initial, title, null, new StringCallbackAdapter3(this));
					break;
			}
		}
	}
}
