/*
 * Builds the dialog from the dialog_notify layout and keeps its title, input and yes-button views,
 * which the setters below write into. The taps are wired once in the constructor but read the
 * listener fields at tap time, so listeners set after construction, before or after show, are the
 * ones called. A tap with no listener set does nothing.
 */
package com.galnevia.sevencolor.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galnevia.sevencolor.R;

/**
 * Dialog with a title, an optional input field and yes / cancel buttons. The buttons only call
 * their listeners; closing the dialog is up to them.
 */
public class NotifyDialog extends Dialog {
    private TextView titleView;
    private EditText inputView;
    private Button yesButton;
    /**
     * Set through the two setters and read inside the click handlers; a null value makes that
     * button's tap do nothing.
     */
    private onYesOnclickListener yesOnclickListener;
    private onCancelOnclickListener cancelOnclickListener;

    /**
     * showInput shows the input field and showCancel the cancel button.
     */
    public NotifyDialog(Context context, boolean showInput, boolean showCancel) {
        super(context);
        // Must run before setContentView, because Android refuses a window feature requested after
        // content is added. Dropping the window's own title bar leaves titleView as the only
        // title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_notify);
        titleView = findViewById(R.id.notify_title);
        inputView = findViewById(R.id.notify_input);
        // GONE rather than INVISIBLE, so a hidden field also takes no room in the layout.
        inputView.setVisibility(showInput ? View.VISIBLE : View.GONE);
        yesButton = findViewById(R.id.notify_yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        Button cancelButton = findViewById(R.id.notify_cancel);
        // GONE, so the hidden button leaves no gap beside the yes button.
        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelOnclickListener != null) {
                    cancelOnclickListener.onCancelClick();
                }
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // Overridden so that the dialog's standard setTitle writes into the layout's title view,
        // since the window title bar was removed in the constructor.
        titleView.setText(title);
    }

    public void setInput(String text) {
        inputView.setText(text);
    }

    public String getInput() {
        // Gives an empty string when nothing was typed. A hidden field still returns whatever
        // setInput put there.
        return inputView.getText().toString();
    }

    public void setYesOnclickListener(String text, onYesOnclickListener listener) {
        // Only the yes button's label is set in code; the cancel button keeps the label from the
        // layout.
        yesButton.setText(text);
        yesOnclickListener = listener;
    }

    public void setCancelOnclickListener(onCancelOnclickListener listener) {
        cancelOnclickListener = listener;
    }

    public interface onYesOnclickListener {
        void onYesClick();
    }

    public interface onCancelOnclickListener {
        void onCancelClick();
    }
}
