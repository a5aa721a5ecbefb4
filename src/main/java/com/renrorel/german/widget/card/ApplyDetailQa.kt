/*
 * Holds one question paired with its answer, both as read-only strings.
 */
package com.renrorel.german.widget.card

class ApplyDetailQa(val question: String, val answer: String)
