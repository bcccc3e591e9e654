/*
 * Fetches lyrics for the current song from one of four online lyric APIs and stores them as a JSON
 * array of {lineLyric, time} objects in songLyric.json. Each public entry method starts its own
 * background thread and reads the song id from the "rid" field of the cached nowPlaying.json. It
 * then requests its API and normalises the answer. One method copies ready-made line objects; the
 * other three parse LRC text, and two of those decode it from base64 first. A result is saved
 * through CacheData and announced with a package-local LYRIC_LOAD_COMPLETED broadcast. A failure
 * saves a two-line placeholder and sends the same broadcast.
 */
package com.music.Tool;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LrcGet {

    /**
     * One client is shared by every request thread these methods start.
     */
    OkHttpClient okhttp;
    CacheData cachedata;
    // 限制歌词大小（512KB）和行数
    private static final int MAX_LYRIC_SIZE = 512 * 1024;
    /**
     * The size limit counts characters, not bytes. The line cap applies to raw input lines, blank
     * ones included.
     */
    private static final int MAX_LYRIC_LINES = 500;
    /**
     * Caps how many timestamps one LRC line can produce entries for.
     */
    private static final int MAX_TIMESTAMPS_PER_LINE = 10;
    // 预编译正则表达式
    private static final Pattern LRC_PATTERN = Pattern.compile("\\[(\\d{2}):(\\d{2}\\.\\d{2,3})\\]");

    public LrcGet() {
        this.okhttp = new OkHttpClient();
        this.cachedata = new CacheData();
    }

    public void kuwo(Context context) {
        new Thread(() -> {
            try {
                // A missing "rid" puts the literal text "null" into the request URL.
                String data = this.cachedata.load(context, "nowPlaying.json");
                JSONObject jsondata = new JSONObject(data);
                String lrcid = jsondata.optString("rid", "null");
                String lrcurl = "http://www.kuwo.cn/openapi/v1/www/lyric/getlyric?musicId=" + lrcid;
                Request request = new Request.Builder().url(lrcurl).build();
                Response response = this.okhttp.newCall(request).execute();

                // A non-success HTTP status closes the response and writes the placeholder lyrics
                // instead.
                if (!response.isSuccessful()) {
                    response.close();
                    handleError(context);
                    return;
                }

                String responsedata = response.body().string();

                // 大小限制
                if (responsedata.length() > MAX_LYRIC_SIZE) {
                    handleError(context);
                    return;
                }

                JSONObject jsonResponse = new JSONObject(responsedata);
                JSONObject dataObj = jsonResponse.optJSONObject("data");
                JSONArray lrclist;
                JSONArray resultArray = new JSONArray();

                if (dataObj != null && dataObj.has("lrclist")) {
                    lrclist = dataObj.getJSONArray("lrclist");
                    // 最多取 MAX_LYRIC_LINES 行
                    int length = Math.min(lrclist.length(), MAX_LYRIC_LINES);
                    for (int i = 0; i < length; i++) {
                        JSONObject lyricItem = lrclist.getJSONObject(i);
                        String lineLyric = lyricItem.optString("lineLyric", "");
                        // The time is copied as the API gives it, not reformatted, with "0.0" when
                        // absent.
                        String time = lyricItem.optString("time", "0.0");

                        JSONObject resultItem = new JSONObject();
                        resultItem.put("lineLyric", lineLyric);
                        resultItem.put("time", time);
                        resultArray.put(resultItem);
                    }
                }

                // Without a data object or lrclist, an empty array is saved and the completion
                // broadcast still goes out.
                this.cachedata.save(resultArray.toString(), context, "songLyric.json");
                sendCompleteBroadcast(context);

            } catch (Exception e) {
                handleError(context);
            }
        }).start();
    }

    public void wy(Context context) {
        new Thread(() -> {
            try {
                String data = this.cachedata.load(context, "nowPlaying.json");
                JSONObject jsondata = new JSONObject(data);
                String lrcid = jsondata.optString("rid", "null");
                String lrcurl = "https://music.163.com/api/song/lyric?id=" + lrcid + "&lv=-1&kv=-1&tv=-1";
                Request request = new Request.Builder().url(lrcurl).build();
                Response response = this.okhttp.newCall(request).execute();

                if (!response.isSuccessful()) {
                    response.close();
                    handleError(context);
                    return;
                }
                String responsedata = response.body().string();

                //大小限制
                if (responsedata.length() > MAX_LYRIC_SIZE * 2) {
                    handleError(context);
                    return;
                }

                JSONObject jsonResponse = new JSONObject(responsedata);
                JSONObject lrcData = jsonResponse.optJSONObject("lrc");

                // A response without an "lrc" object gets the placeholder lyrics.
                if (lrcData == null) {
                    handleError(context);
                    return;
                }

                String lyricContent = lrcData.optString("lyric", "");
                JSONArray resultArray = parseLrcLyric(lyricContent);
                this.cachedata.save(resultArray.toString(), context, "songLyric.json");
                sendCompleteBroadcast(context);

            } catch (Exception e) {
                handleError(context);
            }
        }).start();
    }

    // 将LRC文本解析为JSON数组
    private JSONArray parseLrcLyric(String lrcContent) throws JSONException {
        JSONArray resultArray = new JSONArray();
        // Null, empty or oversized text yields an empty array, not the placeholder.
        if (lrcContent == null || lrcContent.isEmpty() || lrcContent.length() > MAX_LYRIC_SIZE) {
            return resultArray;
        }

        // A trailing carriage return from CRLF text is removed by the trim below.
        String[] lines = lrcContent.split("\n");
        int limit = Math.min(lines.length, MAX_LYRIC_LINES);

        for (int i = 0; i < limit; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) {
                continue;
            }

            Matcher m = LRC_PATTERN.matcher(line);
            List<String> timeList = new ArrayList<>();
            int lastEnd = 0;
            boolean found = false;

            // 提取时间戳
            while (m.find()) {
                found = true;
                timeList.add(m.group());
                lastEnd = m.end();

                // 限制单个歌词行的时间戳数量
                if (timeList.size() >= MAX_TIMESTAMPS_PER_LINE) {
                    break;
                }
            }

            String lyricText;
            if (found) {
                // The text is whatever follows the last matched stamp, trimmed.
                lyricText = line.substring(lastEnd).trim();
            } else {
                lyricText = line;
                timeList.add("");
            }

            // Lines that carry only timestamps produce no entries.
            if (lyricText.isEmpty()) {
                continue;
            }

            // 处理每个时间戳
            for (String timeStamp : timeList) {
                // Each stamp becomes its own entry with the same text. A stamp that fails to strip
                // or parse is skipped without an entry.
                try {
                    // 移除方括号并分割
                    String[] timeParts = timeStamp.substring(1, timeStamp.length() - 1).split(":");
                    if (timeParts.length == 2) {
                        int minutes = Integer.parseInt(timeParts[0]);
                        double seconds = Double.parseDouble(timeParts[1]);
                        double totalSeconds = minutes * 60 + seconds;

                        JSONObject resultItem = new JSONObject();
                        resultItem.put("lineLyric", lyricText);
                        // The time is stored as text with two decimals, for example "65.30".
                        resultItem.put("time", String.format("%.2f", totalSeconds));
                        resultArray.put(resultItem);
                    }
                } catch (Exception e) {
                }
            }
        }
        return resultArray;
    }

    public void tx(Context context) {
        new Thread(() -> {
            try {
                String data = this.cachedata.load(context, "nowPlaying.json");
                JSONObject jsondata = new JSONObject(data);
                String lrcid = jsondata.optString("rid", "null");
                String lrcurl = "https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg?format=json&songmid=" + lrcid;

                Request request = new Request.Builder()
                        .url(lrcurl)
                        .addHeader("Referer", "https://y.qq.com/")
                        .build();
                Response response = this.okhttp.newCall(request).execute();
                String responsedata = response.body().string();
                JSONObject jsonResponse = new JSONObject(responsedata);

                // The "lyric" field holds base64 text. If it is missing, the default text goes to
                // base64ToString, which returns it unchanged when it is not valid base64.
                String encode = jsonResponse.optString("lyric", "歌曲暂无歌词，请欣赏音乐吧");
                String lyricContent = base64ToString(encode);
                JSONArray resultArray = parseLrcLyric(lyricContent);
                this.cachedata.save(resultArray.toString(), context, "songLyric.json");
                sendCompleteBroadcast(context);

            } catch (Exception e) {
                handleError(context);
            }
        }).start();
    }

    public void kg(Context context) {
        new Thread(() -> {
            try {

                String data = this.cachedata.load(context, "nowPlaying.json");
                JSONObject jsondata = new JSONObject(data);
                String lrcid = jsondata.optString("rid", "null");
                // The "rid" value goes in as the hash of a search request. Its result supplies the
                // id and access key that the download step needs.
                String lrcurl = "http://krcs.kugou.com/search?ver=1&man=yes&client=mobi&keyword=&duration=&hash=" + lrcid + "&album_audio_id=";

                Request request = new Request.Builder().url(lrcurl).build();
                Response response = this.okhttp.newCall(request).execute();
                String responsedata = response.body().string();

                JSONObject jsonResponse = new JSONObject(responsedata);
                JSONArray candidatesArray = jsonResponse.optJSONArray("candidates");

                String id = "";
                String key = "";

                // Only the first candidate is used, and the others are ignored.
                if (candidatesArray != null && candidatesArray.length() > 0) {
                    JSONObject firstCandidate = candidatesArray.getJSONObject(0);
                    id = firstCandidate.optString("id", "");
                    key = firstCandidate.optString("accesskey", "");
                }

                // Without both an id and an access key, the placeholder is written and no download
                // is attempted.
                if (id.isEmpty() || key.isEmpty()) {
                    handleError(context);
                    return;
                }

                // 下载
                Request downloadRequest = new Request.Builder().url("https://lyrics.kugou.com/download?ver=1&client=pc&id=" + id + "&accesskey=" + key + "&fmt=lrc&charset=utf8").build();

                Response downloadResponse = this.okhttp.newCall(downloadRequest).execute();
                String downloadResponsedata = downloadResponse.body().string();

                JSONObject downloadJsonResponse = new JSONObject(downloadResponsedata);
                // The downloaded "content" field holds base64 LRC text, decoded and parsed the
                // same way as in tx.
                String encode = downloadJsonResponse.optString("content", "歌曲暂无歌词，请欣赏音乐吧");
                String lyricContent = base64ToString(encode);
                JSONArray resultArray = parseLrcLyric(lyricContent);
                this.cachedata.save(resultArray.toString(), context, "songLyric.json");
                sendCompleteBroadcast(context);

            } catch (Exception e) {
                handleError(context);
            }
        }).start();
    }

    // 错误处理方法
    private void handleError(Context context) {
        // Writes two placeholder lines at 1 and 3 seconds and broadcasts, so failures still signal
        // completion. If saving throws, only the stack trace is printed and no broadcast is sent.
        try {
            JSONArray errorArray = new JSONArray();
            JSONObject errorItem1 = new JSONObject();
            errorItem1.put("lineLyric", "歌曲暂无歌词");
            errorItem1.put("time", "1.00");
            errorArray.put(errorItem1);

            JSONObject errorItem2 = new JSONObject();
            errorItem2.put("lineLyric", "请欣赏音乐吧~");
            errorItem2.put("time", "3.00");
            errorArray.put(errorItem2);

            this.cachedata.save(errorArray.toString(), context, "songLyric.json");
            sendCompleteBroadcast(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 发送完成广播的辅助方法
    private void sendCompleteBroadcast(Context context) {
        Intent intent = new Intent("LYRIC_LOAD_COMPLETED");
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static String base64ToString(String base64Str)
    {
        // Null or empty input is returned as it is.
        if(base64Str == null || base64Str.isEmpty())
        {
            return base64Str;
        }

        try
        {
            byte[] decodedBytes = Base64.getDecoder().decode(base64Str);
            return new String(decodedBytes, StandardCharsets.UTF_8);
        }
        catch(IllegalArgumentException e)
        {
            // Input that is not valid base64 comes back unchanged, so text that was never encoded
            // can still be parsed as LRC.
            return base64Str;
        }
    }
}
