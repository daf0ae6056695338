/*
 * Builds backgrounds and icons in a theme color: GradientDrawable shapes with a chosen fill,
 * stroke and corners, and bitmaps recolored by tintBitmap. Every method returns a new object, so
 * changing one result leaves the others alone. The getDrawable overloads differ only in parameter
 * types and order, so the argument types decide which shape is built.
 */
package com.dravanex.taste.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

object GradientDrawableUtils {

    /**
     * White fill with a 1-pixel border in the theme color. A radius of 80 turns controls up to 160
     * px tall into pills.
     */
    fun getBgDrawable(themeColor: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, themeColor)
            cornerRadius = 80f
        }
    }

    /**
     * Decodes the resource image and repaints its visible pixels in themeColor.
     */
    fun getColorDrawable(context: Context, themeColor: Int, resId: Int): Drawable {
        val bitmap = tintBitmap(BitmapFactory.decodeResource(context.resources, resId), themeColor)
        return BitmapDrawable(bitmap)
    }

    /**
     * Bounds are set to the minimum size because TextView.setCompoundDrawables draws with the
     * drawable's existing bounds.
     */
    fun getCompoundDrawable(context: Context, id: Int): Drawable {
        val drawable = context.resources.getDrawable(id)
        drawable.setBounds(
            0, 0, drawable.minimumWidth, drawable.minimumHeight
        )
        return drawable
    }

    fun getDrawable(themeColor: Int, alpha: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(themeColor)
            setStroke(1, themeColor)
            // alpha runs from 0, invisible, to 255, opaque, and applies to both fill and stroke.
            this.alpha = alpha
            cornerRadius = 80f
        }
    }

    fun getShapeDrawable(
        themeColor: Int,
        topLeftRadius: Float,
        topRightRadius: Float,
        bottomRightRadius: Float,
        bottomLeftRadius: Float
    ): GradientDrawable {
        return GradientDrawable().apply {
            setColor(themeColor)
            // cornerRadii takes x and y radius pairs clockwise from top-left, so each corner
            // repeats its value.
            cornerRadii = floatArrayOf(
                topLeftRadius, topLeftRadius, topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius
            )
        }
    }

    fun tintBitmap(inBitmap: Bitmap, tintColor: Int): Bitmap {
        // Throws if the source bitmap has no known config.
        val outBitmap = Bitmap.createBitmap(inBitmap.width, inBitmap.height, inBitmap.config!!)
        val canvas = Canvas(outBitmap)
        val paint = Paint()
        // SRC_IN keeps each source pixel's alpha and replaces its color, so the icon's shape
        // survives in the tint color.
        paint.colorFilter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(inBitmap, 0f, 0f, paint)
        return outBitmap
    }

    fun getDrawable(themeColor: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(themeColor)
            setStroke(1, themeColor)
            cornerRadius = 80f
        }
    }

    fun getDrawable(themeColor: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            setColor(themeColor)
            // The border is always the fixed gray, whatever themeColor is.
            setStroke(1, Color.parseColor("#4d4d4d"))
            cornerRadius = radius
        }
    }

    fun getDrawable(radius: Float, strokeColor: Int, width: Int): GradientDrawable {
        // No fill color is set, so only the outline is drawn.
        return GradientDrawable().apply {
            setStroke(width, strokeColor)
            cornerRadius = radius
        }
    }

    fun getDrawable(
        radius: Float,
        themeColor: Int,
        strokeColor: Int,
        width: Int
    ): GradientDrawable {
        return GradientDrawable().apply {
            setColor(themeColor)
            setStroke(width, strokeColor)
            cornerRadius = radius
        }
    }

    /**
     * A call with three Ints picks this overload with a radius of 80. Passing a Float first
     * selects the four-argument overload above.
     */
    fun getDrawable(
        themeColor: Int,
        strokeColor: Int,
        width: Int,
        radius: Float = 80f
    ): GradientDrawable {
        return GradientDrawable().apply {
            setColor(themeColor)
            setStroke(width, strokeColor)
            cornerRadius = radius
        }
    }

    fun getDrawable(themeColor: Int, radiusHorizontal: Float, radiusVertical: Float): GradientDrawable {
        return GradientDrawable().apply {
            setColor(themeColor)
            // Opposite corners match: top-left and bottom-right take radiusHorizontal, and the
            // other two take radiusVertical. So (c, 20f, 0f) rounds only the top-left and
            // bottom-right corners.
            cornerRadii = floatArrayOf(
                radiusHorizontal, radiusHorizontal, radiusVertical, radiusVertical,
                radiusHorizontal, radiusHorizontal, radiusVertical, radiusVertical
            )
        }
    }

    fun getDrawable(orientation: GradientDrawable.Orientation, colors: IntArray): GradientDrawable {
        // The colors run from start to end along orientation. For example, TOP_BOTTOM shows
        // colors[0] at the top.
        return GradientDrawable(orientation, colors)
    }

    fun getDrawable(
        orientation: GradientDrawable.Orientation,
        colors: IntArray,
        radius: Float
    ): GradientDrawable {
        val gd = GradientDrawable(orientation, colors)
        gd.cornerRadius = radius
        return gd
    }
}
