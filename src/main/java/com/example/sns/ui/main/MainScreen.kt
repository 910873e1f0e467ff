/*
 * MainScreen follows the view model's uiState. It shows a spinner while loading, and on error the
 * message with a Retry button that calls loadChannels. On success it shows ChannelScreen.
 * ChannelScreen keeps the active channel, sidebar, controls and timeout job as remembered local
 * state. The search query and category live in the view model's flows, which text and chip input
 * write, and the list renders state.channels as the view model emits it. Rows come from
 * ChannelListItem, which gets the same state holders and scope so a click can change them.
 */
package com.example.sns.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.sns.theme.SNSTheme
import kotlinx.coroutines.Job

@Composable
fun MainScreen(viewModel: MainScreenViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    Surface(Modifier.fillMaxSize()) {
        // Binding uiState to a local lets the is branches smart-cast it, which the delegated
        // property does not allow.
        when (val state = uiState) {
            MainUiState.Loading -> Box(contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            is MainUiState.Error -> Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(state.message, Modifier.padding(16.dp))
                Button(onClick = viewModel::loadChannels) { Text("Retry") }
            }
            is MainUiState.Success -> ChannelScreen(state, viewModel)
        }
    }
}

/** The player area for the active channel, with the sidebar of categories, search and channels over it. */
@Composable
private fun ChannelScreen(state: MainUiState.Success, viewModel: MainScreenViewModel) {
    // first() throws on an empty list, so Success needs at least one channel. Because it is
    // remembered without keys, the choice survives a new Success and resets only when
    // ChannelScreen leaves composition, as through Loading or Error.
    var activeChannel by remember { mutableStateOf(state.allChannels.first()) }
    // These stay MutableState objects, not delegated, because they are handed to ChannelListItem,
    // which writes them.
    val showSidebar = remember { mutableStateOf(true) }
    val showControls = remember { mutableStateOf(false) }
    val controlsTimeoutJob = remember { mutableStateOf<Job?>(null) }
    // Timeout jobs run in this scope, which is cancelled when ChannelScreen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val query by viewModel.searchQuery.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    Box(Modifier.fillMaxSize()) {
        // No video is played here: the area shows the active channel while the controls show.
        Box(Modifier.fillMaxSize().background(Color.Black).clickable { showSidebar.value = true }) {
            // The name shows only while showControls is true, which a channel click sets and its
            // timeout clears.
            if (showControls.value) {
                Text(
                    activeChannel.name,
                    Modifier.align(Alignment.BottomCenter).padding(24.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge
                )
            }
        }
        // Drawn after the player box in the same Box, so the sidebar lies over it. It is always
        // dark, whatever the system theme.
        if (showSidebar.value) SNSTheme(darkTheme = true) {
            Surface(Modifier.fillMaxHeight().width(280.dp)) {
                Column {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { viewModel.searchQuery.value = it },
                        modifier = Modifier.fillMaxWidth().padding(8.dp),
                        label = { Text("Search") },
                        singleLine = true
                    )
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // There is one chip per category. The one equal to selectedCategory shows
                        // as selected, and a click makes its category the selected one.
                        state.categories.forEach { category ->
                            FilterChip(
                                selected = category == selectedCategory,
                                onClick = { viewModel.selectedCategory.value = category },
                                label = { Text(category) }
                            )
                        }
                    }
                    // Built once per composition of this column and shared by every row. It gets
                    // the active-channel setter and the state holders that a row click changes.
                    val item = ChannelListItem(
                        state.channels, activeChannel, { activeChannel = it }, coroutineScope,
                        showSidebar, controlsTimeoutJob, showControls
                    )
                    LazyColumn {
                        items(
                            state.channels.size,
                            contentType = ItemContentType({ it?.javaClass }, state.channels),
                            // Called from a lambda: the Compose compiler gives ChannelListItem no
                            // erased invoke, so passing the instance itself fails at run time.
                            itemContent = { index -> item(this, index) }
                        )
                    }
                }
            }
        }
    }
}
