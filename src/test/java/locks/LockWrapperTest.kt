/*
 * Checks that LockWrapper passes Lockable's lock and unlock to the Lock it wraps, in that order.
 * It also checks that the default lock enforces ownership: an unlock from a thread that does not
 * hold the lock, or an unlock once the lock is no longer held, throws
 * IllegalMonitorStateException.
 */
package locks

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock

class LockWrapperTest {

    /**
     * Only lock and unlock are recorded; every other Lock method throws, so any other call from
     * the wrapper fails the test.
     */
    private class RecordingLock : Lock {
        val calls = mutableListOf<String>()
        override fun lock() { calls += "lock" }
        override fun unlock() { calls += "unlock" }
        override fun lockInterruptibly() = throw UnsupportedOperationException()
        override fun tryLock() = throw UnsupportedOperationException()
        override fun tryLock(time: Long, unit: TimeUnit) = throw UnsupportedOperationException()
        override fun newCondition(): Condition = throw UnsupportedOperationException()
    }

    @Test
    fun lockableCallsReachTheLock() {
        val lock = RecordingLock()
        val lockable: Lockable = LockWrapper(lock)
        lockable.lock()
        lockable.unlock()
        assertEquals(listOf("lock", "unlock"), lock.calls)
    }

    @Test
    fun defaultLockRefusesAnUnlockFromAnotherThread() {
        val wrapper = LockWrapper()
        wrapper.lock()
        var error: Throwable? = null
        // runCatching keeps the exception inside the other thread, and join ensures error is set
        // before it is checked.
        Thread { error = runCatching { wrapper.unlock() }.exceptionOrNull() }.apply { start(); join() }
        assertEquals(IllegalMonitorStateException::class.java, error?.javaClass)
        wrapper.unlock()
        assertThrows(IllegalMonitorStateException::class.java) { wrapper.unlock() }
    }
}
