/*
 * A callable wrapper that loads contacts by passing its stored context to readProContacts.
 */
package com.zentemex.lekora.live

import android.content.Context

internal class ProContactsLoader(private val context: Context) {
    suspend operator fun invoke(): List<ProContact> = readProContacts(context)
}
