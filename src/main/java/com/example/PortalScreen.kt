/*
 * Hosts the portal page in a WebView whose JavaScript can reach an HBNativeBridge, and shows a
 * retry button over the page after a failed load. The WebView's client writes back into two pieces
 * of Compose state. Each page start recomputes the bridge's trust from the new url. A main-frame
 * error sets the failure flag that shows the button, and the button's click clears the flag and
 * reloads through the remembered WebView.
 */
package com.example

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

const val PORTAL_URL = "https://trusted-host.example/"

/**
 * The portal page in a WebView, with an [HBNativeBridge] as its "HBNative" JavaScript interface.
 * The bridge is trusted only while the page that starts loading is a trusted url.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun PortalScreen() {
    var failed by remember { mutableStateOf(false) }
    // Kept so the retry button, which sits outside the factory, can reach the view that the
    // factory built.
    var webView by remember { mutableStateOf<WebView?>(null) }
    Box(Modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                val bridge = HBNativeBridge(context)
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    addJavascriptInterface(bridge, "HBNative")
                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                            // Runs on every page start, so trust follows each navigation and
                            // becomes false whenever a later page fails isTrustedUrl.
                            bridge.trusted = HBNativeBridge.isTrustedUrl(url)
                        }

                        override fun onReceivedError(
                            view: WebView,
                            request: WebResourceRequest,
                            error: WebResourceError,
                        ) {
                            // Errors for images, scripts or frames inside the page leave the page
                            // up; only a failed top-level load shows Retry, and a retry that fails
                            // again sets the flag again.
                            if (request.isForMainFrame) failed = true
                        }
                    }
                    loadUrl(PORTAL_URL)
                    webView = this
                }
            },
        )
        if (failed) {
            Button(
                modifier = Modifier.align(Alignment.Center),
                onClick = {
                    failed = false
                    webView?.reload()
                },
                content = ComposableSingletons.retryButtonContent,
            )
        }
    }
}
