package lorvimex.androsns;

import app.oscilloscope.GestureListener;
import app.oscilloscope.RefreshTimerTask;
import app.oscilloscope.ScaleListener;
import app.oscilloscope.ScopeController;
import app.oscilloscope.SignalCommentDialog;
import app.oscilloscope.ToastHelper;
import app.oscilloscope.UsbBulkReader;
import app.oscilloscope.OscilloscopeDrawable;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.util.Timer;
import java.util.concurrent.locks.Lock;

/**
 * Main activity (the one with oscilloscope).
 */
public final class MainActivity extends AppCompatActivity implements View.OnTouchListener, PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener
{
	/** Global timer. */
	public static final Timer timer = new Timer();
	/** The signal processor. */
	public static ScopeController signalProcessor;
	/** Whether fullscreen mode should be on. */
	public static boolean fullscreenEnabled = true;
	/** true if the signal processor has been created. */
	public static boolean processorCreated;
	/** Global app resources (convenience). */
	public static Resources res;
	/** The number of MAs created so far. */
	public static int count;
	/** Options menu, shown when not in fullscreen mode. */
	public Menu om;
	/** True when linked with the signal processor. */
	public boolean linked;
	/** Oscilloscope view. */
	public ImageView oscView;
	/** Main toolbar. */
	public Toolbar toolbar;
	/** AutoYScale button. */
	public ImageButton autoYScaleButton;
	/** Start/stop button. */
	public ImageButton startStopButton;
	/** Menu button (only shown in fullscreen mode). */
	public ImageButton menuButton;
	/** Menu anchor for popups in normal mode. */
	public ImageView menuAnchorView;
	/** Debugging stuff button (toggleable). */
	public ImageButton debugButton;
	/** A detector for pinch gestures. */
	public ScaleGestureDetector scaleDetector;
	/** A detector for scroll gestures. */
	public GestureDetectorCompat scrollDetector;
	/** The listener that scaleDetector forwards to. */
	public final ScaleListener scaleListener = new ScaleListener();
	/** The listener that scrollDetector forwards to. */
	public final GestureListener scrollListener = new GestureListener(this);

	/** My instance ID. */
	public int myId = -1;

	/**
	 * This is called for the app bar and for both popup menus, and not every menu has each item,
	 * hence the null checks.
	 */
	public final void updateMenuState(Menu menu) {
		MenuItem miFullscreen = menu.findItem(R.id.action_Fullscreen);
		if (miFullscreen != null)
			miFullscreen.setChecked(fullscreenEnabled);

		MenuItem miBold = menu.findItem(R.id.action_BoldSignal);
		if (miBold != null)
			miBold.setChecked(signalProcessor.view.bold);
	}

	@android.annotation.SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controller and the flags below are static, so they outlive this activity and any
		// recreated instance reads the same state.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		toolbar = findViewById(R.id.toolbar);
		// Resources are captured once, from the first instance created, and shared through
		// getAppResources().
		if (count == 0)
			res = getResources();

		// Only one ScopeController is ever created per process; later instances reuse it.
		if (!processorCreated) {
			signalProcessor = new ScopeController();
			processorCreated = true;
		}

		// An earlier instance may still be linked, for example after recreate(). It is unlinked
		// and finished first so the check under the lock below succeeds.
		if (signalProcessor.activity != null) {
			// Kill previously linked activity.
			Log.d("ma", "unlinking and finishing previous activity");
			MainActivity previous = signalProcessor.activity;
			signalProcessor.unlinkActivity(previous);
			previous.finish();
		}

		// Instance ids run 0, 1, 2, … in creation order.
		myId = count;
		++count;
		debugButton = findViewById(R.id.bttnDebuggingStuff);
		autoYScaleButton = findViewById(R.id.bttnAutoYScale);
		menuButton = findViewById(R.id.bttnMenu);
		startStopButton = findViewById(R.id.bttnStartStop);
		menuAnchorView = findViewById(R.id.menuAnchor);
		oscView = findViewById(R.id.oscMain);
		oscView.setImageDrawable(signalProcessor.view);
		scaleDetector = new ScaleGestureDetector(this, scaleListener);
		scrollDetector = new GestureDetectorCompat(this, scrollListener);
		oscView.setOnTouchListener(this);
		setFullscreen(fullscreenEnabled, false);

		// Link this activity to the signal processor
		Lock lock = signalProcessor.usbLock;
		lock.lock();
		// Linking happens under usbLock. A second linked instance at this point is thrown as
		// an unchecked error rather than replacing the first.
		try {
			if (signalProcessor.activity != null)
				throw sneakyThrow(new Exception("Another MA still linked"));
			signalProcessor.activity = this;
			setLinked(true);
		} finally {
			lock.unlock();
		}
		// Init UI bindings based on current state
		signalProcessor.updateConnectButton();
		signalProcessor.updateAutoYScaleButton();

