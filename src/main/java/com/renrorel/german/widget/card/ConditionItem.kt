/*
 * Pairs a Condition with a Boolean check flag as one immutable item.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.ui.im.event.Condition

class ConditionItem(val condition: Condition, val check: Boolean)
