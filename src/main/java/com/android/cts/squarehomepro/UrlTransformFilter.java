package com.android.cts.squarehomepro;

import android.text.util.Linkify;

import java.util.regex.Matcher;

/**
 * Has no fields, so the one shared INSTANCE serves every caller; each match is passed to
 * FaqFragment.transformUrl.
 */
public final class UrlTransformFilter implements Linkify.TransformFilter {
    public static final UrlTransformFilter INSTANCE = new UrlTransformFilter();

    private UrlTransformFilter() {
    }

    @Override
    public final String transformUrl(Matcher matcher, String str) {
        return WizardActivity.FaqFragment.transformUrl(matcher, str);
    }
}
