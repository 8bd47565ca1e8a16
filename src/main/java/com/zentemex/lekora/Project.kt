/*
 * Holds one client job: contact fields, vendor ids, photos, status and chat messages, with a
 * random UUID string as the default id.
 */
package com.zentemex.lekora

import java.util.UUID

data class Project(
    val id: String = UUID.randomUUID().toString(),
    val client: String = "",
    val phone: String = "",
    val address: String = "",
    val details: String = "",
    val service: String = "",
    val vendorIds: MutableList<String> = mutableListOf(),
    val photos: MutableList<String> = mutableListOf(),
    val status: ProjectStatus = ProjectStatus.Sent,
    val messages: MutableList<ChatMessage> = mutableListOf()
) {
    /**
     * Built again on each read, so with the empty defaults it gives " · ".
     */
    val title: String get() = "$client · $service"
}
