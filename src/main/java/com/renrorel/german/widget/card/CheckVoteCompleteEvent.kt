/*
 * Event carrying a length and a max value.
 */
package com.renrorel.german.widget.card

class CheckVoteCompleteEvent(val length: Int, val max: Int)
