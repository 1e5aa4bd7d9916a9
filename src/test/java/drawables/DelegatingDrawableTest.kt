/*
 * Checks that DelegatingDrawable hands each DrawableDelegate call to the delegate it was built
 * with, and that without a delegate it does nothing and returns fixed defaults. The recording
 * delegate logs each setter's argument in call order and answers each getter with its own number,
 * so one list comparison shows both that a call arrived and that its result came back unchanged.
 */
package drawables

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DelegatingDrawableTest {

    /**
     * Each getter returns a distinct value from 11 to 17, and getFrameIndex adds 100 to its
     * argument, so a call sent to the wrong method or a dropped argument shows up as a wrong
     * number: getFrameIndex(5) must come back as 105.
     */
    private class RecordingDelegate : DrawableDelegate {
        val calls = mutableListOf<Any?>()
        override fun setAlpha(alpha: Int) { calls += alpha }
        override fun setColorFilter(colorFilter: ColorFilter?) { calls += colorFilter }
        override fun getOpacity() = 11
        override fun setCallback(callback: DrawableDelegate.Callback?) { calls += callback }
        override fun getFrameCount() = 12
        override fun getFrameIndex(frameIndex: Int) = frameIndex + 100
        override fun getLoopCount() = 13
        /**
         * Only the level is recorded from draw; returning true lets the caller see the delegate's
         * result passed through.
         */
        override fun draw(parent: Drawable, canvas: Canvas, level: Int): Boolean { calls += level; return true }
        override fun clear() { calls += "clear" }
        override fun getIntrinsicWidth() = 14
        override fun getIntrinsicHeight() = 15
        override fun getMinimumWidth() = 16
        override fun getMinimumHeight() = 17
        override fun setBounds(bounds: Rect) { calls += bounds }
    }

    private val filter = PorterDuffColorFilter(0, PorterDuff.Mode.SRC)
    private val callback = object : DrawableDelegate.Callback {}
    private val bounds = Rect(0, 0, 4, 4)

    /**
     * Runs every setter, then clear and draw, in a fixed order that the recorded list must match,
     * and returns what draw reported.
     */
    private fun DelegatingDrawable.callEverySetter(): Boolean {
        setAlpha(7)
        setColorFilter(filter)
        setCallback(callback)
        setBounds(bounds)
        clear()
        return draw(ColorDrawable(), Canvas(), 3)
    }

    @Test
    fun forwardsEveryCallToItsDelegate() {
        val delegate = RecordingDelegate()
        val drawable = object : DelegatingDrawable(delegate) {}
        assertEquals(true, drawable.callEverySetter())
        assertEquals(listOf(7, filter, callback, bounds, "clear", 3), delegate.calls)
        assertEquals(
            listOf(11, 12, 105, 13, 14, 15, 16, 17),
            with(drawable) {
                listOf(getOpacity(), getFrameCount(), getFrameIndex(5), getLoopCount(), getIntrinsicWidth(),
                    getIntrinsicHeight(), getMinimumWidth(), getMinimumHeight())
            },
        )
    }

    @Test
    fun withoutADelegateDoesNothingAndReturnsDefaults() {
        // Without a delegate, draw reports false, the intrinsic width and height come back as -1
        // (Android's Drawable value for having no intrinsic size), and every other getter gives 0.
        val drawable = object : DelegatingDrawable(null) {}
        assertEquals(false, drawable.callEverySetter())
        assertEquals(
            listOf(0, 0, 0, 0, -1, -1, 0, 0),
            with(drawable) {
                listOf(getOpacity(), getFrameCount(), getFrameIndex(5), getLoopCount(), getIntrinsicWidth(),
                    getIntrinsicHeight(), getMinimumWidth(), getMinimumHeight())
            },
        )
    }
}
