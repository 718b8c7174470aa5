/*
 * AlertDialog builder that places the title, message and content in one custom layout instead of
 * the platform's own slots. The constructor installs that layout as the builder's view. The title,
 * message and view setters then write into the layout's title text, message text and content
 * frame.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TitledDialogBuilder extends AlertDialog.Builder {
    private Context context;
    private TextView titleView;
    private FrameLayout contentFrame;
    private TextView messageView;

    public TitledDialogBuilder(Context context) {
        super(context);
        this.context = context;

        // Clears the builder's own title, so only the layout's title text is shown.
        super.setTitle(null);

        View dialogView = View.inflate(context, R.layout.layout_alert_dialog, null);
        // super.setView is needed here because this class's setView adds into contentFrame, which
        // is still null at this point.
        super.setView(dialogView);
        titleView = (TextView) dialogView.findViewById(R.id.textTitle);
        contentFrame = (FrameLayout) dialogView.findViewById(R.id.frameContent);
        messageView = (TextView) dialogView.findViewById(R.id.textMessage);
    }

    @Override
    public AlertDialog.Builder setMessage(int messageId) {
        messageView.setText(messageId);
        return this;
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        messageView.setText(message);
        return this;
    }

    @Override
    public AlertDialog.Builder setTitle(int titleId) {
        // A zero id only hides the title. A later call with text sets the text but does not make
        // the view visible again.
        if (titleId == 0)
            titleView.setVisibility(View.GONE);
        else
            titleView.setText(titleId);
        return this;
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        if (title == null)
            titleView.setVisibility(View.GONE);
        else
            titleView.setText(title);
        return this;
    }

    @SuppressLint("NewApi")
    @Override
    public AlertDialog.Builder setView(int layoutResId) {
        return setView(View.inflate(context, layoutResId, null));
    }

    @Override
    public AlertDialog.Builder setView(View view) {
        // Views are appended, not replaced, so each setView call stacks another child that fills
        // the width and wraps its height.
        contentFrame.addView(view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

}
