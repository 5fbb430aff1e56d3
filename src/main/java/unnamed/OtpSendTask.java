/*
 * Requests an email verification code on a background thread, records the pending request, and
 * posts the outcome to the UI.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

public final class OtpSendTask implements Runnable {
    public final Activity activity;
    public final SharedPreferences authPrefs;
    public final AlertDialog[] dialogs;
    public final TextView status;
    public final Button verify;
    public final String email, nickname, origin;
    public OtpSendTask(Activity activity,String origin,String email,SharedPreferences prefs,String nickname,AlertDialog[] dialogs,TextView status,Button verify){ this.activity=activity; this.origin=origin; this.email=email; authPrefs=prefs; this.nickname=nickname; this.dialogs=dialogs; this.status=status; this.verify=verify; }
    @Override
    public final void run(){
        String message;
        // getString throws if the server-key response lacks key, so the code request is never sent
        // without it. On success the origin, email and nickname are stored, and otpUntil is set to
        // now plus 600 seconds, matching the 10-minute text.
        try{ ApiClient.fetchServerKey(activity,origin,null).getString("key"); ApiClient.requestJson(origin,"/v1/register/email-code",new JSONObject().put("email",email).put("app","android_meet"),""); authPrefs.edit().putString("otpOrigin",origin).putString("otpEmail",email).putString("otpNickname",nickname).putLong("otpUntil",ApiClient.nowSeconds()+600L).apply(); message=String.format(AuthUtil.localize("Kodu %s adresine g\u00f6nderdik. 10 dakika i\u00e7inde girin.","We sent a code to %s. Enter it within 10 minutes."), email); }
        catch(Exception e){ message=ApiClient.describeError(e); }
        // Both the success text and the described error reach the UI through the same
        // runOnUiThread call.
        activity.runOnUiThread(new UiTask2(dialogs,activity,status,message,verify,0));
    }
}
