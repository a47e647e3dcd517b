/*
 * Scans invitation QR codes with the camera and hands the first decoded text to a callback.
 * start() runs on the main thread and picks a camera and frame size. It builds a Run that holds
 * all state for one scan, then adds the preview surface, the aiming guide and an optional torch
 * button. The camera opens once the preview surface is valid. The capture session then feeds both
 * the preview and a YUV ImageReader, whose frames are decoded on the Run's own worker thread. The
 * fields current, generation and foreground are shared between threads, and every asynchronous
 * step checks active(run) so that work from a closed or replaced scan is dropped. Every failure
 * goes through fail(), which closes the scanner before it reports an error code.
 */
package club.nordalin.snooker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Arrays;

/** Camera scanner for invitation QR codes. */
public final class MarkerScannerView extends FrameLayout implements AutoCloseable {

    /** Receives parsed invitations or errors on the Android main thread. */
    public interface Callback {

        /** @param invite parsed marker invitation */
        void invitation(MarkerInvite invite);

        /** @param invite parsed remote-referee invitation */
        default void refereeInvitation(PhoneRemoteInvite invite) {
            // A callback that does not override this reports an error code instead, and the
            // invitation object is not passed on.
            error("REFEREE_QR_UNSUPPORTED");
        }

        /** @param invite parsed local-referee invitation */
        default void localRefereeInvitation(LocalRefereeInvite invite) {
            error("REFEREE_QR_UNSUPPORTED");
        }

        /**
         * @param invite parsed local-marker invitation;
         *               the recipient must close it
         */
        default void localMarkerInvitation(LocalMarkerInvite invite) {
            // The recipient owns the invitation, so this default closes it before it reports the
            // error.
            invite.close();
            error("MARKER_QR_UNSUPPORTED");
        }

        /** @param code scanner, camera or invitation error code */
        void error(String code);
    }

    /**
     * Runs camera callbacks, capture requests, the delayed focus release, display events and any
     * close() posted from another thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CameraManager cameras;
    private final DisplayManager displays;
    private final Callback callback;
    /**
     * Registered in start() and unregistered in close(). It acts only on events for the display
     * that currently shows this view.
     */
    private final DisplayManager.DisplayListener displayListener =
        new DisplayManager.DisplayListener() {
            @Override public void onDisplayAdded(int displayId) {
            }

            @Override public void onDisplayRemoved(int displayId) {
                // If the view's own display is removed, the scan ends.
                if (getDisplay() != null && getDisplay().getDisplayId() == displayId) {
                    close();
                }
            }

            @Override public void onDisplayChanged(int displayId) {
                // Reads the volatile field once so that the check and fitPreview use the same Run.
                Run value = current;
                if (value != null && getDisplay() != null
                    && getDisplay().getDisplayId() == displayId) {
                    fitPreview(value);
                }
            }
        };
    /**
     * Touched only on the main thread, so close() unregisters the listener only after start() has
     * registered it.
     */
    private boolean displayListening;
    /**
     * start() raises this for each new Run and close() raises it again, so a Run whose stored
     * value differs is stale. For example, start makes it 1 with Run.generation 1, then close
     * makes it 2 and active(run) turns false.
     */
    private volatile long generation;
    /**
     * Volatile because the worker thread reads it through active() while the main thread writes
     * it.
     */
    private volatile boolean foreground;
    /**
     * The single live scan, or null. Volatile because frame() reads it on the worker thread.
     */
    private volatile Run current;

    /** @param callback non-null destination for the single accepted invitation or error */
    public MarkerScannerView(Context context, Callback callback) {
        super(context);
        // Every result and error of the scanner goes to this callback, so a null value is refused
        // here.
        if (callback == null) throw new IllegalArgumentException("Scanner callback required");
        this.callback = callback;
        cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        displays = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        setBackgroundColor(0xff000000);
        setClipChildren(true);
        // Scanner state is transient and is not saved.
        setSaveEnabled(false);
    }

