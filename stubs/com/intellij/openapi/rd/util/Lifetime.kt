// Stand-in for the IDE platform.
package com.intellij.openapi.rd.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.rd.createLifetime

val Disposable.lifetime get() = createLifetime()
