/*
 * Runs a game inside an Android activity. onCreate builds a full-screen frame layout that holds
 * the game context view and a hidden text-input overlay, then starts an update thread and a paint
 * thread that loop over the context's frame methods. Game code asks for modal overlays (text
 * input, video, web page) through the show methods. Each one posts work to the UI handler and sets
 * state to 1 once the overlay is displayed. Closing an overlay stores its result in viewData,
 * which getViewData hands out once. showView marks the overlay on top so key events reach it
 * instead of the game, and the paused flag set in onStop parks both loop threads until onStart
 * interrupts them.
 */
package adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.URLDecoder;

public abstract class AdaApplicationImp extends Activity implements
		AdaApplication {

	/**
	 * Platform line separator; input text is converted between it and "\n" when the input overlay
	 * opens and closes.
	 */
	private final static String LineBreak = System
			.getProperty("line.separator");

	/**
	 * Written by onStart and onStop on the UI thread and read on every pass of both loop threads,
	 * hence volatile.
	 */
	private volatile boolean paused;
	private GameVideoView videoView;
	private GameWebView webView;
	private GameInputView inputView;
	private FrameLayout layout;
	/**
	 * Result of the last closed overlay, taken by getViewData; null means no result is waiting.
	 */
	private String viewData;
	/**
	 * Created on the activity's thread, so Runnables posted by the show and hide methods run on
	 * the UI thread even when those methods are called from the loop threads.
	 */
	protected Handler handler = new Handler();
	/**
	 * Starting text of the current input with "\n" turned into LineBreak; it becomes the result
	 * when input is cancelled.
	 */
	private String input;
	private AdaContextImp adaContextImp;
	private PaintThread tPaint;
	private UpdateThread tUpdate;
	/**
	 * Set to 0 on the caller's thread by each show method and to 1 by its posted Runnable after
	 * display, so a result left from an earlier overlay can't be read in between.
	 */
	private int state = 0;
	/**
	 * Time the pending orientation in lockOri was first seen.
	 */
	private long keepTime;
	/**
	 * Orientation requested at creation; sensor flipping happens only when this is landscape.
	 */
	private int baseOri;
	/**
	 * Pending orientation waiting to be held long enough, or -1 when none is pending.
	 */
	private int lockOri;
	/**
	 * Orientation most recently applied by the sensor listener.
	 */
	private int lastOri;
	/**
	 * Overlay currently on top and receiving key events, or null while the game has them.
	 */
	private View showView;

	/**
	 * Parks a loop thread while paused; onStart's interrupt wakes it, and the exception is
	 * swallowed so the loop re-checks paused.
	 */
	private void pause() {
		try {
			Thread.sleep(9999999);
		} catch (Exception e) {
		}
	}

	/**
	 * Hook called on the update thread before each updateFrame; it is empty here, so subclasses
	 * can override it.
	 */
	public void beforeUpdateFrame() {
	}

	/**
	 * Shown when external storage is not mounted; the dialog can't be cancelled and its only
	 * button finishes the activity.
	 */
	protected void cardNotify() {
		DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setCancelable(false);
		ad.setTitle(getString("app_info_card", "string"));
		ad.setPositiveButton(getString("app_info_y", "string"), onclick);
		// onPause is called directly so the game context hides before the dialog appears.
		onPause();
		ad.create().show();
	}

	protected void exitConfirm() {

		DialogInterface.OnClickListener onyes = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};

		DialogInterface.OnClickListener onno = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Undoes the direct onPause call made before the dialog was shown.
				onResume();
			}
		};

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setCancelable(false);
		ad.setTitle(getString("app_info_exit", "string"));
		ad.setPositiveButton(getString("app_info_y", "string"), onyes);
		ad.setNegativeButton(getString("app_info_n", "string"), onno);
		onPause();
		ad.create().show();
	}

	/**
	 * Looks up a resource by its name and type in this app's package and returns its text.
	 */
	protected String getString(String name, String type) {
		return getString(getResources().getIdentifier(name, type,
				getPackageName()));
	}

	@Override
	public String getViewData() {
		// A non-null result is cleared after reading, so a second call returns null until another
		// overlay closes.
		String ret = state > 0 ? viewData : null;
		if (ret != null) {
			viewData = null;
		}
		return ret;
	}

	public void hideInputView() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Type 2 closes the input without writing any result.
				inputView.hide(2);
			}
		});
	}

	public void hideNavigationBar() {
		// The immersive flags exist from API 19; on older versions nothing changes.
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	public void hideVideoView() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The null check makes repeated calls harmless, and clearing the field lets
				// showVideoView build a fresh view.
				if (videoView != null) {
					videoView.hide();
					videoView = null;
					hideNavigationBar();
				}
			}
		});

	}

	@Override
	public void hideView() {
		// Each call posts separately, so the three hides run later on the UI thread in this order.
		hideInputView();
		hideWebView();
		hideVideoView();
	}

	public void hideWebView() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					webView.hide();
					webView = null;
					hideNavigationBar();
				}
			}
		});
	}

	public abstract Manager initManager(AdaContext context);

	/**
	 * Called from onCreate after AdaIO and AdaTask are set up and before the game context view is
	 * created.
	 */
	public abstract void initMoudle();

	@Override
	public boolean invokeFunction(String name, Object args1, Object args2) {
		return false;
	}

	/**
	 * When true, the back key goes to the game context as a press and release instead of opening
	 * the exit dialog.
	 */
	protected boolean needKeyEvent() {
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without mounted storage, setup stops here and the threads and adaContextImp stay null;
		// the null checks in onPause, onResume, onStart and onDestroy cover that case.
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			cardNotify();
			return;
		}
		layout = new FrameLayout(this);
		ScreenUtil.setFullScreenWindow(this);
		hideNavigationBar();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		baseOri = getRequestedOrientation();
		lastOri = baseOri;
		lockOri = -1;
		// Flips between landscape and reverse landscape once a new
		// orientation has been held for more than 500 ms.
		OrientationEventListener listener = new OrientationEventListener(this,
				SensorManager.SENSOR_DELAY_NORMAL) {
			public void onOrientationChanged(int rotation) {
				if (baseOri != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
					return;

				int curori = lastOri;
				// Rotation 90 selects reverse landscape and 270 selects landscape. Readings near 0
				// or 180 keep lastOri, which counts as no change and clears any pending candidate.
				if (rotation > 45 && rotation <= 135) {
					curori = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				} else if (rotation > 225 && rotation <= 315) {
					curori = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}

				if (curori != lastOri) {
					// A new candidate restarts the timer, so readings of 90 at t=0 and again at
					// t=600 ms switch the screen at the second reading.
					if (lockOri != curori) {
						lockOri = curori;
						keepTime = System.currentTimeMillis();
					}
					if ((System.currentTimeMillis() - keepTime) > 500) {
						setRequestedOrientation(lockOri);
						lastOri = lockOri;
					}
				} else {
					lockOri = -1;
				}
			}
		};
		listener.enable();

		// The context must exist before the threads start, because their loops call it without
		// null checks.
		AdaIO.initialize(this);
		AdaTask.start();
		initMoudle();
		adaContextImp = new AdaContextImp(this);
		layout.addView(adaContextImp);

		tUpdate = new UpdateThread();
		tUpdate.setPriority(Thread.MAX_PRIORITY);
		tUpdate.start();
		tPaint = new PaintThread();
		tPaint.setPriority(Thread.MAX_PRIORITY);
		tPaint.start();

		// Added last so it sits above the game view. Its constructor sets showView and then clears
		// it through hide(2), leaving the overlay hidden.
		inputView = new GameInputView(this);
		layout.addView(inputView);
		setContentView(layout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Both threads are stopped and joined before the context is destroyed, so no frame call
		// runs against a destroyed context; System.exit then ends the process.
		if (tUpdate != null) {
			tUpdate.exitAndWait();
			tPaint.exitAndWait();
		}
		AdaEAL.destroy();
		if (adaContextImp != null) {
			adaContextImp.destroy();
		}
		AdaTask.stop();
		System.exit(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// An open overlay gets every key first, and the game never sees it.
		if (showView != null)
			return showView.onKeyDown(keyCode, event);

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (needKeyEvent()) {
				adaContextImp.onKeyEvent(keyCode, true);
			} else {
				exitConfirm();
			}
			// The back press is consumed in both branches.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (showView != null)
			return showView.onKeyUp(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (needKeyEvent()) {
				// The back release is consumed, but it reaches the game only when needKeyEvent is
				// true.
				adaContextImp.onKeyEvent(keyCode, false);
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		if (adaContextImp != null) {
			adaContextImp.hideNotify();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		hideNavigationBar();
		if (adaContextImp != null) {
			adaContextImp.showNotify();
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		System.out.println("onStart");
		super.onStart();
		// Clearing paused and interrupting the threads wakes them from their long sleep in pause.
		paused = false;
		if (tUpdate != null) {
			tUpdate.interrupt();
			tPaint.interrupt();
		}
	}

	@Override
	protected void onStop() {
		System.out.println("onStop");
		super.onStop();
		// Each loop thread notices the flag on its next pass and sleeps.
		paused = true;
	}

	/**
	 * buffer holds 4 bytes per pixel, rows from the top. Bytes 0 to 2 are red, green and blue, the
	 * fourth is ignored and alpha is made opaque: bytes 0x10,0x20,0x30 give 0xFF102030. The image
	 * is PNG-encoded and written through AdaIO; buffer must hold at least width*height*4 bytes.
	 */
	@Override
	public void saveScreenshot(String path, int width, int height,
			byte[] buffer) {
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		int[] line = new int[width];
		int index;

		for (int y = 0; y < height; y++) {
			index = y * width * 4;
			for (int x = 0; x < width; x++) {
				line[x] = 0xFF000000 | ((buffer[index + 0] & 0xFF) << 16)
						| ((buffer[index + 1] & 0xFF) << 8)
						| ((buffer[index + 2] & 0xFF));
				index += 4;
			}
			bitmap.setPixels(line, 0, width, 0, y, width, 1);
		}

		// The capacity is only a starting size; the stream grows as needed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(width * height
				* 4);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		bitmap.recycle();
		AdaIO.setFileContent(path, baos.toByteArray());
	}

	@Override
	public void showInputView(final String text, final String hint,
			final int inputMode, final int maxlength) {
		// Reset on the caller's thread before posting, so getViewData returns null right away.
		state = 0;
		handler.post(new Runnable() {
					@Override
					public void run() {
						// Drops any stale result before the overlay appears.
						viewData = null;
						inputView.show(text, hint, inputMode, maxlength);
						state = 1;
					}
				});
	}

	@Override
	public void showVideoView(final String path, final boolean allowExit) {
		state = 0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Hiding an existing video writes "" to viewData, which is cleared again below
				// before the new one plays.
				if (videoView != null) {
					videoView.hide();
				}
				videoView = new GameVideoView(AdaApplicationImp.this, allowExit);
				videoView.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
						Gravity.CENTER));
				layout.addView(videoView);
				viewData = null;
				videoView.show(path);
				state = 1;
			}
		});
	}

	@Override
	public void showWebView(final String content, final String layout) {
		state = 0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					webView.hide();
				}
				webView = new GameWebView(AdaApplicationImp.this, content,
						layout);
				// Qualified because the parameter named layout hides the field.
				AdaApplicationImp.this.layout.addView(webView);
				viewData = null;
				webView.show();
				state = 1;
			}
		});
	}

	/**
	 * Plays a video over the game; when allowExit is set, the back key or a touch ends it early,
	 * and over stops the stall watchdog.
	 */
	class GameVideoView extends VideoView implements MediaPlayer.OnCompletionListener {

		private boolean exit;
		private int lastPosition;
		private boolean over;

		public GameVideoView(Context context, boolean allowExit) {
			super(context);
			exit = allowExit;
			// Draws the video surface above the game's views.
			setZOrderOnTop(true);
			setBackgroundColor(Color.BLACK);
			setFocusableInTouchMode(true);
			setFocusable(true);
			setVisibility(View.GONE);
			setOnCompletionListener(this);
		}

		/**
		 * Writes an empty result, restores the game view, stops the watchdog and removes itself.
		 */
		public void hide() {
			AdaApplicationImp.this.viewData = "";
			adaContextImp.setVisibility(View.VISIBLE);
			AdaApplicationImp.this.showView = null;
			over = true;
			layout.removeView(this);
		}

		@Override
		public void onCompletion(MediaPlayer mediaplayer) {
			hide();
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && exit) {
				hide();
				return true;
			}

			return super.onKeyDown(keyCode, event);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN && exit) {
				hide();
				return true;
			}
			return super.onTouchEvent(event);
		}

		public void show(String path) {
			// The first use extracts the video from resources into the base directory, because
			// playback reads it from a file path. If no resource is found, it ends the view with an
			// empty result before the game view is hidden.
			if (!AdaIO.fileIsExist(path)) {
				try {
					DataInputStream dis = new DataInputStream(
							AdaIO.getResourceContent(path));
					// available() is taken as the whole length of the resource stream.
					byte[] content = new byte[dis.available()];
					dis.readFully(content);
					dis.close();
					AdaIO.setFileContent(path, content);
				} catch (Exception e) {
					System.err.println("Don't find video " + path);
					hide();
					return;
				}
			}

			// The game view is hidden while the video plays and restored by hide.
			adaContextImp.setVisibility(View.GONE);
			AdaApplicationImp.this.showView = this;
			setVisibility(View.VISIBLE);
			setVideoPath(AdaIO.getBaseDirectory() + path);
			start();
			final GameVideoView video = this;
			// Once prepared, each completed seek restarts playback, which lets the watchdog's
			// seekTo resume a stalled video.
			setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						@Override
						public void onSeekComplete(MediaPlayer mp) {
							((VideoView) video).start();
						}
					});

				}
			});

			// Watchdog: if playback stalls while not paused, seek back to the
			// furthest position reached so playback resumes there.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!over) {
						// Keeps the furthest position: current 5000 ms with a stored 5200 ms keeps
						// 5200.
						lastPosition = Math.max(
								((VideoView) video).getCurrentPosition(),
								lastPosition);
						// Checks every 200 ms while paused or playing; after a seek it waits 1000
						// ms so the seek can finish.
						if (paused || video.isPlaying()) {
							handler.postDelayed(this, 200);
						} else {
							((VideoView) video).seekTo(lastPosition);
							handler.postDelayed(this, 1000);
						}
					}
				}
			}, 200);
		}
	}

	/**
	 * Shows the page at content in a WebView nested in a ScrollView, centred at the pixel size
	 * given in layout as "width,height", for example "800,600".
	 */
	class GameWebView extends LinearLayout {
		private WebView wv;
		private ScrollView sv;
		private String url;

		public GameWebView(Context context, String content, String layout) {
			super(context);
			setFocusableInTouchMode(true);
			setFocusable(true);
			setBackgroundColor(Color.BLACK);
			url = content;
			// layout needs two comma-separated integers, or parsing throws.
			String[] wh = layout.split(",");
			setLayoutParams(new FrameLayout.LayoutParams(
					Integer.parseInt(wh[0]), Integer.parseInt(wh[1]),
					Gravity.CENTER));
			setOrientation(LinearLayout.VERTICAL);

			LinearLayout lay = new LinearLayout(AdaApplicationImp.this);
			lay.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			lay.setOrientation(LinearLayout.VERTICAL);

			sv = new ScrollView(AdaApplicationImp.this);
			sv.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			sv.addView(lay);
			addView(sv);

			wv = new WebView(AdaApplicationImp.this);
			WebSettings settings = wv.getSettings();
			settings.setJavaScriptEnabled(true);
			lay.addView(wv);

			wv.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Each new page starts scrolled to the top.
					sv.scrollTo(0, 0);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					// Links starting with gscallback: are not loaded; the whole decoded URL,
					// prefix included, becomes viewData. A decoding failure leaves viewData
					// unchanged.
					if (url.startsWith("gscallback:")) {
						try {
							viewData = URLDecoder.decode(url, "UTF-8");
						} catch (Exception ed) {
						}
						return true;
					}
					return false;
				}
			});
		}

		/**
		 * Writes an empty result and destroys the WebView, so this instance can't be shown again.
		 */
		public void hide() {
			AdaApplicationImp.this.viewData = "";
			layout.removeView(this);
			AdaApplicationImp.this.showView = null;
			wv.destroy();
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				hide();
				return false;
			}
			return super.onKeyDown(keyCode, event);
		}

		public void show() {
			AdaApplicationImp.this.showView = this;
			wv.loadUrl(url);
		}
	}

	/**
	 * A single input panel is built in onCreate and reused for every request; it holds a text
	 * field, a confirm button and a cancel button.
	 */
	class GameInputView extends LinearLayout implements
			TextView.OnEditorActionListener {

		private InputMethodManager imm;
		private EditText et;
		private Button cb;
		private Button bb;
		/**
		 * Maximum input size in the units counted by the filter below.
		 */
		private int length;

		public GameInputView(Context context) {
			super(context);
			imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			AdaApplicationImp.this.showView = this;
			setFocusableInTouchMode(true);
			setFocusable(true);
			setBackgroundColor(Color.WHITE);
			LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			vlp.leftMargin = 0;
			vlp.topMargin = 0;
			setLayoutParams(vlp);
			setOrientation(LinearLayout.VERTICAL);

			// Clears the showView assignment made just above, so the panel starts hidden with no
			// result written.
			hide(2);

			LinearLayout ll = new LinearLayout(AdaApplicationImp.this);
			LinearLayout.LayoutParams llLayout = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			llLayout.leftMargin = 10;
			llLayout.topMargin = 10;
			ll.setLayoutParams(llLayout);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			addView(ll);

			LinearLayout lll = new LinearLayout(AdaApplicationImp.this);
			lll.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 2));
			ll.addView(lll);

			LinearLayout llr = new LinearLayout(AdaApplicationImp.this);
			llr.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 8));
			llr.setOrientation(LinearLayout.VERTICAL);
			ll.addView(llr);

			et = new EditText(AdaApplicationImp.this);
			et.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			lll.addView(et);
			et.setOnEditorActionListener(this);

			cb = new Button(AdaApplicationImp.this);
			cb.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			cb.setText(AdaApplicationImp.this.getString("app_info_y", "string"));
			llr.addView(cb);

			bb = new Button(AdaApplicationImp.this);
			bb.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			bb.setText(AdaApplicationImp.this.getString("app_info_e", "string"));
			llr.addView(bb);

			// Limits input length, counting characters above 0xFF as two.
			et.setFilters(new InputFilter[] { new InputFilter() {
				private int count(CharSequence s) {
					int c = 0;
					for (int i = 0; i < s.length(); i++) {
						c += s.charAt(i) > 255 ? 2 : 1;
					}
					return c;
				}

				@Override
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					// The inserted text and the existing text outside the replaced range are counted,
					// and an insertion that goes over the limit is dropped entirely. With length 4 and
					// "ab" present, one character above 0xFF makes 2+2=4 and is kept, while then
					// typing "c" would make 5 and is rejected.
					return count(source.subSequence(start, end)) + count(dest)
							- count(dest.subSequence(dstart, dend)) > length ? "" : source;
				}
			} });
			// Confirm returns the edited text, while cancel returns the starting text.
			cb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hide(0);
				}
			});
			bb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hide(1);
				}
			});
		}

		@Override
		public boolean dispatchKeyEventPreIme(KeyEvent event) {
			// Back is handled before the IME sees it and cancels the input.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				hide(1);
				return true;
			}
			return super.dispatchKeyEventPreIme(event);
		}

		/**
		 * Type 0 stores the edited text with LineBreak turned into "\n", type 1 stores the
		 * starting text, and any other type stores nothing. The early return stops repeated calls
		 * from overwriting a result.
		 */
		public void hide(int type) {
			hideNavigationBar();
			if (AdaApplicationImp.this.showView != this) {
				return;
			}
			switch (type) {
			case 0:
				String tt = et.getText().toString();
				AdaApplicationImp.this.viewData = tt == null ? input : tt
						.replaceAll(LineBreak, "\n");
				break;
			case 1:
				AdaApplicationImp.this.viewData = input;
				break;
			}
			AdaApplicationImp.this.showView = null;
			imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
			setVisibility(View.GONE);
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Done confirms the input; returning true consumes every editor action.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				hide(0);
			}
			return true;
		}

		public void show(final String text, String hint, int sinput,
				int maxLength) {
			// A request made while the panel is already open is ignored, keeping the text being
			// typed.
			if (AdaApplicationImp.this.showView == this) {
				return;
			}
			AdaApplicationImp.this.showView = this;
			this.setVisibility(View.VISIBLE);
			// A maxLength below 1 means no limit.
			int maxl = (maxLength < 1) ? Integer.MAX_VALUE : maxLength;
			input = text.replaceAll("\n", LineBreak);
			length = maxl;
			et.setText(text);
			et.setHint(hint);
			// Mode 0 is single-line text, 1 is multi-line and 2 is a password; any other value
			// keeps the previous input type.
			switch (sinput) {
			case 0:
				et.setInputType(InputType.TYPE_CLASS_TEXT);
				et.setSingleLine(true);
				break;
			case 1:
				et.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE
						| InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
				et.setSingleLine(false);
				break;
			case 2:
				et.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				et.setSingleLine(true);
				break;
			}
			et.requestFocus();
			et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
					| EditorInfo.IME_ACTION_DONE);
			imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * Paint loop: it draws frames while not paused and sleeps in pause otherwise.
	 */
	class PaintThread extends Thread {
		private volatile boolean running = true;

		/**
		 * running is cleared first, then the interrupt wakes a sleeping thread, and join waits for
		 * the current frame to finish; an interrupt during join is swallowed.
		 */
		public void exitAndWait() {
			try {
				running = false;
				interrupt();
				join();
			} catch (Exception e) {
			}
		}

		@Override
		public void run() {
			while (running) {
				if (!paused)
					adaContextImp.paintFrame();
				else
					pause();
			}
		}
	}

	/**
	 * Update loop: it calls beforeUpdateFrame and then updateFrame on each pass while not paused.
	 */
	class UpdateThread extends Thread {
		private volatile boolean running = true;

		public void exitAndWait() {
			try {
				running = false;
				interrupt();
				join();
			} catch (Exception e) {
			}
		}

		@Override
		public void run() {
			while (running) {
				if (!paused) {
					beforeUpdateFrame();
					adaContextImp.updateFrame();
				} else {
					pause();
				}
			}
		}
	}
}
