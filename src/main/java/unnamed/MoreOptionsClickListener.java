/*
 * Click listener for sign-in option buttons. Kinds 0 and 1 close the parent dialog and open
 * offline sign-in or the setup-code auth dialog. Other kinds close it and build a "More options"
 * dialog whose buttons are wired back to this class with kinds 0 and 1.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public final class MoreOptionsClickListener implements View.OnClickListener{ public final AlertDialog parentDialog; public final Activity activity; public final Runnable onDone; public final int kind; public MoreOptionsClickListener(AlertDialog parentDialog,Activity activity,Runnable onDone,int kind){this.kind=kind;this.parentDialog=parentDialog;this.activity=activity;this.onDone=onDone;} @Override public final void onClick(View v){switch(kind){
// The parent dialog is dismissed before the next one opens, so option dialogs are not stacked.
case 0:parentDialog.dismiss();ApiClient.showOfflineSignIn(activity,onDone);break;
case 1:parentDialog.dismiss();
ApiClient.showAuthDialog(activity,onDone,3,null,null);break;
default:parentDialog.dismiss();
Activity host=activity;LinearLayout box=ApiClient.createColumn(host);Button offline=ApiClient.addButton(host,box,AuthUtil.localize("Çevrimdışı giriş","Offline sign-in"));Button account=ApiClient.addButton(host,box,AuthUtil.localize("Kurulum koduyla giriş","Sign in with a setup code"));Button server=ApiClient.addButton(host,box,AuthUtil.localize("Sunucu adresi","Server address"));Button approve=ApiClient.addButton(host,box,AuthUtil.localize("Kişisel erişim için cihaz kodu","Device code for personal access"));approve.setOnClickListener(new ActionClickListener(approve,host));
AlertDialog dialog=new AlertDialog.Builder(host).setTitle(AuthUtil.localize("Diğer seçenekler","More options")).setView(ApiClient.wrapInScrollView(host,box)).setNegativeButton(AuthUtil.localize("Kapat","Close"),null).create();
// Listeners that must dismiss the new dialog are attached after create, because they hold a
// reference to it. The server-address button is hidden but still wired. A licensing-test button is
// added only when BillingLabActivity can be loaded by name; a ClassNotFoundException just leaves
// it out.
ApiClient.addLocalAccountButton(host,box,new DispatchRunnable(dialog,onDone,1));account.setOnClickListener(new MoreOptionsClickListener(dialog,host,onDone,1));offline.setOnClickListener(new MoreOptionsClickListener(dialog,host,onDone,0));server.setVisibility(View.GONE);server.setOnClickListener(new ActionClickListener(dialog,host,2));try{Class<?> lab=Class.forName("org.quavoro.billing.BillingLabActivity");Button b=ApiClient.addButton(host,box,AuthUtil.localize("Play lisans testi","Test Play licensing"));b.setOnClickListener(new PhotoPickClickListener(dialog,host,lab));}catch(ClassNotFoundException ignored){}
dialog.show();}}}
