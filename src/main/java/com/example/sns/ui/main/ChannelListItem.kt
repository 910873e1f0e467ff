/*
 * Draws one row of a lazy channel list as a composable function object that the list calls with
 * its item scope and an index. The row reads the item at that index as a Channel and marks it as
 * active when its id matches activeChannel. Clicks go to a remembered ChannelItemClick, which
 * receives the channel-change callback, the coroutine scope and the three shared MutableState
 * holders from the screen. Active rows get a tinted background, an orange dot and a bold orange
 * name.
 */
package com.example.sns.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.sns.data.Channel
import com.example.sns.theme.OrangePrimary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Draws one channel row; what the row needs from the screen comes in as parameters.
class ChannelListItem(
    private val items: List<Any?>,
    private val activeChannel: Channel,
    private val onChannelChange: (Channel) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val showSidebar: MutableState<Boolean>,
    private val controlsTimeoutJob: MutableState<Job?>,
    private val showControls: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every item reached by this index must be a Channel, because any other type fails this
        // cast.
        val ch = items[index] as Channel
        // Activity is decided by id equality rather than identity, so a different Channel object
        // with the same id is still highlighted.
        val isActive = ch.id == activeChannel.id
        // Keyed on these three values, so recompositions reuse the same handler until one of them
        // changes; the MutableState holders are not keys, so the handler keeps the instances it
        // was first built with.
        val onClick = remember(onChannelChange, ch, coroutineScope) {
            ChannelItemClick(onChannelChange, ch, showSidebar, coroutineScope, controlsTimeoutJob, showControls)
        }
        // Clickable and background come before padding, so both the click area and the tint cover
        // the whole padded row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .background(
                    if (isActive) OrangePrimary.copy(alpha = 0.2f)
                    else Color.Transparent
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Dot marking the active channel
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (isActive) OrangePrimary else Color.Transparent)
            )
            // The dot is always laid out, even when transparent, so names in active and inactive
            // rows start at the same x position.
            Spacer(modifier = Modifier.width(8.dp))
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Long names are cut to one line with an ellipsis so every row keeps the same
                // height.
                Text(
                    text = ch.name,
                    color = if (isActive) OrangePrimary else Color.White,
                    fontSize = 14.sp,
                    fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Without maxLines, a long category can wrap and make its row taller.
                Text(
                    text = ch.category,
                    color = Color.Gray,
                    fontSize = 10.sp
                )
            }
        }
    }
}
