/*
 * A search bar that slides in from the top, takes focus, and reports each query change to a
 * search-panel callback, in upper case or as null when empty. The back button, the IME done action
 * and a touch reaching the bar itself all hide the keyboard and signal that the search finished;
 * only the back button also clears the query. On detach it hides the keyboard and then runs the
 * optional close callback.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressLint({"ViewConstructor"})
public class SearchBarView extends RelativeLayout {
    // It is dereferenced without checks, so it must be non-null.
    private SearchInitialsPanel.SearchPanelCallback listener;
    private Runnable onCloseCallback;
    private EditText searchField;

    public SearchBarView(Context context, SearchInitialsPanel.SearchPanelCallback searchPanelCallback) {
        super(context);
        this.listener = searchPanelCallback;
        View inflate = View.inflate(getContext(), R.layout.layout_edit_search, null);
        // This shifts the content down by the status bar height when there is a navigation bar.
        // The context must be an Activity, or these casts throw ClassCastException.
        if (CommonUtils.hasNavigationBar((Activity) getContext())) {
            inflate.setPadding(inflate.getPaddingLeft(), inflate.getPaddingTop() + CommonUtils.getStatusBarHeight((Activity) getContext()), inflate.getPaddingRight(), inflate.getPaddingBottom());
        }
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        addView(inflate, -1, -2);
        inflate.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_top_no_fade));
        ImageView imageView = (ImageView) inflate.findViewById(R.id.btnBack);
        // In dark theme, -1 (white) tints the back icon, and SRC_ATOP tints the bar background
        // with the dark background color.
        if (AppSettings.isDarkTheme(getContext())) {
            imageView.setColorFilter(-1);
            inflate.findViewById(R.id.layoutSearchBar).getBackground().setColorFilter(getResources().getColor(R.color.l_kit_background_dark), PorterDuff.Mode.SRC_ATOP);
        }
        imageView.setOnClickListener(new ViewClickDelegate(this));
        this.searchField = (EditText) inflate.findViewById(R.id.editSearch);
        // 6 is IME_ACTION_DONE, the only action handleEditorAction responds to.
        this.searchField.setImeOptions(6);
        this.searchField.setOnEditorActionListener(new EditorActionForwarder(this));
        this.searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String obj = editable.toString();
                // An empty field reports null rather than an empty string, the same value
                // closeSearch sends.
                if (TextUtils.isEmpty(obj)) {
                    SearchBarView.this.listener.onQueryChanged(null);
                    return;
                }
                // Upper-casing uses the locale from AppSettings2, not the default, e.g. "ab" is
                // passed on as "AB".
                SearchBarView.this.listener.onQueryChanged(obj.toUpperCase(AppSettings2.getInstance(SearchBarView.this.getContext()).getLocale()));
            }
        });
        // This listener shows the keyboard on focus gain, and it is registered before the
        // requestFocus call below.
        this.searchField.setOnFocusChangeListener(new FocusChangeForwarder2(this));
        this.searchField.requestFocus();
    }

    private void showKeyboard() {
        // Flag 1 is SHOW_IMPLICIT.
        if (this.searchField != null) {
            ((InputMethodManager) getContext().getSystemService("input_method")).showSoftInput(this.searchField, 1);
        }
    }

    // The finish notice is sent before the null query.
    private void closeSearch(View view) {
        ((InputMethodManager) getContext().getSystemService("input_method")).hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
        this.listener.onSearchFinished();
        this.listener.onQueryChanged(null);
    }

    private boolean handleEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Other actions return false, so default editor handling runs. Unlike the back button,
        // this path keeps the current query.
        if (i != 6) {
            return false;
        }
        ((InputMethodManager) getContext().getSystemService("input_method")).hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
        this.listener.onSearchFinished();
        return true;
    }

    private void handleFocusChange(View view, boolean z) {
        EditText editText = this.searchField;
        if (editText != null && z) {
            // Posting defers the keyboard request until the current focus change has finished
            // processing.
            editText.post(new SearchFocusRunnable(this));
        }
    }

    // These public wrappers only forward to the private handlers.
    public void onBackClick(View view) {
        closeSearch(view);
    }

    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        return handleEditorAction(textView, i, keyEvent);
    }

    public void requestKeyboard() {
        showKeyboard();
    }

    public void onSearchFocusChange(View view, boolean z) {
        handleFocusChange(view, z);
    }

    public void setOnClose(Runnable runnable) {
        this.onCloseCallback = runnable;
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Action 0 is ACTION_DOWN, which reaches here only if no child consumed it. It ends the
        // search without clearing the query.
        if (motionEvent.getAction() == 0) {
            ((InputMethodManager) getContext().getSystemService("input_method")).hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
            this.listener.onSearchFinished();
        }
        return super.onTouchEvent(motionEvent);
    }

    @Override
    protected void onDetachedFromWindow() {
        EditText editText = this.searchField;
        if (editText != null) {
            ((InputMethodManager) getContext().getSystemService("input_method")).hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        super.onDetachedFromWindow();
        // The close callback runs after super.onDetachedFromWindow, so it sees the view already
        // detached.
        Runnable runnable = this.onCloseCallback;
        if (runnable != null) {
            runnable.run();
        }
    }
}
