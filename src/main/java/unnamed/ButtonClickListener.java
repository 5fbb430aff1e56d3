/*
 * Click handler for three MainActivity dialog buttons, with kind deciding how the four Object
 * slots are cast. Kind 0 closes a dialog and opens the license dialog; kind 1 handles a switch
 * that stops direct mode or opens a code-entry dialog; kind 2 is that dialog's confirm button,
 * which validates the code, checks roles and sign-in, then starts the join on the activity's
 * worker. Kind 1 creates the kind-2 listener itself, passing the dialog so the handler can close
 * it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.quavoro.meet.MainActivity;

public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback context;
    public final Object dialog;
    public final Object input;
    public final Object target;

    /**
     * Used for kinds 0 and 1. For 0 the slots hold a dialog, activity, PeerSync and Runnable; for
     * 1 the activity sits in dialog, the Switch in context, the MeetSession in input and the title
     * text in target.
     */
    public ButtonClickListener(Object dialog, KeyEvent.Callback context, Object input, Object target, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.context = context;
        this.input = input;
        this.target = target;
    }

    public ButtonClickListener(MainActivity activity, EditText codeField, MeetSession chat, AlertDialog dialog) {
        this.kind = 2;
        this.context = activity;
        this.input = codeField;
        this.target = chat;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                AlertDialog alertDialog = (AlertDialog) this.dialog;
                Activity ctx = (Activity) this.context;
                PeerSync listener = (PeerSync) this.input;
                Runnable runnable = (Runnable) this.target;
                // The first dialog is dismissed before the license dialog opens, so the two are
                // never shown together.
                alertDialog.dismiss();
                ApiClient.showLicenseDialog(ctx, listener, runnable);
                break;
            case 1:
                MainActivity activity = (MainActivity) this.dialog;
                Switch toggle = (Switch) this.context;
                MeetSession chat = (MeetSession) this.input;
                String text = (String) this.target;
                // Reads the requested state, then resets the switch to the chat's real state, so
                // the switch moves only when the chat's state does, not merely because it was
                // tapped.
                boolean enabled = toggle.isChecked();
                toggle.setChecked(chat.isActive());
                // Turning off needs no confirmation: direct mode stops and the screen is redrawn.
                if (!enabled) {
                    chat.stopDirect();
                    activity.refreshPanel();
                } else if (!chat.isDiscoverable()) {
                    activity.showMessage(AuthUtil.localize("Önce Bluetooth görünürlüğünü açın.", "Turn on Bluetooth visibility first."));
                } else {
                    EditText codeField = new EditText(activity);
                    codeField.setSingleLine(true);
                    codeField.setSaveEnabled(false);
                    codeField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                    // The 12-character cap matches the hex code length the kind-2 handler checks.
                    codeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
                    codeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    codeField.setHint(AuthUtil.localize("12 karakterli test kodu", "12-character test code"));
                    AlertDialog codeDialog = new AlertDialog.Builder(activity)
                        .setTitle(text)
                        .setMessage(AuthUtil.localize("Yöneticinin seçtiği teste üç veya dört gönüllü aynı kodla katılır. İki uç telefonda Aktarımla keşif, aradaki her telefonda Keşif aktarımı açık olmalı. İlk katılan uç telefon testi başlatır. Yönetici doğrulanmış test bağlantılarını geçici kodlarla 10 dakika görebilir. Mesaj, profil ve konum paylaşılmaz. Uygulamadan çıkınca test durur.",
                                          "Three or four volunteers join the test selected by the operator using the same code. Enable Extended discovery on both end phones and Forward discovery on each phone in between. An end phone joins first to start the test. The operator can see confirmed test connections under temporary codes for up to 10 minutes. Messages, profiles and location stay private. Leaving the app stops the test."))
                        .setView(codeField)
                        .setNegativeButton(AuthUtil.localize("Vazgeç", "Cancel"), null)
                        .setPositiveButton(AuthUtil.localize("İzin ver", "Allow"), null)
                        .create();
                    codeDialog.show();
                    // Installing the listener on the button after show replaces the builder's null
                    // listener, so the dialog no longer closes on its own and stays open on an
                    // invalid code; the kind-2 handler dismisses it itself.
                    codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ButtonClickListener(activity, codeField, chat, codeDialog));
                }
                break;
            default:
                MainActivity mainActivity = (MainActivity) this.context;
                EditText codeField = (EditText) this.input;
                MeetSession meetChat = (MeetSession) this.target;
                Dialog codeDialog = (Dialog) this.dialog;
                String testCode = codeField.getText().toString().trim();
                // Example: ab12CD34ef56 passes; ab12, or a code containing G, fails, and setError
                // marks the field while the dialog stays open.
                if (!testCode.matches("[A-Fa-f0-9]{12}")) {
                    codeField.setError(AuthUtil.localize("12 karakter girin (0–9 veya A–F).", "Enter 12 characters (0–9 or A–F)."));
                } else if (!meetChat.isFlagSet("extendedDiscovery") && !meetChat.isFlagSet("discoveryRelay")) {
                    codeDialog.dismiss();
                    mainActivity.showMessage(AuthUtil.localize("Önce bu telefondaki test rolü için keşif veya aktarma seçeneğini açın.", "First enable discovery or forwarding for this phone’s role in the test."));
                } else {
                    String account = ApiClient.getSignedInAccount(mainActivity);
                    // Rechecks state that may have changed while the dialog was open: the activity
                    // must be resumed, still own this chat as its store, be discoverable and have
                    // a signed-in token.
                    if (!mainActivity.resumed || meetChat != mainActivity.store || !meetChat.isDiscoverable() || account.isEmpty()) {
                        codeDialog.dismiss();
                        mainActivity.showMessage(AuthUtil.localize("Test için görünür ve çevrimiçi oturum açmış olmalısınız.", "The test requires visibility and an online sign-in."));
                    } else {
                        // Any running direct mode stops before a new RelayProbeSession is made, so
                        // meetChat.probe holds only the new one.
                        meetChat.stopDirect();
                        RelayProbeSession link = null;
                        if (meetChat.isDiscoverable()) {
                            DirectMeshSession session = meetChat.session;
                            // A join is created only while the session is running; otherwise link
                            // stays null, the dialog closes and no background work starts.
                            if (session != null && session.running) {
                                meetChat.probe = new RelayProbeSession(meetChat.appContext, new ProofCallable(meetChat));
                                meetChat.active = true;
                                link = meetChat.probe;
                            }
                        }
                        codeDialog.dismiss();
                        if (link != null) {
                            mainActivity.refreshPanel();
                            // The network step runs on the worker with the account and code, keeping
                            // the UI thread free; the screen is refreshed first so it shows the
                            // active state.
                            mainActivity.worker.execute(new UiTask2(mainActivity, meetChat, link, account, testCode, 3));
                        }
                    }
                }
                break;
        }
    }
}
