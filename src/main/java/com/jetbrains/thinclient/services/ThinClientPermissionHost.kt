/*
 * Reads the terminal permission level from the shared protocol model, tells listeners when it
 * changes, and sends access requests on the model's request signal.
 */
package com.jetbrains.thinclient.services

import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsRequestLevel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.getFrontendAppSession

interface FrontendPermissionListener {
  fun permissionsChanged()
}

object ThinClientPermissionHost {
  private val level get() = getFrontendAppSession().protocolModel.permissionLevel

  fun getInstance() = this

  /**
   * The listener is called once at once and again on every change of level.
   */
  fun addListener(listener: FrontendPermissionListener) = level.advise(Lifetime()) { listener.permissionsChanged() }

  fun hasFullAccessToTerminal() = level.value == PermissionsRequestLevel.FULL_ACCESS

  /**
   * Any non-null level, read-only or full, counts as read access.
   */
  fun hasReadAccessToTerminal() = level.value != null
}

object ThinClientPermissionInteractionManager {
  fun askForPermissions(level: PermissionsRequestLevel, place: String) =
    getFrontendAppSession().protocolModel.permissionRequests.fire(level to place)
}
