/*
 * A chat entry; each gets a random UUID id unless one is given.
 */
package com.zentemex.lekora

import java.util.UUID

data class ChatMessage(val id: String = UUID.randomUUID().toString(), val sender: String, val text: String)
