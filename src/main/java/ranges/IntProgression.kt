package ranges

import util.ProgressionUtil

/**
 * A progression of values of type `Int`.
 *
 * A progression is defined by its [first] element, its [last] element and a non-zero [step].
 */
open class IntProgression(start: Int, endInclusive: Int, step: Int) : Iterable<Int> {
    /**
     * First element in the progression.
     */
    val first: Int

    /**
     * Last element in the progression.
     */
    val last: Int

    val step: Int

    init {
        if (step == 0) {
            throw IllegalArgumentException("Step must be non-zero.")
        }
        // toString negates a negative step, and -Int.MIN_VALUE overflows back to Int.MIN_VALUE.
        if (step == Int.MIN_VALUE) {
            throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
        }
        this.first = start
        // last comes from ProgressionUtil rather than endInclusive, so equality, hashing and
        // iteration use that value.
        this.last = ProgressionUtil.getProgressionLastElement(start, endInclusive, step)
        this.step = step
    }

    override fun equals(other: Any?): Boolean {
        if (other is IntProgression) {
            // All empty progressions are equal whatever their bounds or step.
            return isEmpty() && other.isEmpty() || first == other.first && last == other.last && step == other.step
        }
        return false
    }

    override fun hashCode(): Int {
        // Matches equals: every empty progression hashes to -1. For first 1, last 9, step 4: 31 *
        // 40 + 4 = 1244.
        return if (isEmpty()) -1 else 31 * (31 * first + last) + step
    }

    open fun isEmpty(): Boolean {
        // A progression where first equals last holds one element in either direction.
        return if (step > 0) first > last else first < last
    }

    override fun iterator(): IntIterator {
        return IntProgressionIterator(first, last, step)
    }

    override fun toString(): String {
        // Step -2 from 10 to 0 prints "10 downTo 0 step 2".
        return if (step > 0) "$first..$last step $step" else "$first downTo $last step ${-step}"
    }

    companion object {
        /**
         * Creates IntProgression within the specified bounds of a closed range.
         *
         * [step] must be non-zero and greater than `Int.MIN_VALUE`.
         */
        fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression {
            return IntProgression(rangeStart, rangeEnd, step)
        }
    }
}
