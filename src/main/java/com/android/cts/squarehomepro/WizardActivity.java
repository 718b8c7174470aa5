/*
 * Runs a six-page setup wizard in a ViewPager: a welcome page, the tile background effect, the
 * tile size, notification and app drawer preference pages, and an advice page with a FAQ link. The
 * tile background and tile size pages write each choice to AppSettings as soon as it is made, so
 * leaving early keeps whatever was already chosen. onCreate builds the adapter together with the
 * drawables array. updateNavigation redraws the dot tabs and the two buttons, once at start and
 * again on every page change. Each page change also cross-fades the background to that page's
 * drawable. The right button advances and finishes the activity on the last page.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.cts.squarehomepro.preference.PersistentPaddingPreference;
import com.android.cts.squarehomepro.preference.TileSizeWizardPreference;
import com.ss.view.AnimateFrameLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WizardActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Switcher behind the pages; on each page change the new page's drawable is loaded into its
	 * next child, and then that child is shown.
	 */
	private AnimateFrameLayout animatedBg;
	private ViewPager pager;
	private LinearLayout tabLayout;
	private Button leftButton, rightButton;
	/**
	 * One drawable per page, indexed by page position. onPageSelected reads drawables[position],
	 * so the length must stay equal to the adapter count of 6.
	 */
	private Drawable[] drawables;
	
	/**
	 * Fills drawables as a side effect, so it must run before any page change fires. onCreate
	 * calls it while setting the adapter, before the change listener is attached.
	 */
	private PagerAdapter createPagerAdapter() {
		drawables = new Drawable[] {
			androidx.core.content.ContextCompat.getDrawable(WizardActivity.this, R.drawable.ic_wizard_pref),
			androidx.core.content.ContextCompat.getDrawable(WizardActivity.this, R.drawable.ic_color_pref),
			androidx.core.content.ContextCompat.getDrawable(WizardActivity.this, R.drawable.ic_tile_size_pref),
			androidx.core.content.ContextCompat.getDrawable(WizardActivity.this, R.drawable.ic_notification_pref),
			androidx.core.content.ContextCompat.getDrawable(WizardActivity.this, R.drawable.ic_apps_pref),
			androidx.core.content.ContextCompat.getDrawable(WizardActivity.this, R.drawable.ic_settings_pref),
		};
		return new androidx.legacy.app.FragmentPagerAdapter(getFragmentManager()) {
			
			@Override
			public int getCount() {
				// Fixed at 6 to match the six getItem cases and the six drawables. getItem returns
				// null past index 5, so raising this alone would give the pager a null fragment.
				return 6;
			}

			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0: return new WelcomeFragment();
				case 1: return new TileBackgroundFragment();
				case 2: return new TileSizeFragment();
				case 3: return new NotificationPrefsFragment();
				case 4: return new AppDrawerPrefsFragment();
				case 5: return new FaqFragment();
				default: return null;
				}
			}
		};
	}
	
	/**
	 * Makes the dot row hold exactly one dot per page, then highlights the current dot and updates
	 * the buttons. Extra dots are removed from the front and missing ones are appended. With a
	 * fixed count of 6, the add loop only does work on the first call, and later calls only
	 * restyle.
	 */
	private void updateNavigation() {
		
		int itemCount = pager.getAdapter().getCount();
		
		// remove tabs
		while (tabLayout.getChildCount() > itemCount)
			tabLayout.removeViewAt(0);
		
		// add tabs
		while (tabLayout.getChildCount() <
				pager.getAdapter().getCount()) {
			
			// Each dot is the circle shape tinted with the left button's default text color, drawn
			// in a 15dp square with 3dp padding on every side, so the circle spans 9dp.
			ImageView imageView = new ImageView(this);
			imageView.setColorFilter(leftButton.getTextColors().getDefaultColor());
			imageView.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.shape_circle));
			int padding = (int) CommonUtils.dpToPx(this, 3);
			imageView.setPadding(padding, padding, padding, padding);
			padding = (int) CommonUtils.dpToPx(this, 15);
			tabLayout.addView(imageView, padding, padding);
		}
		
		// update tabs
		int currentItem = pager.getCurrentItem();
		// The current page's dot is opaque and all others are at 30% alpha. getChildAt(i) finds a
		// child for every i below itemCount, because the loops above made the child count equal to
		// it.
		for (int i = 0; i < itemCount; i++)
			tabLayout.getChildAt(i).setAlpha(i == currentItem ? 1f : 0.3f);
		
		// update buttons
		CommonUtils.setVisibilityWithFade(this, leftButton, currentItem == 0 ? View.INVISIBLE : View.VISIBLE);
		// Page 0 shows start, the last page (index 5) shows done, and pages 1 to 4 show next. The
		// first test wins, so a one-page adapter would show start rather than done.
		rightButton.setText(currentItem == 0 ? R.string.start :
			(currentItem == pager.getAdapter().getCount() - 1 ? R.string.done : R.string.next));
	}
	
	@Override
	public void onBackPressed() {
		// Back leaves the activity only from the first page. From any later page it scrolls back
		// one page with animation, for example from page 3 to page 2.
		if (pager.getCurrentItem() == 0)
			super.onBackPressed();
		else
			pager.setCurrentItem(pager.getCurrentItem() - 1, true);
	}
	
	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View v) {
		// Left steps back one page; updateNavigation hides it on page 0. Right advances, or
		// finishes the activity when already on the last page.
		switch (v.getId()) {
		case R.id.btnLeft:
			pager.setCurrentItem(pager.getCurrentItem() - 1, true);
			break;
			
		case R.id.btnRight:
			if (pager.getCurrentItem() == pager.getAdapter().getCount() - 1)
				finish();
			else
				pager.setCurrentItem(pager.getCurrentItem() + 1, true);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme is applied before super.onCreate, so the window is created with the
		// no-action-bar theme.
		CommonUtils.applyAppThemeNoActionBar(this);
		
		// The flag is set as soon as the wizard opens, before any page is completed, so it stays
		// set even if the user backs out at once.
		AppSettings.setBoolean(this, "wizardShown", true);
		
		super.onCreate(savedInstanceState);
		
		// Applies the saved orientation setting, defaulting to unspecified. Only the Android 8.0
		// branch guards the call; an exception there is ignored and the orientation is left
		// unchanged.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(AppSettings.getInt(this, "orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		} else {
			try {
				setRequestedOrientation(AppSettings.getInt(this, "orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
			} catch (Exception e) {
				// setRequestedOrientation may throw on Android 8.0
			}
		}
		
		setContentView(R.layout.activity_wizard);
		
		animatedBg = (AnimateFrameLayout) findViewById(R.id.imageBg);
		pager = (ViewPager) findViewById(R.id.pager);
		tabLayout = (LinearLayout) findViewById(R.id.layoutTab);
		leftButton = (Button) findViewById(R.id.btnLeft);
		rightButton = (Button) findViewById(R.id.btnRight);
		
		// The adapter is created first because createPagerAdapter fills drawables, which the page
		// listener below reads.
		pager.setAdapter(createPagerAdapter());
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageSelected(int position) {
				// On each page change, the dots and buttons update first. Then the switcher's next
				// child receives drawables[position] and showNext switches to it.
				updateNavigation();
				((ImageView) animatedBg.getNextView()).setImageDrawable(drawables[position]);
				animatedBg.showNext(View.INVISIBLE);
			}
		});
		
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		// Initial call for page 0, because the listener fires only on later selections. This call
		// also creates all six dots.
		updateNavigation();
		
	}
	
	/*
	 * Pages
	 */
	
	public static class WelcomeFragment extends Fragment {
		
		@SuppressLint("InflateParams")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.wizard_welcome, null);
		}
	}
	
	/**
	 * Page with four tile previews and four radio buttons for the tile background effect. Tapping
	 * a preview checks its radio button, and checking a button saves the tileBgEffect and
	 * wallpaper settings at once.
	 */
	public static class TileBackgroundFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
		
		/**
		 * Makes this fragment the tile's click handler and resizes the tile to a square one third
		 * of the shorter screen side. The view must already have a parent and layout params.
		 */
		private void configureTile(View v) {
			
			// add click listener
			v.setOnClickListener(this);
			
			// scale tiles on different screen sizes
			DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
			// Example: a 1080 x 1920 screen gives 1080 / 3 = 360 px per side.
			int size = Math.min(dm.widthPixels, dm.heightPixels) / 3;
			
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.height = size;
			lp.width = size;
			
			ViewGroup parent = (ViewGroup) v.getParent();
			parent.updateViewLayout(v, lp);
		}
		
		@SuppressLint("NonConstantResourceId")
		private RadioButton findRadioButton(View v) {
			switch (v.getId()) {
			case R.id.imageView0:
				return (RadioButton) getView().findViewById(R.id.radioButton0);
			case R.id.imageView1:
				return (RadioButton) getView().findViewById(R.id.radioButton1);
			case R.id.imageView2:
				return (RadioButton) getView().findViewById(R.id.radioButton2);
			case R.id.imageView3:
				return (RadioButton) getView().findViewById(R.id.radioButton3);
			default:
				return null;
			}
		}

		@SuppressLint("NonConstantResourceId")
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Reacts only when a button becomes checked. A setChecked(false) below that changes a
			// button re-enters this method and stops here, so the updates do not recurse.
			if (isChecked == false) return;
			
			// The four buttons are kept mutually exclusive by hand: only the button whose id
			// matches the source stays checked. setChecked(true) on the source, which is already
			// checked, does not fire again.
			View view = getView();
			((RadioButton) view.findViewById(R.id.radioButton0)).setChecked(buttonView.getId() == R.id.radioButton0);
			((RadioButton) view.findViewById(R.id.radioButton1)).setChecked(buttonView.getId() == R.id.radioButton1);
			((RadioButton) view.findViewById(R.id.radioButton2)).setChecked(buttonView.getId() == R.id.radioButton2);
			((RadioButton) view.findViewById(R.id.radioButton3)).setChecked(buttonView.getId() == R.id.radioButton3);
			
			// Each button stores a tileBgEffect code and a wallpaper code. Button 0 stores 0, with
			// wallpaper 1 in tablet mode or 0 otherwise. Button 1 stores 1 with 2, button 2 stores
			// 2 with 1, and button 3 stores 4 with 2. Buttons 1 and 3 also open
			// SetWallpaperActivity when WallpaperHelper reports the wallpaper missing.
			switch (buttonView.getId()) {
			
			case R.id.radioButton0:
				AppSettings.setString(getActivity(), "tileBgEffect", "0");
				AppSettings.setString(getActivity(), "wallpaper", Integer.toString(
						AppSettings.getBoolean(getActivity(), "tabletMode", false) ? 1 : 0));
				break;
				
			case R.id.radioButton1:
				AppSettings.setString(getActivity(), "tileBgEffect", "1");
				AppSettings.setString(getActivity(), "wallpaper", Integer.toString(2));
				if (WallpaperHelper.isWallpaperMissing(getActivity())) {
					Intent intent = new Intent(getActivity(), SetWallpaperActivity.class);
					startActivity(intent);
				}
				break;
				
			case R.id.radioButton2:
				AppSettings.setString(getActivity(), "tileBgEffect", "2");
				AppSettings.setString(getActivity(), "wallpaper", Integer.toString(1));
				break;
				
			case R.id.radioButton3:
				// Code 4, not 3, belongs to the fourth button. onCreateView maps 4 back to
				// radioButton3, so both places must change together.
				AppSettings.setString(getActivity(), "tileBgEffect", "4");
				AppSettings.setString(getActivity(), "wallpaper", Integer.toString(2));
				if (WallpaperHelper.isWallpaperMissing(getActivity())) {
					Intent intent = new Intent(getActivity(), SetWallpaperActivity.class);
					startActivity(intent);
				}
				break;
			}
		}

		@Override
		public void onClick(View v) {
			RadioButton radioButton = findRadioButton(v);
			// Checks the button only if it is not already checked. The change then runs
			// onCheckedChanged, which saves the setting.
			if (radioButton != null && radioButton.isChecked() == false)
				radioButton.setChecked(true);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.wizard_tile_bg_effect, null);
			
			// set checked button
			switch (AppSettings.getTileBgEffect(getActivity())) {
			// Restores the saved effect before the check listeners are attached, so restoring
			// writes no settings and opens no activity. A stored code other than 0, 1, 2 or 4
			// leaves all four buttons unchecked.
			case "0": ((RadioButton) view.findViewById(R.id.radioButton0)).setChecked(true); break;
			case "1": ((RadioButton) view.findViewById(R.id.radioButton1)).setChecked(true); break;
			case "2": ((RadioButton) view.findViewById(R.id.radioButton2)).setChecked(true); break;
			case "4": ((RadioButton) view.findViewById(R.id.radioButton3)).setChecked(true); break;
			}
			
			// configure tiles
			configureTile(view.findViewById(R.id.imageView0));
			configureTile(view.findViewById(R.id.imageView1));
			configureTile(view.findViewById(R.id.imageView2));
			configureTile(view.findViewById(R.id.imageView3));
			
			// add check listeners
			((RadioButton) view.findViewById(R.id.radioButton0)).setOnCheckedChangeListener(this);
			((RadioButton) view.findViewById(R.id.radioButton1)).setOnCheckedChangeListener(this);
			((RadioButton) view.findViewById(R.id.radioButton2)).setOnCheckedChangeListener(this);
			((RadioButton) view.findViewById(R.id.radioButton3)).setOnCheckedChangeListener(this);
			
			return view;
		}
	}
	
	/**
	 * Page offering 3 or 4 tile columns. Choosing one computes a tile size from the screen size
	 * and saves it; in tablet mode it also saves portrait and landscape paddings.
	 */
	public static class TileSizeFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
		
		/**
		 * Computes the tile size in pixels and stores it in dp under tileSize. Tablet mode divides
		 * one screen side by the column count plus an extra 2 tiles (portrait) or 1.5 tiles
		 * (landscape). Phone mode divides the shorter side by the column count.
		 */
		private void applyTileSize(int numberOfColumns) {
			
			boolean tabletMode = AppSettings.getBoolean(getActivity(), "tabletMode", false);
			
			Point size = new Point();
			CommonUtils.getScreenSize(getActivity(), size);
			
			if (tabletMode) { // tablet mode
				
				// evaluate orientation: portrait or landscape
				int orientation = AppSettings.getInt(getActivity(), "orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				// When orientation is unspecified, a device that is portrait by nature counts as portrait.
				boolean portrait = (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) || (orientation ==
						ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && CommonUtils.isNaturallyPortrait(getActivity()));
						
				// tile size for the chosen number of columns
				float extra = portrait ? 2 : 1.5f;
				// Portrait uses the longer side and landscape the shorter. Example: a 1200 x 1920
				// screen with 4 columns gives 1920 / (4 + 2) = 320 px when counted as portrait,
				// and 1200 / (4 + 1.5) = 218 px when counted as landscape.
				int idealTileSize = (int) ((portrait ? Math.max(size.x, size.y) : Math.min(size.x, size.y)) / (numberOfColumns + extra));
				AppSettings.setFloat(getActivity(), "tileSize",
						CommonUtils.pxToDp(getActivity(), idealTileSize));
				
				// recompute paddings for the new tile size
				int menuBarHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.menu_bar_height);
				SharedPreferences.Editor editor = AppSettings.getPrefs(getActivity()).edit();				
				// Leftover of the longer side after whole tiles, raised by one tile when it is
				// under two menu bar heights. Example: 1920 % 320 = 0, which is under twice any
				// positive bar height, so it becomes 320, and the portrait padding is saved as
				// 160, 320, 160, 320.
				int rightSize = Math.max(size.x, size.y) % idealTileSize;
				if (rightSize < menuBarHeight * 2)
					rightSize += idealTileSize;
				PersistentPaddingPreference.savePadding(getActivity(), editor, "tabletModePaddingP",
						idealTileSize / 2, idealTileSize, idealTileSize / 2, rightSize);
				// The same leftover for the shorter side, raised by one tile only when it is under
				// one menu bar height and at least 4 whole tiles fit. Example: 1200 % 320 = 240
				// and 1200 / 320 = 3, so 240 is kept.
				rightSize = Math.min(size.x, size.y) % idealTileSize;
				if (rightSize < menuBarHeight && Math.min(size.x, size.y) / idealTileSize >= 4)
					rightSize += idealTileSize;
				PersistentPaddingPreference.savePadding(getActivity(), editor, "tabletModePaddingL",
						idealTileSize / 2, idealTileSize, idealTileSize / 2, rightSize);
				editor.apply();
				
			} else { // phone mode
				
				// tile size for the chosen number of columns
				int idealTileSize = Math.min(size.x, size.y) / numberOfColumns;
				// Example: a 1080 px shorter side gives 270 px with 4 columns and 360 px with 3
				// columns, before conversion to dp.
				AppSettings.setFloat(getActivity(), "tileSize",
						CommonUtils.pxToDp(getActivity(), idealTileSize));
			}
			
			// clear the old values
			SharedPreferences.Editor editor = AppSettings.getPrefs(getActivity()).edit();
			// Runs in both modes after the tile size is saved, using its own editor.
			editor.remove("oldTabletMode");
			editor.remove("oldOrientation");
			editor.apply();
		}
		
		@SuppressLint("NonConstantResourceId")
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			// Ids other than radioButton3 and radioButton4 are ignored. Each choice saves the
			// size, then fades in the matching preview table and fades out the other.
			switch (checkedId) {
			case R.id.radioButton3:
				applyTileSize(3);
				CommonUtils.setVisibilityWithFade(getActivity(), getView().findViewById(R.id.table3), View.VISIBLE);
				CommonUtils.setVisibilityWithFade(getActivity(), getView().findViewById(R.id.table4), View.INVISIBLE);
				break;
			case R.id.radioButton4:
				applyTileSize(4);
				CommonUtils.setVisibilityWithFade(getActivity(), getView().findViewById(R.id.table3), View.INVISIBLE);
				CommonUtils.setVisibilityWithFade(getActivity(), getView().findViewById(R.id.table4), View.VISIBLE);
				break;
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			boolean tabletMode = AppSettings.getBoolean(getActivity(), "tabletMode", false);
			// The layout depends on tablet mode. Both layouts must contain radioGroup, table3 and
			// table4, which this page looks up.
			View view = inflater.inflate(tabletMode ? R.layout.wizard_tile_size_t : R.layout.wizard_tile_size_p, null);
			RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
			
			// set checked button
			float scale = TileSizeWizardPreference.computeTileScale(getActivity());
			// The current scale picks the initial button by truncating it and allowing a 0.05
			// tolerance above the whole number. Example: 3.03 truncates to 3 and 0.03 < 0.05, so 3
			// columns is checked. A scale of 3.5 or 2.9 checks nothing and leaves both tables as
			// the layout defines them. The listener is attached afterwards, so this initial check
			// saves nothing.
			switch ((int)scale) {
			case 3:
				if (scale - 3 < 0.05f) {
					radioGroup.check(R.id.radioButton3);
					view.findViewById(R.id.table3).setVisibility(View.VISIBLE);
					view.findViewById(R.id.table4).setVisibility(View.INVISIBLE);
				}
				break;
			case 4:
				if (scale - 4 < 0.05f) {
					radioGroup.check(R.id.radioButton4);
					view.findViewById(R.id.table3).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.table4).setVisibility(View.VISIBLE);
				}
				break;
			}
			
			// add check listener
			radioGroup.setOnCheckedChangeListener(this);
			
			return view;
		}
	}
	
	/**
	 * Wizard page built from the wizard_noti_on_tile preference XML.
	 */
	public static class NotificationPrefsFragment extends PreferenceFragment {
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.wizard_noti_on_tile);
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			
			// Pads the list 24dp on the sides and bottom, with no top padding.
			int padding = (int) CommonUtils.dpToPx(getActivity(), 24);
			view.setPadding(padding, 0, padding, padding);
			
			try {
				// the list view may not be available
				view.findViewById(android.R.id.list).setVerticalFadingEdgeEnabled(true);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Same layout treatment as NotificationPrefsFragment, built from the wizard_appdrawer
	 * preference XML.
	 */
	public static class AppDrawerPrefsFragment extends PreferenceFragment {
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.wizard_appdrawer);
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			
			int padding = (int) CommonUtils.dpToPx(getActivity(), 24);
			view.setPadding(padding, 0, padding, padding);
			
			try {
				// the list view may not be available
				view.findViewById(android.R.id.list).setVerticalFadingEdgeEnabled(true);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Last page: advice text in which the word FAQ becomes a link, plus a line that spells out the
	 * menu path to the FAQ.
	 */
	public static class FaqFragment extends Fragment {
		
		// an empty result leaves only the scheme, which is the whole FAQ address
		static String transformUrl(Matcher matcher, String url) {
			return "";
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.wizard_advice, null);
			
			// link the FAQ text
			TextView textView = (TextView) view.findViewById(R.id.textFAQ);
			// Every literal occurrence of FAQ in textFAQ becomes a link. Its target is built from
			// the fixed base and the transform filter's output, and no match filter is applied.
			Linkify.addLinks(textView, Pattern.compile("FAQ"),
					"https://docs.example/p/faq.html", null,
					UrlTransformFilter.INSTANCE);
			
			// show the menu path to the FAQ
			textView = (TextView) view.findViewById(R.id.textFaqSteps);
			// Joins the open_menu and about labels and the literal FAQ with " > " separators,
			// showing the menu steps in order.
			textView.setText(String.format("%s > %s > FAQ", getActivity().getString(R.string.open_menu), getActivity().getString(R.string.about)));
			
			return view;
		}
	}
}
