package locks

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * A simple class that wraps a [Lock] and exposes it via the [Lockable] interface.
 *
 * @property lock The underlying [Lock].
 */
open class LockWrapper(protected val lock: Lock = ReentrantLock()) : Lockable {
	override fun lock() {
		lock.lock()
	}

	/**
	 * With the default ReentrantLock, unlocking from a thread that does not hold it throws.
	 */
	override fun unlock() {
		lock.unlock()
	}
}
