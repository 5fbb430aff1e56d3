/*
 * Static helpers for an app's update, moderation and language handling. copyVerified streams a
 * download while enforcing a size cap and a SHA-256 match, and validateUpdateUri vets the address
 * it comes from. parseBundle and buildSignedBody handle packed string records. enqueueModeration
 * stores block or report actions under "queue." keys in the session's preferences and schedules a
 * job; flushQueue later sends those entries through sendPilotRequest and deletes each one once it
 * succeeds. localizedContext picks Turkish or English, publishes it in LocalizedText.language and
 * returns a context using that locale.
 */
package unnamed;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.quavoro.meet.ModerationJob;

public abstract class UpdateUtils {
        /**
         * Delay doubles with each retry from 2000 ms and is capped at 60000 ms. Negative counts
         * act as 0 and the shift stops at 5. For example, 0 gives 2000, 3 gives 16000, and 5 or
         * more gives 64000, which is reduced to 60000.
         */
        public static long backoffDelay(int pilotRetries) {
        long delay=2000L<<Math.min(Math.max(pilotRetries,0),5);
        return Math.min(delay,60000L);
    }

        // Coarse grid cell of 0.1 degree, as "latitudeIndex:longitudeIndex".
        public static String gridKey(double latitude,double longitude) {
        // Out-of-range inputs are clamped into the edge cells 0..1799 and 0..3599. For example,
        // latitude 41.0 gives floor(131.0*10)=1310 and longitude 29.0 gives floor(209.0*10)=2090,
        // so the key is "1310:2090".
        int lat=Math.min(1799,Math.max(0,(int)Math.floor((latitude+90)*10))),
                lon=Math.min(3599,Math.max(0,(int)Math.floor((longitude+180)*10)));
        return lat+":"+lon;
    }