    /**
     * @param foreground whether the owning screen is in the foreground;
     *                   leaving the foreground closes the scanner
     */
    public void setForeground(boolean foreground) {
        // The flag is stored before close(), so every active() check fails at once.
        this.foreground = foreground;
        // Returning to the foreground only sets the flag; the caller must call start() again.
        if (!foreground) close();
    }

    /** Starts the camera if the scanner is visible, in the foreground and permitted. */
    public void start() {
        // start() adds views and registers listeners, so it must run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Start scanner on UI thread");
        }
        // While a scan exists a second start() does nothing, so at most one camera is ever opened
        // by this view.
        if (current != null) return;
        // Only open the camera for a visible view.
        if (!foreground || !isAttachedToWindow() || !isShown()
            || getWindowVisibility() != VISIBLE) {
            // Each early refusal reports a code and leaves current null.
            callback.error("SCANNER_NOT_FOREGROUND");
            return;
        }
        if (getContext().checkSelfPermission(Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            callback.error("CAMERA_PERMISSION_REQUIRED");
            return;
        }
        if (cameras == null) {
            callback.error("CAMERA_UNAVAILABLE");
            return;
        }
        try {
            String[] ids = cameras.getCameraIdList();
            String cameraId = null;
            Size size = null;
            CameraCharacteristics characteristics = null;
            // The first pass accepts only rear cameras, the second any camera. The
            // size must suit both the YUV reader and the SurfaceHolder preview.
            for (int pass = 0; pass < 2 && cameraId == null; pass++) {
                for (String id : ids) {
                    CameraCharacteristics character = cameras.getCameraCharacteristics(id);
                    Integer facing = character.get(CameraCharacteristics.LENS_FACING);
                    // In the first pass a camera that reports no facing counts as not rear-facing
                    // and is skipped.
                    if (pass == 0 && (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK)) {
                        continue;
                    }
                    StreamConfigurationMap map = character.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    // A camera without a stream map, or without a size accepted by chooseSize, is
                    // passed over.
                    Size candidate = map == null ? null : chooseSize(
                        map.getOutputSizes(ImageFormat.YUV_420_888), map.getOutputSizes(SurfaceHolder.class));
                    if (candidate != null) {
                        size = candidate;
                        cameraId = id;
                        characteristics = character;
                        // The break ends the inner loop, and the outer loop's cameraId check then
                        // stops any further pass.
                        break;
                    }
                }
            }
            if (cameraId == null) {
                callback.error("CAMERA_FORMAT_UNAVAILABLE");
                return;
            }
            // The generation is raised before the Run is built, so run.generation equals the
            // field. The constructor also starts the Run's worker thread.
            Run run = new Run(++generation, cameraId, size, characteristics, getContext());
            // Published before any listener is wired, so the callbacks below pass active(run) and
            // the catch blocks can fail this run through current.
            current = run;
            // The reader holds two images at most; frame() uses acquireLatestImage, which drops
            // older frames.
            run.reader = ImageReader.newInstance(
                run.size.getWidth(), run.size.getHeight(), ImageFormat.YUV_420_888, 2);
            // The listener runs on the worker handler, so luminance copying and QR decoding stay
            // off the main thread.
            run.reader.setOnImageAvailableListener(reader -> frame(run, reader), run.worker);
            run.surfaceCallback = new SurfaceHolder.Callback() {
                // The surface usually becomes valid only after start(). Both created and changed
                // retry open(), and its opening and opened flags make repeats harmless.
                @Override public void surfaceCreated(SurfaceHolder ignored) {
                    fitPreview(run);
                    open(run);
                }

                @Override public void surfaceChanged(SurfaceHolder ignored, int format, int w, int h) {
                    fitPreview(run);
                    open(run);
                }

                @Override public void surfaceDestroyed(SurfaceHolder ignored) {
                    // Closes only if this Run is still current, so a late event from an older Run
                    // cannot end a newer scan.
                    if (current == run) close();
                }
            };
            run.preview.getHolder().addCallback(run.surfaceCallback);
            // Makes the surface buffer match the camera output size. The on-screen size is set
            // separately by fitPreview.
            run.preview.getHolder().setFixedSize(
                run.size.getWidth(), run.size.getHeight());
            addView(run.preview, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            run.guide = new Guide(getContext());
            run.guide.setClickable(true);
            run.guide.setContentDescription("Focus camera on invitation");
            run.guide.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            // Tapping the overlay asks for a fresh focus pass.
            run.guide.setOnClickListener(ignored -> refocus(run));
            LayoutParams overlay = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Keep the guide clear of the 48 dp bottom strip.
            overlay.bottomMargin = dp(48);
            addView(run.guide, overlay);
            // Boolean.TRUE.equals treats a missing flash entry as no flash, so no torch button is
            // added.
            if (Boolean.TRUE.equals(characteristics.get(
                CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                run.torchButton = new ImageButton(getContext());
                run.torchButton.setTag("invitation-torch");
                run.torchButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                int pad = dp(14);
                run.torchButton.setPadding(pad, pad, pad, pad);
                run.torchButton.setBackgroundColor(0);
                run.torchButton.setForeground(ProfilePressFeedback.icon(getContext()));
                // Stays disabled until onConfigured starts the repeating request, because setTorch
                // needs both the session and the request.
                run.torchButton.setEnabled(false);
                updateTorchButton(run);
                run.torchButton.setOnClickListener(view -> {
                    MatchArchiveView.feedback(view);
                    // Asks for the opposite state; run.torch changes only if the camera accepts
                    // the request.
                    setTorch(run, !run.torch);
                });
                LayoutParams torch = new LayoutParams(
                    dp(48), dp(48), Gravity.BOTTOM | Gravity.END);
                torch.rightMargin = dp(4);
                torch.bottomMargin = 0;
                addView(run.torchButton, torch);
            }
            if (displays != null) {
                // Display callbacks are delivered on the main handler, the same thread that runs
                // close() and fitPreview.
                displays.registerDisplayListener(displayListener, main);
                displayListening = true;
            }
            // Sizes the preview now in case the view has already been measured.
            fitPreview(run);
            // If the surface is already valid, the camera opens at once; otherwise surfaceCreated
            // will open it.
            if (run.preview.getHolder().getSurface().isValid()) open(run);
        } catch (SecurityException exception) {
            // The camera grant can be revoked after the check above.
            fail(current, "CAMERA_PERMISSION_REQUIRED");
        } catch (CameraAccessException | IllegalArgumentException
            | IllegalStateException exception) {
            // current may still be null if the exception came before the Run was built. fail()
            // then skips its staleness check, closes anyway and reports the error.
            fail(current, "CAMERA_UNAVAILABLE");
        }
    }

    /**
     * A Run is active only while it is the current one, no close() has raised the generation, the
     * screen is in the foreground and it is not cancelled.
     */
    private boolean active(Run run) {
        return run != null && current == run && run.generation == generation
            && foreground && !run.cancelled;
    }

    /**
     * Returns the largest-area YUV size within 32–1280 by 32–720 that the preview list also
     * offers, or null if none fits. For example, YUV sizes {1920x1080, 1280x720, 640x480} and
     * preview sizes {1280x720, 640x480} give 1280x720: 1920x1080 is out of bounds, and 921600
     * beats 307200. On equal areas the earlier size is kept.
     */
    static Size chooseSize(Size[] analysis, Size[] preview) {
        if (analysis == null || preview == null) return null;
        Size best = null;
        for (Size size : analysis) {
            int width = size.getWidth();
            int height = size.getHeight();
            // These bounds match the frame size limit that frame() checks.
            if (width < 32 || height < 32 || width > 1280 || height > 720) continue;
            boolean publishable = false;
            for (Size advertised : preview) {
                if (advertised.equals(size)) {
                    publishable = true;
                    break;
                }
            }
            if (publishable && (best == null
                || (long) width * height > (long) best.getWidth() * best.getHeight())) {
                best = size;
            }
        }
        return best;
    }

    private void open(Run run) {
        // Does nothing if the run is stale, already opening or opened, or has no valid surface, so
        // the repeated surface callbacks open the camera only once.
        if (!active(run) || run.opening || run.opened
            || !run.preview.getHolder().getSurface().isValid()) {
            return;
        }
        // The permission may have been revoked since start().
        if (getContext().checkSelfPermission(Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            fail(run, "CAMERA_PERMISSION_REQUIRED");
            return;
        }
        // Set before openCamera, so surface callbacks that arrive before onOpened return early.
        run.opening = true;
        try {
            cameras.openCamera(run.cameraId, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice device) {
                    run.opening = false;
                    // If the scan closed while the camera was opening, the new device is closed at
                    // once instead of being kept.
                    if (!active(run)) {
                        device.close();
                        return;
                    }
                    run.camera = device;
                    run.opened = true;
                    configure(run);
                }

                @Override public void onDisconnected(CameraDevice device) {
                    // Each failure path closes the device first. It reports an error only if the
                    // run is still active, so a disconnect caused by close() stays silent.
                    device.close();
                    run.opening = false;
                    if (active(run)) fail(run, "CAMERA_DISCONNECTED");
                }

                @Override public void onError(CameraDevice device, int error) {
                    device.close();
                    run.opening = false;
                    if (active(run)) {
                        // In-use and too-many-cameras errors become CAMERA_IN_USE; every other
                        // error code becomes CAMERA_FAILED.
                        boolean busy = error == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE
                            || error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE;
                        fail(run, busy ? "CAMERA_IN_USE" : "CAMERA_FAILED");
                    }
                }
            }, main);
        } catch (SecurityException exception) {
            // Opening can still be refused for lack of permission.
            run.opening = false;
            fail(run, "CAMERA_PERMISSION_REQUIRED");
        } catch (CameraAccessException | IllegalArgumentException
            | IllegalStateException exception) {
            run.opening = false;
            fail(run, "CAMERA_UNAVAILABLE");
        }
    }

    private void configure(Run run) {
        // A run that is stale or has no device is ignored.
        if (!active(run) || run.camera == null) return;
        try {
            Surface preview = run.preview.getHolder().getSurface();
            // The surface may have been destroyed between open() and onOpened.
            if (!preview.isValid()) {
                fail(run, "CAMERA_PREVIEW_UNAVAILABLE");
                return;
            }
            Surface luma = run.reader.getSurface();
            // One session feeds both the visible preview and the YUV reader.
            run.camera.createCaptureSession(
                Arrays.asList(preview, luma), new CameraCaptureSession.StateCallback() {
                    // A session configured for a scan that has since closed is closed straight
                    // away.
                    @Override public void onConfigured(CameraCaptureSession session) {
                        if (!active(run)) {
                            session.close();
                            return;
                        }
                        run.session = session;
                        try {
                            CaptureRequest.Builder request = run.camera.createCaptureRequest(
                                CameraDevice.TEMPLATE_PREVIEW);
                            request.addTarget(preview);
                            request.addTarget(luma);
                            request.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                            int[] availableFocus = run.character.get(
                                CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                            // Stored on the run so refocus() knows whether autofocus triggers
                            // apply.
                            run.focusMode = preferredFocusMode(availableFocus);
                            request.set(CaptureRequest.CONTROL_AF_MODE, run.focusMode);
                            // The flash starts off, which matches run.torch starting false.
                            request.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                            run.request = request;
                            session.setRepeatingRequest(request.build(), null, main);
                            if (run.torchButton != null) run.torchButton.setEnabled(true);
                            // AUTO focus only focuses when triggered.
                            if (run.focusMode == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                                refocus(run);
                            }
                        } catch (CameraAccessException | IllegalStateException
                            | IllegalArgumentException exception) {
                            // Any failure while building or sending the first request ends the
                            // scan.
                            fail(run, "CAMERA_CONFIGURATION_FAILED");
                        }
                    }

                    @Override public void onConfigureFailed(CameraCaptureSession session) {
                        session.close();
                        if (active(run)) fail(run, "CAMERA_CONFIGURATION_FAILED");
                    }
                }, main);
        } catch (CameraAccessException | IllegalStateException
            | IllegalArgumentException exception) {
            fail(run, "CAMERA_CONFIGURATION_FAILED");
        }
    }

    /**
     * Linear search; a null mode list matches nothing.
     */
    private static boolean supports(int[] modes, int wanted) {
        if (modes != null) for (int mode : modes) if (mode == wanted) return true;
        return false;
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest pixel. At density 2.75, dp(48) is 132 and
        // dp(14) is round(38.5), which is 39.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Picks the first supported of continuous-picture, continuous-video and
     * auto focus.
     *
     * @param available values from CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES; may be null
     * @return one of OFF, AUTO, CONTINUOUS_PICTURE, or CONTINUOUS_VIDEO
     */
    static int preferredFocusMode(int[] available) {
        // The order sets priority and the first supported mode wins. For example, {AUTO,
        // CONTINUOUS_VIDEO} gives CONTINUOUS_VIDEO, and null gives OFF.
        int[] preference = new int[]{
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
            CaptureRequest.CONTROL_AF_MODE_AUTO};
        for (int mode : preference) if (supports(available, mode)) return mode;
        return CaptureRequest.CONTROL_AF_MODE_OFF;
    }

    private void updateTorchButton(Run run) {
        // Cameras without a flash have no torch button, so there is nothing to update.
        if (run.torchButton == null) return;
        run.torchButton.setSelected(run.torch);
        // A new icon is built on each update, with the colour chosen by the current torch state.
        run.torchButton.setImageDrawable(new ControlIcon(
            "torch", run.torch ? 0xff77bb91 : 0xffefe7d1));
        run.torchButton.setContentDescription(run.torch
            ? "Turn flashlight off" : "Turn flashlight on");
        // The icon-only button also gets a tooltip label.
        run.torchButton.setTooltipText(
            run.torch ? "FLASHLIGHT ON" : "FLASHLIGHT OFF");
    }

    private void setTorch(Run run, boolean enabled) {
        // The session and request exist only after onConfigured, so taps made earlier are ignored.
        if (!active(run) || run.request == null || run.session == null) return;
        // Kept so the shared request builder can be restored if sending fails.
        boolean old = run.torch;
        try {
            run.request.set(CaptureRequest.FLASH_MODE, enabled
                ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            run.session.setRepeatingRequest(run.request.build(), null, main);
            // Updated only after the repeating request was accepted, so the flag follows the
            // camera's real state.
            run.torch = enabled;
        } catch (CameraAccessException | IllegalStateException
            | IllegalArgumentException exception) {
            // Restores the builder's flash mode so later refocus requests do not carry the
            // rejected value; run.torch stays unchanged.
            run.request.set(CaptureRequest.FLASH_MODE,
                old ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            if (run.torchButton != null) {
                run.torchButton.announceForAccessibility("Flashlight unavailable");
            }
        }
        // Always runs, so the button shows the real torch state after both success and failure.
        updateTorchButton(run);
    }

    private void refocus(Run run) {
        // Does nothing before configuration or when the camera offers no autofocus mode.
        if (!active(run) || run.request == null || run.session == null
            || run.focusMode == CaptureRequest.CONTROL_AF_MODE_OFF) return;
        // Each refocus gets a new number, and the delayed release checks it. For example, taps at
        // 0 ms and 500 ms: at 1200 ms the first release sees 1, not 2, and returns; the second
        // release runs at 1700 ms.
        int generation = ++run.focusGeneration;
        try {
            // CANCEL and START are sent as one-shot captures. The repeating request is then reset
            // to IDLE so the trigger is not sent again with every frame.
            run.request.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            run.session.capture(run.request.build(), null, main);
            run.request.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_START);
            run.session.capture(run.request.build(), null, main);
            run.request.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            run.session.setRepeatingRequest(run.request.build(), null, main);
            // As tap feedback, the guide drops to half opacity and fades back in over 180 ms.
            if (run.guide != null) {
                run.guide.animate().cancel();
                run.guide.setAlpha(0.5f);
                run.guide.animate().alpha(1f).setDuration(180).start();
            }
            // Release the focus lock again unless a newer refocus has started.
            main.postDelayed(() -> {
                // Skips the release if the scan has ended or a newer refocus has taken over.
                if (!active(run) || generation != run.focusGeneration
                    || run.request == null || run.session == null) return;
                try {
                    run.request.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                    run.session.capture(run.request.build(), null, main);
                    run.request.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                    run.session.setRepeatingRequest(run.request.build(), null, main);
                } catch (CameraAccessException | IllegalStateException
                    | IllegalArgumentException ignored) {
                }
            }, 1200L);
        } catch (CameraAccessException | IllegalStateException
            | IllegalArgumentException exception) {
            // Focus failures do not stop the scanner.
            run.request.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        }
    }

    /**
     * Runs on the worker thread for each available frame. It copies the Y plane while the image is
     * open and decodes only after the image is closed.
     */
    private void frame(Run run, ImageReader reader) {
        try {
            int width;
            int height;
            byte[] luminance;
            try (Image image = reader.acquireLatestImage()) {
                // Returning inside the try block still closes the image, which frees one of the
                // reader's two buffers.
                if (image == null || !active(run)) return;
                long now = SystemClock.elapsedRealtime();
                // Limits decoding to one frame per 250 ms. For example, a frame at 1000 ms is
                // decoded, one at 1200 ms is skipped and one at 1260 ms is decoded. Only this
                // worker thread reads or writes lastDecode.
                if (now - run.lastDecode < 250) return;
                run.lastDecode = now;
                width = image.getWidth();
                height = image.getHeight();
                // Frames larger than the chooseSize bounds, or frames without planes, are dropped.
                if (width > 1280 || height > 720 || image.getPlanes().length == 0) return;
                // In YUV_420_888, plane 0 holds luminance, which is the only data QR decoding
                // needs.
                Image.Plane luma = image.getPlanes()[0];
                // The row and pixel strides are passed along so that padded or interleaved buffers
                // can be read correctly.
                luminance = MarkerQrCode.luminance(
                    luma.getBuffer(), width, height, luma.getRowStride(), luma.getPixelStride());
            }
            if (!active(run)) return; // skip decoding once the scan was cancelled
            // Decoding can take a while, so the run is checked again before the result is posted.
            String text = MarkerQrCode.decodeInvitationText(luminance, width, height);
            if (text == null || !active(run)) return;
            // Several frames may decode before this runs on the main thread. The delivered flag
            // and the close() that follows make sure only the first text is handed over.
            main.post(() -> {
                if (active(run) && !run.delivered) {
                    run.delivered = true;
                    // Stop the camera before handing over the invitation.
                    close();
                    // Runs after close(), so the callback sees a scanner that has already stopped.
                    dispatchInvitation(text);
                }
            });
        } catch (IllegalStateException | IllegalArgumentException exception) {
            // The frame could not be read.
            if (active(run)) main.post(() -> {
                // Checked again on the main thread, because the scan may have closed after this
                // task was posted.
                if (active(run)) fail(run, "CAMERA_FRAME_INVALID");
            });
        }
    }

    /**
     * Tries the marker, remote-referee, local-referee and local-marker parsers in that order, and
     * the first that returns an invitation wins. A parser that returns null or throws
     * IllegalArgumentException passes the text on to the next one.
     */
    void dispatchInvitation(String text) {
        MarkerInvite marker = null;
        try {
            marker = MarkerInvite.parse(text);
        } catch (IllegalArgumentException ignored) {
        }
        if (marker != null) {
            callback.invitation(marker);
            return;
        }
        PhoneRemoteInvite referee = null;
        try {
            referee = PhoneRemoteInvite.parse(text);
        } catch (IllegalArgumentException ignored) {
        }
        if (referee != null) {
            callback.refereeInvitation(referee);
            return;
        }
        LocalRefereeInvite localReferee = null;
        try {
            localReferee = LocalRefereeInvite.parse(text);
        } catch (IllegalArgumentException ignored) {
        }
        if (localReferee != null) {
            callback.localRefereeInvitation(localReferee);
            return;
        }
        LocalMarkerInvite localMarker = null;
        try {
            localMarker = LocalMarkerInvite.parse(text);
        } catch (IllegalArgumentException ignored) {
        }
        if (localMarker != null) {
            callback.localMarkerInvitation(localMarker);
            return;
        }
        // The scanned text itself is never reported.
        callback.error("INVITATION_UNSUPPORTED");
    }

    /**
     * An error from a stale run is dropped. A null run always closes the scanner. The error is
     * reported only while the view is in the foreground and attached to a window.
     */
    private void fail(Run run, String code) {
        if (run != null && !active(run)) return;
        close();
        if (foreground && isAttachedToWindow()) callback.error(code);
    }

    /**
     * Can be called more than once; with no current run it only raises the generation and
     * unregisters the display listener.
     */
    @Override public void close() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Stop the scan now; the view cleanup below must run on the main thread.
            foreground = false;
            main.post(this::close);
            return;
        }
        Run dying = current;
        // current is cleared and the generation raised before teardown, so every callback from the
        // dying run sees it as inactive.
        current = null;
        generation++;
        if (displays != null && displayListening) {
            displays.unregisterDisplayListener(displayListener);
            displayListening = false;
        }
        if (dying == null) return;
        dying.cancelled = true;
        if (dying.guide != null) dying.guide.animate().cancel();
        // The session is closed before the camera device it belongs to.
        if (dying.session != null) {
            dying.session.close();
            dying.session = null;
        }
        if (dying.camera != null) {
            dying.camera.close();
            dying.camera = null;
        }
        if (dying.surfaceCallback != null) {
            // Removing the callback before the view goes keeps the surface destruction that
            // follows from calling back into this run.
            dying.preview.getHolder().removeCallback(dying.surfaceCallback);
        }
        removeView(dying.preview);
        // Also removes the guide and the torch button.
        removeAllViews();
        // The reader is closed on the worker thread, after any frame tasks already queued there.
        // Its listener is detached first and the thread is then told to quit.
        dying.worker.post(() -> {
            try {
                if (dying.reader != null) {
                    dying.reader.setOnImageAvailableListener(null, null);
                    dying.reader.close();
                    dying.reader = null;
                }
            } finally {
                // The thread is quit even if closing the reader throws.
                dying.thread.quitSafely();
            }
        });
    }

    /** Detaching from the window ends the scan. */
    @Override protected void onDetachedFromWindow() {
        // setForeground(false) closes the scanner.
        setForeground(false);
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The null check covers calls that arrive before this class's field initialisers have run.
        if (visibility != VISIBLE && main != null) close();
    }

    /** Closes the scanner when it or an ancestor is hidden. */
    @Override protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        if (visibility != VISIBLE && main != null) close();
    }

    @Override protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        Run run = current;
        // A new view size changes how large the preview can be drawn.
        if (run != null) fitPreview(run);
    }

    /**
     * Works out whether the camera buffer appears turned a quarter turn against the display. It
     * then scales the preview to fit the view above the 48 dp strip, keeping the aspect ratio.
     */
    private void fitPreview(Run run) {
        if (!active(run) || getWidth() == 0 || getHeight() == 0) return;
        Display display = getDisplay();
        int rotation = display == null ? Surface.ROTATION_0 : display.getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90
            : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        Integer sensor = run.character.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Integer facing = run.character.get(CameraCharacteristics.LENS_FACING);
        // For a back camera with sensor orientation 90: display rotation 0 gives 90, so the sides
        // are swapped; display rotation 90 gives 90 + 90 = 180, which modulo 180 is 0, so they are
        // not swapped.
        int signed = (sensor == null ? 0 : sensor)
            - degrees * (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT ? 1 : -1);
        int exposedRotation = (signed + 360) % 360 % 180;
        boolean swap = exposedRotation != 0;
        // Swap the buffer's sides when sensor and display differ by a quarter turn.
        int accessibleWidth = swap ? run.size.getHeight() : run.size.getWidth();
        int accessibleHeight = swap ? run.size.getWidth() : run.size.getHeight();
        int bottomReservation = dp(48);
        int availableHeight = Math.max(1, getHeight() - bottomReservation);
        // For example, a 1080x2000 view at density 2.75 leaves 1868 px of height. A swapped
        // 720x1280 buffer gives scale min(1.5, 1.459375), so the preview is 1051x1868 with a top
        // margin of 0.
        float scale = Math.min(getWidth() / (float) accessibleWidth,
            availableHeight / (float) accessibleHeight);
        int desiredWidth = Math.max(1, Math.round(accessibleWidth * scale));
        int desiredHeight = Math.max(1, Math.round(accessibleHeight * scale));
        LayoutParams sized = (LayoutParams) run.preview.getLayoutParams();
        // New layout params are set only when the size changes, because a layout pass can call
        // this method again through onSizeChanged.
        if (sized.width != desiredWidth || sized.height != desiredHeight) {
            sized.width = desiredWidth;
            sized.height = desiredHeight;
            sized.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Centre the preview vertically in the area above the bottom strip.
            sized.topMargin = Math.max(0, (availableHeight - desiredHeight) / 2);
            run.preview.setLayoutParams(sized);
        }
    }

    /**
     * All state of one scan attempt. The final fields are fixed at start; the flags change on the
     * main thread, except cancelled and lastDecode.
     */
    private static final class Run {
        final long generation;
        final String cameraId;
        final Size size;
        final CameraCharacteristics character;
        final HandlerThread thread;
        final Handler worker;
        final SurfaceView preview;
        /**
         * Set by close() on the main thread and read through active() on the worker thread, so it
         * is volatile.
         */
        volatile boolean cancelled;
        boolean opening;
        boolean opened;
        /**
         * Set once on the main thread just before the invitation is dispatched.
         */
        boolean delivered;
        boolean torch;
        /**
         * Starts as OFF, so refocus() does nothing until onConfigured picks a mode.
         */
        int focusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
        long lastDecode;
        ImageReader reader;
        CameraDevice camera;
        CameraCaptureSession session;
        CaptureRequest.Builder request;
        ImageButton torchButton;
        SurfaceHolder.Callback surfaceCallback;
        int focusGeneration;
        Guide guide;

        Run(long generation, String cameraId, Size size, CameraCharacteristics character, Context context) {
            this.generation = generation;
            this.cameraId = cameraId;
            this.size = size;
            this.character = character;
            // Each Run owns its own thread, started here and quit by close() after the reader is
            // released.
            thread = new HandlerThread("marker-qr-local");
            thread.start();
            worker = new Handler(thread.getLooper());
            preview = new SurfaceView(context);
            preview.setContentDescription("Local camera preview for marker invitation");
        }
    }

    /**
     * Draws four corner brackets around a centred square that shows the user where to aim.
     */
    private static final class Guide extends View {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

        Guide(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            setClickable(false);
        }

        @Override protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            // The side is the smallest of 55% of the width, 65% of the height and 260 dp. For
            // example, a 1080x1868 view at density 2.75 gives min(594, 1214.2, 715), which is 594.
            float side = Math.min(Math.min(getWidth() * 0.55f, getHeight() * 0.65f), 260f * density);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float left = cx - side / 2f;
            float top = cy - side / 2f;
            float right = cx + side / 2f;
            float bottom = cy + side / 2f;
            // Each bracket arm is 25 dp long, or an eighth of the side if that is shorter. With
            // side 594 at density 2.75, that is min(68.75, 74.25), which is 68.75.
            float corner = Math.min(25f * density, side / 8f);
            ink.setColor(0xffefe7d1);
            ink.setStrokeWidth(2f * density);
            ink.setStrokeCap(Paint.Cap.ROUND);
            // x and y select each of the four corners, and each corner draws one horizontal and
            // one vertical arm pointing inward.
            for (int x = 0; x < 2; x++) {
                for (int y = 0; y < 2; y++) {
                    float ax = x == 0 ? left : right;
                    float ay = y == 0 ? top : bottom;
                    canvas.drawLine(ax, ay, ax + (x == 0 ? corner : -corner), ay, ink);
                    canvas.drawLine(ax, ay, ax, ay + (y == 0 ? corner : -corner), ink);
                }
            }
        }
    }
}
