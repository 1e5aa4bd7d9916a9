package util

object ProgressionUtil {
    // a mod b for b > 0, always in [0, b).
    private fun mod(a: Int, b: Int): Int {
        val m = a % b
        return if (m >= 0) m else m + b
    }

    // (a - b) mod c for c > 0, without overflowing a - b.
    private fun differenceModulo(a: Int, b: Int, c: Int): Int = mod(mod(a, c) - mod(b, c), c)

    /**
     * The last element of the progression from [start] towards [end] by [step]: the greatest
     * `start + k * step` not above [end] for a positive step, the least not below it for a negative
     * one. Where no element lies between them, [end] itself, so the progression reads as empty.
     */
    fun getProgressionLastElement(start: Int, end: Int, step: Int): Int = when {
        step > 0 -> if (start >= end) end else end - differenceModulo(end, start, step)
        step < 0 -> if (start <= end) end else end + differenceModulo(start, end, -step)
        else -> throw IllegalArgumentException("Step is zero.")
    }
}
