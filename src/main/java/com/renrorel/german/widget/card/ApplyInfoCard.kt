/*
 * Holds an Apply so it can be used as a card item.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.model.Apply

class ApplyInfoCard(val apply: Apply)
