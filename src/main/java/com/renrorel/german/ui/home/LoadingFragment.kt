/*
 * Shows a loading indicator. It inflates fragment_loading and tints the Lottie view loadingView
 * with a fixed colour resource. It then spins that view with a rotate animation.
 */
package com.renrorel.german.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.ui.base.AppBaseFragment
import kotlinx.android.synthetic.main.fragment_loading.*

class LoadingFragment : AppBaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_loading, container, false)
    }

    // The work is here rather than in onCreateView because the synthetic loadingView reference
    // only resolves once the fragment's view exists.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val filter = SimpleColorFilter(MyApp.instance.color(R.color.color_9CA8AB))
        // The "**" wildcard under "color-layer" applies the colour filter to every nested layer,
        // so the whole animation takes the single resource colour.
        loadingView.addValueCallback(
                KeyPath("color-layer", "**"),
                LottieProperty.COLOR_FILTER,
                LottieValueCallback(filter)
        )

        // The rotation runs on the view itself, on top of any Lottie playback, and is loaded
        // through the application context.
        val operatingAnim = AnimationUtils.loadAnimation(MyApp.instance, R.anim.rotate_anim_loading)
        loadingView.startAnimation(operatingAnim)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
