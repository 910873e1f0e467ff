/*
 * Hides where channels come from and exposes them as a Flow that emits whole channel lists.
 */
package com.example.sns.data

import kotlinx.coroutines.flow.Flow

interface ChannelRepository {
    fun getChannels(): Flow<List<Channel>>
}
