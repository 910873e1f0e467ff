/*
 * Shows MainScreen inside SNSTheme, driven by a view model built on a DefaultChannelRepository.
 */
package com.example.sns

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.sns.data.DefaultChannelRepository
import com.example.sns.theme.SNSTheme
import com.example.sns.ui.main.MainScreen
import com.example.sns.ui.main.MainScreenViewModel

class MainActivity : ComponentActivity() {
    /**
     * viewModels keeps the view model across configuration changes, so the factory runs only when
     * none is stored yet.
     */
    private val viewModel: MainScreenViewModel by viewModels {
        viewModelFactory { initializer { MainScreenViewModel(DefaultChannelRepository()) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SNSTheme { MainScreen(viewModel) } }
    }
}
