/*
 * Carries a server Error model through Throwable-based error paths.
 */
package com.renrorel.german.network

import com.renrorel.german.model.Error

class ServerThrowable(val error: Error) : Throwable()
