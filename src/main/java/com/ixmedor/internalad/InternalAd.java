/*
 * Fetches a list of in-house ads from a server, caches each ad's zipped resources under the
 * external cache directory, and picks one to show by a weighted random draw. initWithAppName must
 * run first: it sets the context, the callback and both maps, posts the request, and on the
 * response stores each ad's JSON by id, clears the saved md5 of new or changed ads, optionally
 * downloads them, and deletes cache entries no longer listed. An ad counts as ready only once its
 * md5 is saved in the "InternalAd" shared preferences, which downloadFileAndRecord does after an
 * unzip that wrote bytes. isHitInternalAd decides whether an ad should show; playInternalAd picks
 * which one, raises its daily play count, sends the impression and opens InternalAdDialog.
 */
package com.ixmedor.internalad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds all state, so every method after initWithAppName works on the same
 * maps, context and callback.
 */
public class InternalAd {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static InternalAd _instance;

    /**
     * Ad JSON keyed by the ad id as a decimal string, filled on the OkHttp callback thread; as a
     * ConcurrentHashMap, iteration from the caller's thread does not throw while entries are being
     * added.
     */
    private Map<String, JSONObject> adsInfoDict;
    /**
     * True while a download for that ad id runs; set back to false on failure and after the unzip
     * step, and read by triggerInternalAdDownload to skip ads already in flight.
     */
    private Map<String, Boolean> downloadingDict;
    /**
     * Used for shared preferences, the external cache directory and as the dialog's context.
     */
    private Context mContext;
    /**
     * Handed to the dialog, and called with false directly when playInternalAd selects no ad.
     */
    private InternalAdCallback mCallback;

    /**
     * adsInfoDict and mContext stay null until initWithAppName runs, so the other public methods
     * need that call first.
     */
    public static InternalAd getInstance()
    {
        if(_instance==null)
        {
            _instance = new InternalAd();
        }

        return _instance;
    }

