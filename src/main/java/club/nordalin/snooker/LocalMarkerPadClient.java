/*
 * Keeps a phone-side copy of a marker journal. Each shot, selection, undo or timing change is
 * written to a MarkerPadStore on one worker thread, and the result is posted back to the main
 * dispatcher. Over the link, the client sends HELLO after it connects and waits for WELCOME, and
 * for an EVENTS restore when the peer holds more entries. It then flushes unacknowledged events
 * and records HEAD_STORED and CLOUD_STORED receipts. Connect, disconnect, failure, retry,
 * deactivation and close each bump connectionEpoch, so worker results and timeouts from an older
 * connection leave the current one alone. Listeners get a fresh State after each change.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Local marker mirror saved on a worker thread. Listeners receive only immutable state copies. */
final class LocalMarkerPadClient implements AutoCloseable { private LocalMarkerPadClient(File root,LocalMarkerInvite invite,Listener listener,ExecutorService worker,Dispatcher main,LinkFactory factory,MarkerPadAccess access){ directory=new File(root,"marker-local/phone");this.invite=invite;this.listener=listener;this.worker=worker;this.main=main;this.access=access; link=factory.create(new DirectLocalClient.Listener(){ public void connected(){ if(closed)return; if(access!=null)access.refresh(); connectionEpoch++; connected=true; resetDelivery(); message="CONNECTED";error=false; hello(); emit(); } public void message(byte[] bytes){ if(closed||!connected)return; try{ receive(MarkerPadWire.decode(bytes,invite)); }catch(RuntimeException protocol){ resetDelivery(); problem("The marker link returned invalid data. Saved entries are kept."); } } public void disconnected(String reason){ if(closed)return; if(access!=null)access.refresh(); connectionEpoch++; connected=false; resetDelivery(); offline(); emit(); } public void failed(String reason){ if(closed)return; if(access!=null)access.refresh(); connectionEpoch++; connected=false; resetDelivery(); problem(RefereeBluetoothFailure.message(reason)); } }); loadExisting(); emit(); }
 /**
  * The worker is a daemon single-thread executor, so store operations run one at a time and in
  * submission order. The clock is assigned only after this() returns, so it is still null during
  * the initial loadExisting() call. Each sample pairs the boot count from Settings.Global with
  * elapsedRealtime(), which restarts at every boot. A missing count or a failed read becomes
  * "unknown".
  */
 LocalMarkerPadClient(Context context,LocalMarkerInvite invite,Listener listener){ this(context.getApplicationContext().getFilesDir(),invite,listener,Executors.newSingleThreadExecutor(task -> { Thread thread=new Thread(task,"marker-pad-save"); thread.setDaemon(true); return thread; }),dispatcher(),linkListener -> { DirectLocalClient client=new DirectLocalClient(context.getApplicationContext(),invite,linkListener); return new Link(){ public boolean send(byte[] bytes){return client.send(bytes);} public void setActive(boolean active){client.setActive(active);} public void retry(){client.retry();} public void close(){client.close();} };},new MarkerPadAccess(context,invite));clock=() -> { int boots=-1; try{boots=Settings.Global.getInt(context.getContentResolver(),Settings.Global.BOOT_COUNT,-1);}catch(RuntimeException ignored){} return new MarkerPadTiming.Sample(boots<0?"unknown":String.valueOf(boots),SystemClock.elapsedRealtime()); }; }
 /**
  * Has no access checks, and because clock stays null, timing() returns null, pauseTiming()
  * refuses, and save() records no timing sample.
  */
 LocalMarkerPadClient(File root,LocalMarkerInvite invite,Listener listener,ExecutorService worker,Dispatcher main,LinkFactory factory){this(root,invite,listener,worker,main,factory,null);}
 /**
  * clear() removes every pending callback on the main looper; close() uses it to drop queued posts
  * and any armed timeout.
  */
 private static Dispatcher dispatcher(){ Handler handler=new Handler(Looper.getMainLooper()); return new Dispatcher(){ public void post(Runnable task){handler.post(task);} public void later(Runnable task,long delay){handler.postDelayed(task,delay);} public void remove(Runnable task){handler.removeCallbacks(task);} public void clear(){handler.removeCallbacksAndMessages(null);} };}
 /**
  * Files are keyed by assignment and generation; for generation 3 the names are
  * "<assignmentId>-3.pad" and "<assignmentId>-3.meta". The match and assignment ids must parse as
  * UUIDs or openStore throws. A null baseline reopens an existing journal, while WELCOME passes
  * the peer's baseline when it creates one.
  */
 private File journalFile(){return new File(directory,invite.assignmentId+"-"+invite.generation+".pad");} private File metadataFile(){return new File(directory,invite.assignmentId+"-"+invite.generation+".meta");} private MarkerPadStore openStore(MarkerPadJournal.Baseline baseline) throws IOException{return new MarkerPadStore(journalFile().toPath(),UUID.fromString(invite.matchId),UUID.fromString(invite.assignmentId),invite.generation,baseline);}
 /**
  * Loading counts as a pending write, so edits and flags are refused until it finishes. The store
  * is opened only when the journal file exists; otherwise it stays null until a WELCOME creates
  * it. Results are copied into effectively final locals for the posted lambda, and every field is
  * assigned on the main side.
  */
 private void loadExisting(){ beginWrite(); worker.execute(() -> { MarkerPadJournal loadedJournal=null;long loadedHead=0;long loadedCloud=0;MarkerPadMetadata loadedMetadata=null;String failure=null; try{ if(journalFile().isFile()){ store=openStore(null);loadedJournal=store.snapshot();loadedHead=store.headSequence();loadedCloud=store.cloudSequence();loadedMetadata=MarkerPadMetadata.load(metadataFile().toPath(),invite); } }catch(Exception e){ failure=safe(e); } MarkerPadJournal savedJournal=loadedJournal;long savedHead=loadedHead;long savedCloud=loadedCloud;MarkerPadMetadata savedMetadata=loadedMetadata;String savedFailure=failure; post(() -> { endWrite(); if(savedJournal!=null){ journal=savedJournal;headSequence=savedHead;cloudSequence=savedCloud;restored=true;if(savedMetadata!=null){master=savedMetadata.snapshot;maxFrames=savedMetadata.maxFrames;bestOf=savedMetadata.bestOf;}if(!connected)offline(); } if(savedFailure!=null)problem(savedFailure);else emit(); }); }); }
 /**
  * When access forbids reading, the journal and master are hidden, and a missing write permission
  * is always reported as an error. If there is no other error, the access reason replaces the
  * message. The flags are cloned so later edits don't show through earlier States.
  * setActive(false) ends the connection locally before telling the link, and flags() replaces the
  * whole set but is refused while any write is pending.
  */
 State state(){ boolean readable=access==null||access.readable(); boolean writable=access==null||access.writable(); return new State(readable?journal:null,readable?master:null,flags.clone(),maxFrames,bestOf,pendingWrites>0,connected,restored,headSequence,cloudSequence,(!writable&&!error&&access!=null)?access.reason():message,error||!writable,readable,writable,cloudPersistenceFailure);} void setActive(boolean value){ if(closed)return; if(value&&access!=null)access.refresh(); active=value; if(!value){connectionEpoch++;connected=false;resetDelivery();offline();} link.setActive(value); emit();} void retry(){ if(closed)return;connectionEpoch++;connected=false;resetDelivery();message="CONNECTING";error=false;emit();link.retry();} void flags(Set<MarkerObservation.Flag> candidate){ if(closed||pendingWrites>0||(access!=null&&!access.writable()))return; flags.clear();flags.addAll(candidate);emit();}
 /**
  * pendingWrites drives State.busy and blocks new entries. Each beginWrite must be matched by
  * exactly one endWrite, and an extra endWrite throws instead of going negative.
  */
 private void beginWrite(){pendingWrites++;} private void endWrite(){if(pendingWrites<=0)throw new IllegalStateException("Marker write tracking differs.");pendingWrites--;}
 /**
  * Does nothing after close, so late results never reach the listener.
  */
 private void emit(){if(!closed)listener.changed(state());}
 /**
  * With a journal, offline shows the saved-on-phone text, marked as an error only while active.
  * Without one it shows CONNECTING or DISCONNECTED. clearRequest bumps requestEpoch, so a timeout
  * that already fired but has not run yet ignores itself. resetDelivery drops handshake and flush
  * progress but keeps peerSequence, which the next WELCOME overwrites.
  */
 private void problem(String value){message=value;error=true;emit();} private void offline(){message=journal!=null?"OFFLINE · ENTRIES SAVED ON THIS PHONE":(active?"CONNECTING":"DISCONNECTED");error=active&&journal!=null;} private void clearRequest(){requestEpoch++;if(timeout!=null){main.remove(timeout);timeout=null;}} private void resetDelivery(){clearRequest();readyHandshake=false;waitingWelcome=false;welcomePending=false;flushing=false;flushThrough=0;}
 /**
  * send() returns false when closed, disconnected or refused by the link. The timeout captures
  * both epochs and, after 5000 ms without a reply, abandons the request, shows a check-connection
  * error and starts a fresh HELLO. hello() reports the local sequence and chain hash, or 0 and ""
  * before any journal exists. If sending fails, resetDelivery clears waitingWelcome so a later
  * hello can go out.
  */
 private boolean send(Map<String,Object> value){return !closed&&connected&&link.send(MarkerPadWire.encode(value));} private void armTimeout(){clearRequest();long epoch=connectionEpoch;long request=requestEpoch;timeout=() -> { if(closed||!connected||epoch!=connectionEpoch||request!=requestEpoch)return; timeout=null;flushing=false;waitingWelcome=false;readyHandshake=false;message="CHECK CONNECTION · ENTRIES SAVED ON THIS PHONE";error=true;emit();hello();}; main.later(timeout,5000);} private void hello(){ if(closed||!connected||waitingWelcome||welcomePending)return;readyHandshake=false;flushing=false;waitingWelcome=true;armTimeout(); if(!send(MarkerPadWire.message(invite,"HELLO","afterSequence",journal==null?0L:journal.sequence(),"afterHash",journal==null?"":journal.chainHash())))resetDelivery(); }
 /**
  * Sends every event after peerSequence in one batch, together with the hash at peerSequence so
  * the peer can check continuity. For example, with peerSequence 4 and a journal at 7, three
  * events go out and flushThrough becomes 7. Only one batch is in flight, and flushing waits for
  * local writes to finish.
  */
 private void flush(){if(closed||!connected||!readyHandshake||pendingWrites>0||flushing||journal==null||peerSequence>=journal.sequence())return;List<Object>events=MarkerPadWire.events(journal,peerSequence);flushing=true;flushThrough=peerSequence+events.size();armTimeout(); if(!send(MarkerPadWire.message(invite,"EVENTS","afterSequence",peerSequence,"afterHash",journal.hashAt(peerSequence),"events",events)))resetDelivery(); }
 /**
  * A missing value gives "" and a string of at most 256 characters passes. Anything else throws,
  * which the link listener reports as invalid data after resetting delivery.
  */
 private static String cloudMessage(Map<String,Object>source){Object value=source.get("cloudMessage");if(value==null)return "";if(value instanceof String){String text=(String)value;if(text.length()<=256)return text;}throw new IllegalArgumentException("Invalid cloud status.");}
 /**
  * WELCOME is honoured only while a HELLO is outstanding and no earlier WELCOME is still being
  * stored. Every field is checked on the main thread before disk work: the baseline must match the
  * invite's match, assignment and generation, and the cloud sequence may not exceed the head. The
  * worker records receipts only for sequences the local journal holds. A failed metadata save is
  * just a warning. The handshake completes only on the same live connection. If the peer's head is
  * past the local sequence (say 8 against 5), it stays unready and waits, under a timeout, for an
  * EVENTS restore.
  */
 private void receive(Map<String,Object>message){ String type=MarkerPadWire.text(message,"type");long epoch=connectionEpoch; if(type.equals("WELCOME")){ if(welcomePending||!waitingWelcome)return;boolean supportsEnd=Boolean.TRUE.equals(message.get("endMatchSupported"));if(message.containsKey("openingVerified")&&!(message.get("openingVerified") instanceof Boolean))throw new IllegalArgumentException("Invalid opening evidence.");boolean openingMatches=Boolean.TRUE.equals(message.get("openingVerified"));String cloudMessage=cloudMessage(message);MarkerPadJournal.Baseline baseline=MarkerPadStore.parseBaseline(MarkerPadWire.object(message,"baseline"));if(!baseline.anchor.matchId.toString().equals(invite.matchId)||!baseline.anchor.assignmentId.toString().equals(invite.assignmentId)||baseline.anchor.generation!=invite.generation)throw new IllegalArgumentException();MarkerView.Snapshot incoming=MarkerPadWire.snapshot(MarkerPadWire.object(message,"snapshot"));checkMaster(incoming);int incomingFrames=MarkerPadJournal.integer(message,"maxFrames",1,999);boolean incomingBestOf=MarkerPadWire.bool(message,"bestOf");long incomingHeadSequence=MarkerPadWire.sequence(message,"headSequence");long incomingCloudSequence=MarkerPadWire.sequence(message,"cloudSequence");String incomingHeadHash=MarkerPadWire.hash(message,"headHash");String incomingCloudHash=MarkerPadWire.hash(message,"cloudHash");if(incomingCloudSequence>incomingHeadSequence)throw new IllegalArgumentException();clearRequest();waitingWelcome=false;welcomePending=true;beginWrite();emit();worker.execute(() -> { boolean existed=false;String preparedWarning=null;MarkerPadJournal prepared=null;long preparedHead=0;long preparedCloud=0;try{ existed=store!=null||journalFile().isFile();if(store==null)store=openStore(baseline);if(!store.snapshot().baseline.canonical().equals(baseline.canonical()))throw new IOException("The marker baseline differs. Saved entries are kept.");store.verifyOpening(openingMatches);prepared=store.snapshot();if(incomingHeadSequence<=prepared.sequence())store.acknowledge(false,incomingHeadSequence,incomingHeadHash);if(incomingCloudSequence<=prepared.sequence())store.acknowledge(true,incomingCloudSequence,incomingCloudHash);try{MarkerPadMetadata.save(metadataFile().toPath(),invite,new MarkerPadMetadata(incoming,incomingFrames,incomingBestOf));}catch(IOException ignored){preparedWarning="Entries are saved. The offline match preview could not be updated.";}preparedHead=store.headSequence();preparedCloud=store.cloudSequence(); }catch(Exception e){ post(() -> { endWrite(); if(epoch==connectionEpoch){ welcomePending=false;resetDelivery();problem(safe(e)); }else emit(); }); return; } MarkerPadJournal committed=prepared;long head=preparedHead;long cloud=preparedCloud;String warning=preparedWarning;boolean hadExisting=existed; post(() -> { endWrite(); journal=committed;restored|=hadExisting;headSequence=head;cloudSequence=cloud; if(epoch==connectionEpoch&&connected){ welcomePending=false;supportedEndMatch=supportsEnd;cloudPersistenceFailure=cloudMessage;applyMaster(incoming,incomingFrames,incomingBestOf);peerSequence=incomingHeadSequence;readyHandshake=incomingHeadSequence<=committed.sequence();this.message="CONNECTED";error=false;if(!readyHandshake)armTimeout(); }else if(!connected)offline(); if(warning!=null&&epoch==connectionEpoch)problem(warning);else emit(); flush(); }); }); return; }
 // An older revision is dropped, while an equal one is applied. Metadata is persisted only once a
 // journal exists. Save errors are shown only if the connection is unchanged, and this save does
 // not count as a pending write.
 if(type.equals("SNAPSHOT")){MarkerView.Snapshot incoming=MarkerPadWire.snapshot(MarkerPadWire.object(message,"snapshot"));checkMaster(incoming);int incomingFrames=MarkerPadJournal.integer(message,"maxFrames",1,999);boolean incomingBestOf=MarkerPadWire.bool(message,"bestOf");if(master!=null&&incoming.revision<master.revision)return;cloudPersistenceFailure=cloudMessage(message);applyMaster(incoming,incomingFrames,incomingBestOf);emit();if(journal!=null)worker.execute(() -> { try{MarkerPadMetadata.save(metadataFile().toPath(),invite,new MarkerPadMetadata(incoming,incomingFrames,incomingBestOf));}catch(IOException e){post(()->{if(epoch==connectionEpoch)problem(safe(e));});} }); return; }
 // A MARKER_FRAME_REVIEW error keeps handshake and flush progress; any other code resets delivery.
 // Both show the message as an error.
 if(type.equals("ERROR")){if(!"MARKER_FRAME_REVIEW".equals(message.get("code")))resetDelivery();problem(MarkerPadWire.text(message,"message"));return;}
 // A receipt must name a sequence in the local journal with the same hash, or it counts as invalid
 // data. Either receipt kind raises headSequence. A cloud receipt covering the whole journal
 // clears the cloud failure text. A receipt at or past flushThrough ends the in-flight flush, and
 // flush() then sends anything appended since.
 if(type.equals("HEAD_STORED")||type.equals("CLOUD_STORED")){ long sequence=MarkerPadWire.sequence(message,"sequence");String hash=MarkerPadWire.hash(message,"hash");boolean cloud=type.equals("CLOUD_STORED");if(journal==null||sequence>journal.sequence()||!journal.hashAt(sequence).equals(hash))throw new IllegalArgumentException("Receipt differs.");worker.execute(() -> { try{store.acknowledge(cloud,sequence,hash);post(() -> { headSequence=Math.max(headSequence,sequence);if(cloud){cloudSequence=Math.max(cloudSequence,sequence);if(sequence>=journal.sequence())cloudPersistenceFailure="";}if(epoch==connectionEpoch&&connected){peerSequence=Math.max(peerSequence,sequence);if(flushing&&sequence>=flushThrough){flushing=false;clearRequest();}this.message="CONNECTED";error=false;}else if(!connected)offline();emit();flush(); });}catch(Exception e){post(()->{if(epoch==connectionEpoch){resetDelivery();problem(safe(e));}});} }); return; }
 // A restore is accepted only while a WELCOME is pending or the handshake is not ready. Sequences
 // must follow afterSequence without gaps, so after 5 the batch must be 6, 7, 8 and so on. The
 // worker's single thread runs any pending WELCOME storage first, then checks the hash at
 // afterSequence against saved history before appending. A new HELLO then lets the peer
 // re-evaluate against the longer journal.
 if(type.equals("EVENTS")){ if(!welcomePending&&readyHandshake)throw new IllegalArgumentException("Unexpected marker restore."); long after=MarkerPadWire.sequence(message,"afterSequence");String previousHash=MarkerPadWire.hash(message,"afterHash");List<MarkerPadJournal.Event>events=MarkerPadWire.events(message);if(events.isEmpty())throw new IllegalArgumentException("Empty marker restore.");for(int index=0;index<events.size();index++)if(events.get(index).sequence!=after+index+1)throw new IllegalArgumentException("Marker restore order differs.");clearRequest();beginWrite();emit();worker.execute(() -> { try{ if(store==null)throw new IOException("Marker welcome is missing.");MarkerPadJournal existing=store.snapshot();if(after>existing.sequence()||!existing.hashAt(after).equals(previousHash))throw new IOException("Marker restore differs from saved history.");store.appendBatch(events);MarkerPadJournal loaded=store.snapshot();post(() -> { endWrite();journal=loaded;if(epoch!=connectionEpoch||!connected){if(!connected)offline();emit();return;} welcomePending=false;waitingWelcome=false;this.message="CONNECTED";error=false;emit();hello(); }); }catch(Exception e){post(()->{endWrite();if(epoch==connectionEpoch){resetDelivery();problem(safe(e));}else emit();});} }); return; }
 // Any other type throws, which the link listener turns into the invalid-data problem.
 throw new IllegalArgumentException("Unexpected marker message."); }
 /**
  * An equal or newer revision wins, and frame count and best-of travel with it.
  */
 private void applyMaster(MarkerView.Snapshot incoming,int incomingFrames,boolean incomingBestOf){if(master==null||incoming.revision>=master.revision){master=incoming;maxFrames=incomingFrames;bestOf=incomingBestOf;}}
 /**
  * Only the match id is compared; other snapshot fields are not checked here.
  */
 private void checkMaster(MarkerView.Snapshot incoming){if(!incoming.matchId.toString().equals(invite.matchId))throw new IllegalArgumentException("Another match.");}
 /**
  * If there is no journal or the side is already selected, this only re-emits the current state.
  */
 void select(int snookerPlayer){if(journal==null||journal.state().side==snookerPlayer){emit();return;}append(MarkerPadJournal.Kind.SELECT,MarkerPadJournal.map("side",snookerPlayer),null);}
 /**
  * Set only by a WELCOME accepted on the current connection, and kept after a disconnect.
  */
 boolean endMatchSupported(){return supportedEndMatch;}
 /**
  * The cached timing is refreshed from the store only when no write is pending, so this
  * main-thread read does not overlap a worker write. Returns null without a journal, without a
  * clock or without read access.
  */
 MarkerPadTiming.Snapshot timing(){if(journal==null||clock==null||(access!=null&&!access.readable()))return null;if(store!=null&&pendingWrites==0)timing=store.timing();return timing.snapshot(journal,clock.sample());}
 void pauseTiming(boolean paused){pauseTiming(paused,null);}
 /**
  * The sample is taken at call time, not when the worker runs. The completion gets null on
  * success, or a message on refusal or failure. Unlike append, this does not wait for other
  * pending writes.
  */
 void pauseTiming(boolean paused,Consumer<String>completion){if(closed||store==null||journal==null||clock==null||(access!=null&&!access.writable())){if(completion!=null)completion.accept("Marker timing is not writable. Saved entries are kept.");return;}MarkerPadTiming.Sample actual=clock.sample();beginWrite();emit();worker.execute(() -> { try{store.pauseTiming(paused,actual);post(() -> {endWrite();emit();if(completion!=null)completion.accept(null);}); }catch(Exception e){post(() -> {endWrite();String message=safe(e);problem(message);if(completion!=null)completion.accept(message);}); }
  });}
 /**
  * END_MATCH is refused unless the current WELCOME announced support. Undo targets the journal's
  * current undo target. After a saved stroke, flags are replaced: SNOOKER_ESCAPE stays set when
  * SNOOKER_MADE was chosen, or on a foul by the side at the table with SNOOKER_ESCAPE chosen.
  * Otherwise the set is emptied, because an empty set rather than null is passed.
  */
 void action(MarkerPadJournal.Kind kind,Map<String,Object>payload){if(kind==MarkerPadJournal.Kind.END_MATCH&&!supportedEndMatch){problem("Update the controlling device and reconnect to use End match. Your entries are saved.");return;}append(kind,payload,null);} void undo(){MarkerPadJournal current=journal;if(current==null||current.state().undoTarget==null){emit();return;}append(MarkerPadJournal.Kind.UNDO,MarkerPadJournal.map("targetId",current.state().undoTarget.toString()),null);} void stroke(MarkerObservation.Outcome outcome,int points,MarkerObservation.Intent intention,int ball,int snookerPlayer,Set<MarkerObservation.Flag>candidate){ if(journal==null||pendingWrites>0||closed||(access!=null&&!access.writable())){emit();return;}MarkerPadJournal.Event event;try{event=journal.shot(outcome,points,intention,ball,snookerPlayer,candidate,System.currentTimeMillis());}catch(RuntimeException boundary){problem("This combination cannot be saved. Check the selected shot conditions.");return;}Set<MarkerObservation.Flag>returnedFlags=EnumSet.noneOf(MarkerObservation.Flag.class);if(candidate.contains(MarkerObservation.Flag.SNOOKER_MADE)||(outcome==MarkerObservation.Outcome.FOUL&&snookerPlayer==journal.state().side&&candidate.contains(MarkerObservation.Flag.SNOOKER_ESCAPE)))returnedFlags.add(MarkerObservation.Flag.SNOOKER_ESCAPE);save(event,returnedFlags);}
 /**
  * Passes null flags, so selections, undos and actions leave the current flags untouched. Builds
  * the event with wall-clock time, and a rejected event is reported without touching the store.
  */
 private void append(MarkerPadJournal.Kind kind,Map<String,Object>payload,Set<MarkerObservation.Flag>returnedFlags){ if(journal==null||pendingWrites>0||closed||(access!=null&&!access.writable())){emit();return;}try{save(journal.next(kind,payload,System.currentTimeMillis()),returnedFlags);}catch(RuntimeException boundary){problem("This marker action cannot be saved.");}}
 /**
  * The timing sample is taken before queuing. On success the journal is replaced by the store's
  * snapshot and the new event is flushed if the handshake is ready. On failure the journal stays
  * as it was, and the error is shown.
  */
 private void save(MarkerPadJournal.Event event,Set<MarkerObservation.Flag>returnedFlags){MarkerPadTiming.Sample sample=clock==null?null:clock.sample();beginWrite();emit();worker.execute(() -> { try{store.append(event,sample);MarkerPadJournal loaded=store.snapshot();post(() -> {journal=loaded;endWrite();if(returnedFlags!=null){flags.clear();flags.addAll(returnedFlags);}if(!connected)offline();else if(readyHandshake){message="CONNECTED";error=false;}emit();flush();}); }catch(Exception e){post(() -> {endWrite();problem(safe(e));}); }
  });}
 /**
  * Posted tasks are dropped once closed. Only IOException messages reach the user, through
  * UserFacingError.display; other exceptions get a generic saved-entries text.
  */
 private void post(Runnable task){main.post(()->{if(!closed)task.run();});} private static String safe(Exception e){return e instanceof IOException&&e.getMessage()!=null?UserFacingError.display(e.getMessage()):"Marker data could not be saved. Existing entries are kept.";}
 /**
  * Repeated calls do nothing. The store is closed on the worker after queued writes, and shutdown
  * lets those writes finish, but their posted results are dropped because closed is set and the
  * main callbacks were cleared.
  */
 @Override public void close(){if(closed)return;closed=true;connectionEpoch++;link.close();main.clear();worker.execute(() -> { try{if(store!=null)store.close();}catch(IOException ignored){}}); worker.shutdown(); invite.close(); }

