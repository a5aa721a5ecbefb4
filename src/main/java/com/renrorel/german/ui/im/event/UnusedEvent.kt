/*
 * Empty class with no members; an instance carries no data at all.
 */
package com.renrorel.german.ui.im.event

class UnusedEvent
