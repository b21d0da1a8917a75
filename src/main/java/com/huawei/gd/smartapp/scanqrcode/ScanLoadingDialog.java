/*
 * Shows a modal loading dialog for QR scanning whose content is built in code rather than from a
 * layout file: a white rounded card holding a spinner above a text label. The constructor builds
 * the dialog and its view once, and show and dismiss only toggle its visibility. Sizes come from
 * ScreenUtils.scaleDesignPx, so the card keeps its proportions across screen densities, while the
 * label uses sp units.
 */
package com.huawei.gd.smartapp.scanqrcode;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.g3.smartapp.R;
import com.huawei.gd.smartapp.util.ScreenUtils;

public class ScanLoadingDialog {
    private Dialog dialog;
    private LoadingView loadingView;

    public ScanLoadingDialog(Context context) {
        initDialog(context);
    }

    /**
     * The content view is created first so it can be set on the dialog. The window's dimAmount of
     * 0.7 darkens whatever is behind the card.
     */
    private void initDialog(Context context) {
        loadingView = new LoadingView(context);
        dialog = new Dialog(context, R.style.NormalDialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.dimAmount = .7f;
        window.setAttributes(layoutParams);
        dialog.setContentView(loadingView);
        // With both flags off, neither the back key nor a tap outside closes the dialog, so only
        // dismiss() can remove it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    public void show() {
        // The isShowing check keeps a second show() call from re-showing a dialog that is already
        // visible.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private class LoadingView extends FrameLayout {
        private ProgressBar progressBar;
        private TextView textView;

        public LoadingView(Context context) {
            super(context);
            buildLayout(context);
        }

        private void buildLayout(Context context) {
            // At a scale of 1 the card is 200 px square and the spinner is 200 - 80 = 120 px
            // square.
            int wrapLength = ScreenUtils.scaleDesignPx(200);
            int progressLength = wrapLength - ScreenUtils.scaleDesignPx(80);
            float r = ScreenUtils.scaleDesignPx(10);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.WHITE);
            // The array holds eight values, an x and y radius for each of the four corners, and
            // all of them equal r, so every corner is rounded evenly.
            gradientDrawable.setCornerRadii(new float[]{
                    r, r,
                    r, r,
                    r, r,
                    r, r
            });

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    wrapLength, wrapLength);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setBackgroundDrawable(gradientDrawable);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(linearLayout, params);

            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                    progressLength, progressLength);
            // A quarter of the spare height goes above the spinner; at a scale of 1 that is (200 -
            // 120) / 4 = 20 px.
            progressParams.topMargin = (wrapLength - progressLength) / 4;
            progressBar = new ProgressBar(context);
            linearLayout.addView(progressBar, progressParams);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.topMargin = ScreenUtils.scaleDesignPx(10);
            textView = new TextView(context);
            textView.setTextColor(0xFF333333);
            textView.setText(getResources().getString(R.string.scanning_text));
            // The text size is given in sp and not passed through scaleDesignPx, so it follows the
            // user's font scale rather than the design scale.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            linearLayout.addView(textView, textParams);
        }
    }
}
