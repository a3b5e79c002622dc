// Stand-in for the reactive framework.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.*

open class Signal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  open fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
  }
}

interface IProperty<T> {
  val value: T
  val isRemote: Boolean
  fun set(value: T, remote: Boolean = false)
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

class Property<T>(initial: T) : Signal<T>(), IProperty<T> {
  @Volatile
  override var value = initial
    private set

  override var isRemote = false
    private set

  override fun set(value: T, remote: Boolean) {
    synchronized(this) {
      if (this.value == value) return
      this.value = value
      isRemote = remote
    }
    fire(value)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    super.advise(lifetime, handler)
    handler(value)
  }
}

/**
 * Advising here sees only later changes; an rd ViewableMap replays its current entries to a new
 * subscriber as add events.
 */
class ViewableMap<K : Any, V : Any> : Signal<ViewableMap.Event<K, V>>() {
  class Event<K, V>(val key: K, val newValueOpt: V?)

  private val map = ConcurrentHashMap<K, V>()

  operator fun get(key: K) = map[key]

  operator fun set(key: K, value: V) {
    if (map.put(key, value) != value) fire(Event(key, value))
  }

  fun remove(key: K) {
    if (map.remove(key) != null) fire(Event(key, null))
  }
}

fun <T : Any> IProperty<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) =
  advise(lifetime) { if (it != null) handler(it) }

fun <T> IProperty<T>.view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
  var current: Lifetime? = null
  advise(lifetime) {
    current?.terminate()
    current = lifetime.createNested().also { nested -> handler(nested, it) }
  }
}

fun <T : Any> IProperty<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) =
  view(lifetime) { nested, value -> if (value != null) handler(nested, value) }

fun IProperty<Boolean>.whenTrue(lifetime: Lifetime, handler: (Lifetime) -> Unit) =
  view(lifetime) { nested, value -> if (value) handler(nested) }
