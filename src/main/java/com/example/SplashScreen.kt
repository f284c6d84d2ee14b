/*
 * Splash that shows the app name in the centre for 1.5 seconds and then reports the timeout to its
 * caller.
 */
package com.example

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay

/** Shows the app's name on the theme's background, then calls [onTimeout] once. */
@Composable
fun SplashScreen(onTimeout: () -> Unit) {
    // Keyed on Unit, the effect starts once when the splash enters composition. It is cancelled if
    // the splash leaves before the 1500 ms delay ends, and onTimeout is then never called.
    LaunchedEffect(Unit) {
        delay(1500)
        onTimeout()
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = stringResource(R.string.app_name),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}
