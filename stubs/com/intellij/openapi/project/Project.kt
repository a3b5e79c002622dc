// Stand-in for the IDE platform.
package com.intellij.openapi.project

import java.util.concurrent.ConcurrentHashMap

/**
 * A plain class here, while the platform's Project is an interface.
 */
class Project(val basePath: String?) {
  val services = ConcurrentHashMap<Class<*>, Any>()
}
