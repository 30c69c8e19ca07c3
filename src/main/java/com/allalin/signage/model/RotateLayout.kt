package com.allalin.signage.model

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import com.allalin.signage.R

/**
 * Shows its single child turned by 0, 90, 180 or 270 degrees; for 90 and 270 the child is
 * measured with width and height swapped, so a portrait playlist fills a landscape screen.
 */
class RotateLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewGroup(context, attrs) {

    /**
     * Degrees, rounded down to a quarter turn; other values such as -90 or 450 wrap around.
     */
    var angle: Int = 0
        set(value) {
            // Any int is wrapped into 0..359 and then cut down to a quarter turn: -90 gives 270,
            // 450 gives 90, 100 gives 90.
            field = (value % 360 + 360) % 360 / 90 * 90
            requestLayout()
        }

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RotateLayout)
        angle = typedArray.getInt(R.styleable.RotateLayout_angle, 0)
        typedArray.recycle()
    }

    /**
     * Only quarter turns reach here, so these two values are the only sideways ones.
     */
    private val isSideways get() = angle == 90 || angle == 270

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no child, the plain ViewGroup measurement applies.
        val child = getChildAt(0) ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (isSideways) {
            // The specs are passed swapped, so on a 1920x1080 screen the child is measured as
            // 1080x1920.
            measureChild(child, heightMeasureSpec, widthMeasureSpec)
            // The sizes are swapped back, so the layout itself keeps the screen's shape while its
            // child stays swapped.
            setMeasuredDimension(
                resolveSize(child.measuredHeight, widthMeasureSpec),
                resolveSize(child.measuredWidth, heightMeasureSpec)
            )
        } else {
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            setMeasuredDimension(
                resolveSize(child.measuredWidth, widthMeasureSpec),
                resolveSize(child.measuredHeight, heightMeasureSpec)
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val child = getChildAt(0) ?: return
        // The child keeps its own (possibly swapped) size, centred, and is turned about its centre.
        val left = (r - l - child.measuredWidth) / 2
        val top = (b - t - child.measuredHeight) / 2
        // At 90 degrees in a 1920x1080 box with a 1080x1920 child, left is 420 and top is -420.
        // Turning about the centre then makes the child cover the box exactly.
        child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        child.pivotX = child.measuredWidth / 2f
        child.pivotY = child.measuredHeight / 2f
        child.rotation = angle.toFloat()
    }
}
