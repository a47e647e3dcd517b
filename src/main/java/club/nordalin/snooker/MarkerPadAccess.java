/*
 * Keeps a device-local record, in private SharedPreferences, of which account was granted marker
 * access for each match assignment, and checks it against the signed-in account. remember stores a
 * grant's federation, account and host key under the string from key. It refuses non-MARKER or
 * disallowed grants and records owned by another account. An instance reads its record in refresh
 * and binds the CloudSync, config and role generation it checked; the accessors then deny access
 * once that context changes.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

final class MarkerPadAccess {
	/**
	 * Each entry maps an assignment key to JSON holding federationId, accountId and hostKey.
	 */
	private static final String PREFS="marker-local-admission-v1";
	private final Context context; private final String assignment;
	boolean readable,writable; String message=""; private CloudSync boundCloud; private SyncStore.Config boundScope;
	private long boundRoleGeneration;
	MarkerPadAccess(Context context,LocalMarkerInvite invite){
		// Only the application context is kept, and the record is checked at once.
		this.context=context.getApplicationContext(); assignment=key(invite); refresh(); }
	static String key(LocalMarkerInvite invite){
		// For match m, assignment a and generation 2, the key is "m/a/2", so a new generation
		// never matches an earlier record.
		return invite.matchId+"/"+invite.assignmentId+"/"+invite.generation; }
	static void remember(Context context,String key,QuotaGrant grant) throws Exception{
		if(!"MARKER".equals(grant.role)||!grant.markerAllowed) throw new Exception("Marker Remote requires PRO.");
		SharedPreferences prefs=context.getSharedPreferences(PREFS,Context.MODE_PRIVATE);
		String old=prefs.getString(key,"");
		// An existing record for another federation or account aborts before anything is written.
		if(!old.isEmpty()){ JSONObject previous=new JSONObject(old);
			if(!grant.federationId.equals(previous.getString("federationId"))||
				!grant.accountId.equals(previous.getString("accountId")))
				throw new Exception("This saved marker record belongs to another account. Existing entries are kept."); }
		JSONObject value=new JSONObject().put("federationId",grant.federationId)
			.put("accountId",grant.accountId).put("hostKey",grant.hostKey);
		// commit writes synchronously, and its false result becomes an exception.
		if(!prefs.edit().putString(key,value.toString()).commit())
			throw new Exception("Could not save marker authorization. Existing entries are kept.");
	}
	/** Returns the keys of saved marker records that belong to the signed-in account. */
	static Set<String> readableSavedKeys(Context context){
		Set<String> out=new TreeSet<>();
		try{
			CloudSync cloud=CloudSync.get(context);
			if(!QuotaAccess.signedAccount(cloud.store)) return out;
			SyncStore.AccountProfile profile=cloud.store.accountProfile(cloud.store.config().origin);
			SharedPreferences prefs=context.getSharedPreferences(PREFS,Context.MODE_PRIVATE);
			for(Map.Entry<String,?> entry:prefs.getAll().entrySet()){
				// Non-string values and malformed entries are skipped one by one; an outer failure
				// returns whatever was collected so far.
				if(!(entry.getValue() instanceof String)) continue;
				try{ JSONObject value=new JSONObject((String)entry.getValue());
					if(profile.federationId.equals(value.getString("federationId"))&&
						profile.globalAccountId.equals(value.getString("accountId")))
						out.add(entry.getKey());
				}catch(Exception ignored){}
			}
		}catch(Exception ignored){}
		return out;
	}
	void refresh(){
		// Access is reset first, so any early return or exception leaves it denied with the
		// default message.
		readable=false; writable=false;
		message="Sign in to the original marker account. Saved entries are kept.";
		try{
			// The context is bound before the sign-in check, so scopeCurrent works even when
			// access is denied.
			CloudSync cloud=CloudSync.get(context); boundCloud=cloud; boundScope=cloud.store.config();
			boundRoleGeneration=cloud.workRoleGeneration();
			if(!QuotaAccess.signedAccount(cloud.store)) return;
			SyncStore.AccountProfile profile=cloud.store.accountProfile(cloud.store.config().origin);
			String old=context.getSharedPreferences(PREFS,Context.MODE_PRIVATE).getString(assignment,"");
			if(old.isEmpty()){
				message="Connect to the controlling device to verify this marker record. Saved entries are kept.";
				return;
			}
			JSONObject value=new JSONObject(old);
			if(!profile.federationId.equals(value.getString("federationId"))||
				!profile.globalAccountId.equals(value.getString("accountId"))) return;
			// readable is set before cached is called. If cached throws, the record stays readable
			// but not writable, and the message describes the failure.
			readable=true; message="Saved marker history is available. Connect once to renew Marker Remote.";
			cloud.quotaAccess().cached(cloud.store,"MARKER",value.getString("hostKey"));
			writable=true; message="";
		}catch(Exception failure){ if(readable) message=DirectQuotaClient.message(failure); }
	}
	boolean readable(){ return readable&&scopeCurrent(); }
	boolean writable(){ return writable&&scopeCurrent(); }
	String reason(){ return scopeCurrent()?message:
		"Sign in to the original marker account. Saved entries are kept."; }
	/**
	 * True only after refresh has bound a cloud whose role generation and local context are still
	 * unchanged.
	 */
	private boolean scopeCurrent(){
		return boundCloud!=null&&boundScope!=null&&boundRoleGeneration==boundCloud.workRoleGeneration()&&
			boundCloud.store.isSameLocalContext(boundScope); }
}
