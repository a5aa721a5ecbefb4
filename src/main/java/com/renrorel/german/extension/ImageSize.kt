/*
 * Holds a pixel width and height for laying out an image.
 */
package com.renrorel.german.extension

class ImageSize(val width: Int, val height: Int)
