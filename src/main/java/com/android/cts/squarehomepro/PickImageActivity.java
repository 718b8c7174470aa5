/*
 * Hosts a pager of image-grid pages inside a result-handling activity and ties bitmap loading to
 * its start, stop and destroy callbacks. The first page always shows user images with a null path,
 * and each later page uses one path. The path list built here is empty, so there is a single page
 * and the pager header is hidden.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import app.result.ResultActivity;

import java.util.ArrayList;
import java.util.List;

public class PickImageActivity extends ResultActivity {
    /**
     * Search field found in onCreate and exposed through getSearchField.
     */
    private EditText searchField;

    public EditText getSearchField() {
        return searchField;
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        CommonUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);

        // set content view
        setContentView(R.layout.activity_pick_resource);

        // find views
        ViewPager pager = findViewById(R.id.pager);
        View header = pager.findViewById(R.id.pagerHeader);
        searchField = findViewById(R.id.editSearch);

        // setup pager
        ArrayList<String> paths = new ArrayList<>();
        PickImagePagerAdapter adapter = new PickImagePagerAdapter(this, getFragmentManager(), paths);
        // With no paths, getCount is 0 + 1 = 1, so the header is hidden.
        if (adapter.getCount() <= 1) header.setVisibility(View.GONE);
        pager.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BitmapLoader.onActivityDestroy(this);
    }

    @Override
    protected boolean handleActivityResult(int requestCode, int resultCode, final Intent data) {
        // Reports every result as not handled here.
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        BitmapLoader.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BitmapLoader.onActivityStop(this);
    }

    private static class PickImagePagerAdapter extends androidx.legacy.app.FragmentPagerAdapter {
        private Context context;
        private List<String> paths;

        PickImagePagerAdapter(Context context, FragmentManager fm, List<String> paths) {
            super(fm);
            // Keeps the application context, so the adapter does not hold on to the activity.
            this.context = context.getApplicationContext();
            this.paths = paths;
        }

        @Override
        public int getCount() {
            return paths.size() + 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) return context.getString(R.string.user_images);
            else return context.getString(R.string.unknown);
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 passes null; page n uses paths[n - 1].
            return ImageGridFragment.newInstance(position == 0 ? null : paths.get(position - 1));
        }
    }
}
