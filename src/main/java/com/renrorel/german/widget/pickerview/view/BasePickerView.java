/*
 * The base of the wheel pickers. The constructor turns a PickerConfig into a vertical layout, with
 * a header or custom view above a horizontal wheel row, and wraps it in a Dialog. Subclasses call
 * addWheel from their own constructors to fill the row, and implement returnData to report the
 * selection; the built-in confirm button calls returnData before dismissing. show, dismiss and the
 * cancel setters all act on that one dialog.
 */
package com.renrorel.german.widget.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrorel.german.widget.contrarywind.view.WheelView;
import com.renrorel.german.widget.pickerview.configure.PickerConfig;

/**
 * A picker shown in a dialog: the custom layout from the config on top (or a header with cancel and
 * confirm), the wheels below it.
 */
public abstract class BasePickerView {

    protected final PickerConfig config;
    protected final Context context;
    protected final LinearLayout contentView;
    protected final LinearLayout wheelsLayout;
    private final Dialog dialog;

    protected BasePickerView(PickerConfig config) {
        this.config = config;
        this.context = config.context;
        contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setBackgroundColor(config.bgColor);
        // A non-zero layoutRes replaces the built-in header, so any confirm or cancel buttons must
        // be wired by the customListener.
        if (config.layoutRes != 0) {
            View custom = LayoutInflater.from(context).inflate(config.layoutRes, contentView, false);
            contentView.addView(custom);
            if (config.customListener != null) {
                // This call runs inside the base constructor, before the wheel row exists and
                // before any subclass field is set.
                config.customListener.onLayout(custom);
            }
        } else {
            contentView.addView(createHeader());
        }
        // The wheel row must exist before the subclass constructors run, because addWheel adds its
        // wheels into it.
        wheelsLayout = new LinearLayout(context);
        wheelsLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentView.addView(wheelsLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        // Touch-outside cancel follows the config until setCancelable changes it.
        dialog.setCanceledOnTouchOutside(config.outSideCancelable);
        Window window = dialog.getWindow();
        if (window != null) {
            // isDialog centres the window; otherwise the window sits at the bottom, full width and
            // as tall as its content.
            window.setGravity(config.isDialog ? Gravity.CENTER : Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private View createHeader() {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = new TextView(context);
        cancel.setText(android.R.string.cancel);
        cancel.setTextColor(config.cancelColor);
        cancel.setOnClickListener(v -> dismiss());
        TextView submit = new TextView(context);
        submit.setText(android.R.string.ok);
        submit.setTextColor(config.submitColor);
        submit.setGravity(Gravity.END);
        submit.setOnClickListener(v -> {
            returnData();
            dismiss();
        });
        // 16 dp converted to pixels by display density; for example, density 3.0 gives 48 px of
        // padding around each button.
        int padding = (int) (context.getResources().getDisplayMetrics().density * 16);
        cancel.setPadding(padding, padding, padding, padding);
        submit.setPadding(padding, padding, padding, padding);
        // Equal weights give cancel and confirm half of the header each.
        header.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(submit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return header;
    }

    /**
     * Every wheel takes the config's shared text, colour, spacing and cyclic settings, plus an
     * equal share of the row's width. Callers set its adapter afterwards.
     */
    protected WheelView addWheel(String label) {
        WheelView wheel = new WheelView(context);
        wheel.setTextSize(config.textSize);
        wheel.setLineSpacingMultiplier(config.lineSpacingMultiplier);
        wheel.setTextColorCenter(config.textColorCenter);
        wheel.setTextColorOut(config.textColorOut);
        wheel.setDividerColor(config.dividerColor);
        wheel.setLabelColor(config.labelColor);
        wheel.setCyclic(config.cyclic);
        wheel.setLabel(label, config.centerLabel);
        wheelsLayout.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    /**
     * Hands the current selection to the builder's listener.
     */
    public abstract void returnData();

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * false: only the picker's own buttons close it (neither the back key nor a touch outside).
     */
    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        // Touch-outside cancel stays off when the config disallows it, even if cancelable is true.
        dialog.setCanceledOnTouchOutside(cancelable && config.outSideCancelable);
    }

    public void setKeyBackCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }
}
