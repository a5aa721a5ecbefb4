/*
 * Captures the generic type List<VideoURLCache> so Gson can deserialize the stored cache JSON into
 * a list.
 */
package com.renrorel.german.widget.card

import com.google.gson.reflect.TypeToken
import com.renrorel.german.model.VideoURLCache

class VideoURLCacheListType internal constructor() : TypeToken<List<VideoURLCache>>()
