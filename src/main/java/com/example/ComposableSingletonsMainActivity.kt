/*
 * Keeps the activity's composable lambdas as mutable fields of one object: appContent wraps
 * screenContent in the app theme, which shows a splash screen and then the portal screen.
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

object ComposableSingletonsMainActivity {
  /**
   * Remembered state survives recomposition, so the screen starts at Splash only on first
   * composition.
   */
  internal var screenContent: @Composable () -> Unit = {
        var currentScreen by remember { mutableStateOf(Screen.Splash) }
        
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            when (currentScreen) {
                // The timeout callback is the only transition; nothing here returns from Portal to
                // Splash.
                Screen.Splash -> SplashScreen(onTimeout = {
                    currentScreen = Screen.Portal
                })
                Screen.Portal -> PortalScreen()
            }
        }
  }

  internal var appContent: @Composable () -> Unit = { MyApplicationTheme(
        content= screenContent
    )
  }

  /**
   * Label for a retry button's row slot, read from string resources in bold white.
   */
  internal var retryButtonContent: @Composable RowScope.() -> Unit = { Text(
                text = stringResource(R.string.retry),
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }
  }
