package com.meltelin.fireplayer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.meltelin.fireplayer.R;

/**
 * An AlertDialog.Builder whose setters chain as CustomDialogBuilder. setCustomView puts a footer
 * layout with the buttons dialog_positive_button and dialog_negative_button under the message;
 * their click listeners are set with setPositiveOnClickListener / setNegativeOnClickListener and
 * do not dismiss the dialog by themselves (the listener does). setsetCustomBodyView shows any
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
        mFooterView = LayoutInflater.from(context).inflate(layoutResId, null);
        setView(mFooterView);
        return this;
    }

    public CustomDialogBuilder setsetCustomBodyView(View view) {
        setView(view);
        return this;
    }

    /** A null text keeps the button's label from the layout. */
    public CustomDialogBuilder setPositiveOnClickListener(CharSequence text, View.OnClickListener listener) {
        setFooterButton(R.id.dialog_positive_button, text, listener);
        return this;
    }

    /** A null text keeps the button's label from the layout. */
    public CustomDialogBuilder setNegativeOnClickListener(CharSequence text, View.OnClickListener listener) {
        setFooterButton(R.id.dialog_negative_button, text, listener);
        return this;
    }

    private void setFooterButton(int id, CharSequence text, View.OnClickListener listener) {
        if (mFooterView == null) {
            return;
        }
        Button button = (Button) mFooterView.findViewById(id);
        if (button != null) {
            if (text != null) {
                button.setText(text);
            }
            button.setOnClickListener(listener);
        }
    }
}
