// Stand-in for the reactive framework.
package com.jetbrains.rd.util.lifetime

/**
 * Any Lifetime can be terminated here; in rd only a LifetimeDefinition can.
 */
class Lifetime {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  internal var alive = true

  @Synchronized
  fun onTermination(action: () -> Unit) {
    if (alive) actions += action else action()
  }

  fun createNested() = Lifetime().also { onTermination(it::terminate) }

  fun terminate() {
    val todo = synchronized(this) {
      if (!alive) return
      alive = false
      actions.asReversed().toList()
    }
    todo.forEach { it() }
  }
}

val Lifetime.isAlive get() = alive
