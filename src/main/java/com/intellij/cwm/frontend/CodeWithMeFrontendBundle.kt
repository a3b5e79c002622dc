/*
 * Exposes the CodeWithMeFrontendBundle resource bundle through the shared MessageBundle lookup.
 */
package com.intellij.cwm.frontend

import com.jetbrains.thinclient.MessageBundle

object CodeWithMeFrontendBundle : MessageBundle("messages.CodeWithMeFrontendBundle")
