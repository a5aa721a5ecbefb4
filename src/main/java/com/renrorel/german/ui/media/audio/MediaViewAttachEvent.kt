package com.renrorel.german.ui.media.audio

/**
 * Posted when a media block (image, audio, video) was added to or removed from the rich editor;
 * the editor screens then grey out the media buttons whose limit is reached.
 */
class MediaViewAttachEvent
