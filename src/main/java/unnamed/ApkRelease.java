/*
 * One published APK release: its Android versionCode, the lowercase hex SHA-256 of the APK in
 * version (also the file's name under verified-apks) and the https address downloadUrl it is
 * fetched from.
 */
package unnamed;

public final class ApkRelease {
    public final int versionCode;
    public final String version;
    public final String downloadUrl;

    public ApkRelease(int versionCode, String version, String downloadUrl) {
        this.versionCode = versionCode;
        this.version = version;
        this.downloadUrl = downloadUrl;
    }
}