		Log.d("ma", "linked " + getInstanceId());
		Log.d("ma", "created " + myId);
	}

	public final void onClickAutoYScale(View v) {
		signalProcessor.toggleAutoYScale();
	}

	public final void onClickDebuggingStuff(View v) {
		showPopupMenu(R.menu.debug);
	}

	public final void onClickMenu(View v) {
		showPopupMenu(R.menu.main);
	}

	public final void onClickStartStop(View v) {
		// The button toggles on the reader's running state.
		if (signalProcessor.reader.streaming)
			signalProcessor.disconnectUsb();
		else
			signalProcessor.connectUsb();
	}

	/**
	 * Inflate the main menu.
	 * @param menu Menu object to be inflated.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		om = menu;
		getMenuInflater().inflate(R.menu.appbar, om);
		updateMenuState(om);
		return true;
	}

	/**
	 * The options menu is only shown outside fullscreen mode.
	 * @param menu Menu object to be prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false suppresses the options menu while fullscreen, where the popup menus
		// replace it.
		return !fullscreenEnabled;
	}

	/** Reapply fullscreen after a popup menu is closed. */
	@Override
	public void onDismiss(PopupMenu popupMenu) {
		reapplyFullscreen();
	}

	/** Process popup menu selection. */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return handleMenuItem(item);
	}

	/** Handle menu selections. Returns true if the method handled know command. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleMenuItem(item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Common menu action processing.
	 * @param item MenuItem to process.
	 * @return Whether the item is known (i.e. if it was processed).
	 */
	public final boolean handleMenuItem(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_autoYScale:
				signalProcessor.toggleAutoYScale();
				return true;
			case R.id.action_HideDebuggingStuff:
				// Clearing the flag hides the debug button and refreshes the options menu.
				signalProcessor.debuggingStuffShown = false;
				updateDebugButton();
				return true;
			case R.id.action_Exit:
				// Disconnect USB before exiting
				signalProcessor.disconnectUsb();
				finishAndRemoveTask();
				// USB is disconnected before System.exit ends the process, including the global
				// timer.
				System.exit(0);
				return true;
			case R.id.action_Fullscreen:
				// Entering fullscreen is done in place. Leaving it is "hard" and recreates the
				// activity, so the toolbar and action bar come back through onCreate.
				setFullscreen(!fullscreenEnabled, fullscreenEnabled);
				return true;
			case R.id.action_MainMenu:
				showPopupMenu(R.menu.main);
				return true;
			case R.id.action_Debug:
				showPopupMenu(R.menu.debug);
				return true;
			case R.id.action_Help:
				startActivity(new Intent(this, ManualBrowser.class));
				return true;
			case R.id.action_BrowseDevs:
				startActivity(new Intent(this, DevsBrowser.class));
				return true;
			case R.id.action_BoldSignal: {
				OscilloscopeDrawable view = signalProcessor.view;
				boolean bold = !view.bold;
				Lock lock = view.drawLock;
				// The bold flag and the stroke width change together under the drawable's lock, so
				// drawing never sees one without the other.
				lock.lock();
				try {
					view.bold = bold;
					view.tracePaint.setStrokeWidth(getAppResources()
							.getDimensionPixelSize(view.bold ? R.dimen.oscLineWidth_bold : R.dimen.oscLineWidth_thin));
				} finally {
					lock.unlock();
				}
				return true;
			}
			case R.id.action_SaveSignal:
				if (signalProcessor.view.samples.length == 0)
					ToastHelper.showToast(R.string.toast_NoSignalToSave, true);
				// Save signal.
				else
					if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M
							|| checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
							== PackageManager.PERMISSION_GRANTED) {
						SignalCommentDialog.show(this);
					} else
						requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
				return true;
			case R.id.action_FillWordsBuf: {
				// Fill the words buffer with random-walk test data.
				UsbBulkReader reader = signalProcessor.reader;
				Lock lock = reader.blockLock;
				lock.lock();
				// This is a random walk starting at mid-range. Each step is (random − 0.5) × 10
				// truncated toward zero, so −4..4, clamped to 0..65535. For example, 32768 with
				// random 0.93 gives 4.3, then 4, then 32772.
				int word = 32768;
				try {
					// Chunks of 496 words are added until the buffer holds 2500, with consecutive
					// ids from blockCount. If it is already that full, nothing is added.
					while (reader.blocks.size() < 2500) {
						int[] words = new int[496];
						for (int i = 0; i < 496; i++) {
							word = Math.max(Math.min(65535, word + (int) ((Math.random() - 0.5) * 10)), 0);
							words[i] = word;
						}
						reader.blocks.add(new UsbBulkReader.Block(reader.blockCount, words));
						reader.blockCount += 1L;
					}
				} finally {
					lock.unlock();
				}
				// This is set after the reader lock is released.
				signalProcessor.dataChanged = true;
				return true;
			}
			default:
				return false;
		}
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		if (menu != null) updateMenuState(menu);
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantRes) {
		// Only the first WRITE_EXTERNAL_STORAGE entry is handled. Empty arrays, as after a
		// cancelled request, do nothing.
		for (int i = 0; i < perms.length; ++i)
			if (perms[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				switch (requestCode) {
					// Request for saving a signal.
					case 1:
						if (grantRes[i] == PackageManager.PERMISSION_GRANTED)
							SignalCommentDialog.show(this);
						else
							ToastHelper.showToast(R.string.toast_NoPermissionToSaveSignalImage, false);
				}
				break;
			}
	}

	@Override
	public void onResume() {
		Log.d("ma", "resume");
		Log.d("fullscreen", "scheduling resume");
		// The task runs 300 ms after resume on the shared timer, not on the UI thread.
		timer.schedule(new RefreshTimerTask(this), 300);
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d("ma", "pause");
		Log.d("fullscreen", "pause");
		// The window leaves fullscreen while paused. fullscreenEnabled is left unchanged, so the
		// mode can be reapplied later.
		if (fullscreenEnabled)
			exitFullscreen();
		super.onPause();
	}

	/**
	 * Finish the activity.
	 * Unlinks from the signal processor if still linked.
	 */
	@Override
	public void onDestroy() {
		// This skips unlinking when a newer instance already did it in its onCreate.
		if (linked) signalProcessor.unlinkActivity(this);
		super.onDestroy();
		Log.d("ma", "destroyed " + myId);
	}

	/**
	 * Enter fullscreen, i.e. hide toolbar and show the menu buttons.
	 */
	public final void enterFullscreen() {
		Log.d("fullscreen", "On");
		// First set new stuff visible.
		menuButton.setVisibility(View.VISIBLE);
		autoYScaleButton.setVisibility(View.VISIBLE);
		// The debug button is shown only while the controller's debuggingStuffShown flag is set.
		debugButton.setVisibility(signalProcessor.debuggingStuffShown ? View.VISIBLE : View.GONE);
		// Then hide old stuff.
		toolbar.setVisibility(View.GONE);
		setSupportActionBar(null);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	public final void showPopupMenu(int menuId) {
		PopupMenu pm = new PopupMenu(new ContextThemeWrapper(this, R.style.AppTheme_PopupMenu),
				fullscreenEnabled ? menuButton : menuAnchorView, Gravity.END | Gravity.BOTTOM);
			pm.inflate(menuId);
			updateMenuState(pm.getMenu());
			pm.setOnMenuItemClickListener(this);
			pm.setOnDismissListener(this);
			pm.show();
	}

	/**
	 * Exit fullscreen, i.e. show the toolbar and hide the fab.
	 */
	public final void exitFullscreen() {
		Log.d("fullscreen", "Off");
		// First set old stuff visible.
		menuButton.setVisibility(View.GONE);
		autoYScaleButton.setVisibility(View.GONE);
		debugButton.setVisibility(View.GONE);
		// Then hide new stuff.
		setSupportActionBar(toolbar);
		toolbar.setVisibility(View.VISIBLE);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	public final void reapplyFullscreen() {
		Log.d("fullscreen", "resume");
		if (fullscreenEnabled) enterFullscreen();
	}

	/**
	 * Switch between fullscreen and regular app modes.
	 * @param enabled Whether to enable or disable fullscreen.
	 * @param hard Whether to recreate the activity instead of switching in place.
	 */
	public final void setFullscreen(boolean enabled, boolean hard) {
		Log.d("fullscreen", "set(" + enabled + ")");
		// recreate() does not build the new instance inside this call. Its onCreate reads
		// fullscreenEnabled, so the assignment below must still hold the new value by then.
		if (hard) {
			Log.d("fullscreen", "doing hard");
			recreate();
		}
		else if (enabled)
			enterFullscreen();
		else
			exitFullscreen();
		fullscreenEnabled = enabled;
	}

	public final ImageButton getAutoYScaleButton() {
		return autoYScaleButton;
	}

	public final ImageButton getStartStopButton() {
		return startStopButton;
	}

	public final void updateDebugButton() {
		if (om != null) updateMenuState(om);
		debugButton.setVisibility((fullscreenEnabled && signalProcessor.debuggingStuffShown) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Handles touch events by forwarding them to scale and scroll detectors.
	 *
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		// Every event feeds the velocity tracker and both detectors. Returning true keeps the rest
		// of the gesture coming to this view.
		signalProcessor.velocityTracker.addMovement(event);
		scaleDetector.onTouchEvent(event);
		scrollDetector.onTouchEvent(event);
		return true;
	}

	public final void setLinked(boolean isLinked) {
		this.linked = isLinked;
	}

	public final int getInstanceId() {
		return this.myId;
	}

	public final ImageView getOscView() {
		return this.oscView;
	}

	public final Menu getOptionsMenu() {
		return om;
	}

	public static final boolean isProcessorCreated()
	{
		return processorCreated;
	}

	public static final ScopeController getSignalProcessor()
	{
		return signalProcessor;
	}

	public static final Resources getAppResources() {
		return res;
	}

	/** Throws a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception escape without a throws clause. The declared
		// return type lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}

}
