/*
 * Static helpers shared across the app. Most of them read the Activity held in a static field to
 * get a context, resources, assets or the UI thread. init must run first. It restores a saved
 * dash-separated config string through setAppConfig, decrypts an asset-held key table into appKeys
 * through loadAppKeys and keyGenerator, and records the screen size. Config values are then read
 * through synchronized getters, and keys through getKeyValue. The remaining methods cover
 * media-store updates, dialogs and toasts, unit conversion, integer masking, hashing, touch
 * geometry and network checks; many of them catch exceptions, print them and return a default.
 */
package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rotating.onsiderate.Strive.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class AppUtil {

    /**
     * Preference key under which setAppConfig stores the raw config string when asked to save;
     * init reads it back on the next start.
     */
    private static String configKey = "AppCfg_Config";
    public static AppUtil instance;
    public static int screenWidth, screenHeight;
    public static DisplayMetrics displayMetrics;
    public static JSONObject appKeys;
    public static Activity activity;
    /**
     * Defaults hold until a config string arrives: validApp true, redSign "none", and a time base
     * of 0, so getServerTime returns 0.
     */
    private static boolean validApp = true;
    private static String redSign = "none";
    private static int appMode = -10;
    private static long serverTimeBase = 0;
    /**
     * One Toast reused by showToast, so repeated calls update a single message instead of stacking
     * several.
     */
    private static Toast toast =null;
    /**
     * Current loading dialog; showLoading replaces it and hideLoading clears it to null.
     */
    public static Dialog loadingDialog =null;

    /**
     * Rotation amount and XOR mask shared by the encode and decode pairs. Both sides of a round
     * trip must use the same values, or previously encoded numbers decode wrongly.
     */
    public static int shiftBits = 9;
    public static int xorKey = -1128603680;

    /**
     * Created lazily without locking; every member of AppUtil is static, so the instance holds no
     * state of its own.
     */
    public static AppUtil getInstance(){
        if (instance==null){
            instance = new AppUtil();
        }
        return instance;
    }

    /**
     * Order matters here. activity must be set first because loadAppKeys opens assets through it,
     * and the saved config is applied before the keys load. An exception thrown in this block
     * skips the steps after it; for example, screenWidth stays 0.
     */
    public static void init(Activity act){
        activity = act;
        try {
            String cfg = PrefSave.getStr(configKey);
            if (cfg!=null) {
                Log.d("AppUtil", "# Load last app config: " + cfg);
                // save is false because this string was just read from storage.
                AppUtil.setAppConfig(cfg, false);
            }

            loadAppKeys();

            displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void setActivity(Activity act){
        activity = act;
    }

    /**
     * Returns null if neither init nor setActivity has run, since the resulting
     * NullPointerException is caught.
     */
    public static Context getContext(){
        Context context = null;
        try {
            context = activity.getApplicationContext();
        }catch (Exception e){
            e.printStackTrace();
        }
        return context;
    }

    /**
     * Creates the folder if needed, plus an empty .nomedia marker that media scanners honour by
     * skipping the folder. Files that already exist are left untouched.
     */
    public static void createNoMedia(String folderPath){
        try {
            File dir = new File(folderPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File nomedia = new File(folderPath + "/.nomedia");
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts the toast to the UI thread, so this can be called from any thread.
     */
    public static void showMsg(final Activity activity, final String msg){
        Runnable mainThread = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        };
        activity.runOnUiThread(mainThread);
    }

    /**
     * On API 19 and later, an existing file is rescanned by broadcast, while a missing file has
     * its MediaStore row deleted by matching the DATA column against the path, so the gallery
     * drops the deleted image. Older releases broadcast ACTION_MEDIA_MOUNTED for the path instead.
     */
    public static void refreshGallery(final String path){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Context context = activity.getApplicationContext();
                    File file = new File(path);
                    if(Build.VERSION.SDK_INT >= 19){
                        if(file.exists()){
                            Intent intent =	new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri contentUri = Uri.fromFile(file);
                            intent.setData(contentUri);
                            context.sendBroadcast(intent);
                        }else{
                            context.getContentResolver().delete(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.MediaColumns.DATA + "=?", new String[] { file.getPath() });
                        }
                    }else{
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                                Uri.parse("file://" + path)));
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Turns the shared app_dialog layout into a one-button notice: btClose and btOK both just
     * dismiss, btOK is relabelled, and btNo and btCancel are hidden. The layout must contain all
     * five ids, or a null view throws here.
     */
    public static void showAlertDialog(Context context, String title, String message) {
        final Dialog dialog = new Dialog(context, R.style.dialog_style);
        dialog.setContentView(R.layout.app_dialog);

        TextView tvTitle = (TextView)dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        TextView tvMessage = (TextView)dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(message);

        ((Button)dialog.findViewById(R.id.btClose)).setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btOK = (Button) dialog.findViewById(R.id.btOK);
        btOK.setText("Close");
        btOK.setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ((Button)dialog.findViewById(R.id.btNo)).setVisibility(View.GONE);
        ((Button)dialog.findViewById(R.id.btCancel)).setVisibility(View.GONE);

        dialog.show();
    }

    /**
     * A dialog still showing is dismissed before the new one is built. The new dialog cannot be
     * cancelled by the user, so hideLoading must be called to remove it.
     */
    public static void showLoading(Context context){
        try {
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();

            LoadingView loadingView = new LoadingView(context);
            loadingView.startLoading();
            loadingDialog = new Dialog(context, R.style.dialog_style);
            loadingDialog.addContentView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * With no dialog present, this only leaves the field null.
     */
    public static void hideLoading(){
        try{
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Scanning the path lets MediaStore resolve it to a content Uri, and the callback then deletes
     * that row. A null Uri means the scanner found no entry, so there is nothing to delete.
     */
    public static void updateMediaDelete(String path) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                MediaScannerConnection.scanFile(activity, new String[] { path }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                if(uri!=null)
                                    activity.getContentResolver().delete(uri, null, null);
                            }
                        });
            } else {
                activity.sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_MOUNTED, Uri
                        .parse("file://" + path)));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Expects at least four dash-separated fields, so no field can itself contain '-'. Field 0
     * equal to 1 marks the app valid, field 2 becomes redSign, and field 3 becomes a base time in
     * seconds. With fewer than four fields nothing changes. Fields that fail to parse become 0.
     * For "1-0-abc-1200", validApp is true, redSign is "abc" and getServerTime returns 1200000.
     */
    public static synchronized void setAppConfig(String cfg, boolean save){
        Log.d("AppUtil", "# setAppConfig cfg = " + cfg);
        try {
            String[] data = cfg.split("-");
            if (data==null || data.length<4) return;
            String msg = "App cfg: ";
            for (int i=0;i<data.length;i++) msg += String.format("m%d = %s, ",i,data[i]);
            Log.d("AppUtil",msg);
            validApp = (AppUtil.parseInt(data[0])==1);
            int xfitOn = AppUtil.parseInt(data[1]);
            redSign = data[2];
            serverTimeBase = AppUtil.parseLong(data[3]);

            // The string is persisted only after every field has been applied, so init can restore
            // it on the next start.
            if (save) PrefSave.setStr(configKey, cfg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static synchronized boolean isValidApp(){
        return validApp;
    }

    public static synchronized String getRedSign(){
        return redSign;
    }

    /**
     * Converts the configured seconds to milliseconds, the same unit that getLocalTime returns.
     */
    public static synchronized long getServerTime(){
        return serverTimeBase*1000;
    }

    public static long getLocalTime(){
        Date date = new Date();
        return date.getTime();
    }

    /**
     * Reads an asset under data/ whose name comes from a string resource. It decrypts the whole
     * file with XXTEA under a divider-2 key from keyGenerator and parses it as JSON. Each value is
     * then decrypted again under a divider-1 key and stored in appKeys under its original name.
     * appKeys is reset first, so a failure leaves it empty or partly filled rather than holding
     * stale entries.
     */
    public static void loadAppKeys(){
        try {
            appKeys = new JSONObject();

            String keyFile = "data"+ "/" + getStringRS(com.facebook.R.style.Base_Widget_AppCompat_Button_ButtonBar_AlertDialog);
            InputStream stream = activity.getResources().getAssets().open(keyFile);
            // The whole asset is taken from a single read sized by available().
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            String content = new String(buffer);
            content = XXTEA.decryptString(content,keyGenerator(getStringRS(com.facebook.R.style.Base_Widget_AppCompat_Button_Colored), 2));
            JSONObject jsonData = new JSONObject(content);
            Iterator itr= jsonData.keys();
            while(itr.hasNext()) {
                String key = itr.next().toString();
                String value = XXTEA.decryptString(jsonData.getString(key), keyGenerator(getStringRS(com.facebook.R.style.Base_Widget_AppCompat_Button_Colored), 1));
                appKeys.put(key, value);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns "App" when the lookup throws, for instance when activity is unset; callers such as
     * keyGenerator then compute from that fallback.
     */
    public static String getStringRS(int id){
        String ret = "App";
        try {
            ret = activity.getString(id);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns null for unknown names, and also when appKeys was never loaded, because the
     * NullPointerException is caught.
     */
    public static String getKeyValue(String name){
        try {
            if (appKeys.has(name))
                return appKeys.getString(name);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static String getKeyValue(int id){
        return getKeyValue(getStringRS(id));
    }

    /**
     * Clears one level only: plain files directly inside a directory are removed, but a
     * subdirectory with content stays, and so does the parent. true means no exception occurred,
     * since the results of File.delete are not checked.
     */
    public static boolean deletePath(String path){
        try {
            File f = new File(path);
            if (f.isDirectory()) {
                String[] files = f.list();
                for (int i=0;i<files.length;i++){
                    File file = new File(f, files[i]);
                    file.delete();
                }
            }
            f.delete();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Scales by densityDpi/160 and truncates toward zero: at 480 dpi, 10 dp gives 30 px, and 0.3
     * dp at 160 dpi gives 0. If activity is unavailable, it falls back to TypedValue with the
     * metrics saved by init, or else returns the unscaled value.
     */
    public static int dp2Px(float dip) {
        try {
            Resources resources = activity.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            dip *= (metrics.densityDpi / 160f);
            return (int) dip;
        }catch (Exception e){
            e.printStackTrace();
            try {
                dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, displayMetrics);
            }catch (Exception e1){}
            return (int) dip;
        }
    }

    /**
     * Inverse of dp2Px, without truncation. It falls back to the metrics from init, and returns 1
     * if those are missing too.
     */
    public static float px2Dp(float pixel) {
        try {
            Resources resources = activity.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            pixel /= (metrics.densityDpi / 160f);
            return pixel;
        }catch (Exception e){
            e.printStackTrace();
            float dp = 1;
            try {
                dp = pixel / (displayMetrics.densityDpi / 160f);
            }catch (Exception e1){}
            return dp;
        }

    }

    /**
     * Keeps only paths ending in lower-case .png, .jpg or .jpeg, so ".JPG" is skipped. Each file
     * is wrapped with its modification time in a PhotoFile, and the list is sorted by PhotoFile's
     * own ordering. A missing path or a non-directory yields an empty list.
     */
    public static List<PhotoFile> getPicFiles(String path){
        Log.d("AppUtil", "## getPicFiles... " + path);
        List<PhotoFile> outFiles = new ArrayList();
        try {
            File dir = new File(path);
            if (dir.exists() && dir.isDirectory()){
                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        String name = file.getAbsolutePath();
                        if (name.endsWith(".png") || name.endsWith(".jpg")
                                || name.endsWith(".jpeg")){
                            return true;
                        }else{
                            return false;
                        }
                    }
                };
                File files[] = dir.listFiles(fileFilter);
                for (File file : files){
                    Log.d("AppUtil"," photo: " + file.getAbsolutePath());
                    PhotoFile pf = new PhotoFile(file.getAbsolutePath(), file.lastModified());
                    outFiles.add(pf);
                }
            }
            Collections.sort(outFiles);
        }catch (Exception e){
            e.printStackTrace();
        }
        return outFiles;
    }

    /**
     * Returns null when the asset cannot be opened or read; like loadAppKeys, it relies on one
     * read sized by available().
     */
    public static byte[] getAssetFile(String path){
        byte[] content = null;
        try {
            InputStream is = activity.getAssets().open(path);
            content = new byte[is.available()];
            is.read(content);
            is.close();
        }catch (Exception e){
            e.printStackTrace();
            content = null;
        }
        return content;
    }

    /**
     * URL-encodes as UTF-8 form data, so a space becomes '+'. Returns "" if encoding throws, which
     * includes null input.
     */
    public static String encodeString(String str){
        String sencode = "";
        try {
            sencode = URLEncoder.encode(str, "UTF-8");
        }catch (Exception e){}
        return sencode;
    }

    /**
     * Rotates left by shiftBits, then XORs with xorKey; decodeInt applies the inverse steps in
     * reverse order. With shiftBits 9, an input of 1 rotates to 512 before the XOR.
     */
    public static int encodeInt(int in) {
        return ((in << shiftBits) | (in >>> (32 - shiftBits))) ^ xorKey;
    }

    public static int decodeInt(int in) {
        in = in ^ xorKey;
        return ((in >>> shiftBits) |( in<<(32-shiftBits)));
    }

    /**
     * Same scheme on 64 bits. xorKey is an int widened with sign extension, and because it is
     * negative, all of the upper 32 bits are flipped as well.
     */
    public static long encodeLong(long in) {
        return ((in << shiftBits) | (in >>> (64 - shiftBits))) ^ xorKey;
    }

    public static long decodeLong(long in) {
        in = in ^ xorKey;
        return ((in >>> shiftBits) | (in << (64 - shiftBits)));
    }

    /**
     * Builds a key from seed0 and string resources. seed serves as an alphabet and enc starts as a
     * template chosen by divider. Each character of seed0 then rewrites enc, and finally seed0 is
     * appended (divider 1) or prepended (dividers 2 and 3). A divider outside 1 to 3 leaves enc
     * empty, and the modulo then throws ArithmeticException for any non-empty seed0.
     */
    public static String keyGenerator(String seed0, int divider) {
        String seed;
        String enc;
        int i;
        char c;

        seed = getStringRS(com.facebook.R.style.Base_Widget_AppCompat_ButtonBar);
        enc = "";
        if (divider == 1)
            enc = getStringRS(com.facebook.R.style.Base_Widget_AppCompat_AutoCompleteTextView);

        if (divider == 2)
            enc = getStringRS(com.facebook.R.style.Base_Widget_AppCompat_Button);
        if (divider == 3)
            enc = getStringRS(com.facebook.R.style.Base_Widget_AppCompat_Button_Borderless);

        for (i = 0; i < seed0.length(); i++) {
            c = seed0.charAt(i);
            // Example: with seed "abc", enc "xyz" and character 'b', indexOf gives 1 and k is 1,
            // so every 'y' becomes 'b', giving "xbz". A character absent from seed gives k = -1,
            // and charAt throws.
            int k = (seed.indexOf(c) % (enc.length()));
            // String.replace swaps every occurrence of that character, not only position k, so
            // later characters can overwrite earlier substitutions.
            enc = enc.replace(enc.charAt(k), c);
        }
        if (divider == 1)
            enc = enc+ seed0;
        if (divider == 2)
            enc = seed0+ enc;
        if (divider == 3)
            enc =seed0+ enc;

        return enc;
    }

    /**
     * Yields a four-digit string. nextInt() % 9999 lies in -9998..9998, abs maps it to 0..9998,
     * and values under 1000 get 1000 added, so 37 becomes 1037. The loop body runs at most once.
     */
    public static String getUniqueCode(int n1, int n2){
        int code = Math.abs(new Random().nextInt()%9999);
        while(code<1000){
            if (code<1000) code+=1000;
        }
        return String.valueOf(code);
    }

    /**
     * Five characters drawn from digits and upper-case letters, for example "K3Z09"; repeats
     * across calls are not checked.
     */
    public static String tokenGenerator() {
        String str = "";
        String setChar = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int tokenSize = 5;
        Random rd = new Random();
        for(int i=0;i<tokenSize;i++) {
            str+=setChar.charAt(Math.abs(rd.nextInt())%setChar.length());
        }
        return str;
    }

    /**
     * When the reused toast's view is currently on screen, only its text and duration change and
     * show() is skipped, so the visible toast updates in place. If getView returns null, show() is
     * always called. The toast stays bound to the activity that was current when it was first
     * created.
     */
    public static void showToast(final String msg, final int len){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (toast == null)
                        toast = Toast.makeText(AppUtil.activity, msg, len);
                    toast.setText(msg);
                    toast.setDuration(len);
                    View tv = toast.getView();
                    if (tv!=null && tv.isShown())
                        return;
                    toast.show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Blocks the calling thread; an interrupt ends the wait early and is swallowed.
     */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        }catch (Exception e){
        }
    }

    // Distance from point (x0, y0) to the line through (x1, y1) and (x2, y2)
    public static float distancing( float x0, float y0, float x1, float y1, float x2, float y2)
    {
        // Computes |cross product| divided by the distance between the two line points. Example:
        // point (0,1) against line (0,0)-(2,0) gives tp = 4 and ts = 2, so the distance is 1. If
        // the two line points coincide, the result is NaN.
        float dx = x2 - x1;
        float dy = y2 - y1;
        float tp = dx*dx+ dy*dy;
        float ts = Math.abs((y1 - y0)*dx - (x1 - x0)*dy);
        return (float)(ts/Math.sqrt(tp));
    }

    public static float spacing(float x0, float y0, float x1, float y1) {
        double x = x0 - x1;
        double y = y0 - y1;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Angle in degrees, within -180..180, of the vector from the first point to the second, in
     * screen coordinates where y grows downward: (0,0) to (0,1) gives 90.
     */
    public static float rotation(float x0, float y0, float x1, float y1) {
        return (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
    }

    /**
     * Uses pointer indices 0 and 1, so the event must carry at least two pointers, or getX(1)
     * throws.
     */
    public static float spacing(MotionEvent event) {
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Measures the vector from pointer 1 to pointer 0, the opposite direction from rotation(x0,
     * y0, x1, y1), so the same two points in that order give angles 180 degrees apart.
     */
    public static float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Writes into the caller's PointF instead of returning a new one.
     */
    public static void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Returns 0 for null or malformed text, so callers cannot tell a real "0" from bad input;
     * parseLong and parseFloat follow the same rule.
     */
    public static int parseInt(String str){
        int res = 0;
        try {
            res = Integer.parseInt(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }

    public static long parseLong(String str){
        long res = 0;
        try {
            res = Long.parseLong(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }

    public static float parseFloat(String str){
        float res = 0;
        try {
            res = Float.parseFloat(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Hex digest of the bytes in the platform default charset, zero-padded by the format width (16
     * bytes << 1 = 32 characters). If hashing throws, for example on null data, it returns "DT-"
     * plus the current milliseconds instead.
     */
    public static String getMD5String(String data){
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data.getBytes());
            byte[] digest = md.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            return String.format("%0" + (digest.length << 1) + "x", bigInt);
        } catch (Exception e) {
            return "DT-" + System.currentTimeMillis();
        }
    }

    /**
     * Each byte plus 0x100 is printed in hex and its leading '1' dropped, which keeps two digits:
     * 0x0a becomes "10a", then "0a". Returns "" if hashing fails.
     */
    public static String SHA256(String data){
        StringBuffer str = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            md.update(data.getBytes("UTF-8"));
            byte[] m = md.digest();
            for(int i = 0; i < m.length; i++) {
                str.append(Integer.toString((m[i]&0xFF) + 0x100,16).substring(1));
            }
        } catch (Exception e) {

        }
        return str.toString();
    }

    /**
     * Joins lines with their line breaks removed. It stops once ready() reports no more data
     * immediately available and closes the stream. Returns "" on error.
     */
    public static String streamToString(InputStream is){
        try {
            StringBuilder buf = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String ln;
            while ((ln = br.readLine()) != null) {
                buf.append(ln);
                if (!br.ready()) break;
            }
            br.close();
            return buf.toString();
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }

    /**
     * true only in the ENABLED state, so ENABLING and DISABLING both count as false.
     */
    public static boolean isWifiEnable(){
        try {
            final WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return (manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Any failure shows up only as a printed stack trace; the boolean result of setWifiEnabled is
     * not checked.
     */
    public static void disableWifi(){
        try {
            final WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            manager.setWifiEnabled(false);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void enableWifi(){
        try {
            final WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            manager.setWifiEnabled(true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reports whether the active network is connected, not whether any server is reachable.
     * Returns false when there is no active network or activity is unset.
     */
    public static boolean hasInternet(){
        try{
            ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
                if (activeNetwork!=null){
                    return activeNetwork.isConnected();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public static void changeAppBrightness(Activity act, float brightness) {
    }

    // Value Helper
    public static float clamp(float value, float min, float max) {
        // When min exceeds max, the min test wins: clamp(5, 10, 0) gives 10.
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    public static int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    // X on the line through (x0, y0) and (x1, y1) at the given y
    public static float getXPos(float y, float x0, float y0, float x1, float y1) {
        // Divides by y1 - y0, so a horizontal line yields infinity or NaN. Line (0,0)-(4,2) at y =
        // 1 gives 1 * 4 / 2 + 0 = 2.
        return (y - y0) * (x1 - x0) / (y1 - y0) + x0;
    }

    // Y on the line through (x0, y0) and (x1, y1) at the given x
    public static float getYPos(float x, float x0, float y0, float x1, float y1) {
        // A vertical line (x1 == x0) divides by zero the same way. Line (0,0)-(4,2) at x = 2 gives
        // 1.
        return (x - x0) * (y1 - y0) / (x1 - x0) + y0;
    }

    public static float signOf(float x) {
        // Zero counts as positive, and so does NaN, since NaN < 0 is false.
        return x < 0 ? -1f : 1f;
    }

}
