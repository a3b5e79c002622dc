// Stand-in for the IDE platform.
package com.intellij.openapi.rd

import com.intellij.openapi.*
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty

enum class RdEventSource { Local, Remote }

fun <T> IProperty<T>.advise(lifetime: Lifetime, handler: (T, RdEventSource) -> Unit) =
  advise(lifetime) { handler(it, if (isRemote) RdEventSource.Remote else RdEventSource.Local) }

fun Disposable.createLifetime() = Lifetime().also { Disposer.register(this, it::terminate) }

fun Lifetime.createNestedDisposable(name: String = "") = object : Disposable {
  override fun dispose() {}
}.also { onTermination { Disposer.dispose(it) } }
