/*
 * Holds an optional list of labels, null by default.
 */
package com.renrorel.german.ui.home.coterie

import com.renrorel.german.model.Label

class LabelList(val labels: List<Label>? = null)
