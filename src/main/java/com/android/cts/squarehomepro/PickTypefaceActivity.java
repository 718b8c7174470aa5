/*
 * Shows typeface pages in a pager and holds the current style, read from the intent at start,
 * which the pages can query and change. setStyle refreshes the options menu and every list page
 * currently attached to the pager. The path list built here is empty, giving a single page with a
 * null path and a hidden header.
 */
package com.android.cts.squarehomepro;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class PickTypefaceActivity extends Activity {
    private ViewPager viewPager;
    private int style;

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
        invalidateOptionsMenu();

        // Only ListView children currently attached to the pager are notified, so they redraw with
        // the new style.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View child = viewPager.getChildAt(i);

            if (child instanceof ListView) {
                ArrayAdapter adapter = (ArrayAdapter) ((ListView) child).getAdapter();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CommonUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);

        // set content view
        setContentView(R.layout.activity_pick_typeface);

        // setup actionbar
        getActionBar().setDisplayShowHomeEnabled(false);

        // find views
        viewPager = findViewById(R.id.pager);
        View header = viewPager.findViewById(R.id.pagerHeader);

        // setup pager
        style = getIntent().getIntExtra("PickTypefaceActivity.extra.STYLE", 0);
        ArrayList<String> paths = new ArrayList<>();
        PickTypefacePagerAdapter adapter = new PickTypefacePagerAdapter(getFragmentManager(), paths);
        // With no paths, getCount is 0 + 1 = 1, so the header is hidden.
        if (adapter.getCount() <= 1) header.setVisibility(View.GONE);
        viewPager.setAdapter(adapter);
    }

    private static class PickTypefacePagerAdapter extends androidx.legacy.app.FragmentPagerAdapter {
        private List<String> paths;

        PickTypefacePagerAdapter(FragmentManager fm, List<String> paths) {
            super(fm);
            this.paths = paths;
        }

        @Override
        public int getCount() {
            return paths.size() + 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 gets null; page n uses paths[n - 1].
            return PickTypefaceFragment.newInstance(position == 0 ? null : paths.get(position - 1));
        }
    }
}
