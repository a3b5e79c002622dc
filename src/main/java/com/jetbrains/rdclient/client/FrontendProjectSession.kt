/*
 * Keeps one client-side session per open project in the app session's list and finds it again by
 * project.
 */
package com.jetbrains.rdclient.client

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.getFrontendAppSession

class FrontendProjectSession(val project: Project) : Disposable {
  var disabledNotificationLt: Lifetime? = null

  override fun dispose() {
    getFrontendAppSession().projectSessions.remove(this)
  }
}

/**
 * Throws NoSuchElementException if no session was registered for the project.
 */
fun getFrontendProjectSession(project: Project) = getFrontendAppSession().projectSessions.first { it.project == project }

/**
 * Every project session shares the one app-wide protocol model.
 */
fun FrontendProjectSession.getProtocolModel() = getFrontendAppSession().protocolModel
