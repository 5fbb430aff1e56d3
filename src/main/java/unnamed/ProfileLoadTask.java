/*
 * Background runnable that loads through PeerSync and posts the outcome to the UI thread: a
 * AccountStatusResultTask told whether load returned non-null, or a UiTask carrying the exception.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Any exception, including from load, goes to UiTask kind 0; the dialog and its views are touched
 * only inside the posted tasks.
 */
public final class ProfileLoadTask implements Runnable{ public final PeerSync loader; public final Activity activity; public final AlertDialog dialog; public final ProgressBar progress; public final TextView message; public final Runnable onDone; public final boolean retry; public final Button button; public ProfileLoadTask(PeerSync loader,Activity activity,AlertDialog dialog,ProgressBar progress,TextView message,Runnable onDone,boolean retry,Button button){this.loader=loader;this.activity=activity;this.dialog=dialog;this.progress=progress;this.message=message;this.onDone=onDone;this.retry=retry;this.button=button;} @Override public final void run(){try{boolean ready=loader.fetchControl(activity)!=null;activity.runOnUiThread(new AccountStatusResultTask(dialog,activity,progress,loader,message,onDone,ready,retry,button));}catch(Exception e){activity.runOnUiThread(new UiTask(dialog,progress,message,e,0));}}}
