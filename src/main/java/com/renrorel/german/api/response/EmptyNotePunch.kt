/*
 * Declares an empty class with no fields, members or supertype.
 */
package com.renrorel.german.api.response

class EmptyNotePunch
