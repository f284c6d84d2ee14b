/*
 * Holds two composable lambdas as fixed values: a bold white retry label for a button row, and the
 * app's root content. The root wraps everything in the app theme and a full-size background
 * surface, then picks a screen from remembered state, starting on the splash screen and moving to
 * the portal once the splash callback runs.
 */
package com.example

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.example.ui.theme.MyApplicationTheme

internal object ComposableSingletons {
    /**
     * The RowScope receiver means this only fits a row-shaped slot, such as a button's content.
     */
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.retry),
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }

    val appContent: @Composable () -> Unit = {
        MyApplicationTheme {
            // The splash screen is shown first and switches to the portal when it finishes.
            var currentScreen by remember {
                // Plain remember survives recomposition but not activity recreation, so a
                // configuration change restarts at Splash.
                mutableStateOf(Screen.Splash)
            }
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
            ) {
                when (currentScreen) {
                    Screen.Splash -> {
                        SplashScreen {
                            // Writing the state triggers recomposition, so the when below then
                            // renders the portal.
                            currentScreen = Screen.Portal
                        }
                    }
                    Screen.Portal -> {
                        PortalScreen()
                    }
                }
            }
        }
    }
}
