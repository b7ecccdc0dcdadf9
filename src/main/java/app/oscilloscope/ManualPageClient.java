/*
 * Refreshes the manual browser's back and forward buttons both when a page starts loading and when
 * it finishes. This way the buttons follow the WebView's history at every navigation, including
 * one that is still loading.
 */
package app.oscilloscope;

import lorvimex.androsns.ManualBrowser;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

/**
 * Updates UI state depending on active back/forward history trail.
 */
public final class ManualPageClient extends WebViewClient {
    public final @NonNull
    ManualBrowser browser;
    public ManualPageClient(final @NonNull ManualBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        browser.updateNavButtons();
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        browser.updateNavButtons();
    }
}
