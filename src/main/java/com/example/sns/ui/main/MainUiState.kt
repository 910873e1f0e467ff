/*
 * Represents the main screen as exactly one of three states: loading, loaded channels with
 * categories, or an error message.
 */
package com.example.sns.ui.main

import com.example.sns.data.Channel

sealed interface MainUiState {
    object Loading : MainUiState
    data class Success(
        val channels: List<Channel>,
        val allChannels: List<Channel>,
        val categories: List<String>
    ) : MainUiState
    data class Error(val message: String) : MainUiState
}
