/*
 * Sends one "observe" request through the session api, skipped if the session went inactive or its
 * generation changed since the task was built. The check holds the session lock, the request does
 * not, and failures are dropped.
 */
package unnamed;

import org.json.JSONObject;

public final class ObserveTask implements Runnable{ public final RelayProbeSession session; public final int generation; public final String id; public final JSONObject payload; public ObserveTask(RelayProbeSession session,int generation,String id,JSONObject payload){this.session=session;this.generation=generation;this.id=id;this.payload=payload;} @Override public final void run(){synchronized(session){if(generation!=session.generation||!session.isActive())return;}try{session.api.sendDiagnostic(id,"observe",payload);}catch(Exception ignored){}}}
