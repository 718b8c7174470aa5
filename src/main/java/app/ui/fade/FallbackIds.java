package app.ui.fade;

/**
 * Drawable used by ViewFader.init when it is given icon id 0.
 */
public final class FallbackIds {
    // drawable resource used when no icon id is given
    public final static int resourceId = 2131165557;
}
