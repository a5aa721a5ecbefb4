/*
 * Declares an empty class with no state or behavior.
 */
package com.renrorel.german.proxy

class ShareBridge
