/*
 * Four methods each query one song-search service for a keyword, map its hits into one song shape
 * through song, and write the resulting array to searchResult.json through CacheData. get makes a
 * blocking OkHttp call and parses the whole body as a JSON object. If the request, the parse or a
 * required key fails, control jumps to the catch, so the file holds the songs mapped before the
 * failure, or an empty array. All four share one client and one CacheData and overwrite the same
 * file, so the search that finishes last decides what the file holds.
 */
package com.music.Tool;

import android.content.Context;

import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Song search for Search. Each method blocks (Search calls it on a worker thread) and, before it
 * returns, writes searchResult.json: a JSON array of {rid, name, artist, pic, lrc, url, from}.
 * A failed search writes what was found so far, so the screen never shows the previous results.
 */
public class MusicGet {
    /**
     * One client for every search, so OkHttp reuses its connection pool across calls.
     */
    OkHttpClient okhttp = new OkHttpClient();
    CacheData cachedata = new CacheData();

    // 酷我：kw-api 搜索（type=search）→ data.musicList[]
    public void kuwo(Context context, String keyword) {
        // Created before the try so that the save below still runs, with a partial or empty array,
        // when the request or the parsing throws.
        JSONArray result = new JSONArray();
        try {
            // The keyword is URL-encoded as UTF-8 so spaces and CJK characters survive in the
            // query; getJSONObject and getJSONArray throw when data or musicList is absent, which
            // leaves the result empty.
            JSONArray list = get("http://kw-api.cenguigui.cn/?name=" + URLEncoder.encode(keyword, "UTF-8") + "&page=1&limit=30&type=search")
                    .getJSONObject("data").getJSONArray("musicList");
            for (int i = 0; i < list.length(); i++) {
                JSONObject s = list.getJSONObject(i);
                // optString with "" defaults keeps a hit that lacks a field instead of failing the
                // whole search; the rid also keys the lyric address.
                String rid = s.optString("rid", "");
                result.put(song(rid, s.optString("name", ""), s.optString("artist", ""), s.optString("pic", ""),
                        "http://www.kuwo.cn/openapi/v1/www/lyric/getlyric?musicId=" + rid, "kw"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs on success and on failure alike, replacing whatever the previous search wrote.
        cachedata.save(result.toString(), context, "searchResult.json");
    }

    // 网易云：歌曲搜索 type=1 → result.songs[]
    public void wy(Context context, String keyword) {
        JSONArray result = new JSONArray();
        try {
            JSONObject res = get("https://music.163.com/api/search/get?type=1&s=" + URLEncoder.encode(keyword, "UTF-8") + "&limit=30&offset=0")
                    .getJSONObject("result");
            // optJSONArray gives null when the result has no songs; the loop condition turns that
            // into zero rows instead of an exception.
            JSONArray list = res.optJSONArray("songs");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject s = list.getJSONObject(i);
                String rid = s.optString("id", "");
                // Only the first artist's name is kept; a hit with no artists, or no album, gets
                // "" for artist or pic.
                JSONArray artists = s.optJSONArray("artists");
                JSONObject album = s.optJSONObject("album");
                result.put(song(rid, s.optString("name", ""),
                        artists != null && artists.length() > 0 ? artists.getJSONObject(0).optString("name", "") : "",
                        album != null ? album.optString("picUrl", "") : "",
                        "https://music.163.com/api/song/lyric?id=" + rid + "&lv=-1&kv=-1&tv=-1", "wy"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cachedata.save(result.toString(), context, "searchResult.json");
    }

    // QQ：qq_music.php 按 msg 搜索 → data[]
    public void tx(Context context, String keyword) {
        JSONArray result = new JSONArray();
        try {
            // Asks for 20 hits here, against 30 in the other three methods.
            JSONArray list = get("https://cyapi.top/API/qq_music.php?apikey=YOUR_CYAPI_KEY&msg=" + URLEncoder.encode(keyword, "UTF-8") + "&num=20&type=json")
                    .getJSONArray("data");
            for (int i = 0; i < list.length(); i++) {
                JSONObject s = list.getJSONObject(i);
                // The mid goes into the rid slot and also keys this song's lyric address.
                String mid = s.optString("mid", "");
                result.put(song(mid, s.optString("song", ""), s.optString("singer", ""), s.optString("cover", ""),
                        "https://api.xingzhige.com/API/lyrc/?type=qq&mid=" + mid, "tx"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cachedata.save(result.toString(), context, "searchResult.json");
    }

    // 酷狗：移动端搜索 → data.info[]，rid 为 hash
    public void kg(Context context, String keyword) {
        JSONArray result = new JSONArray();
        try {
            JSONArray list = get("http://mobilecdnbj.kugou.com/api/v3/search/song?format=json&keyword=" + URLEncoder.encode(keyword, "UTF-8") + "&page=1&pagesize=30&showtype=1")
                    .getJSONObject("data").getJSONArray("info");
            for (int i = 0; i < list.length(); i++) {
                JSONObject s = list.getJSONObject(i);
                // The hash goes into the rid slot.
                String hash = s.optString("hash", "");
                JSONObject trans = s.optJSONObject("trans_param");
                // The cover template's {size} token becomes 1200, so "a/{size}/b.jpg" turns into
                // "a/1200/b.jpg"; a hit without trans_param gets "" as pic.
                String pic = trans != null ? trans.optString("union_cover", "").replace("{size}", "1200") : "";
                result.put(song(hash, s.optString("songname", ""), s.optString("singername", ""), pic,
                        "https://api.xingzhige.com/API/lyrc/?type=kugou&id=" + hash, "kg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cachedata.save(result.toString(), context, "searchResult.json");
    }

    private JSONObject get(String url) throws Exception {
        Request request = new Request.Builder().url(url).build();
        // The response is closed after its body is read, also when the JSON parse throws.
        try (Response response = okhttp.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /**
     * Builds one row with the keys Song and the app's JSON files use; url is always left "" here.
     */
    private JSONObject song(String rid, String name, String artist, String pic, String lrc, String from) throws Exception {
        JSONObject song = new JSONObject();
        song.put("rid", rid);
        song.put("name", name);
        song.put("artist", artist);
        song.put("pic", pic);
        song.put("lrc", lrc);
        song.put("url", "");
        song.put("from", from);
        return song;
    }
}
