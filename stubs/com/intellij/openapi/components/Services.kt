// Stand-in for the IDE platform.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

/**
 * Any class with a no-argument constructor is created here on first request; the platform serves
 * only registered services.
 */
inline fun <reified T : Any> Project.service(): T =
  services.computeIfAbsent(T::class.java) { it.getDeclaredConstructor().newInstance() } as T
