/*
 * Subclasses NewEditorActivity without adding or overriding any members.
 */
package com.renrorel.german.ui.editor

class NewLiveEditorActivity : NewEditorActivity()
