/*
 * Holds the channel screen's state. loadChannels fills private flows with the repository data and
 * the loading and error status. uiState combines those flows with the search query and category,
 * which the UI writes directly, into one MainUiState. Only the Success branch builds the category
 * tabs and the filtered list.
 */
package com.example.sns.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.sns.data.Channel
import com.example.sns.data.ChannelRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainScreenViewModel(private val channelRepository: ChannelRepository) : ViewModel() {

    private val _rawChannels = MutableStateFlow<List<Channel>>(emptyList())
    private val _loading = MutableStateFlow(true)
    private val _error = MutableStateFlow<String?>(null)
    val searchQuery = MutableStateFlow("")
    val selectedCategory = MutableStateFlow("All Channel")

    /**
     * Runs in declaration order, so the backing flows above must already exist when loadChannels
     * sets them.
     */
    init {
        loadChannels()
    }

    /**
     * Recomputes whenever any of the five flows changes. WhileSubscribed(5000) keeps it running
     * for five seconds after the last collector leaves, and collectors see Loading first.
     */
    val uiState: StateFlow<MainUiState> = combine(
        _rawChannels,
        searchQuery,
        selectedCategory,
        _loading,
        _error
    ) { channels, query, category, isLoading, errorMsg ->
        when {
            // Loading is checked before the error, so the catch block must clear _loading for the
            // Error state to appear.
            isLoading -> MainUiState.Loading
            errorMsg != null -> MainUiState.Error(errorMsg)
            else -> {
                val categoryOrder = listOf("All Channel", "Bangla", "Kolkata", "Hindi", "Sports", "Kids")
                
                fun getCategoryRank(name: String): Int {
                    val index = categoryOrder.indexOfFirst { it.equals(name, ignoreCase = true) }
                    // Unlisted categories rank last, and the stable sort keeps them in
                    // first-appearance order, so Sports, News, Bangla becomes All Channel, Bangla,
                    // Sports, News.
                    return if (index != -1) index else Int.MAX_VALUE
                }

                val categories = (listOf("All Channel") + channels.map { it.category }.distinct())
                    .sortedWith(compareBy { getCategoryRank(it) })

                val filteredChannels = channels.filter { channel ->
                    val matchesCategory = category == "All Channel" || channel.category.equals(category, ignoreCase = true)
                    val matchesQuery = query.isEmpty() || channel.name.contains(query, ignoreCase = true)
                    matchesCategory && matchesQuery
                }

                MainUiState.Success(
                    channels = filteredChannels,
                    allChannels = channels,
                    categories = categories
                )
            }
        }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = MainUiState.Loading
    )

    fun loadChannels() {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            try {
                // Each emission replaces the list and clears loading, so later emissions refresh
                // the screen without passing through Loading.
                channelRepository.getChannels().collect { channels ->
                    _rawChannels.value = channels
                    _loading.value = false
                }
            } catch (e: Exception) {
                // The exception itself is discarded, and every failure shows this same fixed
                // message.
                _error.value = "Cannot reach IPTV server (http://203.0.113.10/). Please check if your device is connected to the correct local Wi-Fi network."
                _loading.value = false
            }
        }
    }
}
