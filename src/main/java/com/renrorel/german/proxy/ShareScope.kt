/*
 * Declares a class with an empty primary constructor and no members.
 */
package com.renrorel.german.proxy

class ShareScope()
