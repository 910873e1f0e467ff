package com.example.sns.ui.main

import androidx.compose.runtime.MutableState
import com.example.sns.data.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long the player controls stay shown after a channel is chosen. */
const val CONTROLS_TIMEOUT_MS = 3000L

// A row's click handler, holding what it needs; choosing a channel makes it active,
// closes the sidebar and shows the controls until a new timeout hides them.
class ChannelItemClick(
    private val onChannelChange: (Channel) -> Unit,
    private val ch: Channel,
    private val showSidebar: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val controlsTimeoutJob: MutableState<Job?>,
    private val showControls: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onChannelChange(ch)
        showSidebar.value = false
        showControls.value = true
        // The earlier timeout is cancelled so an older job cannot hide the controls before this
        // choice's 3000 ms have passed. Each click restarts the count.
        controlsTimeoutJob.value?.cancel()
        controlsTimeoutJob.value = coroutineScope.launch {
            delay(CONTROLS_TIMEOUT_MS)
            showControls.value = false
        }
    }
}
