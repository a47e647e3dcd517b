/*
 * Runs a phone-side referee remote over a direct Bluetooth link. The constructor restores a saved
 * peer id and any unconfirmed input from SharedPreferences. connect() checks sign-in, saves that
 * identity, opens the BLE transport and does the codec handshake. It then runs quota admission and
 * sends HELLO. receive() handles the STATE, DETAILS_RESPONSE and ACK messages. Each input is
 * written to disk before it is sent, so an unconfirmed input is later checked with QUERY rather
 * than sent twice. A generation counter makes callbacks from a replaced link drop out. A 1.5 s
 * pulse on the main handler sends pings and enforces timeouts, and each change is pushed to the
 * listener as a State snapshot.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class DirectRefereeClient implements AutoCloseable {
    /**
     * Gets either the host's data or null with a message; finishDetails clears the stored reply
     * before calling it, so each request gets at most one answer.
     */
    interface DetailsReply { void received(JSONObject data, String message); }

    private final Context context; private final LocalRefereeInvite invite;
    private final PhoneRemoteSessionClient.Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs the SharedPreferences commits in the order they are queued, off the
     * main thread; persist posts each outcome back to the main handler.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor(r -> new Thread(r, "referee-local-receipt"));
    private final SharedPreferences saved; private final String storageKey, peer;
    private DirectRefereeBle.Client transport;
    private LocalRefereeCodec.Client handshake;
    private LocalRefereeCodec.Channel channel;
    private DirectQuotaClient admission;
    /**
     * pending is the saved INPUT that has no ACK yet. connect and stopLink bump generation, and
     * callbacks that captured an older value do nothing. lastState is the local elapsed time of
     * the last STATE, and hostClock is the host clock value that STATE carried.
     */
    private JSONObject pending; private long generation, lastState, lastQuery, started, hostClock, resultSerial;
    private String detailsId = "", detailsContext = "", detailsType = ""; private DetailsReply detailsReply;
    private int detailsVersion;
    private final EnumSet<SnookerRemote.Action> actions = EnumSet.noneOf(SnookerRemote.Action.class);
    private PhoneRemoteBoard board; private String contextId = "", message = "Connecting directly over Bluetooth…", result = "";
    private boolean active, closed, identityReady, busy, dialog, connected, saving, identityReceipts, storageFailed;
    private boolean connectionFailed, retryRequired;

    DirectRefereeClient(Context context, LocalRefereeInvite invite, PhoneRemoteSessionClient.Listener listener) {
        this.context=context; this.invite=invite; this.listener=listener;
        saved=context.getSharedPreferences("referee-direct175",Context.MODE_PRIVATE);
        storageKey=invite.sessionId; String existingPeer=""; JSONObject recovered=null;
        try {
            // The record holds a peer UUID and an optional pending input whose ids, context and
            // action are all checked here; any parse or check failure goes to the catch.
            String encoded=saved.getString(storageKey,""); if(!encoded.isEmpty()) {
                JSONObject state=new JSONObject(encoded); existingPeer=state.getString("peer");
                UUID.fromString(existingPeer); recovered=state.optJSONObject("pending");
                if(recovered!=null) {
                    UUID.fromString(recovered.getString("intentId"));
                    UUID.fromString(recovered.getString("contextId"));
                    SnookerRemote.Action.valueOf(recovered.getString("action"));
                }
            }
        } catch(Exception ignored){
            // storageFailed makes connect, retry and ready() refuse, so the remote stays unusable
            // for this instance.
            storageFailed=true;
            message="Saved input needs review. Check the controlling device before scanning a new QR.";
        }
        // Reusing the saved peer keeps the same identity toward the host across restarts; a random
        // UUID is made only when nothing was stored.
        pending=recovered; peer=existingPeer.isEmpty()?UUID.randomUUID().toString():existingPeer;
    }

    /**
     * Turning the remote off tears down the link but keeps pending, so it can be queried again on
     * the next connect.
     */
    void setActive(boolean value) { if(closed||active==value)return; active=value;
        if(active)connect(); else { stopLink(); notifyState(); } }

    /**
     * Clears retryRequired, which connect otherwise honours after a denial or a Bluetooth status
     * that needs the user to act.
     */
    void retry() { if(closed||!active||storageFailed)return; retryRequired=false; connectionFailed=false; stopLink(); connect(); }

    private void connect() { if(closed||!active||storageFailed||retryRequired||transport!=null)return;
        try {
            if(!QuotaAccess.signedAccount(CloudSync.get(context).store))
                throw new Exception("Sign in to the same account as the controlling device before connecting a remote.");
        } catch(Exception e) { admissionDenied(DirectQuotaClient.message(e)); return; }
        // On first use the peer and pending record are committed before any link opens, so the
        // host never sees a peer id that is not on disk; saving stops duplicate writes, and the
        // callback calls connect again.
        if(!identityReady) { if(!saving) { saving=true; persist(pending,()->{ saving=false; identityReady=true; if(active)connect(); }); } return; }
        // own ties every transport callback below to this attempt; once stopLink or another
        // connect bumps generation, those callbacks are ignored.
        final long own=++generation; started=SystemClock.elapsedRealtime();
        if(!connectionFailed)message="Connecting directly over Bluetooth…"; notifyState();
        try { handshake=new LocalRefereeCodec.Client(invite); }
        catch(Exception e) { lost("Bluetooth pairing could not be prepared. Scan the QR again."); return; }
        transport=new DirectRefereeBle.Client(context,invite.serviceUuid,new DirectRefereeBle.Listener(){
            // A false from send counts as a failure, so it goes to lost() and a reconnect.
            public void connected(){ if(own!=generation)return; try { if(!transport.send(handshake.hello()))throw new IllegalStateException(); } catch(Exception e){ lost("Bluetooth handshake failed. Retry the connection."); } }
            public void message(byte[] frame){ if(own==generation)receive(frame); }
            public void disconnected(String status){ if(own==generation)transportFailed(status); }
            public void failed(String status){ if(own==generation)transportFailed(status); }
        }); transport.start(); main.removeCallbacks(pulse); main.postDelayed(pulse,1500L); }

    /**
     * generation is bumped first so callbacks from the closing transport no longer match; any open
     * details request is answered with a message, and clearing connected and actions keeps ready()
     * false until a fresh STATE.
     */
    private void stopLink() { generation++; finishDetails(null,"Connection changed. Open the control again."); detailsVersion=0;
        main.removeCallbacks(pulse);
        if(admission!=null)admission.close(); admission=null;
        DirectRefereeBle.Client old=transport; transport=null; if(old!=null)old.close();
        if(channel!=null)channel.close(); channel=null; if(handshake!=null)handshake.close(); handshake=null;
        connected=false; actions.clear(); }

    private void lost(String text) {
        connectionFailed=true; stopLink(); message=text; notifyState();
        // Reconnects after 600 ms only if no other stop or connect has happened since, which the
        // captured generation shows.
        final long own=generation; main.postDelayed(()->{ if(own==generation&&active&&!closed)connect(); },600L);
    }
    /**
     * Statuses that need a retry stop without an automatic reconnect; all others go through lost()
     * and its 600 ms retry.
     */
    private void transportFailed(String status) { if(RefereeBluetoothFailure.retryRequired(status)){ retryRequired=true; connectionFailed=true; stopLink(); message=RefereeBluetoothFailure.message(status); notifyState(); } else lost(RefereeBluetoothFailure.message(status)); }
    /**
     * The last STATE must be under 4000 ms old. For example, with lastState at 10000 and the clock
     * at 14500, 4500 exceeds the limit and inputs are refused.
     */
    private boolean ready() { return active&&!closed&&!storageFailed&&connected&&!busy&&!saving&&pending==null&&admission!=null&&admission.accountCurrent()&&SystemClock.elapsedRealtime()-lastState<4000L; }

    void send(SnookerRemote.Action action) { send(action,null); }
    void send(SnookerRemote.Action action,JSONObject payload) { if(!ready()||!actions.contains(action)){ notifyState(); return; }
        try {
            // The deadline is in host clock terms. With hostClock 50000 and the STATE received
            // 1200 ms ago, it is 50000 + 1200 + 3000 = 54200.
            long clock=hostClock+Math.max(0L,SystemClock.elapsedRealtime()-lastState)+3000L;
            pending=new JSONObject().put("kind","INPUT").put("intentId",UUID.randomUUID().toString())
                    .put("contextId",contextId).put("action",action.name()).put("deadline",clock);
            // payloadKey is called here so a payload it rejects fails before anything is saved;
            // the payload is deep-copied through its JSON text.
            if(action==SnookerRemote.Action.CONTROL_EDIT_SCORE){RefereeDetails.payloadKey(payload);pending.put("payload",new JSONObject(payload.toString()));}
            saving=true; message="Saving input…"; result="";
            notifyState(); final JSONObject copy=new JSONObject(pending.toString()); final long round=generation;
            // The input is sent only after the commit succeeds, so a receipt is on disk before the
            // host can act on it. If the link changed while saving, a QUERY is sent instead,
            // because the host may not have the input.
            persist(copy,()->{ saving=false; if(closed) return;
                if(round==generation&&active&&connected){ try { send(copy); message="Waiting for confirmation…"; } catch(Exception e) { lost("Checking the last input. Do not repeat it."); } }
                else if(active&&connected) query(); notifyState(); });
        } catch(Exception e) { pending=null; saving=false; message="Input was not sent. Reconnect the remote."; notifyState(); }
    }

    /**
     * Stores the peer with pending or JSON null; a failed commit or encoding error sets
     * storageFailed instead of running done, and nothing runs after close.
     */
    private void persist(JSONObject state,Runnable done) { try { final String encoded=new JSONObject()
            .put("peer",peer).put("pending",state==null?JSONObject.NULL:state).toString(); disk.execute(()-> {
                boolean value=false; try { value=saved.edit().putString(storageKey,encoded).commit(); } catch(Exception ignored){}
                final boolean ok=value; main.post(()-> { if(closed)return; if(!ok) { saving=false; storageFailed=true;
                    message="Could not save the input receipt. Check the controlling device."; notifyState(); } else done.run(); }); }); }
        catch(Exception e) { saving=false; storageFailed=true; message="Could not save the input receipt. Check the controlling device."; notifyState(); } }

    /**
     * The first frame on a link finishes the handshake and starts admission. Later frames are
     * decoded and fed to admission until it is ready, and only then parsed as JSON. Decoded
     * plaintext is zeroed after use.
     */
    private void receive(byte[] frame) { if(closed||!active)return;
        // An account switch after admission ends the link and requires a manual retry.
        if(admission!=null&&admission.ready()&&!admission.accountCurrent()) { admissionDenied("The account changed. Sign in to the controlling account and reconnect.");return; }
        try {
            if(channel==null) { channel=handshake.finish(frame); handshake=null; final long own=generation;
                admission=new DirectQuotaClient(context,"REFEREE",invite.sessionId,new DirectQuotaClient.Pipe(){
                    // The pipe reports false for a stale or torn-down link, so admission cannot
                    // write to a newer channel.
                    public boolean send(byte[] plain){ try { if(own!=generation||transport==null||channel==null)return false;
                        return transport.send(channel.encode(plain)); } catch(Exception e){ return false; } }
                    public void admitted(QuotaGrant grant){ if(own==generation)try{sendHello();}catch(Exception e){lost("Bluetooth pairing could not be completed. Retry.");} }
                    public void denied(String answer){ if(own==generation)admissionDenied(answer); }});
              admission.start(); return;
            }
            byte[] plain=channel.decode(frame);
            if(admission==null||!admission.ready()) { try{if(admission!=null)admission.receive(plain);}finally{Arrays.fill(plain,(byte)0);} return; }
            JSONObject message; try{message=new JSONObject(new String(plain,StandardCharsets.UTF_8));}finally{Arrays.fill(plain,(byte)0);}
            final String kind=message.getString("kind");
            if("STATE".equals(kind)) { final String nextContextId=message.getString("contextId");
                // contextId must be a UUID and clock must be non-negative; the outer catch turns
                // any check failure into lost().
                UUID.fromString(nextContextId); final long nextClock=message.getLong("clock"); if(nextClock<0)throw new IllegalStateException();
                final EnumSet<SnookerRemote.Action> nextActions=EnumSet.noneOf(SnookerRemote.Action.class);
                // More than 64 actions, or any name Action does not know, rejects the whole STATE.
                JSONArray values=message.getJSONArray("actions"); if(values.length()>64)throw new IllegalStateException();
                for(int index=0;index<values.length();index++) nextActions.add(SnookerRemote.Action.valueOf(values.getString(index)));
                // A draft opened under another match context is cancelled before contextId moves
                // on.
                if(!detailsId.isEmpty()&&!detailsContext.equals(nextContextId))finishDetails(null,"The match changed. Close this draft and open it again.");
                detailsVersion=message.optInt("detailsVersion",0);
                contextId=nextContextId; hostClock=nextClock; lastState=SystemClock.elapsedRealtime();
                // needsQuery is true only on the first STATE of a link; together with a saved
                // pending input it triggers one QUERY to find out whether that input landed.
                final boolean needsQuery=!connected; connected=true; busy=message.getBoolean("busy"); dialog=message.getBoolean("dialog");
                // receiptVersion 2 or higher means the host sends identity receipts, so ACKs must
                // then carry a matching context and action.
                actions.clear(); actions.addAll(nextActions); identityReceipts=message.optInt("receiptVersion",1)>=2;
                JSONObject nextBoard=message.optJSONObject("board"); board=nextBoard==null?null:PhoneRemoteBoardCodec.read(nextBoard);
                connectionFailed=false;
                if(needsQuery&&pending!=null&&!saving) query(); this.message=pending==null?"":"Checking the last input. Do not repeat it."; notifyState();
            } else if("DETAILS_RESPONSE".equals(kind)) { if(detailsId.isEmpty()||!detailsId.equals(message.optString("requestId")))return;
                if(RefereeDetails.bytes(message)>12288||!detailsContext.equals(message.getString("contextId"))||
                        !detailsContext.equals(contextId)||!detailsType.equals(message.getString("type")))throw new IllegalStateException("Wrong details response");
                finishDetails(message.optJSONObject("data"),message.optString("error","")); }
            else if("ACK".equals(kind)&&pending!=null&&pending.getString("intentId").equals(message.getString("intentId"))) {
                // The identity check also runs when an older host happens to include contextId or
                // action.
                if(identityReceipts||message.has("contextId")||message.has("action")) {
                    if(!PhoneRemoteBinding.receiptMatches(pending.getString("contextId"),pending.getString("action"),
                            message.getString("contextId"),message.getString("action")))throw new IllegalStateException("Receipt belongs to another command context");
                }
                if(pending.has("payload")&&!RefereeDetails.payloadKey(pending.getJSONObject("payload"))
                        .equals(message.optString("payloadKey")))throw new IllegalStateException("Wrong draft receipt");
                // An ACK that comes while a save is running is dropped; a later QUERY gets it
                // again. pending is cleared on disk before memory, and resultSerial grows so two
                // identical results in a row still show as new.
                if(saving)return; boolean applied=message.getBoolean("applied"); saving=true; final String rejectionReason=message.optString("reason","");
                persist(null,()-> { pending=null; saving=false; result=applied?"APPLIED":"REJECTED"; resultSerial++;
                    this.message=applied?"":PhoneRemoteFeedback.rejection(rejectionReason); notifyState(); }); }
        } catch(Exception e) { lost("Bluetooth message could not be verified. Reconnecting…"); }
    }

    void details(String type,int page,long revision,DetailsReply callback) {
        // detailsVersion comes from STATE and is 0 until the host advertises support.
        if(detailsVersion<1){ callback.received(null,"Update the controlling device to use Edit score.");return; }
        if(!ready()||!actions.contains(SnookerRemote.Action.valueOf(RefereeDetails.action(type)))){ callback.received(null,"This control is unavailable in the current match state.");return; }
        // Any earlier request gets "Another control was opened." before its fields are replaced.
        finishDetails(null,"Another control was opened.");
        try { detailsId=UUID.randomUUID().toString(); detailsContext=contextId; detailsType=type; detailsReply=callback;
            final String request=detailsId; JSONObject message=new JSONObject().put("kind","DETAILS_REQUEST")
                    .put("requestId",detailsId).put("contextId",contextId).put("type",type).put("offset",page).put("revision",revision);
            RefereeDetails.request(message); send(message);
            // Each timer holds its own request id, so it only ends the request it was set for,
            // after 5000 ms.
            main.postDelayed(()->{ if(request.equals(detailsId)) finishDetails(null,"The controlling device did not reply. Try again."); },5000L);
        } catch(Exception e){ finishDetails(null,"Match details could not be loaded. Try again."); }
    }

    /**
     * The fields are cleared before the callback so it can open a new request at once.
     */
    private void finishDetails(JSONObject data,String message) { DetailsReply callback=detailsReply; detailsReply=null;
        detailsId="";detailsContext="";detailsType=""; if(callback!=null)callback.received(data,message); }

    private void sendHello() throws Exception {
        // HELLO is sent only after admission; it carries the saved peer id and controls version 3.
        send(new JSONObject().put("kind","HELLO").put("peer",peer).put("controlsVersion",3));
    }

    /**
     * Unlike lost(), this needs retry() before the link is tried again.
     */
    private void admissionDenied(String text) { retryRequired=true; connectionFailed=true; stopLink(); message=text; notifyState(); }

    private final Runnable pulse=new Runnable(){public void run(){ if(closed||!active)return;
        if(admission!=null&&admission.ready()&&!admission.accountCurrent()){ admissionDenied("The account changed. Sign in to the controlling account and reconnect.");return; }
        // The timeout is 8000 ms since the last STATE once connected, or 40000 ms since the
        // connect started before that.
        if(transport!=null&&SystemClock.elapsedRealtime()-(connected?lastState:started)>(connected?8000:40000)){
            // When admission never finished, a denial needing retry is used rather than a
            // reconnect loop; the message depends on whether a challenge ever arrived.
            if(admission!=null&&!admission.ready()){ admissionDenied(admission.challengeReceived()?"Device activation timed out. Check the connection and retry.":"Update both devices to connect this remote."); return; }
            lost("Bluetooth connection lost. Reconnecting…");return; }
        // Once admitted, each pulse sends a PING, and while an input is unconfirmed it re-queries
        // at most once every 1500 ms.
        if(channel!=null&&admission!=null&&admission.ready()) { try { send(new JSONObject().put("kind","PING")); if(connected&&pending!=null&&!saving&&SystemClock.elapsedRealtime()-lastQuery>1500L)query(); }
            catch(Exception e){ lost("Bluetooth connection lost. Reconnecting…"); return; } }
        main.postDelayed(this,1500L); } };

    /**
     * The QUERY is a copy of the pending record with kind changed, so the host sees the same
     * intentId, context and action.
     */
    private void query(){ if(pending==null||saving||!connected)return; try{send(new JSONObject(pending.toString()).put("kind","QUERY"));lastQuery=SystemClock.elapsedRealtime();}catch(Exception e){lost("Checking the last input. Do not repeat it.");}}
    private void send(JSONObject message) throws Exception {
        // Any missing link part or false from transport.send throws, and callers map that to
        // lost().
        if(admission==null||!admission.accountCurrent()||channel==null||transport==null||!transport.send(channel.encode(message.toString().getBytes(StandardCharsets.UTF_8))))throw new IllegalStateException(); }
    /**
     * ready() is worked out here so the snapshot shows whether inputs are accepted at this moment;
     * the flag passed after usable reports an input as in progress while it is pending or being
     * saved.
     */
    private void notifyState(){ boolean usable=ready(); listener.changed(new PhoneRemoteSessionClient.State("BLE",
            PhoneRemoteFeedback.directStage(usable,connected,active,closed,storageFailed,retryRequired,connectionFailed),message,contextId,result,usable,false,pending!=null||saving,dialog,
            resultSerial,actions,board,detailsVersion)); }

    /**
     * A second call does nothing. Removing all main callbacks also stops the pulse and the details
     * timers. A write already queued still runs, but its main-thread result sees closed and
     * returns.
     */
    @Override public void close(){ if(closed)return; closed=true; active=false; stopLink(); main.removeCallbacksAndMessages(null); disk.shutdown(); invite.close(); }

}
