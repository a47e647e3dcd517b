/*
 * Shows a dialog that lets a match owner connect a marker device by QR code, drawing whatever
 * state a MarkerOwnerClient reports. The constructor builds the layout and the client, and onStart
 * opens the client for this node and match. onStart also starts two repeating main-thread tasks: a
 * one-second clock that redraws expiry and status text, and a three-second poll that asks the
 * client to refresh. The client calls render with each state; render replaces the QR bitmap when
 * its payload changes and then runs updateExpiry to set visibility and wording. dismiss stops both
 * tasks, closes the client and frees the bitmap, and render ignores any state that arrives after
 * that.
 */
package club.nordalin.snooker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

final class MarkerOwnerDialog extends Dialog {
	/**
	 * Both repeating tasks are posted here, so every view update they make runs on the main
	 * thread.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	private final String node; private final UUID matchId; private final MarkerOwnerClient.Listener observer;
	private final MarkerOwnerClient client;
	private final RemoteInviteLayout shell; private final float scale;
	private final FrameLayout qrHost; private final ImageView qr; private final TextView placeholder, code, expiry, account, message, authority;
	private final TextView annotation;
	private final Button revoke;
	/**
	 * renderedQr starts empty, so the first non-empty payload differs from it and gets drawn;
	 * closed blocks render and the repeating tasks after dismiss.
	 */
	private MarkerOwnerClient.State state; private Bitmap bitmap; private String renderedQr=""; private boolean closed, qrRenderError;
	/**
	 * nextRefreshAt is an elapsedRealtime deadline that the poll must pass before refreshing;
	 * taps, busy states and onStart each push it three seconds ahead.
	 */
	private boolean invitationRequested; private long nextRefreshAt;

