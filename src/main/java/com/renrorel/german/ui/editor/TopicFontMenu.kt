package com.renrorel.german.ui.editor

import com.renrorel.german.R
import com.renrorel.german.extension.viewTreeObserver as onLayoutReady
import com.renrorel.german.ui.editor.main.KoalaRichEditorView

// Without a topic title yet, the editor is scrolled once its scroll view has been laid out
fun NewEditorActivity.checkTopicFontMenu() {
    if (viewModel().topicTitleData()?.value.isNullOrEmpty()) {
        findViewById<KoalaRichEditorView>(R.id.editor).scrollView.onLayoutReady {
            // Scrolling is posted with a ten-millisecond delay after layout, so applyScrollY runs
            // after that pass.
            it.postDelayed({
                findViewById<KoalaRichEditorView>(R.id.editor).scrollView.applyScrollY()
            }, 10)
        }
    }
}
