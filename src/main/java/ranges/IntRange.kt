package ranges

/**
 * A range of values of type `Int`.
 */
class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {

    val start: Int?
        get() = first

    val endInclusive: Int?
        get() = last

    /** Checks if the specified [value] belongs to this range. */
    operator fun contains(value: Int): Boolean {
        // An empty range has first > last, so no value matches.
        return first <= value && value <= last
    }

    override fun isEmpty(): Boolean {
        // Step is always 1, so only the ascending check applies.
        return first > last
    }

    override fun equals(other: Any?): Boolean {
        if (other is IntRange) {
            return isEmpty() && other.isEmpty() || first == other.first && last == other.last
        }
        return false
    }

    override fun hashCode(): Int {
        // Empty ranges all hash to -1, matching equals. For 1..5 the hash is 31 + 5 = 36.
        return if (isEmpty()) -1 else 31 * first + last
    }

    override fun toString(): String {
        return "$first..$last"
    }

    companion object {
        /** An empty range of values of type Int. */
        val EMPTY: IntRange = IntRange(1, 0)
    }
}
