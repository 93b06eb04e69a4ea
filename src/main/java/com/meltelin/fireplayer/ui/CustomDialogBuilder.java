/*
 * Extends AlertDialog.Builder so the title, message and view setters return this type for
 * chaining. setCustomView inflates a layout and keeps it in mFooterView. The two listener setters
 * look up their buttons inside that view, so setCustomView must be called before them; otherwise
 * mFooterView is null and they throw.
 */
package com.meltelin.fireplayer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.meltelin.fireplayer.R;

/**
 * An AlertDialog.Builder whose setters chain as CustomDialogBuilder. setCustomView puts a footer
 * layout with the buttons dialog_positive_button and dialog_negative_button under the message;
 * their click listeners are set with setPositiveOnClickListener / setNegativeOnClickListener and
 * do not dismiss the dialog by themselves (the listener does). setCustomBodyView shows any
 * view instead.
 */
public class CustomDialogBuilder extends AlertDialog.Builder {

    private View mFooterView;

    public CustomDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public CustomDialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public CustomDialogBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    /** Inflates layoutResId (a footer holding the two buttons) as the dialog's view. */
    public CustomDialogBuilder setCustomView(int layoutResId, Context context) {
        // Inflated with no parent, so the layout params on the XML root are dropped and the dialog
        // lays the view out itself.
        mFooterView = LayoutInflater.from(context).inflate(layoutResId, null);
        setView(mFooterView);
        return this;
    }

    /**
     * Leaves mFooterView as it was, so the listener setters still reach a footer set earlier even
     * though the dialog no longer shows it.
     */
    public CustomDialogBuilder setCustomBodyView(View view) {
        setView(view);
        return this;
    }

    /** The button keeps its label from the layout; text is not used. */
    public CustomDialogBuilder setPositiveOnClickListener(CharSequence text, View.OnClickListener listener) {
        // findViewById gives null when the layout has no view with this id, and this line then
        // throws.
        mFooterView.findViewById(R.id.dialog_positive_button).setOnClickListener(listener);
        return this;
    }

    /** The button keeps its label from the layout; text is not used. */
    public CustomDialogBuilder setNegativeOnClickListener(CharSequence text, View.OnClickListener listener) {
        mFooterView.findViewById(R.id.dialog_negative_button).setOnClickListener(listener);
        return this;
    }
}
