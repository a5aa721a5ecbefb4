/*
 * Runs the bitmap through RenderScript. An input allocation wraps the bitmap, the intrinsic blur
 * writes into a same-typed output allocation, and the output is copied back over the bitmap.
 */
package com.renrorel.german.utils

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RSRuntimeException
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

/**
 * Blurs a bitmap in place with RenderScript's intrinsic Gaussian blur (BlurTransformation's first
 * choice; it falls back to [FastBlur] when RenderScript fails).
 */
object RSBlur {

    /** [bitmap] blurred in place with [radius] (RenderScript takes 1..25) and returned. */
    @Throws(RSRuntimeException::class)
    fun blur(context: Context, bitmap: Bitmap, radius: Int): Bitmap {
        // Each RenderScript object is held in a nullable local. The finally block can then destroy
        // whichever were created before a failure, in reverse order, before the exception leaves.
        var rs: RenderScript? = null
        var input: Allocation? = null
        var output: Allocation? = null
        var script: ScriptIntrinsicBlur? = null
        try {
            rs = RenderScript.create(context)
            input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT)
            output = Allocation.createTyped(rs, input.type)
            script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            script.setInput(input)
            // A radius of 40 becomes 25, and 0 becomes 1.
            script.setRadius(radius.coerceIn(1, 25).toFloat())
            script.forEach(output)
            output.copyTo(bitmap)
        } finally {
            script?.destroy()
            output?.destroy()
            input?.destroy()
            rs?.destroy()
        }
        return bitmap
    }
}
