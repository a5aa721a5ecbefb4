/*
 * A single-wheel list picker. setPicker fills the wheel from a list, each wheel move reports the
 * position to the ChoiceListener, and confirm hands the final position to the
 * OnOptionsSelectListener.
 */
package com.renrorel.german.widget.pickerview.view;

import com.renrorel.german.widget.adapter.ArrayWheelAdapter;
import com.renrorel.german.widget.contrarywind.view.WheelView;
import com.renrorel.german.widget.pickerview.configure.PickerConfig;

import java.util.List;

/**
 * A one-wheel options picker: the items' toString on the wheel, the selected position to the
 * builder's OnOptionsSelectListener.
 */
public class OptionsPickerView<T> extends BasePickerView {

    private final WheelView wheel;

    public OptionsPickerView(PickerConfig config) {
        super(config);
        wheel = addWheel("");
        wheel.setOnItemSelectedListener(index -> {
            if (config.choiceListener != null) {
                // Only the first position is real; the second and third are always 0 here.
                config.choiceListener.onOptionsChanged(index, 0, 0);
            }
        });
    }

    /**
     * @param cyclic whether the wheel wraps round from the last item to the first
     */
    public void setPicker(List<T> options1Items, boolean cyclic) {
        // This cyclic flag overrides the config's cyclic setting that addWheel applied.
        wheel.setCyclic(cyclic);
        wheel.setAdapter(new ArrayWheelAdapter<>(options1Items));
    }

    @Override
    public void returnData() {
        if (config.optionsSelectListener != null) {
            config.optionsSelectListener.onOptionsSelect(wheel.getCurrentItem(), 0, 0, contentView);
        }
    }
}
