/*
 * Maps the four attachment kinds to the integer codes 1 to 4.
 */
package com.renrorel.german.model

enum class NotifyAttachmentInfoType(val value: Int) {
  file(1),
  image(2),
  video(3),
  audio(4)
}
