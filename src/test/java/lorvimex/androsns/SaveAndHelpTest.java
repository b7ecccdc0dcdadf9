/*
 * Robolectric tests for saving the plotted signal as a PNG and for the help manual browser. The
 * save test walks the whole flow: a refusal with no data, the write-permission request and its
 * denial, the comment dialog, and the file in the app's external Signals folder. It then checks
 * the media-store entry, the return to fullscreen and a cancelled second save. The help tests open
 * ManualBrowser from the main menu, drive its WebView history by hand, and check the back and
 * forward icons, state restore, the external home link, closing and the locale-specific manual.
 */
package lorvimex.androsns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

/** Saving the signal image, and the help manual. */
public class SaveAndHelpTest extends AppTestSupport {


    private File signals() {
        // Saved images go to the Signals folder of the app's external files directory, which is
        // where the save test counts files.
        return new File(activity.getExternalFilesDir(null), "Signals");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveSignalAsksPermissionTakesACommentAndWritesThePng() throws java.io.IOException {
        start();
        popup(activity.menuButton, R.id.action_SaveSignal);
        // With nothing plotted yet, saving is refused with a toast.
        assertEquals("No signal to save", ShadowToast.getTextOfLatestToast());

        fillTestData();
        // A frame is drawn before saving; the PNG's width is later compared with the view's
        // canvasWidth.
        drawScreen();

        popup(activity.menuButton, R.id.action_SaveSignal);
        String[] permission = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // Without the permission, saving issues a request with code 1. The test answers it as
        // denied by calling the result callback directly, which shows a refusal toast.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, permission, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("No permission to save the signal image", ShadowToast.getTextOfLatestToast());

        // Once the shadow application holds the permission, the next save goes on to the comment
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        popup(activity.menuButton, R.id.action_SaveSignal);
        await("comment dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("first probe");
        // Clearing the system UI flags while the dialog is up leaves fullscreen off. The later
        // check then shows that finishing the save sets SYSTEM_UI_FLAG_FULLSCREEN again.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("dialog closed", () -> !dialog.isShowing());

        File[] saved = signals().listFiles();
        // Exactly one file is written, with a name of six digits, six digits and three digits
        // joined by dashes, plus the .png extension.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("\\d{6}-\\d{6}-\\d{3}\\.png"));
        byte[] bytes = java.nio.file.Files.readAllBytes(saved[0].toPath());
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The image is as wide as the view's canvas, rounded from its float width.
        assertEquals(Math.round(scope.view.canvasWidth), png.getWidth());
        int caption = 0;
        // Only the lower half of the image is scanned. Each pixel with blue above 0xC0 and red
        // above 0x80 adds one to the count.
        for (int y = png.getHeight() / 2; y < png.getHeight(); y++)
            for (int x = 0; x < png.getWidth(); x++)
                caption += Color.blue(png.getPixel(x, y)) > 0xC0 && Color.red(png.getPixel(x, y)) > 0x80 ? 1 : 0;
        assertTrue("caption " + caption, caption > 100); // the date and the comment, in the comment colour
        // The first insert into the content resolver registers the file with the media store,
        // giving its path and the PNG MIME type.
        ContentValues inserted = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(saved[0].getPath(), inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("image/png", inserted.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue("fullscreen reapplied",
                (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        popup(activity.menuButton, R.id.action_SaveSignal);
        // Waits for a dialog other than the first one, because the latest-dialog lookup would
        // otherwise still return the closed one.
        await("comment dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await("cancelled", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Cancelling the comment writes no second file and makes no second media-store insert.
        assertEquals(1, signals().listFiles().length);
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }

    /**
     * Opens help from the main menu and checks that the started intent targets ManualBrowser. It
     * then builds that activity from the same intent, so extras reach it as in the app.
     */
    private ActivityController<ManualBrowser> openHelp() {
        start();
        popup(activity.menuButton, R.id.action_Help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManualBrowser.class.getName(), help.getComponent().getClassName());
        return Robolectric.buildActivity(ManualBrowser.class, help).setup();
    }

    private static int icon(android.view.MenuItem item) {
        // Gives the resource id that the item's icon was created from, which tells the white
        // arrows from the gray ones.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /** The WebView finishes loading its page (a new history entry unless it went back or forward). */
    private static void loaded(ManualBrowser browser, boolean newEntry) {
        WebView web = browser.webView;
        // A navigation is imitated by pushing the current URL onto the shadow WebView's history
        // before firing onPageFinished. Back and Forward pass false so the history stays as it is.
        if (newEntry)
            shadowOf(web).pushEntryToHistory(web.getUrl());
        // The browser's page-finished callback is what refreshes the arrow items, as the
        // assertions after each call show.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    }

    @Test
    public void helpShowsTheManualAndFollowsItsHistory() {
        ActivityController<ManualBrowser> controller = openHelp();
        ManualBrowser help = controller.get();
        assertEquals("file:///android_asset/manual/en/index.html", help.webView.getUrl());
        // The options menu is created after setup, so the test waits for miBack to be set before
        // checking it.
        await("menu", () -> help.miBack != null);
        loaded(help, true);
        // With a single history entry there is nothing to go back to, so Back is disabled and
        // drawn gray.
        assertFalse(help.miBack.isEnabled());
        assertEquals(R.drawable.ic_left_gray_24dp, icon(help.miBack));

        help.onOptionsItemSelected(new RoboMenuItem(R.id.action_About));
        loaded(help, true);
        assertEquals("file:///android_asset/manual/en/about.html", help.webView.getUrl());
        assertTrue(help.miBack.isEnabled());
        assertEquals(R.drawable.ic_left_white_24dp, icon(help.miBack));
        assertEquals(R.drawable.ic_right_gray_24dp, icon(help.miForward));

        // Back returns to index.html, which makes Forward available and turns its icon white.
        help.onOptionsItemSelected(new RoboMenuItem(R.id.action_Back));
        loaded(help, false);
        assertTrue(help.webView.getUrl().endsWith("/en/index.html"));
        assertEquals(R.drawable.ic_right_white_24dp, icon(help.miForward));
        // Forward is checked only by the URL it moves to, with no finished load simulated.
        help.onOptionsItemSelected(new RoboMenuItem(R.id.action_Forward));
        assertTrue(help.webView.getUrl().endsWith("/en/about.html"));
        // HelpContent opens index.html as a new history entry rather than going back, so Back
        // stays available afterwards.
        help.onOptionsItemSelected(new RoboMenuItem(R.id.action_HelpContent));
        loaded(help, true);
        assertTrue(help.webView.getUrl().endsWith("/en/index.html"));

        Bundle saved = new Bundle();
        // The state is saved, the activity is torn down, and a new one is built from the bundle.
        // This checks that both the WebView's URL and its back history survive.
        controller.saveInstanceState(saved).pause().stop().destroy();
        ManualBrowser restored = Robolectric.buildActivity(ManualBrowser.class).setup(saved).get();
        assertTrue(restored.webView.getUrl().endsWith("/en/index.html"));
        assertTrue(restored.webView.canGoBack());

        // With no activity able to handle the home URL, WebHome starts nothing.
        restored.onOptionsItemSelected(new RoboMenuItem(R.id.action_WebHome));
        assertNull(shadowOf(restored).getNextStartedActivity());
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(restored.getString(R.string.url_Home)));
        // A browser entry is registered for the VIEW intent on the home URL, so the package
        // manager resolves it and WebHome starts it.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "web.browser";
        browser.activityInfo.name = "web.browser.Main";
        browser.activityInfo.applicationInfo = new ApplicationInfo();
        browser.activityInfo.applicationInfo.packageName = "web.browser";
        shadowOf(restored.getPackageManager()).addResolveInfoForIntent(browse, browser);
        restored.onOptionsItemSelected(new RoboMenuItem(R.id.action_WebHome));
        Intent started = shadowOf(restored).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(restored.getString(R.string.url_Home), started.getDataString());

        // CloseHelp finishes the activity. The toolbar's Up arrow on a fresh browser does the
        // same.
        restored.onOptionsItemSelected(new RoboMenuItem(R.id.action_CloseHelp));
        assertTrue(restored.isFinishing());
        ManualBrowser up = Robolectric.buildActivity(ManualBrowser.class).setup().get();
        upButton(up.findViewById(R.id.toolbar)).performClick();
        assertTrue(up.isFinishing());
    }

    @Test
    public void helpIsInRussianForARussianLocale() {
        // The default locale is shared by every test, so it is restored in finally even when an
        // assertion fails.
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("ru"));
        try {
            ManualBrowser help = openHelp().get();
            assertEquals("file:///android_asset/manual/ru/index.html", help.webView.getUrl());
            // Opening the Russian about page shows the asset is there; an IOException fails the
            // test.
            assertNotNull(help.getAssets().open("manual/ru/about.html"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        } finally {
            Locale.setDefault(before);
        }
    }
}
