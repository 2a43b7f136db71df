/*
 * Wraps the app's calls to one server endpoint. Each do* method builds a command URL from baseUrl,
 * apiPath and appName, sends device and version fields as a form-encoded POST through
 * createUrlPostConn and executeRequest, and maps the JSON reply into AppInfo or NewsItem lists or
 * a list of strings. doGetMoreApps and doGetNewsPromo also cache icon images in a caller-given
 * directory through downloadFile and replace each icon URL with the local path. logLaunchApp runs
 * its request on a background thread and passes config strings from the reply to other classes.
 * Failures are caught and printed, so callers get an empty result, null or -1 rather than an
 * exception.
 */
package com.prinotra.android.BestieCam.libapi;

import android.net.Uri;
import android.util.Base64;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibNet {

    public static String TAG              = "LibNet";
    /**
     * The URL formats join this to apiPath with a slash, so it is given without a trailing slash.
     */
    public static String baseUrl          = "https://www.appserver.example";
    public static boolean initialized     = true;
    private static String apiPath  	      = "api/appcli.php";
    /**
     * Sent as the app query parameter of every command URL. init replaces it, so init should run
     * before the first request.
     */
    private static String appName = "noname";
    /**
     * Copied from appName when the class loads, so a later init that changes appName does not
     * change the user sent in the Authorization header.
     */
    private static String authUser = appName;
    private static String authPassword = "YOUR_API_PASSWORD";

    /* Init
     * @param   appName         App's name
     */
    public static void init(String appName) {
        initialized = true;
        LibNet.appName = appName;
    }

    /**
     * Copies the response body to downloadedFilePath, but only when the status is 200. It returns
     * false only when an exception is thrown, so a non-200 reply still returns true without
     * writing a file.
     */
    public static boolean downloadFile(String fileUrl, String downloadedFilePath) {
        String data;
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            // Any other status skips the body; the connection is still disconnected below.
            if (urlc.getResponseCode() == 200) {
                String fieldName = "Content-Disposition";
                int pos;
                int fileNameNewPos;
                String headerContent = urlc.getHeaderField(fieldName);
                if (headerContent != null) {
                    pos = headerContent.indexOf("filename=");
                    if (pos > 0) {
                        fileNameNewPos = pos + 10;
                        data = headerContent.substring(fileNameNewPos, headerContent.length() - 1);
                    }
                } else {
                    data = fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.length());
                }

                InputStream ris = urlc.getInputStream();
                FileOutputStream fos = new FileOutputStream(downloadedFilePath);
                // Copies raw bytes in 4096-byte chunks until read returns -1. FileOutputStream
                // truncates any file already at downloadedFilePath, so a repeated download
                // overwrites it.
                int l = -1;
                byte[] buf = new byte[4096];
                while ((l = ris.read(buf)) != -1) {
                    fos.write(buf, 0, l);
                }
                fos.close();
                ris.close();
            }
            urlc.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Fetches requestUrl with a plain GET and returns the body with its line breaks dropped,
     * because readLine strips them: a body of "a\nb" comes back as "ab". Any failure returns the
     * empty string, including a 4xx or 5xx status, which makes getInputStream throw.
     */
    public static String doURLRequest(String requestUrl) {
        String results = "";
        InputStream is = null;
        try {
            URL url = new URL(requestUrl);
            // The cast to HttpsURLConnection succeeds only for https URLs, which is why the scheme
            // is checked first. Both branches read the body the same way.
            if (requestUrl.startsWith("https://")) {
                HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
                is = con.getInputStream();
            } else {
                HttpURLConnection con = (HttpURLConnection)url.openConnection();
                is = con.getInputStream();
            }

            StringBuilder responseStrBuilder = new StringBuilder();
            try {
                BufferedReader reader;
                reader = new BufferedReader(new InputStreamReader(is));
                String inputStr;
                while ((inputStr = reader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
                reader.close();
            } finally {
                // The finally closes the stream even when reading throws midway, before the outer
                // catch returns the empty string.
                is.close();
            }
            results = responseStrBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }
    
    /**
     * Returns the more-apps list. Parsing stops at the first object that lacks one of the seven
     * keys, because getString throws and the outer catch returns the items added so far.
     */
    public static List<AppInfo> doGetMoreApps(String dstPath) {
        String url              = String.format("%s/%s?cmd=getlist&type=moreapps&app=%s",
                                                baseUrl, apiPath, appName);

        Log.d(TAG, "## Calling doGetMoreApps() url = " + url);
        List<AppInfo> moreApps = new ArrayList<>();
        try {
            // Add post parameters
            HttpURLConnection conn = createUrlPostConn(url, null);
            // The parameters go in the POST body, not the URL, so only cmd, type and app appear in
            // the query string that is logged above.
            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("dev_uid", SysHelper.getDeviceUID());
            builder.appendQueryParameter("dev_lang", SysHelper.getLanguage());
            builder.appendQueryParameter("ver_code", String.valueOf(SysHelper.versionCode));
            builder.appendQueryParameter("ver_name", String.valueOf(SysHelper.versionName));
            String query = builder.build().getEncodedQuery();
            // An empty string here means a non-200 status or a failed request, and the method
            // returns the empty list.
            String result = executeRequest(conn, query);

            // Unpack json response
            if (!result.equals("")) {
                JSONArray arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); ++i) {
                    JSONObject obj = arr.getJSONObject(i);
                    AppInfo app     = new AppInfo();
                    app.name        = obj.getString("AppName");
                    app.category    = obj.getString("AppType");
                    app.desc        = obj.getString("AppDesc");
                    app.versionName = obj.getString("Version");
                    app.packageName = obj.getString("Package");
                    app.iconUrl     = obj.getString("IconUrl");
                    app.marketUrl   = obj.getString("AppUrl");

                    // Download thumb-icons to local storage
                    try {
                        // The cached name is the text after the last slash of the icon URL,
                        // appended directly to dstPath, so dstPath must end with a separator. With
                        // dstPath "/cache/" and an icon URL ending in "/icons/a.png", the file is
                        // "/cache/a.png".
                        int pos = app.iconUrl.lastIndexOf('/');
                        String fileName = app.iconUrl.substring(pos+1);
                        String fullName = dstPath + fileName;
                        File f = new File(fullName);
                        // An existing file is reused without any age check, so icons whose URLs
                        // end in the same file name share one cached file.
                        if (!f.exists()) {
                            downloadFile(app.iconUrl, fullName);
                        }
                        // Set regardless of downloadFile's return value.
                        app.iconUrl = fullName;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Push to list
                    moreApps.add(app);
                }
            }
            // Reached only when the request and parsing finish without an exception.
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return moreApps;
    }
    
    /**
     * Returns three strings in this order: the reply's Notes, Link and Force values. Returns null
     * when the reply is empty, a key is missing or the request fails, so callers must check for
     * null before indexing.
     */
    public static List<String> doCheckNewVersion() {
        try {
            List<String> result   = new ArrayList<String>();
            String url      = String.format("%s/%s?cmd=checkver&type=version&app=%s", baseUrl, apiPath, appName);

            Log.d(TAG, "## Calling doCheckNewVersion() url = " + url);
            // Country is sent only by this request and by logLaunchApp when saveDevice is true.
            String country  = Locale.getDefault().getCountry();       
            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("dev_uid", SysHelper.getDeviceUID());
            builder.appendQueryParameter("dev_lang", SysHelper.getLanguage());
            builder.appendQueryParameter("country", country);
            builder.appendQueryParameter("ver_code", String.valueOf(SysHelper.versionCode));
            builder.appendQueryParameter("ver_name", String.valueOf(SysHelper.versionName));
            String query = builder.build().getEncodedQuery();

            // Add post parameters
            String resultStr = executeRequest(createUrlPostConn(url, null), query);
            if (!resultStr.equals("")) {
                JSONObject obj = new JSONObject(resultStr);
                String notes = obj.getString("Notes");
                String link = obj.getString("Link");
                String force = obj.getString("Force");

                result.add(notes); // Add release notes
                result.add(link);  // Add link
                result.add(force);
                return result;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends news items to the caller's list and returns the list's total size, which counts any
     * entries the caller had already added: a list holding 2 items plus a reply of 3 gives 5.
     * Returns -1 on any exception, and items appended before the failure stay in results.
     */
    public static int doGetNewsPromo(String dstPath, List<NewsItem> results) {
        String url = String.format("%s/%s?cmd=getlist&type=newspromo&app=%s",
                baseUrl, apiPath, appName);
        Log.d(TAG, "## doGetNewsPromo() url = " + url);

        try {
            // Add post parameters
            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("dev_uid", SysHelper.getDeviceUID());
            builder.appendQueryParameter("dev_lang", SysHelper.getLanguage());
            builder.appendQueryParameter("ver_code", String.valueOf(SysHelper.versionCode));
            builder.appendQueryParameter("ver_name", String.valueOf(SysHelper.versionName));
            String query = builder.build().getEncodedQuery();
            String result = executeRequest(createUrlPostConn(url, null), query);

            // Unpack json response
            if (!result.equals("")) {
                JSONArray arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); ++i) {
                    JSONObject obj = arr.getJSONObject(i);
                    NewsItem app = new NewsItem();
                    app.name = obj.getString("AppName");
                    app.category = obj.getString("AppType");
                    app.desc = obj.getString("AppDesc");
                    app.versionName = obj.getString("Version");
                    app.packageName = obj.getString("Package");
                    app.id = obj.getString("ShowType");
                    // ShowRate is read with getInt, so a value that cannot be coerced to an int
                    // throws and ends parsing.
                    app.rate = obj.getInt("ShowRate");
                    app.iconUrl = obj.getString("IconUrl");
                    app.marketUrl = obj.getString("AppUrl");

                    // Download thumb-icons to local storage
                    try {
                        // Only cache valid URL
                        if (app.iconUrl.startsWith("http")) {
                            // Icon values that do not start with http are kept as given. Others
                            // get the same file-name and dstPath handling as in doGetMoreApps.
                            int pos = app.iconUrl.lastIndexOf('/');
                            String fileName = app.iconUrl.substring(pos + 1);
                            String fullName = dstPath + fileName;
                            File f = new File(fullName);
                            if (!f.exists()) {
                                downloadFile(app.iconUrl, fullName);
                            }
                            app.iconUrl = fullName;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Push to list
                    results.add(app);
                }
            }
            return results.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Lists assets of the type passed as asset_type and keeps only Name and IconUrl. Unlike the
     * more-apps and news paths, the icons stay remote URLs.
     */
    public static List<AppInfo> doGetAssetItems(String assetId) {
        String url = String.format("%s/%s?cmd=getlist&type=assets&app=%s",
                baseUrl, apiPath, appName);
        Log.d(TAG, "## Calling doGetAssetItems() url = " + url);
        List<AppInfo> assets = new ArrayList<>();
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("dev_uid", SysHelper.getDeviceUID());
            builder.appendQueryParameter("dev_lang", SysHelper.getLanguage());
            builder.appendQueryParameter("ver_code", String.valueOf(SysHelper.versionCode));
            builder.appendQueryParameter("ver_name", String.valueOf(SysHelper.versionName));
            builder.appendQueryParameter("asset_type", assetId);

            // Add post parameters
            String query = builder.build().getEncodedQuery();
            String result = executeRequest(createUrlPostConn(url, null), query);

            // Unpack json response
            if (!result.equals("")) {
                JSONArray arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); ++i) {
                    JSONObject obj = arr.getJSONObject(i);
                    AppInfo info = new AppInfo();
                    info.name = obj.getString("Name");
                    info.iconUrl = obj.getString("IconUrl");
                    assets.add(info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return assets;
    }

    /**
     * Same request and parsing as doGetAssetItems, but with the fixed pic_type value thumbs
     * instead of an asset type.
     */
    public static List<AppInfo> doGetOnlineFrames() {
        String url      = String.format("%s/%s?cmd=getlist&type=frames&app=%s",
                baseUrl, apiPath, appName);
        Log.d(TAG, "## Calling doGetOnlineFrames() url = " + url);
        List<AppInfo> frames = new ArrayList<>();
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("dev_uid", SysHelper.getDeviceUID());
            builder.appendQueryParameter("dev_lang", SysHelper.getLanguage());
            builder.appendQueryParameter("ver_code", String.valueOf(SysHelper.versionCode));
            builder.appendQueryParameter("ver_name", String.valueOf(SysHelper.versionName));
            builder.appendQueryParameter("pic_type", String.valueOf("thumbs"));

            // Add post parameters
            String query = builder.build().getEncodedQuery();
            String result = executeRequest(createUrlPostConn(url, null), query);

            // Unpack json response
            if (!result.equals("")) {
                JSONArray arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); ++i) {
                    JSONObject obj = arr.getJSONObject(i);
                    AppInfo info = new AppInfo();
                    info.name = obj.getString("Name");
                    info.iconUrl = obj.getString("IconUrl");
                    frames.add(info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return frames;
    }

    /**
     * Returns at once. The request runs on a new thread, so the config setters below run off the
     * caller's thread, after a delay that depends on the network.
     */
    public static void logLaunchApp(final int offCount, final boolean saveDevice) {
        final String url = String.format("%s/%s?cmd=launch&type=tracking&app=%s",
                                         baseUrl, apiPath, appName);
        Log.d(TAG, "## logLaunchApp() url = " + url);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Uri.Builder builder = new Uri.Builder();
                    builder.appendQueryParameter("lauch_time", String.valueOf(SysHelper.getTimestamp()));
                    builder.appendQueryParameter("off_count", String.valueOf(offCount));
                    // Append share_info
                    String shareInfo = String.format("%d-%d-%d",
                            AppShare.getShared(AppShare.counter),
                            AppShare.getShared(AppShare.modeOne),
                            AppShare.getShared(AppShare.modeTwo));
                    // With shared values 3, 1 and 0, the parameter reads "3-1-0".
                    builder.appendQueryParameter("share_info", shareInfo);
                    builder.appendQueryParameter("dev_uid", SysHelper.getDeviceUID());
                    builder.appendQueryParameter("dev_lang", SysHelper.getLanguage());
                    builder.appendQueryParameter("ver_code", String.valueOf(SysHelper.versionCode));
                    builder.appendQueryParameter("ver_name", String.valueOf(SysHelper.versionName));
                    // Device name, firmware release and country are sent only when saveDevice is
                    // true.
                    if (saveDevice) {
                        String deviceName = Build.MANUFACTURER + "_" + Build.MODEL;
                        String firmware = Build.VERSION.RELEASE;
                        String country = Locale.getDefault().getCountry();
                        builder.appendQueryParameter("dev_name", deviceName);
                        builder.appendQueryParameter("dev_fw", firmware);
                        builder.appendQueryParameter("country", country);
                    }

                    // Add post parameters
                    String query = builder.build().getEncodedQuery();
                    HttpURLConnection conn = createUrlPostConn(url, null);
                    String result = executeRequest(conn, query);

                    // Unpack json response to customize app
                    if (!result.equals("")) {
                        // The three setters run in order. If a reply lacks ShareCfg, AdsCfg has
                        // already been applied when getString throws, and AppCfg is then never
                        // applied.
                        JSONObject obj = new JSONObject(result);
                        AdsMgr.setConfig(obj.getString("AdsCfg"));
                        AppShare.setShareConfig(obj.getString("ShareCfg"));
                        AppUtil.setAppConfig(obj.getString("AppCfg"), true);
                    }
                } catch (Exception e) {
                    // Any failure here sets SysHelper.enabled to false, including a reply that
                    // cannot be parsed as JSON. Nothing in this class sets it back.
                    SysHelper.enabled = false; // Disable sysHelper ops
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Builds a POST connection without connecting; the connection opens when executeRequest
     * requests the output stream. Returns null if the URL is malformed.
     */
    private static HttpURLConnection createUrlPostConn(String fullUrl, String boundary) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(fullUrl);
            conn = (HttpURLConnection)url.openConnection();
            // Read timeout is 10 s and connect timeout is 15 s. Exceeding either throws inside
            // executeRequest, and the caller gets an empty result.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setRequestProperty("User-Agent", "Apache-HttpClient");

            // Basic authorization
            String userPassword = String.format("%s:%s", authUser, authPassword);
            // NO_WRAP keeps the Base64 text on one line, because a line break would end the header
            // value.
            String encoding = Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", "basic " + encoding);
            conn.setRequestProperty("HTTP_EXPEC", "100-Continue");

            // Every caller in this class passes null, so requests go out form-encoded, matching
            // the encoded query that Uri.Builder produces.
            if (boundary != null) {
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            } else {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return conn;
    }

    /**
     * Applies the same timeouts and headers as createUrlPostConn, but uses GET and sets no
     * Content-Type.
     */
    private static HttpURLConnection createUrlGetConn(String fullUrl) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(fullUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setRequestProperty("User-Agent", "Apache-HttpClient");

            // Basic authorization
            String userPassword = String.format("%s:%s", authUser, authPassword);
            String encoding = Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", "basic " + encoding);
            conn.setRequestProperty("HTTP_EXPEC", "100-Continue");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return conn;
    }

    /**
     * Writes postParams as the UTF-8 body, then reads the reply. The body must be written before
     * getResponseCode, because once the response is read no more output can be sent. Returns the
     * joined lines on status 200, "" for other statuses, and otherwise whatever was read before an
     * exception.
     */
    private static String executeRequest(HttpURLConnection conn, String postParams) {
        String result = "";

        try {
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // A null postParams throws here, and the method returns the empty string.
            writer.write(postParams);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Lines are joined without separators, as in doURLRequest.
                while ((line = br.readLine()) != null) {
                    result += line;
                }
                br.close();
            } else {
                result = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
