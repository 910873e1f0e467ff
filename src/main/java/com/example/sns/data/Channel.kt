/*
 * Channel record for kotlinx serialization; a missing logoUrl decodes to null through its default.
 */
package com.example.sns.data

import kotlinx.serialization.Serializable

@Serializable
data class Channel(
    val id: String,
    val name: String,
    val streamUrl: String,
    val category: String,
    val logoUrl: String? = null
)
