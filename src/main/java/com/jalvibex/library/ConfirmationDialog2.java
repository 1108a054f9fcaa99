/*
 * Single-button confirmation dialog that hides the title and negative button and reports either
 * onConfirm or onCancel to a ConfirmationListener. The positive click sets confirmed before
 * dismissing. The dismiss listener reads and clears that flag to choose which callback to fire.
 */
package com.jalvibex.library;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.jalvibex.library.util.gui.ViewUtils;

public class ConfirmationDialog2 extends Dialog {
	private ConfirmationListener listener;
	private boolean confirmed;

	private TextView descriptionView;
	protected TextView positiveButton;

	public ConfirmationDialog2(Context context) {
        // The layout must be set before init, because init looks up its views. The click and
        // dismiss listener fields are already initialised here, since field initialisers run
        // before the constructor body.
        super(context, R.style.JalvibexConfirmationDialog);
        setContentView(R.layout.jalvibex_standard_dialog);
        init();
	}

    public void init() {
        descriptionView = (TextView) findViewById(R.id.description);

        positiveButton = (TextView) findViewById(R.id.positiveButton);
        positiveButton.setOnClickListener(clickListener);
        positiveButton.setText(R.string.jalvibex_info_dialog_positive_button);

        findViewById(R.id.negativeButton).setVisibility(View.GONE);

        findViewById(R.id.title).setVisibility(View.GONE);

        setOnDismissListener(dismissListener);

        View contentContainer = findViewById(R.id.contentContainer);
        // Gives 8 dp of left and right padding, converted to pixels for the current density, and
        // keeps the layout's top and bottom padding.
        int p = ViewUtils.dipsToPixels(getContext(), 8);

        contentContainer.setPadding(
                p,
                contentContainer.getPaddingTop(),
                p,
                contentContainer.getPaddingBottom());
    }

	public void setDescription(int resid) {
		descriptionView.setText(resid);
	}

	/**
	 * dismiss() also fires the dismiss listener, which skips onCancel after a positive click, so
	 * only onConfirm is reported.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			confirmed = true;
			dismiss();
			if (listener != null) {
				listener.onConfirm();
			}
		}
	};

	/**
	 * Any dismissal other than the positive button, including back or touch outside, reports
	 * onCancel.
	 */
	private final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			boolean wasConfirmed = confirmed;
			// Clearing the flag makes a later show start unconfirmed.
			confirmed = false;
			if (!wasConfirmed && listener != null) {
				listener.onCancel();
			}
		}
	};

	public void setListener(ConfirmationListener listener) {
		this.listener = listener;
	}
}