	/**
	 * Without a listener, render skips the observer notification.
	 */
	MarkerOwnerDialog(Context at, String origin, UUID matchId) { this(at, origin, matchId, null); }
	MarkerOwnerDialog(Context at, String origin, UUID matchId, boolean starter, Runnable matchAction) { this(at, origin, matchId, null); }
	MarkerOwnerDialog(Context at, String origin, UUID matchId, MarkerOwnerClient.Listener listener){
		super(at); MarkerInvite.origin(origin); node=origin; this.matchId=matchId; observer=listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The shell's close action is dismiss, so closing through it runs the same cleanup.
		shell=new RemoteInviteLayout(at,"MARKER REMOTE",this::dismiss); scale=shell.scale; LinearLayout left=shell.left, right=shell.right;
		qrHost=new FrameLayout(at); qrHost.setTag("remote-refresh-qr"); qrHost.setFocusable(true);
		qrHost.setContentDescription("Marker invitation. Tap QR to refresh");
		qrHost.setOnClickListener(click->{ MatchArchiveView.feedback(click); refreshInvitation(); });
		left.addView(qrHost,new LinearLayout.LayoutParams(dpScaled(160),dpScaled(160)));
		qr=new ImageView(at); qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
		qr.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); qrHost.addView(qr,new FrameLayout.LayoutParams(-1,-1));
		placeholder=text("CONNECTING…",12,0xFFAEBBB2,true); placeholder.setBackgroundColor(0xFF070909);
		qrHost.addView(placeholder,new FrameLayout.LayoutParams(-1,-1));
		code=text("",13,0xFFEFE7D1,true); code.setTag("remote-connection-status"); left.addView(code,new LinearLayout.LayoutParams(-1,dpScaled(26)));
		expiry=text("",10,0xFFAEBBB2,false); fit(expiry,9,10); left.addView(expiry,new LinearLayout.LayoutParams(-1,dpScaled(20)));
		right.setGravity(Gravity.CENTER);
		LinearLayout heading=new LinearLayout(at); heading.setGravity(Gravity.CENTER); heading.setBaselineAligned(false);
		heading.setTag("marker-statistics-input-heading");
		ImageView headingIcon=new ImageView(at); headingIcon.setImageDrawable(new ControlIcon("phone",0xFFAEBBB2));
		headingIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		LinearLayout.LayoutParams iconP=new LinearLayout.LayoutParams(dpScaled(26),dpScaled(26)); iconP.rightMargin=dpScaled(10);
		heading.addView(headingIcon,iconP);
		TextView title=text("MARKER REMOTE",17,0xFFEFE7D1,true); fit(title,14,17);
		heading.addView(title,new LinearLayout.LayoutParams(-2,-1)); right.addView(heading,new LinearLayout.LayoutParams(-1,dpScaled(44)));
		account=shell.instructions("",12,13);
		account.setMaxLines(4); account.setTag("remote-sign-in");
		LinearLayout.LayoutParams accountParams=new LinearLayout.LayoutParams(-1,dpScaled(76));
		accountParams.topMargin=dpScaled(4); right.addView(account,accountParams);
		FrameLayout annotationHost=new FrameLayout(at);
		LinearLayout.LayoutParams annotationParams=new LinearLayout.LayoutParams(-1,dpScaled(48));
		annotationParams.topMargin=dpScaled(8); right.addView(annotationHost,annotationParams);
		annotation=shell.instructions("Checking this match's marker settings.",12,13); annotation.setMaxLines(3);
		annotationHost.addView(annotation,new FrameLayout.LayoutParams(-1,-1));
		message=shell.instructions("",11,12); message.setMaxLines(3); message.setTextColor(0xFFAEBBB2);
		message.setVisibility(View.GONE); annotationHost.addView(message,new FrameLayout.LayoutParams(-1,-1));
		FrameLayout accessHost=new FrameLayout(at);
		LinearLayout.LayoutParams accessHostParams=new LinearLayout.LayoutParams(-1,dpScaled(64));
		accessHostParams.topMargin=dpScaled(8); right.addView(accessHost,accessHostParams);
		authority=shell.instructions("Previous sessions stay saved on your marker device.",11,12);
		authority.setMaxLines(4); authority.setTextColor(0xFFAEBBB2);
		accessHost.addView(authority,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
		// Goes through client() because the final field is not yet assigned here; the lambda only
		// reads it when clicked, after the constructor has set it.
		revoke=MarkerView.button(at,"DISCONNECT","close",()->client().revoke());
		// The cast relies on MarkerView.button returning a SetupControls.CentredButton, and it
		// throws ClassCastException otherwise.
		revoke.setTextSize(11f*scale); revoke.setTextColor(0xFFC7464A); ((SetupControls.CentredButton)revoke).iconColor(0xFFC7464A);
		accessHost.addView(revoke,new FrameLayout.LayoutParams(dpScaled(132),-1,Gravity.CENTER));
		setContentView(shell);
		// The client reports every state to render; controls stay disabled or hidden until the
		// first state arrives.
		client=new MarkerOwnerClient(at,this::render); revoke.setEnabled(false); qrHost.setEnabled(false);
		revoke.setVisibility(View.GONE); qr.setVisibility(View.INVISIBLE); code.setVisibility(View.INVISIBLE);
	}
	private MarkerOwnerClient client(){ return client; }
	/**
	 * The QR is a no-op before the first state or while busy. An assigned session is refreshed,
	 * and a loaded, error-free invitation is replaced by a new one. After a server message or a QR
	 * drawing failure, the client retries instead.
	 */
	private void refreshInvitation(){
		if(state==null||state.busy) return;
		nextRefreshAt=SystemClock.elapsedRealtime()+3_000;
		boolean assigned="ACTIVE".equals(state.assignmentStatus)&&state.assignmentId!=null;
		if(assigned){ client.refresh(); return; }
		// Marking the request stops render from starting a second createInvite for the same state.
		if(state.loaded&&state.message.isEmpty()&&!qrRenderError){ invitationRequested=true; client.createInvite(); }
		else client.retry();
	}
	@Override protected void onStart(){
		// The clock runs at once, while the first poll waits three seconds.
		super.onStart(); shell.size(this); nextRefreshAt=SystemClock.elapsedRealtime()+3_000;
		client().open(node,matchId); main.post(clock); main.postDelayed(poll,3_000);
	}
	/**
	 * Applies one client state to the views, then tells the optional observer.
	 */
	private void render(MarkerOwnerClient.State value){
		// States for a different match id are dropped, so a late reply for another match cannot
		// change this dialog.
		if(closed||!matchId.equals(value.matchId)) return;
		state=value; boolean loaded=value.loaded&&!value.busy;
		boolean assigned="ACTIVE".equals(value.assignmentStatus)&&value.assignmentId!=null;
		// While busy, the deadline keeps moving, so the poll waits a full three seconds after the
		// last busy state. DISCONNECT needs a loaded, idle, assigned state.
		if(value.busy) nextRefreshAt=SystemClock.elapsedRealtime()+3_000; revoke.setEnabled(loaded&&assigned);
		qrHost.setEnabled(!value.busy); boolean failed=!value.message.isEmpty();
		message.setText(value.message); message.setVisibility(failed?View.VISIBLE:View.GONE);
		// An assigned session shows a resume link built from node, match and assignment id,
		// instead of the server's invitation text.
		String nextQr=assigned?
			MarkerInvite.resume(value.node,matchId,value.assignmentId).webText():value.qr;
		qrHost.setContentDescription((assigned?"Resume this match's saved marker session. ":"Single-use statistics invitation. ")
			+"Tap QR to refresh");
		// The bitmap is rebuilt only when the payload text changes. The old one is detached from
		// the ImageView before recycling, so the view never draws a recycled bitmap.
		if(!renderedQr.equals(nextQr)){ renderedQr=nextQr; qrRenderError=false;
			if(bitmap!=null){ qr.setImageDrawable(null); bitmap.recycle(); bitmap=null; } if(!nextQr.isEmpty()) try{
				// Encodes a 512 by 512 ARGB image. An IllegalArgumentException from parsing or
				// encoding sets qrRenderError, which shows an error and makes the next tap retry.
				int size=512; int[] pixels=MarkerQrCode.pixels(MarkerInvite.parse(nextQr),size);
				bitmap=Bitmap.createBitmap(pixels,size,size,Bitmap.Config.ARGB_8888); qr.setImageBitmap(bitmap);
			}catch(IllegalArgumentException ignored){ qrRenderError=true; }
		}
		if(qrRenderError){ message.setText("Invitation unavailable. Refresh to try again."); message.setVisibility(View.VISIBLE); }
		updateExpiry(); if(observer!=null) observer.changed(value);
		// Invitations are created automatically at most once per dialog, because
		// invitationRequested is only ever set to true; later ones come from taps.
		if(loaded&&!assigned&&!invitationRequested&&!failed&&value.qr.isEmpty()){
			invitationRequested=true; client.createInvite(); }
	}
	static String remainingTime(long expiresAtMs,long nowMs){ return MarkerPresentation.remainingTime(expiresAtMs,nowMs); }
	/**
	 * Works out visibility and wording from the last state and the wall clock, and is called from
	 * render and from the clock every second.
	 */
	private void updateExpiry(){
		if(state==null) return; boolean assigned="ACTIVE".equals(state.assignmentStatus)&&state.assignmentId!=null;
		// A QR is scannable only once a bitmap exists, and then either for a resume link or while
		// the invitation is unexpired. For example, with expiresAtMs equal to now plus 1000, it is
		// scannable; once now reaches that value, it counts as expired.
		long now=System.currentTimeMillis(); boolean canScan=bitmap!=null&&(assigned||
			(!state.qr.isEmpty()&&state.expiresAtMs>now));
		boolean connected=assigned&&state.connected();
		boolean qrProblem=!state.message.isEmpty()||qrRenderError;
		// A zero or negative expiresAtMs means no expiry is known, so such an invitation never
		// counts as expired.
		boolean expired=!assigned&&state.expiresAtMs>0&&state.expiresAtMs<=now;
		qr.setVisibility(canScan?View.VISIBLE:View.INVISIBLE); placeholder.setVisibility(canScan?View.GONE:View.VISIBLE);
		code.setVisibility(View.VISIBLE); revoke.setVisibility(assigned?View.VISIBLE:View.GONE);
		authority.setVisibility(assigned?View.GONE:View.VISIBLE);
		// The placeholder text checks in this order: a problem, then expiry, then connecting, and
		// finally the prompt to create a QR.
		showText(placeholder,qrProblem?"CHECK CONNECTION":expired?"QR EXPIRED\nTAP TO RENEW":
			state.busy||!state.loaded?"CONNECTING…":"TAP TO CREATE QR");
		placeholder.setMaxLines(2); placeholder.setSingleLine(false);
		// Node "NL" is labelled SERVER 1, and every other node, including null, is SERVER 2.
		String serverLabel="NL".equals(state.node)?"SERVER 1":"SERVER 2";
		shell.serverText(account,assigned?"Sign in on "+serverLabel+
			" using the same marker account on your additional device.":
			"Sign in on "+serverLabel+" using your additional device to connect to this match.",serverLabel);
		showText(annotation,connected?"Your marker device is connected.":assigned?
			"Scan on your marker device to reconnect. Your saved observations are retained.":
			expired?"Tap the QR to create a new invitation. Then scan it or enter the new code.":
			canScan?"Scan this QR code or enter the code to connect.":"Checking this match's marker settings.");
		annotation.setVisibility(qrProblem?View.GONE:View.VISIBLE);
		shell.connectionStatus(code,connected,state.busy||!state.loaded,assigned,canScan,expired,qrProblem);
		showText(expiry,!assigned&&canScan?"EXPIRES IN "+remainingTime(state.expiresAtMs,now):"");
		// While an invitation stays expired, error-free and idle, this asks for renewal on every
		// update, until the client reports busy or a new expiry.
		if(expired&&!qrProblem&&!state.busy) client.renewExpiredInvitation();
	}
	/**
	 * Reschedules itself each second only while showing and not closed; dismiss also removes any
	 * pending run.
	 */
	private final Runnable clock=new Runnable(){ @Override public void run(){
		if(isShowing()&&!closed){ updateExpiry(); main.postDelayed(this,1_000L); } } };
	/**
	 * Keeps rescheduling every three seconds even when it skips, but refreshes only when idle and
	 * past the deadline.
	 */
	private final Runnable poll=new Runnable(){ @Override public void run(){
		if(!isShowing()||closed) return;
		if(state!=null&&!state.busy&&SystemClock.elapsedRealtime()>=nextRefreshAt){
			nextRefreshAt=SystemClock.elapsedRealtime()+3_000; client.refresh();
		}
		main.postDelayed(this,3_000L);
	} };
	@Override public boolean dispatchKeyEvent(KeyEvent event){
		InputDevice device=event.getDevice();
		// Consumes every key from external input devices except Back, so only Back reaches the
		// dialog from them; built-in keys pass through.
		if(device!=null&&device.isExternal()&&event.getKeyCode()!=KeyEvent.KEYCODE_BACK) return true;
		return super.dispatchKeyEvent(event);
	}
	/**
	 * The closed flag makes cleanup run once, while super.dismiss runs on every call.
	 */
	@Override public void dismiss(){ if(!closed){ closed=true; main.removeCallbacks(clock); main.removeCallbacks(poll); client.close();
		qr.setImageDrawable(null); if(bitmap!=null){ bitmap.recycle(); bitmap=null; } } super.dismiss(); }
	private int dp(float v){ return MatchArchiveView.dp(getContext(),v); }
	/**
	 * Applies the shell's scale before the dp conversion; for example, with scale 1.5,
	 * dpScaled(160) becomes dp(240).
	 */
	private int dpScaled(float v){ return dp(v*scale); } private TextView text(String value,int size,int color,boolean bold){
		TextView out=new ClubStyle.OpticalTitle(getContext()); out.setText(value); out.setTextSize(size*scale);
		out.setTypeface(bold?ClubStyle.bold(getContext()):ClubStyle.regular(getContext())); out.setTextColor(color);
		out.setIncludeFontPadding(false); out.setGravity(Gravity.CENTER); out.setSingleLine(true); return out;
	}
	private void fit(TextView out,int minimum,int maximum){
		out.setHorizontallyScrolling(false);
		// Scaled bounds are rounded; for example, with scale 1.25, bounds 9 and 10 give 11 and 13
		// sp.
		out.setAutoSizeTextTypeUniformWithConfiguration(Math.round(minimum*scale),Math.round(maximum*scale),1,TypedValue.COMPLEX_UNIT_SP);
	}
	/**
	 * Skips setText when the text is unchanged, since updateExpiry runs every second.
	 */
	private static void showText(TextView view,String value){ if(!value.contentEquals(view.getText())) view.setText(value); }
}
