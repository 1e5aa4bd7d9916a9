package drawables

/**
 * The calls a drawable hands on to whatever draws it; [DelegatingDrawable] forwards each of them.
 */
interface DrawableDelegate {
	fun setAlpha(alpha: Int)

	fun setColorFilter(colorFilter: android.graphics.ColorFilter?)

	fun getOpacity(): Int

	fun setCallback(callback: Callback?)

	fun getFrameCount(): Int

	fun getFrameIndex(frameIndex: Int): Int

	fun getLoopCount(): Int

	fun draw(parent: android.graphics.drawable.Drawable, canvas: android.graphics.Canvas, level: Int): Boolean

	fun clear()

	fun getIntrinsicWidth(): Int

	fun getIntrinsicHeight(): Int

	fun getMinimumWidth(): Int

	fun getMinimumHeight(): Int

	fun setBounds(bounds: android.graphics.Rect)

	/**
	 * What the delegate reports back to; handed on through [setCallback].
	 */
	interface Callback
}
