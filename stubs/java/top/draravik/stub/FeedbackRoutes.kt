// Server stand-in for tests and runs: support issues and their messages, with unread counts for user and admin.
package top.draravik.stub

val FEEDBACK_STATUS = linkedMapOf("pending" to "待处理", "processing" to "处理中", "resolved" to "已解决", "closed" to "已关闭")

private fun Issue.unreadFor(reader: String) = messages.count { !it.read && it.senderRole != reader }

fun issueJson(i: Issue): Map<String, Any?> {
    val last = i.messages.lastOrNull()
    return mapOf(
        "id" to i.id, "user_id" to i.userId, "email" to i.email, "status" to i.status,
        "status_label" to FEEDBACK_STATUS[i.status], "content" to i.content, "content_preview" to i.content.take(80),
        "admin_note" to i.adminNote, "created_at" to iso(i.createdAt), "updated_at" to iso(i.updatedAt),
        "image_count" to i.images.size, "user_unread" to i.unreadFor("user"), "admin_unread" to i.unreadFor("admin"),
        "last_message_at" to iso(last?.createdAt), "last_message_preview" to last?.content?.take(80),
    )
}

/** Messages after [afterId]; reading marks the other side's messages read. */
private fun messagesJson(i: Issue, afterId: Long, reader: String): Map<String, Any?> {
    i.messages.filter { it.senderRole != reader }.forEach { it.read = true }
    return mapOf(
        "issue_id" to i.id, "messages" to i.messages.filter { it.id > afterId }.map { it.json() },
        "status" to i.status, "user_email" to i.email,
    )
}

private fun StubServer.addMessage(i: Issue, role: String, sender: User, content: String?): Map<String, Any?> {
    val text = content?.trim().orEmpty().ifEmpty { fail(400, "内容不能为空") }
    val m = Message(nextId(), i.id, role, sender.id, text)
    i.messages += m
    i.updatedAt = m.createdAt
    return mapOf("success" to true, "message" to m.json())
}

private fun StubServer.issueOf(call: Call, mine: Boolean): Issue =
    issues[call.id()]?.takeIf { !mine || it.userId == call.user.id } ?: fail(404, "会话不存在")

internal fun StubServer.feedbackRoutes() {
    route("POST", "api/feedback/issues") {
        val content = str("content")?.trim().orEmpty().ifEmpty { fail(400, "内容不能为空") }
        val issue = Issue(nextId(), user.id, user.email, content, list("images").orEmpty())
        issue.messages += Message(nextId(), issue.id, "user", user.id, content, issue.createdAt)
        issues[issue.id] = issue
        obj("success" to true, "issue_id" to issue.id, "message" to "已提交")
    }

    route("GET", "api/feedback/issues") {
        obj("issues" to issues.values.filter { it.userId == user.id }.sortedByDescending { it.updatedAt }.map { issueJson(it) })
    }

    route("GET", "api/feedback/issues/{id}/messages") {
        messagesJson(issueOf(this, mine = true), query["after_id"]?.toLongOrNull() ?: 0L, "user")
    }

    route("POST", "api/feedback/issues/{id}/messages") {
        val issue = issueOf(this, mine = true)
        if (issue.status == "closed") fail(400, "会话已关闭")
        addMessage(issue, "user", user, str("content")).also { issue.status = "pending" }
    }

    route("GET", "api/feedback/unread-count") {
        obj("unread" to issues.values.filter { it.userId == user.id }.sumOf { it.unreadFor("user") })
    }

    route("GET", "api/admin/feedback/issues", Access.ADMIN) {
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val status = query["status"]?.ifBlank { null }
        val all = issues.values.filter { status == null || it.status == status }.sortedByDescending { it.updatedAt }
        obj(
            "issues" to all.drop((page - 1) * limit).take(limit).map { issueJson(it) },
            "pagination" to obj("page" to page, "limit" to limit, "total" to all.size),
            "status_options" to FEEDBACK_STATUS,
        )
    }

    route("GET", "api/admin/feedback/issues/{id}", Access.ADMIN) {
        val i = issueOf(this, mine = false)
        val images = i.images.mapIndexed { n, url -> obj("id" to n + 1, "issue_id" to i.id, "image_url" to url, "created_at" to iso(i.createdAt)) }
        obj(
            "issue" to obj(
                "id" to i.id, "user_id" to i.userId, "email" to i.email, "status" to i.status,
                "status_label" to FEEDBACK_STATUS[i.status], "content" to i.content, "admin_note" to i.adminNote,
                "created_at" to iso(i.createdAt), "updated_at" to iso(i.updatedAt), "images" to images,
            ),
            "status_options" to FEEDBACK_STATUS,
        )
    }

    route("GET", "api/admin/feedback/issues/{id}/messages", Access.ADMIN) {
        messagesJson(issueOf(this, mine = false), query["after_id"]?.toLongOrNull() ?: 0L, "admin")
    }

    route("POST", "api/admin/feedback/issues/{id}/messages", Access.ADMIN) {
        val issue = issueOf(this, mine = false)
        addMessage(issue, "admin", user, str("content")).also { if (issue.status == "pending") issue.status = "processing" }
    }

    route("PUT", "api/admin/feedback/issues/{id}/status", Access.ADMIN) {
        val issue = issueOf(this, mine = false)
        val status = str("status")?.takeIf { it in FEEDBACK_STATUS } ?: fail(400, "状态无效")
        issue.status = status
        str("admin_note")?.let { issue.adminNote = it }
        issue.updatedAt = now()
        obj("success" to true, "message" to "已更新为${FEEDBACK_STATUS[status]}")
    }

    route("GET", "api/admin/feedback/unread-count", Access.ADMIN) {
        obj("unread" to issues.values.sumOf { it.unreadFor("admin") })
    }
}
