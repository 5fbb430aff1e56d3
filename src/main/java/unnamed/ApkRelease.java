/*
 * One published APK release: its Android versionCode, the lowercase hex SHA-256 of the APK in
 * sha256 (also the file's name under verified-apks) and the https address downloadUrl it is
 * fetched from.
 */
package unnamed;

public final class ApkRelease {
    public final int versionCode;
    public final String sha256;
    public final String downloadUrl;

    public ApkRelease(int versionCode, String sha256, String downloadUrl) {
        this.versionCode = versionCode;
        this.sha256 = sha256;
        this.downloadUrl = downloadUrl;
    }
}
