/*
 * Holds a vendor's business and contact details, categories, primary value and photos, with a
 * random UUID string as the default id.
 */
package com.zentemex.lekora

import java.util.UUID

data class Vendor(
    val id: String = UUID.randomUUID().toString(),
    val business: String = "",
    val contact: String = "",
    val phone: String = "",
    val email: String = "",
    val website: String = "",
    val categories: MutableList<String> = mutableListOf(),
    val primary: String = "",
    val photos: MutableList<String> = mutableListOf()
)
