/*
 * Runs the remote side of a local Bluetooth link for a marker invitation. connect() opens a
 * DirectRefereeBle.Client and sends the LocalRefereeCodec hello. The first reply becomes an
 * encrypted channel, and a DirectQuotaClient admission runs over it before the Listener hears
 * connected(). Every method and timer runs on the main thread. A generation counter, bumped by
 * connect() and stop(), makes callbacks and delayed tasks from an earlier attempt do nothing.
 * Transient losses go through lost(), which reconnects after 600 ms; failures that need the user
 * set retryRequired, which blocks connect() until retry() clears it.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

final class DirectLocalClient implements AutoCloseable {
    interface Listener {
        void connected();
        void message(byte[] message);
        void disconnected(String reason);
        void failed(String reason);
    }

    private final Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LocalRefereeInvite pairing;
    private final String domain;
    private final String assignmentKey;
    private DirectRefereeBle.Client raw;
    private LocalRefereeCodec.Client handshake;
    private LocalRefereeCodec.Channel channel;
    private DirectQuotaClient admission;
    /**
     * Incremented by every connect() and stop(). Callbacks and timers capture the value and act
     * only while it still matches.
     */
    private long generation;
    private boolean active;
    private boolean closed;
    /**
     * While true, connect() returns early, including the automatic reconnect scheduled by lost(),
     * until retry() clears it.
     */
    private boolean retryRequired;

    DirectLocalClient(Context context, LocalMarkerInvite invitation, Listener listener) {
        checkMain();
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.pairing = invitation.pairing();
        this.domain = invitation.domain();
        assignmentKey = MarkerPadAccess.key(invitation);
    }

    void setActive(boolean value) {
        checkMain();
        // Deactivating tears the link down and reports INACTIVE through disconnected();
        // reactivating starts a fresh attempt.
        if (closed || active == value) return;
        active = value;
        if(active) connect();
        else stop("INACTIVE", true);
    }

    void retry() {
        checkMain();
        if(closed) return;
        retryRequired = false;
        // Any current link is stopped first, because connect() returns early while raw is set; the
        // listener sees RECONNECTING.
        stop("RECONNECTING", true);
        connect();
    }

    boolean connected() {
        // Also requires the admission's account check to pass, so send() refuses once the
        // signed-in account no longer matches the admitted one.
        return !closed && active && channel != null && raw != null && admission != null
                && admission.accountCurrent();
    }

    boolean send(byte[] payload) {
        checkMain();
        if (!connected()) return false;
        try {
            boolean queued = raw.send(channel.encode(payload));
            // A full write queue is treated as a lost link: the link is torn down and a reconnect
            // is scheduled.
            if(!queued) lost("WRITE_QUEUE_FULL");
            return queued;
        } catch (Exception e) {
            lost("INVALID_MESSAGE");
            return false;
        }
    }

    private void connect() {
        if (closed || !active || retryRequired || raw != null) return;
        final long own = ++generation;
        try {
            // Fails before any Bluetooth work when no account is signed in, and sets retryRequired
            // so automatic reconnects stop until retry().
            if(!QuotaAccess.signedAccount(CloudSync.get(context).store)) {
                throw new Exception("Sign in to the same account as the controlling device before connecting a remote.");
            }
        } catch(Exception e) {
            retryRequired = true;
            listener.failed("QUOTA: "+DirectQuotaClient.message(e));
            return;
        }
        // A handshake that cannot be built reports AUTH_FAILED without scheduling a reconnect, so
        // only retry() starts over.
        try { handshake = new LocalRefereeCodec.Client(pairing, domain); }
        catch (Exception e) {
            listener.failed("AUTH_FAILED");
            return;
        }
        raw = new DirectRefereeBle.Client(context, pairing.serviceUuid, new DirectRefereeBle.Listener() {
            // Callbacks from an older connection attempt are ignored.
            private boolean current() {
                return !closed && active && own == generation;
            }

            @Override public void connected() {
                if (!current()) return;
                try {
                    // A refused send is turned into an exception so it shares the AUTH_FAILED
                    // path. The 6 s timer then drops the link if no reply has produced a channel.
                    if (!raw.send(handshake.hello())) throw new IllegalStateException();
                    main.postDelayed(() -> {
                        if (current() && channel == null) lost("AUTH_TIMEOUT");
                    }, 6000L);
                } catch (Exception e) { lost("AUTH_FAILED"); }
            }

            @Override public void message(byte[] value) {
                if (!current()) return;
                try {
                    if (channel == null) {
                        // First reply completes the handshake, then quota admission starts.
                        channel = handshake.finish(value);
                        handshake = null;
                        // The quota exchange runs inside the encrypted channel: the pipe encodes
                        // each payload and refuses to send once this attempt is stale or torn
                        // down.
                        admission = new DirectQuotaClient(context, "MARKER", pairing.sessionId,
                                new DirectQuotaClient.Pipe() {
                            @Override public boolean send(byte[] payload) {
                                try { return current() && raw != null && channel != null
                                        && raw.send(channel.encode(payload)); }
                                catch (Exception e) { return false; }
                            }
                            @Override public void admitted(QuotaGrant grant) {
                                if (!current()) return;
                                try {
                                    // The grant is stored under the invitation's assignment key
                                    // before connected() fires. If storing or the listener throws,
                                    // the attempt is handled as a denial.
                                    MarkerPadAccess.remember(context, assignmentKey, grant);
                                    listener.connected();
                                    watchAccount(own);
                                } catch(Exception e) {
                                    denied(DirectQuotaClient.message(e));
                                }
                            }
                            @Override public void denied(String reason) {
                                if (!current()) return;
                                retryRequired = true;
                                stop("QUOTA: " + reason, false);
                                listener.failed("QUOTA: " + reason);
                            }
                        });
                        admission.start();
                        // Admission gets 40 s in total. If it is still not ready, the failure
                        // blocks reconnects until retry().
                        main.postDelayed(() -> {
                            if(current() && admission != null && !admission.ready()) {
                                retryRequired = true;
                                stop("QUOTA: Update both devices to connect this remote.", false);
                                listener.failed("QUOTA: Update both devices to connect this remote.");
                            }
                        }, 40_000L);
                    } else {
                        // A decode failure lands in the outer catch as AUTH_FAILED. Before
                        // admission is ready every message feeds the quota exchange; after that,
                        // messages are delivered only while the account matches. The decoded bytes
                        // are zeroed in every branch.
                        byte[] plain = channel.decode(value);
                        try {
                            if(admission != null && !admission.ready()) {
                                admission.receive(plain);
                            } else if(admission != null && admission.accountCurrent()) {
                                listener.message(plain);
                            } else if(admission != null) {
                                retryRequired = true;
                                stop("QUOTA: The account changed. Sign in to the original marker account.", false);
                                listener.failed("QUOTA: The account changed. Sign in to the original marker account.");
                            }
                        } finally { Arrays.fill(plain, (byte)0); }
                    }
                } catch (Exception e) { lost("AUTH_FAILED"); }
            }

            @Override public void disconnected(String reason) {
                if (current()) lost(reason);
            }

            @Override public void failed(String reason) {
                if(!current()) return;
                // Reasons that need user action stop quietly and report failed(); any other reason
                // goes through lost() and reconnects.
                retryRequired = RefereeBluetoothFailure.retryRequired(reason);
                if(retryRequired) {
                    stop(reason, false);
                    listener.failed(reason);
                } else lost(reason);
            }
        });
        raw.start();
    }

    /**
     * Polls every 1.5 s for the life of an admitted attempt. The loop ends when the generation
     * changes, or when the account no longer matches, which fails the link and sets retryRequired.
     */
    private void watchAccount(final long own) {
        main.postDelayed(() -> {
            if(closed || !active || generation != own || admission==null || !admission.ready()) return;
            if(!admission.accountCurrent()) {
                retryRequired = true;
                stop("QUOTA: The account changed. Sign in to the original marker account.", false);
                listener.failed("QUOTA: The account changed. Sign in to the original marker account.");
            } else watchAccount(own);
        }, 1_500L);
    }

    private void stop(String reason, boolean notify) {
        // Bumping the generation first invalidates the old attempt's BLE listener and every
        // pending timer before its objects are closed.
        generation++;
        if(admission != null) admission.close();
        admission = null;
        DirectRefereeBle.Client old = raw;
        raw = null;
        if (old != null) old.close();
        if (handshake != null) handshake.close();
        handshake = null;
        if (channel != null) channel.close();
        channel = null;
        if(notify) listener.disconnected(reason);
    }

    private void lost(String reason) {
        stop(reason, true);
        // Example: a disconnect at generation 5 runs stop(), which makes it 6. The task captures 6
        // and, 600 ms later, calls connect() (making it 7), but only if nothing else has changed
        // the generation meanwhile.
        final long own = generation;
        main.postDelayed(() -> {
            if (closed || !active || generation != own) return;
            connect();
        }, 600L);
    }

    @Override public void close() {
        checkMain();
        if (closed) return;
        closed = true;
        active = false;
        // Removing every pending task on this handler cancels the auth, admission, account-watch
        // and reconnect timers at once.
        main.removeCallbacksAndMessages(null);
        stop("CLOSED", false);
        // The pairing is closed only after the link that used it for the handshake has been torn
        // down.
        pairing.close();
    }

    private static void checkMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Local link requires main thread.");
        }
    }
}
