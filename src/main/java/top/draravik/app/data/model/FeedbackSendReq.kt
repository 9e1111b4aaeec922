/*
 * Serializable request body that carries the text of one feedback message to send.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackSendReq(
    val content: String
)
