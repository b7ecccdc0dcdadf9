/*
 * Shows a bundled HTML manual in a WebView under a toolbar and an options menu. onCreate wires the
 * view and loads the index page, and menu items move through WebView history, load a fixed page,
 * open an external link or close the screen. The back and forward items are captured when the menu
 * is created and refreshed from history whenever it is prepared. A static flag, set on save and
 * cleared on restore, tells onCreate whether the WebView history will be restored.
 */
package lorvimex.androsns;

import app.oscilloscope.ManualPageClient;
import app.oscilloscope.ViewIds;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Locale;

public final class ManualBrowser extends AppCompatActivity {
    // True while the WebView state has been saved and is waiting to be restored.
    public static boolean stateSaved;
    public WebView webView;
    public MenuItem miBack;
    public MenuItem miForward;
    /**
     * Raw map from a boxed view id to its View, created on first lookup.
     */
    public HashMap viewCache;
    public final String language;

    public ManualBrowser() {
        // The default locale is read only here, so language stays fixed for this instance; for
        // example "de" yields "en".
        Locale locale = Locale.getDefault();
        String localeLanguage = locale.getLanguage();
        String lowerCase = localeLanguage.toLowerCase();
        // Only a Russian manual exists besides the English one.
        this.language = lowerCase.equals("ru") ? "ru" : "en";
    }

    public final void loadManualPage(String manualFilePath) {
        this.webView.loadUrl("file:///android_asset/manual/" + this.language + '/' + manualFilePath);
    }

    public final void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // With no matching activity the intent is dropped silently rather than letting
        // startActivity throw.
        if (intent.resolveActivity(this.getPackageManager()) != null) {
            this.startActivity(intent);
        }
    }

    /**
     * Needs onCreateOptionsMenu to have run first; each item's enabled state follows WebView
     * history, with a white or gray icon to match.
     */
    public final void updateNavButtons() {
        this.miBack.setEnabled(this.webView.canGoBack());
        Resources resources = MainActivity.getAppResources();
        this.miBack.setIcon(resources.getDrawable(
                this.miBack.isEnabled() ? R.drawable.ic_left_white_24dp : R.drawable.ic_left_gray_24dp, null));

        this.miForward.setEnabled(this.webView.canGoForward());
        this.miForward.setIcon(resources.getDrawable(
                this.miForward.isEnabled() ? R.drawable.ic_right_white_24dp : R.drawable.ic_right_gray_24dp, null));
    }

    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // A missing or null entry falls through to findViewById; a null result is stored but
        // looked up again next time.
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_manual_browser);
        this.setSupportActionBar((Toolbar) this.findCachedViewById(ViewIds.toolbar));
        this.webView = this.findViewById(R.id.wvManual);
        this.webView.setWebViewClient(new ManualPageClient(this));
        // onRestoreInstanceState runs after onCreate and restores the history itself, so the index
        // page is skipped only while the flag is set.
        if (bundle == null || !stateSaved) {
            this.loadManualPage("index.html");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.help, menu);
        this.miBack = menu.findItem(R.id.action_Back);
        this.miForward = menu.findItem(R.id.action_Forward);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.updateNavButtons();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer itemId;
        if (item != null) {
            itemId = item.getItemId();
        } else {
            itemId = null;
        }

        // Home uses the activity's own back handling and leaves WebView history alone; a null item
        // keeps itemId null and reaches the superclass call.
        if (itemId != null && itemId.intValue() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        // Back and Forward report the event as handled even when there is no history to move
        // through.
        if (itemId != null && itemId.intValue() == R.id.action_Back) {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
            }
            return true;
        }
        if (itemId != null && itemId.intValue() == R.id.action_Forward) {
            if (this.webView.canGoForward()) {
                this.webView.goForward();
            }
            return true;
        }
        if (itemId != null && itemId.intValue() == R.id.action_HelpContent) {
            this.loadManualPage("index.html");
            return true;
        }
        if (itemId != null && itemId.intValue() == R.id.action_About) {
            this.loadManualPage("about.html");
            return true;
        }
        if (itemId != null && itemId.intValue() == R.id.action_WebHome) {
            String url = MainActivity.getAppResources().getString(R.string.url_Home);
            this.openUrl(url);
            return true;
        }
        if (itemId != null && itemId.intValue() == R.id.action_CloseHelp) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // The flag is static, so clearing it here affects every instance; a later creation with a
        // bundle then loads the index again.
        this.webView.restoreState(bundle);
        stateSaved = false;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        this.webView.saveState(bundle);
        stateSaved = true;
    }
}
