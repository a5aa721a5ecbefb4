package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.network.ServerThrowable

/** The chat repositories read the server's error as `response.error`. */
val ServerThrowable.response: com.renrorel.german.model.Error get() = error
