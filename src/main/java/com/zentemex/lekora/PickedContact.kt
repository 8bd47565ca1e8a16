/*
 * Holds one contact's name, business, phone, email and address, each optional thanks to its
 * default value.
 */
package com.zentemex.lekora

data class PickedContact(
    val name: String = "",
    val business: String = "",
    val phone: String = "",
    val email: String = "",
    val address: String = ""
)
