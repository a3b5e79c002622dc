/*
 * Grantable terminal access levels; the model uses null for no access.
 */
package com.jetbrains.rd.platform.codeWithMe.permissions

enum class PermissionsRequestLevel { READ_ONLY, FULL_ACCESS }