        // Copies the update file while checking its size and SHA-256 digest.
        public static void copyVerified(java.io.InputStream in,
                                    java.io.OutputStream out,
                                    long expectedSize,
                                    String expectedSha256) throws IOException {
        // A negative expectedSize means the size is unknown, and only the 134217728-byte (128 MiB)
        // cap and the non-empty check apply. Zero is always rejected.
        if(expectedSize==0||expectedSize>134217728L){ ThrowUtil.throwIoException(LocalizedText.localize("Güncelleme dosyasının boyutu geçersiz.","The update file size is invalid.")); return; }
        java.security.MessageDigest digest;
        try { digest=java.security.MessageDigest.getInstance("SHA-256"); }
        catch(java.security.NoSuchAlgorithmException e){ throw new AssertionError(e); }
        byte[] buffer=new byte[32768];
        long total=0;
        // Each chunk is counted, hashed and written before the next read. If a check fails, out
        // has already received data, so the caller must discard partial output when this throws.
        for(int count;(count=in.read(buffer))!=-1;){
            total+=count;
            // The cap is checked per chunk, so an oversized stream is stopped at most one 32 KiB
            // buffer past the limit.
            if(total>134217728L){ ThrowUtil.throwIoException(LocalizedText.localize("Güncelleme dosyası boyut sınırını aşıyor.","The update file exceeds the size limit.")); return; }
            digest.update(buffer,0,count);
            out.write(buffer,0,count);
        }
        if(total==0||(expectedSize>=0&&total!=expectedSize)){ ThrowUtil.throwIoException(LocalizedText.localize("Güncelleme dosyası eksik.","The update file is incomplete.")); return; }
        byte[] hash=digest.digest();
        char[] hex={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        StringBuilder value=new StringBuilder(64);
        // Builds a lowercase hex string of 64 characters. expectedSha256 must therefore be
        // lowercase, because an uppercase digest never equals it.
        for(byte item:hash){ int byteValue=item&255; value.append(hex[byteValue>>>4]).append(hex[byteValue&15]); }
        if(!value.toString().equals(expectedSha256)) ThrowUtil.throwIoException(LocalizedText.localize("Güncelleme dosyasının SHA-256 özeti eşleşmiyor.","The update file failed its SHA-256 check."));
    }

        /**
         * Base64-decodes the input and reads five strings in DataInput's modified UTF-8, each with
         * a 2-byte length prefix. Too little data throws EOFException, and invalid Base64 throws
         * IllegalArgumentException from the decoder. The first four fields are length-checked and
         * the fifth is not. Index 5 is always set: it holds either "" or the normalized optional
         * trailing value.
         */
        public static String[] parseBundle(String encoded) throws java.io.IOException {
        java.io.DataInputStream input=new java.io.DataInputStream(
                new java.io.ByteArrayInputStream(Base64.getDecoder().decode(encoded)));
        String[] fields=new String[6];
        for(int index=0; index<5; index++) fields[index]=input.readUTF();
        if(fields[0].length()>60||fields[1].length()>240||fields[2].length()>180||fields[3].length()>17_000) throw new java.io.IOException();
        fields[5]="";
        // Optional trailing field, only accepted when it is short and ends the data.
        if(input.available()>0&&input.available()<=8){
            try {
                String gender=input.readUTF();
                if(input.available()==0) fields[5]=ApkUpdateChecker.normalizeGender(gender);
            } catch(java.io.IOException ignored){}
        }
        return fields;
    }

        public static byte[] buildSignedBody(String token,
                                         String nonce,
                                         String time,
                                         String signature,
                                         String publicKey,
                                         String requestGender,
                                         boolean createUser) throws java.io.IOException {
        // Without createUser, nonce and signature are sent as empty strings. The gender is added
        // as a sixth packed string only when its normalized form is non-empty.
        String gender=ApkUpdateChecker.normalizeGender(requestGender);
        if(!createUser) nonce="";
        if(!createUser) signature="";
        return gender.isEmpty()?DirectMeshSession.packStrings(token,nonce,time,signature,publicKey)
                :DirectMeshSession.packStrings(token,nonce,time,signature,publicKey,gender);
    }

        /**
         * Static synchronized, so only one flush runs at a time for the whole class. Without a
         * bearer token nothing is sent and the queue is kept. Keys look like "queue.<type>.<id>",
         * and only block and report entries are sent. Entries of other types stay stored.
         */
        public static synchronized void flushQueue(MeetSession store)
            throws PackageManager.NameNotFoundException,IOException,JSONException {
        String token=ApiClient.getBearerForAccount(store.appContext, store.chatId);
        if(token.isEmpty()) return;
        for(String key : store.prefs.getAll().keySet()) {
            if(!key.startsWith("queue.")) continue;
            String[] parts=key.split("\\.");
            String type=parts[1];
            if(type.equals("block")||type.equals("report")) {
                sendPilotRequest(store.appContext,token,type,new JSONObject(store.getPref(key)));
                // An entry is removed only after its request returns. An exception stops the loop,
                // so that entry and any later unsent entries remain for the next run.
                store.prefs.edit().remove(key).commit();
            }
        }
    }

        public static URI validateUpdateUri(String value) {
        try {
            URI uri = new URI(value);
            if (value.length() <= 2048
                    && "https".equals(uri.getScheme())
                    && uri.getHost()!=null
                    && uri.getRawUserInfo()==null
                    && uri.getRawFragment()==null
                    && uri.getPort()!= 0
                    && uri.getPort()<=65535
                    && !uri.getRawPath().isEmpty()) {
                return uri;
            }
        } catch (URISyntaxException ignored) {}
        ThrowUtil.throwIoException(LocalizedText.localize("Güncelleme için geçerli bir HTTPS adresi gerekli.", "Updates require a valid HTTPS address."));
        return null;
    }

        /**
         * Arguments alternate between String key and value. For example, buildJson("peer","x")
         * gives {"peer":"x"}. Items must come in pairs and every key must be a String.
         */
        public static JSONObject buildJson(Object... items) throws JSONException {
        JSONObject result=new JSONObject();
        for(int index=0; index<items.length; index+=2) result.put((String)items[index],items[index+1]);
        return result;
    }

        /**
         * Sends a GET when body is null and a POST otherwise, to the base from
         * ApiClient.verifyServerSession followed by "/v1/" and path. Redirects are not followed, and
         * the Authorization header is sent only for a non-empty token.
         */
        public static JSONObject sendPilotRequest(Context c,
                                              String token,
                                              String path,
                                              JSONObject body) throws PackageManager.NameNotFoundException,IOException,JSONException {
        URL url=new URL(ApiClient.verifyServerSession(c,token)+"/v1/"+path);
        HttpURLConnection connection=(HttpURLConnection)url.openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4500);
            connection.setReadTimeout(6500);
            connection.setRequestMethod(body==null?"GET":"POST");
            connection.setDoOutput(body!=null);
            connection.setRequestProperty("Content-Type","application/json");
            connection.setRequestProperty("X-Selam-App","android_meet");
            connection.setRequestProperty("X-Selam-Version",Integer.toString(ApiClient.getVersionCode(c)));
            if(!token.isEmpty()) connection.setRequestProperty("Authorization","Bearer "+token);
            if(body!=null) try(OutputStream out=connection.getOutputStream()){
                out.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // On a non-2xx status the error stream is read instead of the normal stream. Its JSON
            // "error" text, or the "Request denied" fallback, is turned into an IOException
            // together with the status code. A body that is not JSON throws JSONException.
            int code=connection.getResponseCode();
            try(InputStream in=code/100==2?connection.getInputStream():connection.getErrorStream();
                ByteArrayOutputStream buffer=new ByteArrayOutputStream()){
                if(in==null) throw new IOException(LocalizedText.localize("Pilot bağlantısı yanıt vermedi.","The pilot service didn't respond."));
                byte[] data=new byte[8192];
                for(int count;(count=in.read(data))!=-1;){
                    // Total response size is capped at 8,000,000 bytes, checked before each chunk
                    // is appended.
                    if(buffer.size()+count>8_000_000) throw new IOException(LocalizedText.localize("Yanıt sınırı aşıldı.","The response was too large."));
                    buffer.write(data,0,count);
                }
                JSONObject value=new JSONObject(buffer.toString("UTF-8"));
                if(code/100!=2) throw new IOException(LocalizedText.localizeStatus(value.optString("error",LocalizedText.localize("İstek reddedildi.","Request denied.")),code));
                return value;
            }
        } finally { connection.disconnect(); }
    }