    /**
     * Replaces both maps with empty ones on each call, so ads from an earlier call are forgotten
     * until the new response arrives; the request is asynchronous and the method returns before
     * any ad is known. With loadAll true, changed ads with p above 0 download at once; otherwise
     * downloads wait for triggerInternalAdDownload.
     */
    public void initWithAppName(String _appName, Context _context, Boolean loadAll, InternalAdCallback _callback) {
        mContext = _context;
        mCallback = _callback;

        adsInfoDict = new ConcurrentHashMap<String, JSONObject>(10);
        downloadingDict = new ConcurrentHashMap<String, Boolean>(10);

        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("game_from", _appName);

            // Request body shape:
            // {"requestType":"internalAds/getAds","data":{"game_from":appName}}.
            JSONObject body = new JSONObject();
            body.put("requestType", "internalAds/getAds");
            body.put("data", jsonParam);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(JSON, String.valueOf(body));

            // Without ConnectionSpec.CLEARTEXT in the list, this client refuses plain http URLs.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                    .build();


            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder().url("https://api.promo-host.example/prod");
            requestBuilder.post(requestBody);
            final Request request = requestBuilder.build();

            final Call call = client.newCall(request);
            // Both callbacks run on an OkHttp background thread, so the map and preference writes
            // below happen off the caller's thread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failure is only printed; adsInfoDict stays empty, so hasInternalAd returns
                    // false until initWithAppName runs again.
                    System.out.println(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Non-2xx responses are not parsed, but the body is still closed after this
                    // block.
                    if (response.isSuccessful()) {

                        try {
                            Log.d("InternalAd", "internalAds/getAds rsp: " + _appName);

                            String rspStr = response.body().string();
                            Log.d("InternalAd", "internalAds/getAds rsp: " + rspStr);

                            SharedPreferences sharedPreferences = mContext.getSharedPreferences("InternalAd", Context.MODE_PRIVATE);

                            JSONObject rspObject = new JSONObject(rspStr);
                            // Status 0 is the success case; any other status leaves the map empty
                            // and, through the same check further down, also skips the cache
                            // cleanup.
                            if (rspObject.getInt("status") == 0) {

                                JSONArray adDataArray = rspObject.getJSONArray("data");
                                for (int i = 0; i < adDataArray.length(); ++i) {

                                    // Each element needs id, md5, p and res; a missing key throws
                                    // JSONException, which ends the loop and skips the cleanup for
                                    // the remaining ads.
                                    JSONObject adDataObject = (JSONObject)adDataArray.get(i);

                                    int adId = adDataObject.getInt("id");
                                    // This string is used as the map key, the preferences key for
                                    // the md5 and the name of the ad's unzipped folder.
                                    String adIDStr = "" + adId;

                                    // Stored before the md5 check, so every listed ad is known to
                                    // hasInternalAd and the cleanup even before it is downloaded.
                                    adsInfoDict.put(adIDStr, adDataObject);

                                    String newAdMd5 = adDataObject.getString("md5");

                                    String curAdMd5 = sharedPreferences.getString(adIDStr, "");

                                    // Clearing the saved md5 marks the ad not ready until a fresh
                                    // download and unzip save newAdMd5; commit writes
                                    // synchronously, so the cleared value holds before any
                                    // download starts.
                                    if (curAdMd5.equals("") || !curAdMd5.equals(newAdMd5)) {

                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString(adIDStr, "");
                                        editor.commit();

                                        // 跟上次資料的md5不同，則需要重新下載廣告
                                        // 1. 廣告尚未下載過
                                        // 2. 廣告資料已更新

                                        if (loadAll && adDataObject.getDouble("p") > 0){
                                            // res is the download URL; its last path segment
                                            // becomes the name of the archive file.
                                            String downloadUrl = adDataObject.getString("res");
                                            downloadFileAndRecord(downloadUrl, "" + adId, newAdMd5);
                                        }
                                    }
                                }
                            }

                            // 清理過期 Res
                            String extCacheDir = mContext.getExternalCacheDir().getAbsolutePath();
                            // This folder holds both the downloaded archives, named after the
                            // URL's last segment, and the unzipped folders, named after ad ids.
                            File resDir = new File(extCacheDir + "/InternalAd/");
                            if (rspObject.getInt("status") == 0 && resDir.exists()) {
                                File[] files = resDir.listFiles();
                                // Any entry whose name is not a current ad id is removed, which
                                // also takes in the downloaded archives kept next to the unzipped
                                // folders.
                                for (File file : files) {

                                    // 這筆資料沒在新的list中，移除過期資料
                                    if (!adsInfoDict.containsKey(file.getName())) {
                                        Log.d("InternalAd", "delete: " + file.getName());

                                        // Clearing the md5 under that name keeps the ready flag
                                        // consistent with the deleted folder.
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString(file.getName(), "");
                                        editor.commit();

                                        // File.delete removes only empty directories, so the
                                        // folder's direct children are deleted before the folder
                                        // itself.
                                        if (file.isDirectory()) {
                                            File[] delFiles = file.listFiles();
                                            for (File delFile : delFiles) {
                                                delFile.delete();
                                            }
                                            file.delete();
                                        }
                                        else {
                                            file.delete();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached for both successful and failed status codes, so the response is
                    // closed in both cases.
                    response.close();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True as soon as any known ad has a saved md5; p and the daily limit are not checked here but
     * in isSpecifiedAdCanPlay.
     */
    public boolean hasInternalAd() {
        for (String id : adsInfoDict.keySet()) {
            if (isSpecifiedAdReady(id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Hit chance is the sum of p over playable ads, on a scale of 10000. Example: playable ads
     * with p 0.15 and 0.05 give a total of 2000, so draws 0 to 1999 hit, which is 20%; a total of
     * 10000 or more always hits.
     */
    public boolean isHitInternalAd() {

        // 觸發下載廣告的動作
        triggerInternalAdDownload();

        if (hasInternalAd() == false) {
            return false;
        }

        boolean isHited = false;

        // Math.random is in [0, 1), so after truncation the draw runs from 0 to 9999.
        int pValueRandom = (int)(Math.random()*10000);  // 0~9999
        int pValueInternalAdTotal = getInternalAdPValueTotal();

        Log.d("InternalAd", "pValueRandom = " + pValueRandom + ", pValueInternalAdTotal = " + pValueInternalAdTotal);

        if (0 <= pValueRandom && pValueRandom < pValueInternalAdTotal) {
            isHited = true;
        }

        return isHited;
    }

    /**
     * Sums (int)(p * 10000) over playable ads, so p = 0.00005 adds 0; an exception ends the loop
     * and returns the partial sum.
     */
    private int getInternalAdPValueTotal() {
        int pValueTotal = 0;
        try {

            for (String id : adsInfoDict.keySet()) {

                if (isSpecifiedAdCanPlay(id)) {
                    JSONObject adDataObject = adsInfoDict.get(id);
                    int pValue = (int)(adDataObject.getDouble("p") * 10000);

                    pValueTotal = pValueTotal + pValue;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pValueTotal;
    }

    /**
     * Draws a number in [0, total) and walks the playable ads in the same order as the sum, each
     * owning a slice as wide as its weight. Example: A with p 0.1 (1000) and B with p 0.3 (3000)
     * give a total of 4000; a draw of 2500 falls in B's [1000, 4000).
     */
    public void playInternalAd(Bitmap bitmap) {
        if (hasInternalAd() == false) {
            return;
        }

        JSONObject playAdDataObject = null;
        String playAdId = null;

        boolean isFoundAd = false;

        int pBegin = 0, pEnd = 0;
        int pValueInternalAdTotal = getInternalAdPValueTotal();
        // When the total is 0 the draw is 0, no range of width 0 contains it, and the method ends
        // with onFinish(false).
        int pValueRandom = (int)(Math.random()*pValueInternalAdTotal);

        try {

            for (String id : adsInfoDict.keySet()) {

                if (isSpecifiedAdCanPlay(id)) {

                    JSONObject adDataObject = adsInfoDict.get(id);
                    int pValue = (int)(adDataObject.getDouble("p") * 10000);

                    // Consecutive half-open ranges [pBegin, pEnd); the iteration order of the
                    // map decides which ad owns which range.
                    pBegin = pEnd;
                    pEnd = pBegin + pValue;

                    Log.d("InternalAd", "pValueRandom = " + pValueRandom + ", pValueInternalAdTotal = " + pValueInternalAdTotal + ", pBegin = " + pBegin + ", pEnd = " + pEnd);

                    if (pBegin <= pValueRandom && pValueRandom < pEnd) {

                        // 找到要播放的廣告
                        isFoundAd = true;

                        // 紀錄廣告資料
                        playAdDataObject = adDataObject;
                        playAdId = id;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when no range matched, for example when every ready ad is at its daily limit or
        // has p of 0.
        if (isFoundAd == false) {
            mCallback.onFinish(false);
            return;
        }

        // 標記今日廣告被播放
        updateSpecifiedAdPlayCnt(playAdId);

        // The play count was raised before this step, so an ad counts as played as soon as it is
        // chosen; the impression GET runs asynchronously and apart from the dialog.
        sendImpressionStat(playAdId);

        // 打開對話方塊，播放廣告
        new InternalAdDialog(playAdDataObject, mContext, bitmap, mCallback).show();
    }

    /**
     * Playable means ready, p above 0, day_play_max at least 0, and today's count below
     * day_play_max; a day_play_max of 0 therefore never plays, and max 3 with 3 plays today
     * returns false. A missing key is caught and returns false.
     */
    private boolean isSpecifiedAdCanPlay(String id) {

        // 檢查廣告是否已經準備好
        if (isSpecifiedAdReady(id) == false) {
            return false;
        }

        try {
            JSONObject adDataObject = adsInfoDict.get(id);

            double pValue = adDataObject.getDouble("p");

            // 機率為0，沒機會被選中
            if (pValue <= 0) {
                return false;
            }

            // 檢查每日播放的廣告，是否超過播放次數
            int dayPlayMax = adDataObject.getInt("day_play_max");

            // 播放上限為負數，則不允許播放
            if (dayPlayMax < 0) {
                return false;
            }

            // 捉到廣告當日已播放次數
            int dayPlayCnt = getSpecifiedAdPlayCnt(id);
            if (dayPlayCnt < dayPlayMax) {
                // 如果當日播放次數，還未到達最大值
                // 則允許播放
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Ready means a non-empty md5 stored under the id; it is set after a successful unzip and
     * cleared when the md5 changes or the folder is deleted.
     */
    private boolean isSpecifiedAdReady(String id) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("InternalAd", Context.MODE_PRIVATE);
        String adMd5 = sharedPreferences.getString(id, "");

        if (adMd5.equals("")) {
            return false;
        }

        return true;
    }

    /**
     * Reads the value under "<id>:DateAndCnt", stored as "yyyy-MM-dd:count"; a value dated any day
     * other than today yields 0, so counts reset daily without being deleted, and a value that
     * does not split into two parts also yields 0.
     */
    private int getSpecifiedAdPlayCnt(String id) {

        int playCnt = 0;

        SharedPreferences sharedPreferences = mContext.getSharedPreferences("InternalAd", Context.MODE_PRIVATE);
        String offlineAdDataStr = sharedPreferences.getString(id + ":DateAndCnt", "");

        if (offlineAdDataStr.equals("") == false) {

            String[] offlineAdDataArray = offlineAdDataStr.split(":");

            if (offlineAdDataArray.length == 2) {

                // DateFormat.format uses the device's default time zone, so the day boundary
                // follows local time.
                String todayDate = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();

                if (offlineAdDataArray[0].equals(todayDate)) {

                    playCnt = Integer.parseInt(offlineAdDataArray[1]);
                }
            }
        }

        return playCnt;
    }

    /**
     * Reads today's count, which is 0 when the stored date is older, and writes today's date with
     * count plus one, so the first play on a new day stores a count of 1.
     */
    private void updateSpecifiedAdPlayCnt(String id) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("InternalAd", Context.MODE_PRIVATE);

        String todayDate = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();

        int oldPlayCnt = getSpecifiedAdPlayCnt(id);

        int newPlayCnt = oldPlayCnt + 1;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(id + ":DateAndCnt", todayDate + ":" + newPlayCnt);
        editor.commit();
    }

    /**
     * Sends a GET to the ad's impression_url and closes the response without reading it; a missing
     * key or a failed request is only printed.
     */
    private void sendImpressionStat(String id){
        try {
            JSONObject adDataObject = adsInfoDict.get(id);

            String impressionUrl = adDataObject.getString("impression_url");

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                    .build();

            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder().url(impressionUrl);
            requestBuilder.get();
            final Request request = requestBuilder.build();

            final Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {

                    System.out.println("impression_url get finish");
                    response.close();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a download for each ad that is not ready, has p above 0 and is not already
     * downloading; since isHitInternalAd calls this, ads skipped at init or that failed earlier
     * are retried on each check.
     */
    private void triggerInternalAdDownload() {

        try {
            for (String id : adsInfoDict.keySet()) {

                boolean checkIsDownload = false;

                // 檢查廣告是否已經準備好
                if (isSpecifiedAdReady(id) == false) {
                    checkIsDownload = true;
                }

                if (checkIsDownload) {
                    JSONObject adDataObject = adsInfoDict.get(id);

                    double pValue = adDataObject.getDouble("p");

                    // 機率為0，不需要下載資料
                    if (pValue <= 0) {
                        continue;
                    }

                    // 這支廣告正在下載中，略過
                    if (downloadingDict.containsKey(id) && downloadingDict.get(id)) {
                        // containsKey comes before get because get returns null for an id never
                        // downloaded, and unboxing null would throw.
                        continue;
                    }

                    String md5 = adDataObject.getString("md5");
                    String downloadUrl = adDataObject.getString("res");
                    downloadFileAndRecord(downloadUrl, id, md5);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * saveDir is the ad id: it marks the download as running, writes the body to InternalAd/<last
     * URL segment>, unzips into InternalAd/<id>, and saves md5 only when the unzip wrote more than
     * 0 bytes. Example: a URL ending in "/pack.zip" is saved as InternalAd/pack.zip.
     */
    private void downloadFileAndRecord(String url, final String saveDir, final String md5) {
        downloadingDict.put(saveDir, true);
        Log.d("InternalAd", "download start: " + saveDir);

        final String extCacheDir = mContext.getExternalCacheDir().getAbsolutePath();
        final String[] urlArray = url.split("\\/");
        final String fileName = urlArray[urlArray.length -1];

        // The Connection: close header asks the server not to keep the connection open after this
        // transfer.
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(url)
                .addHeader("Connection","close")
                .build();


        OkHttpClient client = new OkHttpClient.Builder()
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

                downloadingDict.put(saveDir, false);
            }

            // Runs on an OkHttp background thread; the file writes, the unzip and the preference
            // write all happen here.
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;

                File downloadPath = new File(extCacheDir + "/InternalAd/", fileName);
                File downloadDir = downloadPath.getParentFile();
                File unzipToFile = new File(extCacheDir + "/InternalAd/" , saveDir);

                // 儲存下載文件的目錄
                if (!downloadDir.exists()) {
                    Log.d("InternalAd", "make dir: " + downloadDir.getAbsolutePath());
                    downloadDir.mkdirs();
                }


                // 移除原本檔案
                if (downloadPath.exists()) {
                    Log.d("InternalAd", "remove old file: " + downloadPath.getAbsolutePath());
                    downloadPath.delete();
                }

                // 移除原本解壓縮資料夾
                if (unzipToFile.exists()) {
                    Log.d("InternalAd", "remove unzip to file: " + unzipToFile.getAbsolutePath());
                    // unzip deletes and rewrites each extracted file on its own, so files from the
                    // previous version are replaced even when this delete leaves a non-empty
                    // folder in place.
                    unzipToFile.delete();
                }

                try {
                    is = response.body().byteStream();
                    fos = new FileOutputStream(downloadPath);

                    long total = response.body().contentLength();
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Progress is only written to the log and does not affect the result.
                        int progress = (int) (sum * 1.0f / total * 100);

                        Log.d("InternalAd", "download progress: " + progress);
                    }
                    fos.flush();
                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();

                        // Runs in finally, so it also runs after a failed transfer; a partial or
                        // missing archive makes unzip return 0, no md5 is saved, and the ad stays
                        // not ready for a later retry.
                        long unzipTotal = unzip(downloadPath.getAbsolutePath(), unzipToFile.getAbsolutePath());
                        if (unzipTotal > 0) {
                            SharedPreferences.Editor editor = mContext.getSharedPreferences("InternalAd", Context.MODE_PRIVATE).edit();
                            editor.putString(saveDir, md5);
                            editor.commit();
                        }

                    } catch (IOException e) {
                    }

                    // Cleared only after the unzip, so triggerInternalAdDownload does not start a
                    // second download while the extraction is still running.
                    downloadingDict.put(saveDir, false);
                }
            }
        });
    }

    /**
     * Returns the total bytes written, or 0 on any error. Each entry loses its first path
     * component: "pack/img/a.png" is written as outputDir/img/a.png, while a root-level entry such
     * as "a.png" becomes "" and is skipped.
     */
    private long unzip(final String inputFile, final String outputDir) {
        long unzipTotal = 0;
        ZipFile zipFile = null;

        try {
            zipFile = new ZipFile(inputFile);
            Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();

            while (zipFileEntries.hasMoreElements()) {
                ZipEntry entry = zipFileEntries.nextElement();

                // 略過資料夾
                if (entry.isDirectory()) {
                    continue;
                }

                // 略過壓縮檔的根目錄
                String zipRootDir = "";
                {
                    String[] tmpArray = entry.getName().split("\\/");

                    // Starts at index 1 to drop the archive's top folder, joining the remaining
                    // parts with "/".
                    for (int i = 1; i < tmpArray.length; ++i) {
                        if (i == tmpArray.length-1) {
                            zipRootDir = zipRootDir + tmpArray[i];
                        }
                        else {
                            zipRootDir = zipRootDir + tmpArray[i] + "/";
                        }
                    }
                }

                if (zipRootDir.equals("")) {
                    continue;
                }

                // The canonical-path check below keeps entries with ".." from landing outside
                // outputDir; the trailing separator stops a sibling folder such as "<id>x" from
                // passing the prefix test.
                File unzipFile = new File(outputDir, zipRootDir);

                // 略過會寫到解壓縮目錄外的項目
                if (!unzipFile.getCanonicalPath().startsWith(new File(outputDir).getCanonicalPath() + File.separator)) {
                    continue;
                }

                if (!unzipFile.getParentFile().exists()) {
                    Log.d("InternalAd", "make dir: " + unzipFile.getParentFile().getAbsolutePath());
                    unzipFile.getParentFile().mkdirs();
                }

                if (unzipFile.exists()) {
                    Log.d("InternalAd", "remove old file: " + unzipFile.getAbsolutePath());
                    unzipFile.delete();
                }

                InputStream is = zipFile.getInputStream(entry);

                FileOutputStream fos = new FileOutputStream(unzipFile);
                int len = copy(is, fos);
                fos.close();

                // An archive whose kept files are all empty, or whose entries are all skipped,
                // returns 0, and the ad is not marked ready.
                unzipTotal = unzipTotal + len;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("InternalAd", "unzip error: " + inputFile);
            // An error partway through resets the total to 0 even if some files were written, so a
            // partial extraction never marks the ad ready.
            unzipTotal = 0;
        } finally {
            try {
                Log.d("InternalAd", "unzip finish: " + inputFile);
                zipFile.close();
            } catch (Exception e) {
                e.printStackTrace();
                unzipTotal = 0;
            }
        }

        return unzipTotal;
    }

    /**
     * Copies through 8 KB buffers and returns the bytes copied; on a read or write error it
     * returns the count so far, and it closes both wrappers, which also closes the passed streams.
     */
    private int copy(InputStream input, OutputStream output) {
        byte[] buffer = new byte[1024*8];
        BufferedInputStream in = new BufferedInputStream(input, 1024*8);
        BufferedOutputStream out = new BufferedOutputStream(output, 1024*8);
        int count = 0, n = 0;
        try {
            while ((n = in.read(buffer, 0, 1024*8)) != -1) {
                out.write(buffer, 0, n);
                count += n;
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return count;
    }
}
