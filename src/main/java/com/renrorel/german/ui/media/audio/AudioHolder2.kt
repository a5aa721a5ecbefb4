/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.renrorel.german.ui.media.audio

class AudioHolder2
