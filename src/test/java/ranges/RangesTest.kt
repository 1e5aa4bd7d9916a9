/*
 * Checks the progression and range classes: their last elements, iteration, text, equality and
 * hash codes, their behaviour at Int's bounds, the steps they refuse, and that empty ones compare
 * equal.
 */
package ranges

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RangesTest {

    @Test
    fun progressionRunsBothWays() {
        val up = IntProgression.fromClosedRange(1, 10, 4)
        // The last element is the nearest value the step reaches. Going up, it is 10 - ((10 mod 4)
        // - (1 mod 4)) mod 4 = 9; going down from 10 to 1, it is 1 + 1 = 2.
        assertEquals(9, up.last)
        assertEquals(listOf(1, 5, 9), up.toList())
        assertEquals("1..9 step 4", up.toString())
        val down = IntProgression(10, 1, -4)
        assertEquals(2, down.last)
        assertEquals(listOf(10, 6, 2), down.toList())
        assertEquals("10 downTo 2 step 4", down.toString())
        assertEquals(IntProgression(1, 9, 4), up)
        // 1244 matches 31 * (31 * 1 + 9) + 4, folding in first, last and step.
        assertEquals(1244, up.hashCode())
        assertNotEquals(IntProgression(1, 9, 2), up)
    }

    @Test
    fun progressionAtIntBoundsDoesNotOverflow() {
        val max = Int.MAX_VALUE
        val min = Int.MIN_VALUE
        // The last element is MAX_VALUE - 1 because MIN_VALUE mod MAX_VALUE is MAX_VALUE - 1.
        // differenceModulo works on remainders, so MAX_VALUE - MIN_VALUE is never computed.
        assertEquals(max - 1, IntProgression(min, max, max).last)
        assertEquals(listOf(min, -1, max - 1), IntProgression(min, max, max).toList())
        assertEquals(min + 1, IntProgression(max, min, -2).last)
        // Iteration up to MAX_VALUE, or down to MIN_VALUE, stops at the last element instead of
        // stepping past it.
        assertEquals(listOf(max - 2, max - 1, max), IntProgression(max - 2, max, 1).toList())
        assertEquals(listOf(min + 1, min), IntProgression(min + 1, min, -1).toList())
        assertEquals(listOf(5), IntProgression(5, 5, -3).toList())
    }

    @Test
    fun progressionRefusesStepZeroAndMinValue() {
        assertThrows(IllegalArgumentException::class.java) { IntProgression(1, 2, 0) }
        // Negating Int.MIN_VALUE gives Int.MIN_VALUE again, so for that step the -step used by
        // getProgressionLastElement would not be positive.
        assertThrows(IllegalArgumentException::class.java) { IntProgression(1, 2, Int.MIN_VALUE) }
    }

    @Test
    fun emptyProgressionsAreAllEqual() {
        // An empty progression keeps end as its last element, here 1.
        val empty = IntProgression(5, 1, 1)
        assertTrue(empty.isEmpty())
        assertEquals(1, empty.last)
        assertTrue(IntProgression(1, 5, -1).isEmpty())
        assertEquals(emptyList<Int>(), empty.toList())
        assertEquals(IntProgression(3, 0, 2), empty)
        assertEquals(-1, empty.hashCode())
        assertFalse(IntProgression(5, 5, 1).isEmpty())
    }

    @Test
    fun rangeContainsItsBounds() {
        val range = IntRange(1, 5)
        assertTrue(1 in range && 5 in range)
        assertFalse(0 in range || 6 in range)
        assertEquals("1..5", range.toString())
        // 36 matches 31 * 1 + 5.
        assertEquals(36, range.hashCode())
        assertEquals(IntRange(1, 5), range)
        assertEquals(listOf(1, 2, 3, 4, 5), range.toList())
    }

    @Test
    fun emptyRangesAreAllEqual() {
        assertTrue(IntRange.EMPTY.isEmpty())
        assertFalse(1 in IntRange.EMPTY)
        assertEquals(IntRange(9, 2), IntRange.EMPTY)
        assertEquals(-1, IntRange(9, 2).hashCode())
    }
}
