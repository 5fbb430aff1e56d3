/*
 * Runs one MainActivity UI step chosen by kind, so one class stands in for several posted
 * callbacks: the online screen, profile-saved feedback, Bluetooth options, the auth dialog,
 * turning nearby location off, or a home refresh.
 */
package unnamed;

import android.content.Intent;

import org.quavoro.meet.MainActivity;
import org.quavoro.meet.OnlinePresence;

public final class ScreenTask implements Runnable{ public final MainActivity activity; public final int kind; public ScreenTask(MainActivity activity,int kind){this.kind=kind;this.activity=activity;} @Override public final void run(){switch(kind){
// The foreground service starts only while the activity is resumed; the online screen and its
// refresh run either way.
case 0:if(activity.resumed)activity.startForegroundService(new Intent(activity,OnlinePresence.class));
        activity.showOnline();activity.startOnlineRefresh();break;
case 1:activity.showOnline();activity.startOnlineRefresh();break;
case 2:
        activity.showMessage(AuthUtil.localize("Profil kaydedildi.","Profile saved."));activity.showHome();break;
case 3:activity.showBluetoothOptions();break;
case 4:
ApiClient.showAuthDialog(activity,new MainActivityAction(activity,17),1,null,null);break;
case 5:activity.startNearbyLocation("off");break;
default:activity.reloadSession();break;}}}