 /**
  * The two shorter constructors default to readable and writable with an empty cloud message. The
  * flags set is wrapped unmodifiable, and state() passes in a fresh clone.
  */
 static final class State{final MarkerPadJournal journal;final MarkerView.Snapshot master;final Set<MarkerObservation.Flag>flags;final int maxFrames;final boolean bestOf;final boolean busy,connected,restored;final long headSequence,cloudSequence;final String message;final boolean error,readable,writable;final String cloudMessage;State(MarkerPadJournal candidate,MarkerView.Snapshot snapshot,Set<MarkerObservation.Flag>candidateFlags,int candidateMaxFrames,boolean candidateBestOf,boolean queued,boolean isConnected,boolean isRestored,long head,long cloud,String text,boolean failed){this(candidate,snapshot,candidateFlags,candidateMaxFrames,candidateBestOf,queued,isConnected,isRestored,head,cloud,text,failed,true,true);}State(MarkerPadJournal candidate,MarkerView.Snapshot snapshot,Set<MarkerObservation.Flag>candidateFlags,int candidateMaxFrames,boolean candidateBestOf,boolean queued,boolean isConnected,boolean isRestored,long head,long cloud,String text,boolean failed,boolean canRead,boolean canWrite){this(candidate,snapshot,candidateFlags,candidateMaxFrames,candidateBestOf,queued,isConnected,isRestored,head,cloud,text,failed,canRead,canWrite,"");}State(MarkerPadJournal candidate,MarkerView.Snapshot snapshot,Set<MarkerObservation.Flag>candidateFlags,int candidateMaxFrames,boolean candidateBestOf,boolean queued,boolean isConnected,boolean isRestored,long head,long cloud,String text,boolean failed,boolean canRead,boolean canWrite,String cloudText){journal=candidate;master=snapshot;flags=Collections.unmodifiableSet(candidateFlags);maxFrames=candidateMaxFrames;bestOf=candidateBestOf;busy=queued;connected=isConnected;restored=isRestored;headSequence=head;cloudSequence=cloud;message=text;error=failed;readable=canRead;writable=canWrite;cloudMessage=cloudText;}}
 /**
  * LinkFactory receives the client's own connection listener, so a caller can supply any link.
  * Dispatcher.later schedules the 5000 ms reply timeout, remove cancels it, and clear runs on
  * close.
  */
 interface LinkFactory{Link create(DirectLocalClient.Listener listener);} interface Link{boolean send(byte[] bytes);void setActive(boolean active);void retry();void close();} interface Dispatcher{void post(Runnable task);void later(Runnable task,long delayMs);void remove(Runnable task);void clear();} interface Listener{void changed(State state);}
 /**
  * peerSequence is the peer's highest stored sequence, and flushThrough is the last sequence of
  * the in-flight EVENTS batch. The two epoch counters invalidate stale callbacks and timeouts.
  * closed is volatile so its value is visible across threads. State starts at one frame, best-of,
  * CONNECTING.
  */
 private final File directory;private final LocalMarkerInvite invite;private final Listener listener;private final ExecutorService worker;private final Dispatcher main;private final Link link;private final MarkerPadAccess access;private MarkerPadStore store;private MarkerPadJournal journal;private MarkerView.Snapshot master;private final EnumSet<MarkerObservation.Flag>flags=EnumSet.noneOf(MarkerObservation.Flag.class);private int maxFrames=1;private boolean bestOf=true;private MarkerPadTiming timing=new MarkerPadTiming();private MarkerPadTiming.Clock clock;private String message="CONNECTING";private String cloudPersistenceFailure="";private boolean error,active,connected,readyHandshake,waitingWelcome,welcomePending,restored,flushing;private volatile boolean closed;private boolean supportedEndMatch;private int pendingWrites;private long headSequence,cloudSequence,peerSequence,flushThrough,connectionEpoch,requestEpoch;private Runnable timeout;}
