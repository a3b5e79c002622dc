// Stand-in for kotlinx.coroutines.
package kotlinx.coroutines.channels

import kotlin.coroutines.*

class Channel<E : Any>(private val capacity: Int) {
  private val queue = ArrayDeque<E>()
  private var receiver: Continuation<E>? = null

  @Synchronized
  fun trySend(element: E): Boolean {
    receiver?.let {
      receiver = null
      it.resume(element)
      return true
    }
    return queue.size < capacity && queue.add(element)
  }

  // Only one waiting receiver is kept and a second replaces it; kotlinx channels queue every
  // suspended receiver.
  suspend fun receive(): E = suspendCoroutine { continuation ->
    synchronized(this) { queue.removeFirstOrNull()?.let(continuation::resume) ?: run { receiver = continuation } }
  }
}
