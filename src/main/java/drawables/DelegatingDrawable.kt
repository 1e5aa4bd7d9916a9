/*
 * Forwards each DrawableDelegate call to an optional delegate. When the delegate is null it
 * returns fixed fallbacks instead: 0 for opacity, frame, loop-count and minimum-size queries,
 * false for draw, and -1 for intrinsic width and height. The alpha, color filter and bounds
 * setters pass the value on and also record it in a field, so the last value set is kept even
 * while there is no delegate.
 */
package drawables

abstract class DelegatingDrawable(private var delegate: DrawableDelegate?) : DrawableDelegate {

	private var alpha = ALPHA_NOT_SET

	override fun setAlpha(alpha: Int) {
		this.delegate?.setAlpha(alpha)
		this.alpha = alpha
	}

	private var colorFilter: android.graphics.ColorFilter? = null

	override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) {
		this.delegate?.setColorFilter(colorFilter)
		this.colorFilter = colorFilter
	}

	private var bounds: android.graphics.Rect? = null

	override fun getOpacity(): Int {
		return this.delegate?.getOpacity() ?: 0
	}

	override fun setCallback(callback: DrawableDelegate.Callback?) {
		this.delegate?.setCallback(callback)
	}

	override fun getFrameCount(): Int {
		return this.delegate?.getFrameCount() ?: 0
	}

	override fun getFrameIndex(frameIndex: Int): Int {
		return this.delegate?.getFrameIndex(frameIndex) ?: 0
	}

	override fun getLoopCount(): Int {
		return this.delegate?.getLoopCount() ?: 0
	}

	override fun draw(parent: android.graphics.drawable.Drawable, canvas: android.graphics.Canvas, level: Int): Boolean {
		return this.delegate?.draw(parent, canvas, level) ?: false
	}

	override fun clear() {
		this.delegate?.clear()
	}

	override fun getIntrinsicWidth(): Int {
		// The -1 fallback matches Android's Drawable convention for having no intrinsic size, so a
		// missing delegate reports no preferred size rather than a zero size.
		return this.delegate?.getIntrinsicWidth() ?: -1
	}

	override fun getIntrinsicHeight(): Int {
		return this.delegate?.getIntrinsicHeight() ?: -1
	}

	override fun getMinimumWidth(): Int {
		return this.delegate?.getMinimumWidth() ?: 0
	}

	override fun getMinimumHeight(): Int {
		return this.delegate?.getMinimumHeight() ?: 0
	}

	override fun setBounds(bounds: android.graphics.Rect) {
		this.delegate?.setBounds(bounds)
		this.bounds = bounds
	}

	companion object {
		// Alpha value before any alpha has been set.
		private const val ALPHA_NOT_SET = -1
	}
}
