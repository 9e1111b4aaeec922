package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/** 客服未读消息数 */
@Serializable
data class UnreadCountResp(val unread: Int = 0)