        public static void enqueueModeration(MeetSession store,String action,String peer,String reason) throws JSONException {
        // A report carries the random id as client_id, while a block body holds only the peer. The
        // LinkedHashMap keeps the "block.<peer>" marker ahead of the queue entry when both are
        // passed to putPrefs.
        String id=UUID.randomUUID().toString();
        JSONObject body=buildJson("peer",peer);
        if(action.equals("report")){ body.put("reason",reason); body.put("client_id",id); }
        Map<String,String> pending=new LinkedHashMap<>();
        if(action.equals("block")) pending.put("block."+peer,"1");
        pending.put("queue."+action+"."+id,body.toString());
        store.putPrefs(pending);
        Context c=store.appContext;
        JobScheduler scheduler=c.getSystemService(JobScheduler.class);
        // Every call schedules job id 932. JobScheduler replaces a pending job with the same id,
        // so repeated enqueues share one job that runs with any network and retries with
        // exponential backoff starting at 30 s.
        JobInfo job=new JobInfo.Builder(932,new ComponentName(c,ModerationJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30_000,JobInfo.BACKOFF_POLICY_EXPONENTIAL).build();
        scheduler.schedule(job);
    }

        /**
         * On API 33 and later, the system per-app locale is the source of truth. Below 33, the
         * stored "choice" is used directly and candidates come from the system resource
         * configuration.
         */
        public static Context localizedContext(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("interface_language", Context.MODE_PRIVATE);
        String selected = prefs.getString("choice", "");
        String appliedLanguage = "";
        java.util.Locale[] order;
        if (Build.VERSION.SDK_INT >= 33) {
            android.os.LocaleList applied = context.getSystemService(android.app.LocaleManager.class).getApplicationLocales();
            if (!applied.isEmpty()) appliedLanguage = applied.get(0).getLanguage();
            // A choice stored by older versions is moved into the system's per-app language.
            boolean imported = prefs.contains("choice");
            if (imported) {
                // For example, if no app locale is set and "tr" is stored, then "tr" is used and
                // also written to LocaleManager. If "en" is already applied, "en" wins over the
                // stored value. The preference is removed in both cases.
                selected = appliedLanguage.isEmpty() && !selected.isEmpty() ? selected : appliedLanguage;
                if (appliedLanguage.isEmpty() && !"".equals(selected)) context.getSystemService(android.app.LocaleManager.class).setApplicationLocales(android.os.LocaleList.forLanguageTags(selected));
                prefs.edit().remove("choice").apply();
            } else {
                selected = appliedLanguage;
            }
            android.os.LocaleList locales = context.getSystemService(android.app.LocaleManager.class).getSystemLocales();
            order = new java.util.Locale[locales.size()];
            for (int index = 0; index < order.length; index++) order[index] = locales.get(index);
        } else {
            android.os.LocaleList locales = android.content.res.Resources.getSystem().getConfiguration().getLocales();
            order = new java.util.Locale[locales.size()];
            for (int index = 0; index < order.length; index++) order[index] = locales.get(index);
        }
        // Anything other than tr or en falls back to the first tr or en in the system locale list,
        // and otherwise to "en". For example, the list [de, tr, en] gives "tr".
        if (!"tr".equals(selected) && !"en".equals(selected)) {
            selected = "en";
            for (java.util.Locale locale : order) {
                String language = locale.getLanguage();
                if ("tr".equals(language) || "en".equals(language)) {
                    selected = language;
                    break;
                }
            }
        }
        // The choice is stored globally for LocalizedText before the returned context applies the
        // same locale to its resources.
        LocalizedText.language = selected;
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(java.util.Locale.forLanguageTag(selected));
        return context.createConfigurationContext(configuration);
    }
}
