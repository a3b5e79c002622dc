// Stand-in for the reactive framework.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.*
import com.jetbrains.rd.util.reactive.Signal
import kotlin.coroutines.*

suspend fun <T> Signal<T>.nextValue(condition: (T) -> Boolean): T = suspendCoroutine { continuation ->
  val lifetime = Lifetime()
  advise(lifetime) {
    if (lifetime.isAlive && condition(it)) {
      lifetime.terminate()
      continuation.resume(it)
    }
  }
}
