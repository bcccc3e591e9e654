/*
 * Fetches the comment list for the song that is currently playing and caches it for other code to
 * read. Both methods start a background thread that reads the song id ("rid") from
 * nowPlaying.json, calls one of two comment APIs, reduces each comment to an object with
 * avatarUrl, nickname and content, and writes the resulting JSON array text to hotpl.json through
 * the shared CacheData instance. hotpl.json is emptied at the start of each attempt, so a reader
 * sees either an empty string (loading or failed) or a complete array. Each method allows up to
 * three attempts; they differ in paging and in what they store when no comments come back.
 */
package com.music.Tool;

import android.content.Context;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PLGet {
    /**
     * One client serves both methods and every retry, so their calls share its connection pool.
     */
    OkHttpClient okhttp = new OkHttpClient();
    String responsedata;
    CacheData cachedata = new CacheData();

    /**
     * Returns at once; callers learn the result only by reading hotpl.json later. A failed attempt
     * (parse error, network error, missing user object) and an attempt that finds no comments each
     * use up one of the three tries.
     */
    public void wy(Context context) {
        new Thread(() -> {
            int retryCount = 3; // 最大重试次数
            while (retryCount > 0) {
                try {
                    // Cleared on every attempt, not only the first, so a retry starts from the
                    // same empty state; anything reading hotpl.json meanwhile gets an empty string
                    // rather than the previous song's comments.
                    cachedata.save("",context,"hotpl.json"); // 清空旧数据
                    // 1. 获取当前播放的歌曲ID
                    String nowPlayingJson = cachedata.load(context, "nowPlaying.json");
                    // Throws if nowPlaying.json does not hold a JSON object, which lands in the
                    // catch and counts as a failed attempt.
                    JSONObject nowPlaying = new JSONObject(nowPlayingJson);
                    // A missing rid is not rejected here: it becomes the text "null" in the
                    // request URL, and the outcome depends on how the API answers that id.
                    String rid = nowPlaying.optString("rid", "null");

                    // 2. 请求网易云热评API
                    Request request = new Request.Builder()
                            .url("http://music.163.com/api/v1/resource/comments/R_SO_4_" + rid + "?limit=100&offset=0")
                            .build();
                    // execute() blocks until the response arrives, which is why all of this runs
                    // on its own thread rather than the caller's.
                    Response response = okhttp.newCall(request).execute();
                    String responsedata = response.body().string();

                    // 3. 过滤出 nickname、content、user头像
                    JSONObject data = new JSONObject(responsedata);
                    // Despite its name this array collects both lists: hot comments first, then
                    // ordinary comments from the same response, so hot ones lead the saved order.
                    JSONArray hotComments = new JSONArray();
                    boolean hasHotComments = false; // 标记是否有有效热评
                    if (data.has("hotComments")) {
                        JSONArray rawHotComments = data.getJSONArray("hotComments");
                        for (int i = 0; i < rawHotComments.length(); i++) {
                            JSONObject item = rawHotComments.getJSONObject(i);
                            // getJSONObject throws when an entry lacks a user object; the whole
                            // attempt then fails and the next try starts over with a new empty
                            // array.
                            JSONObject user = item.getJSONObject("user");
                            JSONObject filtered = new JSONObject();
                            // optString falls back to "" so a comment missing a field still yields
                            // all three keys.
                            filtered.put("avatarUrl", user.optString("avatarUrl", ""));
                            filtered.put("nickname", user.optString("nickname", ""));
                            filtered.put("content", item.optString("content", ""));
                            hotComments.put(filtered);
                            hasHotComments = true;
                        }
                    }
                    if (data.has("comments")) {
                        JSONArray comments = data.getJSONArray("comments");
                        for (int i = 0; i < comments.length(); i++) {
                            JSONObject item = comments.getJSONObject(i);
                            JSONObject user = item.getJSONObject("user");
                            JSONObject filtered = new JSONObject();
                            filtered.put("avatarUrl", user.optString("avatarUrl", ""));
                            filtered.put("nickname", user.optString("nickname", ""));
                            filtered.put("content", item.optString("content", ""));
                            hotComments.put(filtered);
                            hasHotComments = true;
                        }
                    }
                    // True if either list had at least one entry. Example: a response with 0 hot
                    // and 0 ordinary comments drops retryCount to 2 and requests again; after the
                    // third such response an empty string is saved and the loop ends.
                    if (hasHotComments) {
                        cachedata.save(hotComments.toString(), context, "hotpl.json");
                        break; // 成功获取评论，跳出循环
                    } else {
                        retryCount--;
                        if (retryCount == 0) {
                            cachedata.save("", context, "hotpl.json"); // 达到最大重试次数仍无结果，保存空
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    retryCount--;
                    if (retryCount == 0) {
                        try {
                            // Wrapped in its own try so a failing save on the last try is only
                            // logged instead of escaping the thread.
                            cachedata.save("", context, "hotpl.json");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Same flow as wy but against a paged API: up to three pages of 30 comments each are requested
     * per attempt and merged. Unlike wy, a completed attempt always ends the loop, even with no
     * comments, in which case "[]" is saved rather than an empty string.
     */
    public void kw(Context context) {
        new Thread(() -> {
            int retryCount = 3;
            while (retryCount > 0) {
                try {
                    cachedata.save("", context, "hotpl.json");
                    // 1. 获取当前播放的歌曲rid
                    String nowPlayingJson = cachedata.load(context, "nowPlaying.json");
                    JSONObject nowPlaying = new JSONObject(nowPlayingJson);
                    String rid = nowPlaying.optString("rid", "null");

                    // Rebuilt inside the try, so an exception on page 2 or 3 discards the pages
                    // already read and the next attempt restarts from page 1.
                    JSONArray hotComments = new JSONArray();
                    int maxPage = 3; // 获取前3页评论数据
                    
                    for (int page = 1; page <= maxPage; page++) {
                        // 2. 请求酷我热评API
                        Request request = new Request.Builder()
                                .url("http://kw-api.example/?id=" + rid + "&page=" + page + "&limit=30&type=comments")
                                .build();
                        Response response = okhttp.newCall(request).execute();
                        String responsedata = response.body().string();

                        // 3. 过滤出 name(nickname)、content(评论)、avatar(头像)
                        JSONObject data = new JSONObject(responsedata);
                        boolean hasDataInPage = false;

                        // getJSONObject("data") throws if the response has no data object, which
                        // fails the whole attempt.
                        if (data.getJSONObject("data").has("hot_comment")) {
                            JSONArray rawHotComments = data.getJSONObject("data").getJSONArray("hot_comment");
                            if (rawHotComments.length() > 0) {
                                hasDataInPage = true;
                                for (int i = 0; i < rawHotComments.length(); i++) {
                                    JSONObject item = rawHotComments.getJSONObject(i);
                                    JSONObject user = item.getJSONObject("user");
                                    JSONObject filtered = new JSONObject();
                                    filtered.put("avatarUrl", user.optString("avatar", ""));
                                    filtered.put("nickname", user.optString("name", ""));
                                    filtered.put("content", item.optString("content", ""));
                                    hotComments.put(filtered);
                                }
                            }
                        }
                        // Ordinary comments are used only when the page had no non-empty
                        // hot_comment list, so each page contributes one list, never both.
                        // Example: page 1 with 30 hot comments adds 30 entries and skips
                        // "comment".
                        if (!hasDataInPage && data.getJSONObject("data").has("comment")) {
                            JSONArray rawComments = data.getJSONObject("data").getJSONArray("comment");
                            if (rawComments.length() > 0) {
                                hasDataInPage = true;
                                for (int i = 0; i < rawComments.length(); i++) {
                                    JSONObject item = rawComments.getJSONObject(i);
                                    JSONObject user = item.getJSONObject("user");
                                    JSONObject filtered = new JSONObject();
                                    filtered.put("avatarUrl", user.optString("avatar", ""));
                                    filtered.put("nickname", user.optString("name", ""));
                                    filtered.put("content", item.optString("content", ""));
                                    hotComments.put(filtered);
                                }
                            }
                        }
                        // An empty page ends paging early; pages read before it are still saved.
                        // Example: pages 1 and 2 return 30 entries each and page 3 returns none,
                        // so 60 are saved.
                        if (!hasDataInPage) {
                            break;
                        }
                        // Since page starts at 1, the pause happens only between page 1 and page
                        // 2, not before page 3.
                        if (page < 2) {
                            Thread.sleep(100);
                        }
                    }
                    cachedata.save(hotComments.toString(), context, "hotpl.json");
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    retryCount--;
                    if (retryCount == 0) {
                        cachedata.save("", context, "hotpl.json");
                    }
                }
            }
        }).start();
    }
}
