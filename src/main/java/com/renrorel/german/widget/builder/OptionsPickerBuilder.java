/*
 * Fluent builder for an options picker: each setter writes into a single PickerConfig and returns
 * this for chaining, and build hands that config to a new OptionsPickerView. The context and the
 * selection listener are set once, in the constructor.
 */
package com.renrorel.german.widget.builder;

import android.content.Context;

import com.renrorel.german.widget.pickerview.configure.PickerConfig;
import com.renrorel.german.widget.pickerview.listener.ChoiceListener;
import com.renrorel.german.widget.pickerview.listener.OnLayoutCustomListener;
import com.renrorel.german.widget.pickerview.listener.OnOptionsSelectListener;
import com.renrorel.german.widget.pickerview.view.OptionsPickerView;

public class OptionsPickerBuilder {
    // 选择器类型：选项
    private PickerConfig config = new PickerConfig(1);

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        config.context = context;
        config.optionsSelectListener = listener;
    }

    public OptionsPickerBuilder setSubmitColor(int color) {
        config.submitColor = color;
        return this;
    }

    public OptionsPickerBuilder setCancelColor(int color) {
        config.cancelColor = color;
        return this;
    }

    /**
     * The layout resource and its customization listener are always set together.
     */
    public OptionsPickerBuilder setLayoutRes(int res, OnLayoutCustomListener customListener) {
        config.layoutRes = res;
        config.customListener = customListener;
        return this;
    }

    public OptionsPickerBuilder setBgColor(int color) {
        config.bgColor = color;
        return this;
    }

    public OptionsPickerBuilder setTextSize(int textSizeSp) {
        config.textSize = textSizeSp;
        return this;
    }

    public OptionsPickerBuilder setDividerColor(int color) {
        config.dividerColor = color;
        return this;
    }

    public OptionsPickerBuilder setTextColorCenter(int color) {
        config.textColorCenter = color;
        return this;
    }

    public OptionsPickerBuilder setOptionsSelectChangeListener(ChoiceListener optionsSelectChangeListener) {
        config.choiceListener = optionsSelectChangeListener;
        return this;
    }

    /**
     * Alias for setTextSize; both write the same config field, so the later call wins.
     */
    public OptionsPickerBuilder setContentTextSize(int textSizeSp) {
        return setTextSize(textSizeSp);
    }

    /**
     * Alias for setOptionsSelectChangeListener; whichever of the two is called last decides the
     * listener.
     */
    public OptionsPickerBuilder setChoiceListener(ChoiceListener choiceListener) {
        return setOptionsSelectChangeListener(choiceListener);
    }

    /**
     * The element type T is chosen by the caller and is not checked against the config.
     */
    public <T> OptionsPickerView<T> build() {
        return new OptionsPickerView<>(config);
    }
}
