/*
 * Hosts a WebView that renders a bundled HTML scoreboard preview. It serves a whitelist of
 * packaged assets from a placeholder host and answers every other request with an empty body.
 * After the page loads, apply() pushes theme, selected index, editability, scene, scene timestamp
 * and pointer into the page's previewStyle function. The page calls back through the PreviewChoice
 * bridge to open, pick a theme or report that it has painted. The view stays at alpha 0 until that
 * first paint, a generation counter drops stale paint callbacks, horizontal swipes step the scene
 * around a ring of SCENE_COUNT, and release() tears everything down once.
 */
package club.nordalin.snooker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ScoreboardStylePreview extends WebView {
  static final int SCENE_COUNT = 12;

  static String sceneLabel(int value) {
    String[] labels = {"SNOOKER", "RESPOTTED BLACK", "BALLS", "SHOOT-OUT", "SNOOKER 900", "PAUSED",
        "DECIDER FRAME", "BLUE BALL SHOOT-OUT", "MATCH FINISHED", "FRAME BALL CHANCE",
        "MATCH BALL CHANCE", "CRITICAL BEHIND"};
    // Clamps rather than wraps, so -3 gives "SNOOKER" and 40 gives "CRITICAL BEHIND" (index 11).
    return labels[Math.max(0, Math.min(SCENE_COUNT - 1, value))];
  }

  interface Selection {
    void select(int theme);
  }

  interface SceneListener {
    void changed(int scene);
  }

  private final Selection selection;
  private final Runnable open;
  /**
   * Set in onPageFinished; until then apply() returns early, so setters only store state that the
   * first post-load apply sends.
   */
  private boolean loaded;
  /**
   * Set once by release(); every posted or async callback checks it so nothing touches a destroyed
   * WebView.
   */
  private boolean closed;
  private boolean editable;
  /**
   * True after the first ready() paint completes; before that the view stays invisible and scene
   * changes never animate.
   */
  private boolean paintReady;
  private boolean swiping;
  private boolean multipleTouch;
  /**
   * Bumped by each apply(); callbacks carrying an older value return without acting.
   */
  private long paintGeneration;
  private float touchX;
  private float touchY;
  private SceneListener sceneListener;
  private String pointer = "triangle";
  private String theme = "club";
  private int selected = -1;
  private int scene;
  private long sceneEpochMs = System.currentTimeMillis();

  ScoreboardStylePreview(Context context, Selection select, Runnable open) {
    super(context);
    this.selection = select;
    this.open = open;
    setBackgroundColor(Color.TRANSPARENT);
    // Hidden until the page reports a finished paint, so a half-styled first frame is never shown.
    setAlpha(0f);
    setHorizontalScrollBarEnabled(false);
    setVerticalScrollBarEnabled(false);
    setContentDescription("Scoreboard style preview. Player 1 and Player 2, question-mark flags, sample scores and statistics.");
    WebSettings settings = getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setBlockNetworkLoads(true);
    settings.setDomStorageEnabled(false);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSupportZoom(false);
    settings.setTextZoom(100);
    settings.setMinimumFontSize(1);
    settings.setMinimumLogicalFontSize(1);
    // Bridge methods run off the UI thread, so each posts its work before reading or changing view
    // state.
    addJavascriptInterface(new Object() {
      @JavascriptInterface
      public void open() {
        post(() -> {
          // Opening and picking are exclusive: open only acts when not editable, picked only when
          // editable.
          if (!closed && !editable && open != null) open.run();
        });
      }

      @JavascriptInterface
      public void picked(int theme) {
        // Only -1 through 16 are forwarded; other values from the page are dropped before posting.
        if (theme < -1 || theme >= 17) return;
        post(() -> {
          if (!closed && editable && select != null) select.select(theme);
        });
      }

      @JavascriptInterface
      public void ready() {
        post(() -> {
          if (!closed && !paintReady) {
            // Waits until the current DOM state is ready to draw before revealing the view.
            postVisualStateCallback(0, new VisualStateCallback() {
              @Override
              public void onComplete(long requestId) {
                if (!closed) {
                  paintReady = true;
                  setAlpha(1f);
                }
              }
            });
          }
        });
      }
    }, "PreviewChoice");
    setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Blocks every navigation away from the loaded document.
        return true;
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String path = request.getUrl().getPath();
        // Only paths under /overlay-assets/ on the preview host are served; anything else falls to
        // the empty response.
        if ("preview.snooker.invalid".equals(request.getUrl().getHost()) && path != null
            && path.startsWith("/overlay-assets/")) {
          String item = path.substring("/overlay-assets/".length());
          if ("flags/zz.svg".equals(item)) {
            byte[] bytes = ("<svg xmlns='http://www.w3.org/2000/svg' width='40' height='28' "
                + "viewBox='0 0 40 28'><rect x='.5' y='.5' width='39' height='27' fill='none' "
                + "stroke='#9eaba4'/><text x='20' y='21' text-anchor='middle' "
                + "font-family='sans-serif' font-size='22' fill='#c7cdc9'>?</text></svg>")
                .getBytes(StandardCharsets.UTF_8);
            return new WebResourceResponse("image/svg+xml", "UTF-8", new ByteArrayInputStream(bytes));
          }
          // These two flags come from PNG assets with the same name; if the asset is missing, the
          // regex below doesn't match, so the empty response is returned.
          if ("flags/gb-sct.svg".equals(item) || "flags/gb-eng.svg".equals(item)) {
            try {
              InputStream stream = getContext().getAssets().open(item.replace(".svg", ".png"));
              return new WebResourceResponse("image/png", null, stream);
            } catch (IOException ignored) {
            }
          }
          // Whitelist of servable files, e.g. "fonts/DejaVuSans-Bold.woff2" matches and is read
          // from overlay-preview131/fonts/DejaVuSans-Bold.woff2.
          if (item.matches("(?:overlay(?:-model|-themes)?\\.(?:js|css)|"
              + "broadcast-ad\\.(?:js|css)|snooker-(?:brand-pyramid244|app-qr)\\.svg|"
              + "fonts/(?:DejaVuSans(?:-Bold)?|URWGothic-Demi|"
              + "MagicScoreDigits-(?:Regular|Bold))\\.woff2)")) {
            try {
              // MIME type follows the suffix; any matched name that isn't .js, .css or .svg is one
              // of the woff2 fonts.
              String mime = item.endsWith(".js") ? "application/javascript"
                  : item.endsWith(".css") ? "text/css"
                  : item.endsWith(".svg") ? "image/svg+xml" : "font/woff2";
              InputStream stream = getContext().getAssets().open("overlay-preview131/" + item);
              return new WebResourceResponse(mime, "UTF-8", stream);
            } catch (IOException ignored) {
            }
          }
        }
        // Any other request gets an empty text body instead of reaching the network.
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (closed) return;
        loaded = true;
        apply();
        // Waits for fonts and two animation frames so the text is laid out before ready() is
        // called.
        evaluateJavascript("Promise.resolve(document.fonts&&document.fonts.ready)"
            + ".then(()=>requestAnimationFrame(()=>requestAnimationFrame(()=>"
            + "PreviewChoice.ready())))", null);
      }
    });
    try {
      // The base URL sits on the intercepted host so relative asset URLs in the page route through
      // shouldInterceptRequest.
      loadDataWithBaseURL("https://preview.snooker.invalid/overlay/live", read(), "text/html", "UTF-8", null);
    } catch (IOException ignored) {
      loadData("Preview unavailable", "text/plain", "UTF-8");
    }
  }

  ScoreboardStylePreview(Context context, Selection select) {
    this(context, select, null);
  }

  void pointer(String value) {
    String normalized = ScoreboardPointer.normalize(value);
    // Skips the repaint when normalization leaves the pointer unchanged.
    if (!pointer.equals(normalized)) {
      pointer = normalized;
      apply();
    }
  }

  void theme(String value) {
    if (!OverlayTheme.valid(value)) value = "club";
    if (theme.equals(value)) return;
    // Fades only when the parsed theme's selected() part changes; other changes repaint in place.
    boolean animate = !OverlayTheme.parse(theme).selected().equals(OverlayTheme.parse(value).selected());
    theme = value;
    setContentDescription("wsc".equals(OverlayTheme.parse(theme).selected())
        ? "WSC scoreboard preview. Higgins and O'Sullivan, a deciding frame at 17 all, respotted black and sample match statistics."
        : "Scoreboard style preview. Player 1 and Player 2, question-mark flags, sample scores and statistics.");
    apply(animate, false);
  }

  void scene(int value) {
    // Uses the current time as the scene timestamp.
    scene(value, System.currentTimeMillis());
  }

  void scene(int value, long endsMs) {
    int next = Math.max(0, Math.min(SCENE_COUNT - 1, value));
    // Calling with the current scene still repaints, without animation, so the new timestamp
    // reaches the page.
    boolean animate = next != scene;
    // Backward only for a single step back around the ring: from 0 to 11 gives (0+11)%12 = 11,
    // true; from 5 to 3 gives false.
    boolean back = next == (scene + SCENE_COUNT - 1) % SCENE_COUNT;
    scene = next;
    sceneEpochMs = endsMs;
    apply(animate, back);
  }

  void sceneListener(SceneListener listener) {
    sceneListener = listener;
  }

  void selection(int index, boolean showSelected) {
    selected = index;
    // The editable flag also decides which bridge call (open or picked) takes effect.
    editable = showSelected;
    apply();
  }

  private void apply() {
    apply(false, false);
  }

  private void apply(boolean animateScene, boolean backward) {
    if (closed || !loaded) return;
    // Each request gets a generation; stale callbacks from earlier requests are ignored.
    final long requestId = ++paintGeneration;
    // The guard skips the call if the page hasn't defined previewStyle; JSONObject.quote escapes
    // the two strings into JS literals.
    String script = "window.previewStyle&&window.previewStyle(" + JSONObject.quote(theme)
        + "," + selected + "," + editable + "," + scene + "," + sceneEpochMs + ","
        + JSONObject.quote(pointer) + ")";
    // Animates only after the first paint and when the system allows animators.
    boolean animated = animateScene && paintReady && ValueAnimator.areAnimatorsEnabled();
    // Alpha is captured before NavigationMotion.cancel and written back after it, keeping the
    // current opacity as the starting point.
    float targetAlpha = getAlpha();
    NavigationMotion.cancel(this);
    setAlpha(targetAlpha);
    Runnable update = () -> {
      if (closed || requestId != paintGeneration) return;
      // Generation is checked before the script, after it and after the visual-state callback, so
      // only the newest apply reaches the screen.
      evaluateJavascript(script, result -> {
        if (closed || requestId != paintGeneration) return;
        postVisualStateCallback(requestId, new VisualStateCallback() {
          @Override
          public void onComplete(long callbackId) {
            if (closed || paintGeneration != callbackId) return;
            if (animated) NavigationMotion.enter(ScoreboardStylePreview.this, backward);
            else if (paintReady) {
              setTranslationX(0f);
              setAlpha(1f);
            }
          }
        });
      });
    };
    if (animated) {
      // Fades out over 70 ms and only then sends the new style.
      animate().alpha(0f).setDuration(70).withEndAction(update).start();
    } else {
      update.run();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    // A new gesture resets the swipe and multi-touch flags.
    if (action == MotionEvent.ACTION_DOWN) {
      touchX = event.getX();
      touchY = event.getY();
      swiping = false;
      multipleTouch = false;
    } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
      multipleTouch = true;
    }
    float horizontalDistance = event.getX() - touchX;
    float verticalDistance = event.getY() - touchY;
    // 32 dp threshold: at density 2.75 that is 88 px, so dx 100 with dy 60 (60×1.3 = 78) starts a
    // swipe, but dy 80 (104) doesn't.
    float threshold = 32f * getResources().getDisplayMetrics().density;
    if (action == MotionEvent.ACTION_MOVE && !multipleTouch && !swiping
        && Math.abs(horizontalDistance) > Math.max(threshold, Math.abs(verticalDistance) * 1.3f)) {
      swiping = true;
      // A cancel goes to the WebView so the page drops its own tap or drag, and the parent is told
      // not to steal the gesture.
      MotionEvent cancellation = MotionEvent.obtain(event);
      cancellation.setAction(MotionEvent.ACTION_CANCEL);
      super.onTouchEvent(cancellation);
      cancellation.recycle();
      if (getParent() != null) {
        getParent().requestDisallowInterceptTouchEvent(true);
      }
    }
    if (action == MotionEvent.ACTION_UP && swiping) {
      // A swipe that involved a second finger ends without changing the scene.
      if (!multipleTouch) {
        // A leftward swipe steps forward and a rightward one back; a right swipe from scene 0
        // gives (0+11)%12 = 11.
        int next = (scene + (horizontalDistance < 0f ? 1 : SCENE_COUNT - 1)) % SCENE_COUNT;
        // A listener, when set, decides the scene; otherwise the view changes it itself.
        if (sceneListener != null) sceneListener.changed(next);
        else scene(next);
      }
      swiping = false;
      if (getParent() != null) {
        getParent().requestDisallowInterceptTouchEvent(false);
      }
      return true;
    }
    if (action == MotionEvent.ACTION_CANCEL) {
      swiping = false;
      multipleTouch = false;
      if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }
    // While swiping, events are consumed here instead of reaching the WebView.
    return swiping || super.onTouchEvent(event);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    onResume();
    // After the WebView itself resumes, the page's optional resume hook runs if the page has
    // loaded.
    if (loaded) evaluateJavascript("window.previewResume&&window.previewResume()", null);
  }

  @Override
  protected void onDetachedFromWindow() {
    // The page's pause hook runs before the WebView is paused.
    if (!closed && loaded) {
      evaluateJavascript("window.previewPause&&window.previewPause()", null);
    }
    onPause();
    super.onDetachedFromWindow();
  }

  private String read() throws IOException {
    try (InputStream input = getContext().getAssets().open("overlay-preview131/preview.html");
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      return output.toString("UTF-8");
    }
  }

  /**
   * Idempotent; stops motion and loading and removes the bridge before blanking and destroying the
   * WebView.
   */
  void release() {
    if (closed) return;
    closed = true;
    NavigationMotion.cancel(this);
    stopLoading();
    removeJavascriptInterface("PreviewChoice");
    loadUrl("about:blank");
    destroy();
  }
}
