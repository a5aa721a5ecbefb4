/*
 * Factory object that builds a fresh TopicEditorRepository on each invocation. It can be passed
 * wherever a no-argument supplier of that repository is expected.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import com.renrorel.german.ui.editor.viewmodel.TopicEditorRepository

internal object TopicEditorRepositoryFactory : Function0<TopicEditorRepository> {
  override fun invoke(): TopicEditorRepository {
    return createTopicEditorRepository()
  }

  private fun createTopicEditorRepository(): TopicEditorRepository {
    return TopicEditorRepository()
  }
}
