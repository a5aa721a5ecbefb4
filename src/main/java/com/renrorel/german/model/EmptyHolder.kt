/*
 * Declares a class with no members, constructor parameters or behavior.
 */
package com.renrorel.german.model

class EmptyHolder
