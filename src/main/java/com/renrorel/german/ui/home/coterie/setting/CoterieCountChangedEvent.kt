/*
 * Carries a Coterie as an event payload; @Keep preserves the class under shrinking.
 */
package com.renrorel.german.ui.home.coterie.setting

import androidx.annotation.Keep
import com.renrorel.german.model.Coterie

@Keep
class CoterieCountChangedEvent(val coterie: Coterie)
