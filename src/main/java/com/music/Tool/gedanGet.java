/*
 * Fetches a playlist from one of several remote JSON endpoints and turns each track into a common
 * record with the fields rid, name, artist, pic, lrc, url and from. The result is written as a
 * JSON array into the SongList area of ExternalCacheData, under a file name derived from the
 * playlist name. Each public fetch method starts its own background thread, so the call returns at
 * once and completion is reported only through the optional OnGetListener. All of these methods
 * share the one OkHttpClient and ExternalCacheData held in fields. The my method skips the
 * reshaping and stores the raw response body unchanged.
 */
package com.music.Tool;

import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class gedanGet {
    /**
     * Shared by every worker thread, so concurrent fetches all issue their requests through this
     * single client.
     */
    OkHttpClient okhttp = new OkHttpClient();
    ExternalCacheData storageData = new ExternalCacheData();

    /**
     * Both callbacks run on the worker thread, not on the caller's thread. onSuccess fires only
     * after the file is saved. onError fires after any exception thrown while fetching, parsing or
     * saving.
     */
    public interface OnGetListener {
        void onSuccess();
        void onError();
    }

    /**
     * The id is concatenated into the query string without encoding. The name only decides the
     * output file name.
     */
    public void kuwo(String id, String name, OnGetListener listener) {
        new Thread(() -> {
            try {
                Request request = new Request.Builder()
                        .url("http://nplserver.kuwo.cn/pl.svc?op=getlistinfo&pid=" + id + "&pn=0&rn=4000&encode=utf8&keyset=pl2012&vipver=MUSIC_9.1.1.2_BCS2&newver=1")
                        .build();
                Response response = okhttp.newCall(request).execute();
                String responseBody = response.body().string();
                // A body that is not a JSON object makes this constructor throw, which ends in
                // onError instead of writing a file.
                JSONObject root = new JSONObject(responseBody);
                // getJSONArray throws when musiclist is absent, so such a response yields onError
                // rather than an empty playlist file.
                JSONArray musiclist = root.getJSONArray("musiclist");
                JSONArray resultArray = new JSONArray();
                
                for (int i = 0; i < musiclist.length(); i++) {
                    JSONObject song = musiclist.getJSONObject(i);
                    JSONObject songInfo = new JSONObject();
                    // The optString defaults of "" guarantee that every output record carries all
                    // seven keys, even when the source omits some of them.
                    songInfo.put("rid", song.optString("id", ""));
                    songInfo.put("name", song.optString("name", ""));
                    songInfo.put("artist", song.optString("artist", ""));
                    
                    // 将 120 尺寸替换为 1500
                    String picUrl = song.optString("albumpic", "");
                    // For example, ".../albumcover/120/a.jpg" becomes ".../albumcover/1500/a.jpg".
                    // URLs without that segment are kept as they are.
                    if (picUrl.contains("albumcover/120/")) {
                        picUrl = picUrl.replace("albumcover/120/", "albumcover/1500/");
                    }
                    songInfo.put("pic", picUrl);
                    
                    // 歌词接口地址
                    String musicId = song.optString("id", "");
                    // The lyric field stores a request URL built from the track id, not lyric
                    // text. An empty id still produces a URL ending in "musicId=".
                    String lrcUrl = "http://www.kuwo.cn/openapi/v1/www/lyric/getlyric?musicId=" + musicId;
                    songInfo.put("lrc", lrcUrl);
                    
                    // The audio URL is left empty here, so it must be obtained elsewhere before
                    // playback.
                    songInfo.put("url", "");
                    songInfo.put("from", "kw");
                    resultArray.put(songInfo);
                }
                // The extension is appended after sanitizing, so the ".json" suffix is never
                // altered.
                String safeFileName = sanitizeFileName(name) + ".json";
                storageData.save(resultArray.toString(), "SongList", safeFileName);
                if (listener != null) listener.onSuccess();
            } catch (Exception err) {
                err.printStackTrace();
                if (listener != null) listener.onError();
            }
        }).start();
    }

    public void kg(String id, String name, OnGetListener listener) {
        new Thread(() -> {
            try {
                Request request = new Request.Builder()
                        .url("https://api-v2.cenguigui.cn/api/kugou/api.php?id=" + id + "&page=1&limit=999")
                        .build();

                Response response = okhttp.newCall(request).execute();
                String responseBody = response.body().string();
                JSONObject root = new JSONObject(responseBody);
                // The tracks are expected under a top-level data array. A missing or non-array
                // value throws and leads to onError.
                JSONArray data = root.getJSONArray("data");
                JSONArray resultArray = new JSONArray();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject song = data.getJSONObject(i);
                    JSONObject songInfo = new JSONObject();
                    songInfo.put("rid", song.optString("rid", ""));
                    songInfo.put("name", song.optString("name", ""));
                    songInfo.put("artist", song.optString("artist", ""));
                    songInfo.put("pic", song.optString("pic", ""));
                    
                    // 歌词接口地址
                    String rid = song.optString("rid", "");
                    String lrcUrl = "https://api.xingzhige.com/API/lyrc/?type=kugou&id=" + rid;
                    songInfo.put("lrc", lrcUrl);
                    
                    // 保留 url 字段
                    String url = song.optString("url", "");
                    // Unlike the other sources, this one copies the track's own url field into the
                    // record.
                    songInfo.put("url", url);
                    
                    songInfo.put("from", "kg");
                    resultArray.put(songInfo);
                }
                String safeFileName = sanitizeFileName(name) + ".json";
                storageData.save(resultArray.toString(), "SongList", safeFileName);
                if (listener != null) listener.onSuccess();
            } catch (Exception err) {
                err.printStackTrace();
                if (listener != null) listener.onError();
            }
        }).start();
    }

    public void wy(String id, String name, OnGetListener listener) {
        new Thread(() -> {
            try {
                Request request = new Request.Builder()
                        .url("https://node.api.xfabe.com/api/wangyi/userSongs?uid=" + id + "&limit=9999")
                        .build();

                Response response = okhttp.newCall(request).execute();
                String responseBody = response.body().string();
                JSONObject root = new JSONObject(responseBody);
                
                // data 可能是对象或数组
                JSONArray songs = null;
                // root.get throws when data is missing. The branches below accept either an object
                // holding a songs array or a bare array.
                Object dataObj = root.get("data");
                
                if (dataObj instanceof JSONObject) {
                    // 如果是JSONObject
                    JSONObject data = (JSONObject) dataObj;
                    songs = data.optJSONArray("songs");
                } else if (dataObj instanceof JSONArray) {
                    // 如果是JSONArray
                    songs = (JSONArray) dataObj;
                } else {
                    throw new JSONException("Unexpected data format");
                }
                
                // A data object without songs falls back to an empty array. That still saves a
                // "[]" file and reports onSuccess.
                if (songs == null) {
                    songs = new JSONArray();
                }
                
                JSONArray resultArray = new JSONArray();
                for (int i = 0; i < songs.length(); i++) {
                    // getJSONObject throws if any element is not an object, which aborts the whole
                    // list and writes no file.
                    JSONObject song = songs.getJSONObject(i);
                    JSONObject songInfo = new JSONObject();
                    songInfo.put("rid", song.optString("id", ""));
                    songInfo.put("name", song.optString("name", ""));
                    songInfo.put("artist", song.optString("artistsname", ""));
                    songInfo.put("pic", song.optString("picurl", ""));
                    // Both lrc and url stay empty for this source, while the keys remain present
                    // for a uniform record shape.
                    songInfo.put("lrc", ""); // 不提供歌词地址
                    songInfo.put("url", ""); // 不提供音频地址
                    songInfo.put("from", "wy");
                    resultArray.put(songInfo);
                }
                String safeFileName = sanitizeFileName(name) + ".json";
                storageData.save(resultArray.toString(), "SongList", safeFileName);
                if (listener != null) listener.onSuccess();
            } catch (Exception err) {
                err.printStackTrace();
                if (listener != null) listener.onError();
            }
        }).start();
    }

    public void tx(String id, String name, OnGetListener listener) {
        new Thread(() -> {
            try {
                Request request = new Request.Builder()
                        .url("https://cyapi.top/API/song_list.php?url=" + URLEncoder.encode(id, "UTF-8") + "&apikey=YOUR_API_KEY")
                        .build();
                Response response = okhttp.newCall(request).execute();
                String responseBody = response.body().string();
                JSONObject root = new JSONObject(responseBody);
                JSONArray musiclist = root.getJSONArray("song_list");
                JSONArray resultArray = new JSONArray();
                
                for (int i = 0; i < musiclist.length(); i++) {
                    JSONObject song = musiclist.getJSONObject(i);
                    JSONObject songInfo = new JSONObject();
                    // The track's mid value serves as rid and also builds the lyric URL below.
                    songInfo.put("rid", song.optString("mid", ""));
                    songInfo.put("name", song.optString("name", ""));
                    songInfo.put("artist", song.optString("singer", ""));
                    
                    // 直接使用 cover 地址，不进行替换
                    String picUrl = song.optString("cover", "");
                    songInfo.put("pic", picUrl);
                    
                    // 歌词接口地址
                    String musicId = song.optString("mid", "");
                    String lrcUrl = "https://api.xingzhige.com/API/lyrc/?type=qq&mid=" + musicId;
                    songInfo.put("lrc", lrcUrl);
                    
                    songInfo.put("url", "");
                    songInfo.put("from", "tx");
                    resultArray.put(songInfo);
                }
                String safeFileName = sanitizeFileName(name) + ".json";
                storageData.save(resultArray.toString(), "SongList", safeFileName);
                if (listener != null) listener.onSuccess();
            } catch (Exception err) {
                err.printStackTrace();
                if (listener != null) listener.onError();
            }
        }).start();
    }

    public void my(String url, String name, OnGetListener listener) {
        new Thread(() -> {
            try {
                // The caller supplies the full URL. Whatever text comes back is saved with no
                // parsing, so the stored file is not necessarily in the common record format.
                Request request = new Request.Builder().url(url).build();
                Response response = okhttp.newCall(request).execute();
                String responseBody = response.body().string();
                // 清理文件名，移除或替换不安全字符
                String safeFileName = this.sanitizeFileName(name) + ".json";
                storageData.save(responseBody, "SongList", safeFileName);
                if (listener != null) listener.onSuccess();
            } catch (Exception err) {
                err.printStackTrace();
                if (listener != null) listener.onError();
            }
        }).start();
    }
    
    /**
     * 清理文件名，移除或替换不安全字符
     * @param name 原始文件名
     * @return 清理后的安全文件名
     */
    private String sanitizeFileName(String name) {
        // A null or empty name becomes "default_playlist". Otherwise each of the nine characters \
        // / : * ? " < > | is replaced by an underscore. For example, "a/b:c?" turns into "a_b_c_",
        // while every other character, including spaces, is kept.
        if (name == null || name.isEmpty()) {
            return "default_playlist";
        }
        // 替换特殊字符为下划线
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
