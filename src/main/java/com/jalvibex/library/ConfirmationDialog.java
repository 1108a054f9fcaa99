/*
 * Styled two-button dialog with a title and a description that dismisses itself on either button
 * and then reports the choice to an optional ConfirmationListener. The constructor picks a dark or
 * light theme, inflates the standard layout and only then binds the views, so every setter relies
 * on that layout providing title, description and positive button views; the negative button may
 * be absent.
 */
package com.jalvibex.library;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalvibex.library.util.StringUtils;

public class ConfirmationDialog extends Dialog {

    protected TextView negativeButton;
    protected TextView positiveButton;
    private TextView titleView;
    private TextView descriptionView;
    private ConfirmationListener listener;

    public ConfirmationDialog(Context context, boolean dark) {
        super(context, (dark) ? R.style.JalvibexConfirmationDialogDark : R.style.JalvibexConfirmationDialogLight);

        setContentView(R.layout.jalvibex_standard_dialog);

        bindViews();
    }

    public void setNegativeText(String text) {
        // Button labels are shown upper-cased using the dialog's context.
        negativeButton.setText(StringUtils.toUpperCase(getContext(), text));
    }

    public void setPositiveText(String text) {
        positiveButton.setText(StringUtils.toUpperCase(getContext(), text));
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void bindViews() {
        titleView = (TextView) findViewById(R.id.title);
        descriptionView = (TextView) findViewById(R.id.description);

        positiveButton = (TextView) findViewById(R.id.positiveButton);
        positiveButton.setOnClickListener(positiveClickListener);

        negativeButton = (TextView) findViewById(R.id.negativeButton);
        if (negativeButton != null) {
            negativeButton.setOnClickListener(negativeClickListener);
        }
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    public void setListener(ConfirmationListener listener) {
        this.listener = listener;
    }

    /**
     * Field initializers run before the constructor body, so both click listeners already exist
     * when bindViews attaches them.
     */
    private View.OnClickListener negativeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        }
    };

    private View.OnClickListener positiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            if (listener != null) {
                listener.onConfirm();
            }
        }
    };
}
