// Stand-in for the IDE platform.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()

  @Synchronized
  fun register(parent: Disposable, child: Disposable) {
    children.getOrPut(parent) { ArrayList() } += child
  }

  fun dispose(disposable: Disposable) {
    // A child disposed directly stays listed here and is disposed again with its parent; the
    // platform Disposer disposes each object only once.
    synchronized(this) { children.remove(disposable) }?.asReversed()?.forEach(::dispose)
    disposable.dispose()
  }
}
