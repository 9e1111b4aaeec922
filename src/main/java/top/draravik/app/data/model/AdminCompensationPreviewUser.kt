/*
 * Serializable single-email record; an absent email field decodes as an empty string.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminCompensationPreviewUser(val email: String = "")
