/*
 * Runs song downloads one at a time as a foreground service, fed by start intents or by bound
 * clients through the binder. Requests arrive as song JSON and become tasks in a queue whose head
 * is the song being downloaded; it stays there until completion, failure or a cancel removes it. A
 * single worker thread streams each file over HTTP into the download folder and posts progress and
 * the final outcome to the main thread. The main thread updates the shared queue and history,
 * saves them through CacheData and starts the next task. Finished songs are also written to a JSON
 * song list file and announced by a broadcast limited to this package.
 */
package com.music.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.music.R;
import com.music.Tool.CacheData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadManager extends Service {
    /**
     * The foreground placeholder, the progress notification and the queue notification all use
     * NOTIFICATION_ID, so each replaces the one before; short messages use ids 10000 to 19999 and
     * never replace it.
     */
    private static final String CHANNEL_ID = "download_channel";
    private static final int NOTIFICATION_ID = 1001;
    
    /**
     * A fixed pool of one thread runs a single download at a time; a task submitted while another
     * runs waits until that one returns.
     */
    private ExecutorService executorService;
    /**
     * Index 0 is the running song; the rest wait in the order they were added.
     */
    private List<DownloadTask> downloadQueue;
    /**
     * Holds every finished task, including those loaded from the saved history; the whole list is
     * rewritten on each completion.
     */
    private List<DownloadTask> completedDownloads;
    private NotificationManager notificationManager;
    private CacheData cacheData;
    private Handler mainHandler;
    /**
     * Cancelling this future with interruption sets the worker's interrupt flag, which the read
     * loop in downloadFile checks.
     */
    private Future<?> currentDownloadFuture;
    /**
     * Percentage from 0 to 100, written only inside runnables posted to the main thread.
     */
    private int currentProgress = 0;

    private String currentDownloadSong = "";
    private Random random;
    
    // 状态管理
    private boolean isDownloading = false;
    /**
     * Set once the placeholder foreground notification is up, and cleared wherever the foreground
     * is stopped, so the next start command raises it again.
     */
    private boolean notificationShown = false;

    @Override
    public void onCreate() {
        super.onCreate();
        executorService = Executors.newFixedThreadPool(1);
        downloadQueue = new ArrayList<>();
        completedDownloads = new ArrayList<>();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        cacheData = new CacheData();
        mainHandler = new Handler(Looper.getMainLooper());
        random = new Random();
        // The channel must exist before any notification is posted on Android 8 and later, and
        // restoreDownloadQueue below may post one at once.
        createDownloadChannel();
        loadDownloadHistory();
        restoreDownloadQueue();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the service instance through DownloadBinder.getService and can call
        // addDownloadTask and the getters directly.
        return new DownloadBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       // 立即启动前台服务
   if (!notificationShown) {
    // Only the first start command after the service leaves the foreground raises this
    // placeholder; later progress notifications replace it under the same id.
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle("下载服务")
        .setContentText("下载服务准备中")
        .setSmallIcon(R.drawable.download_icon)
        .setOngoing(true)
        .build();
    
    // From Android 14 a foreground service type must be given, here data sync.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(NOTIFICATION_ID, notification, 
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
        startForeground(NOTIFICATION_ID, notification);
    }
    notificationShown = true;
}

        
        // A sticky service restarted by the system gets a null intent, which skips the switch; the
        // saved queue was already restored in onCreate.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "START_DOWNLOAD":
                    String songJson = intent.getStringExtra("song_data");
                    if (songJson != null) {
                        addDownloadTask(songJson);
                    }
                    break;
                case "CANCEL_DOWNLOAD":
                    cancelAllDownloads();
                    break;
                case "CANCEL_CURRENT_DOWNLOAD":
                    cancelCurrentDownload();
                    break;
            }
        }
        return START_STICKY;
    }

    /**
     * Low importance keeps progress updates silent; channels exist only from Android 8, so older
     * versions skip this.
     */
    private void createDownloadChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "歌曲下载",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("歌曲下载进度通知");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
    }

   /**
    * JSON without "name" or "rid" makes the DownloadTask constructor throw, which is caught below,
    * so nothing is queued or shown.
    */
   public void addDownloadTask(String songJson) {
    try {
        JSONObject songObj = new JSONObject(songJson);
        DownloadTask task = new DownloadTask(songObj);
        
        // If idle, startNextDownload runs with the queue as it is; with an empty queue that takes
        // the service out of the foreground that onStartCommand just entered.
        if (isSongDownloaded(task.songId, task.from)) {
            showTempNotification(task.songName + " 已下载", false);
            if (!isDownloading) startNextDownload();
            return;
        }
        
        // Duplicates are matched on id and source; the running song is still at the head, so
        // asking for it again is also refused.
        if (downloadQueue.stream().anyMatch(t -> t.songId.equals(task.songId) && t.from.equals(task.from))) {
            showTempNotification(task.songName + " 已在下载队列", false);
            return;
        }
        
        // 添加到队列
        downloadQueue.add(task);
        // Saved before the download starts so a restarted service finds the task in
        // restoreDownloadQueue.
        saveDownloadQueue();
        
        // 如果当前没有下载任务在进行，立即开始
        if (!isDownloading) {
            startNextDownload();
        } else {
            // 更新通知显示队列状态
            updateQueueNotification();
        }
        
    } catch (Exception e) {
        e.printStackTrace();
    }
}

    /**
     * With an empty queue it ends the download state, the foreground and the ongoing notification;
     * otherwise it shows the head task and submits it to the single worker.
     */
    private void startNextDownload() {
    if (downloadQueue.isEmpty()) {
        isDownloading = false;
        // 完成所有下载后才停止前台服务
        notificationShown = false;
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
        return;
    }
    
    isDownloading = true;
    DownloadTask task = downloadQueue.get(0); // 获取第一个但不移除
    currentDownloadSong = task.songName;
    
    // 立即显示通知
    showNotificationImmediately(task);
    
    // 开始下载
    currentDownloadFuture = executorService.submit(() -> {
        // Reached only if downloadFile throws past its own handlers; this catch then runs on the
        // worker thread, not the main thread.
        try {
            downloadFile(task); // 不在任务开始时移除
        } catch (Exception e) {
            e.printStackTrace();
            // 只有在失败时才移除
            downloadQueue.remove(task);
            startNextDownload();
        }
    });
}

    /**
     * Posted to the main thread; the same id replaces the placeholder or the previous song's
     * progress notification.
     */
    private void showNotificationImmediately(DownloadTask task) {
    mainHandler.post(() -> {
        // Android 12 and later require a PendingIntent to state mutability; UPDATE_CURRENT lets
        // updateNotification reuse request code 0 for the same cancel intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        flags |= PendingIntent.FLAG_IMMUTABLE;
        
        Intent cancelIntent = new Intent(this, DownloadManager.class);
        cancelIntent.setAction("CANCEL_CURRENT_DOWNLOAD");
        PendingIntent cancelPendingIntent = PendingIntent.getService(this, 0, cancelIntent, flags);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("准备下载")
                .setContentText(task.songName)
                .setSmallIcon(R.drawable.download_icon)
                .addAction(R.drawable.ic_cancel, "取消下载", cancelPendingIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setProgress(100, 0, false);
        
        // 显示队列信息
        if (downloadQueue.size() > 1) {
            // A queue of three, the running song and two waiting, shows "剩余 2 首".
            builder.setSubText("剩余 " + (downloadQueue.size() - 1) + " 首");
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Asks the system to show the foreground notification at once rather than after its
            // usual short delay.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    });
}

    /**
     * Runs on the worker thread; each of the three outcomes (done, cancelled, failed) posts its
     * queue changes to the main thread.
     */
    private void downloadFile(DownloadTask task) {
        Response response = null;
        File outputFile = null;
        FileOutputStream outputStream = null;
        boolean written = false;
        try {
            // A new client per download; a connect or read that stalls past 30 seconds throws and
            // takes the failure path.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(task.downloadUrl)
                    .build();

            response = client.newCall(request).execute();
            // Any status outside 200 to 299 becomes an exception handled by the general catch
            // below.
            if (!response.isSuccessful()) {
                throw new Exception("下载失败: " + response.code());
            }

            // An unknown length comes back as -1, so progress stays at 0 and formatFileSize shows
            // the total as "0 B".
            long totalLength = response.body().contentLength();
            InputStream inputStream = response.body().byteStream();

            // If the folder cannot be made, the FileOutputStream below throws and the task fails.
            File downloadDir = new File(Environment.getExternalStorageDirectory(), "MeloYou/Download");
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }

            String fileExtension = getFileExtension(task.downloadUrl);
            // The name written here is the pattern isSongDownloaded looks for later.
            String fileName = generateFileName(task, fileExtension);
            outputFile = new File(downloadDir, fileName);

            if (outputFile.exists()) {
                outputFile.delete();
            }

            outputStream = new FileOutputStream(outputFile);

            byte[] buffer = new byte[8192];
            int bytesRead;
            long downloadedBytes = 0;
            long lastUpdateTime = 0;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // Checked once per chunk, so a cancel takes effect only after the current read
                // returns.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("下载被取消");
                }

                outputStream.write(buffer, 0, bytesRead);
                downloadedBytes += bytesRead;
                long currentTime = System.currentTimeMillis();
                // lastUpdateTime starts at 0, so the first chunk always posts; after that a post
                // comes at most every 500 ms, plus the last chunk when the length is known.
                if (currentTime - lastUpdateTime > 500 || downloadedBytes == totalLength) {
                    // Computed in long arithmetic: 5,242,880 of 10,485,760 bytes gives 524,288,000
                    // / 10,485,760 = 50.
                    int progress = totalLength > 0 ? (int) (downloadedBytes * 100 / totalLength) : 0;
                    // Lambdas need effectively final values, so the running total is copied for
                    // the posted runnable.
                    final long finalDownloadedBytes = downloadedBytes;

                    mainHandler.post(() -> {
                        currentProgress = progress;
                        updateNotification("下载中: " + task.songName,
                                formatFileSize(finalDownloadedBytes) + "/" +
                                        formatFileSize(totalLength),
                                progress, 100);
                    });
                    
                    lastUpdateTime = currentTime;
                }
            }

            outputStream.close();
            inputStream.close();
            // Set only after both streams close, so the finally block never deletes a complete
            // file.
            written = true;

            String localPath = outputFile.getAbsolutePath();
            // The list file is written here; the history and the queue are changed and saved on
            // the main thread, which also adds to the queue.
            saveDownloadedSongInfo(task, localPath);

            // Completion work is posted to the main thread, so the queue changes and
            // startNextDownload run there rather than on the worker.
            mainHandler.post(() -> {
                completedDownloads.add(task);
                boolean queued = downloadQueue.remove(task);
                saveDownloadHistory();
                saveDownloadQueue();
                showTempNotification(task.songName + " 下载完成", true);
                
                // 发送下载完成广播
                sendDownloadCompleteBroadcast(task);
                
                // A task cancelled meanwhile was already followed by the next one; an empty queue
                // still ends the download state and its notification.
                if (queued || downloadQueue.isEmpty()) startNextDownload(); // 移除任务后继续下一个
            });
            
        } catch (InterruptedException e) {
            mainHandler.post(() -> {
                showTempNotification(task.songName + " 下载已取消", false);
                // The cancel already removed the task and started the next one (or cleared the
                // queue), so the next one is started here only if the task was still queued; an
                // empty queue still ends the download state and its notification.
                if (downloadQueue.remove(task) || downloadQueue.isEmpty()) startNextDownload(); // 移除取消的任务后继续下一个
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Other failures, such as a bad status, a timeout or an I/O error, follow the same
            // queue rule as a cancel, with a failed message.
            mainHandler.post(() -> {
                showTempNotification(task.songName + " 下载失败", false);
                if (downloadQueue.remove(task) || downloadQueue.isEmpty()) startNextDownload(); // 移除失败的任务后继续下一个
            });
        } finally {
            // A cancelled or failed download closes its response and file and deletes the partial
            // file, so the song is not taken as downloaded and can be requested again.
            if (response != null) response.close();
            if (!written && outputStream != null) {
                try { outputStream.close(); } catch (Exception ignored) { }
                outputFile.delete();
            }
        }
    }

    /**
     * A song "A/B" with id "12" and extension ".mp3" gives "A_B_12.mp3".
     */
    private String generateFileName(DownloadTask task, String extension) {
        String safeName = toFileNamePart(task.songName);
        return safeName + "_" + toFileNamePart(task.songId) + toFileNamePart(extension);
    }

    /**
     * Each of \ / : * ? " < > | becomes "_", e.g. "a:b" gives "a_b"; isSongDownloaded uses the
     * same mapping, so its pattern matches these names.
     */
    private static String toFileNamePart(String value) {
        return value.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Runs on the worker after the file is written; the list is read, changed and written back
     * whole, and any error leaves it as it was.
     */
    private void saveDownloadedSongInfo(DownloadTask task, String localPath) {
        try {
            File downloadInfoFile = new File("/storage/emulated/0/MeloYou/SongList/下载管理.json");
            JSONArray downloadArray;

            if (downloadInfoFile.exists()) {
                String existingContent = readFileContent(downloadInfoFile);
                // An empty or unreadable file starts a new list; text that is not a JSON array
                // throws and the save is skipped.
                if (existingContent.isEmpty()) {
                    downloadArray = new JSONArray();
                } else {
                    downloadArray = new JSONArray(existingContent);
                }
            } else {
                downloadInfoFile.getParentFile().mkdirs();
                downloadArray = new JSONArray();
            }

            boolean songExists = false;
            // An entry with the same rid and source only gets the new local path; an entry without
            // "rid" or "from" throws and skips the whole save.
            for (int i = 0; i < downloadArray.length(); i++) {
                JSONObject existingSong = downloadArray.getJSONObject(i);
                if (existingSong.getString("rid").equals(task.songId) &&
                    existingSong.getString("from").equals(task.from)) {
                    existingSong.put("url", localPath);
                    songExists = true;
                    break;
                }
            }

            if (!songExists) {
                JSONObject songInfo = new JSONObject();
                songInfo.put("rid", task.songId);
                songInfo.put("name", task.songName);
                songInfo.put("artist", task.artist);
                songInfo.put("pic", task.coverUrl);
                songInfo.put("lrc", task.lrcUrl);
                songInfo.put("url", localPath);
                songInfo.put("from", task.from);
                downloadArray.put(songInfo);
            }

            writeFileContent(downloadInfoFile, downloadArray.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file into a buffer sized from its length and decodes it as UTF-8; any
     * exception returns "", which the caller treats as an empty list.
     */
    private String readFileContent(File file) {
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            fis.close();
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Overwrites rather than appends; errors are printed and not passed to the caller.
     */
    private void writeFileContent(File file, String content) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(content.getBytes("UTF-8"));
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A path ending "/song.flac" followed by "?k=v" gives ".flac"; a path ending "/stream" gives
     * ".mp3"; a null URL throws inside the try and also gives ".mp3".
     */
    private String getFileExtension(String url) {
        try {
            if (url.contains(".")) {
                // The extension is taken from the last path segment, with or without a query
                // string; a dot only in the host name yields none, and ".mp3" is used.
                String path = url.indexOf('?') < 0 ? url : url.substring(0, url.indexOf('?'));
                int lastDot = path.lastIndexOf('.');
                if (lastDot > path.lastIndexOf('/')) {
                    return path.substring(lastDot);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ".mp3";
    }

    /**
     * 1,572,864 bytes: log base 1024 is about 2.06, so 2 groups and "1.5 MB"; 1023 bytes gives
     * "1023.0 B".
     */
    private String formatFileSize(long size) {
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return String.format("%.1f %s", size / Math.pow(1024, digitGroups), units[digitGroups]);
    }

    /**
     * Request codes 0 and 1 keep the cancel-current and cancel-all PendingIntents apart; posting
     * under NOTIFICATION_ID replaces the current ongoing notification.
     */
    private void updateNotification(String title, String content, int progress, int max) {
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    flags |= PendingIntent.FLAG_IMMUTABLE;
    
    Intent cancelIntent = new Intent(this, DownloadManager.class);
    cancelIntent.setAction("CANCEL_CURRENT_DOWNLOAD");
    PendingIntent cancelPendingIntent = PendingIntent.getService(this, 0, cancelIntent, flags);
    
    Intent cancelAllIntent = new Intent(this, DownloadManager.class);
    cancelAllIntent.setAction("CANCEL_DOWNLOAD");
    PendingIntent cancelAllPendingIntent = PendingIntent.getService(this, 1, cancelAllIntent, flags);
    
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.drawable.download_icon)
            .addAction(R.drawable.ic_cancel, "取消当前", cancelPendingIntent)
            .addAction(R.drawable.ic_cancel_all, "取消全部", cancelAllPendingIntent)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(max, progress, false);
    
    // 显示队列信息
    if (downloadQueue.size() > 1) {
        builder.setSubText("剩余 " + (downloadQueue.size() - 1) + " 首");
    }
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
    
    notificationManager.notify(NOTIFICATION_ID, builder.build());
}
/**
 * Called when a song joins while another is running; the next progress post from the worker
 * replaces this text.
 */
private void updateQueueNotification() {
    if (!downloadQueue.isEmpty()) {
        DownloadTask nextTask = downloadQueue.get(0);
        updateNotification("下载队列中", 
            nextTask.songName + " 等 " + downloadQueue.size() + " 首", 
            0, 100);
    }
}

    private void showTempNotification(String message, boolean success) {
        // Each message gets its own id so several can show at once; two messages that draw the
        // same id replace each other.
        int tempNotificationId = random.nextInt(10000) + 10000;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(success ? "下载完成" : "下载提示")
                .setContentText(message)
                .setSmallIcon(R.drawable.download_icon)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationManagerCompat.from(this).notify(tempNotificationId, builder.build());
        } else {
            notificationManager.notify(tempNotificationId, builder.build());
        }
    }

    /**
     * Interrupts the worker, then drops the head task, saves the queue and starts the next one.
     */
    private void cancelCurrentDownload() {
    if (currentDownloadFuture != null && !currentDownloadFuture.isCancelled()) {
        currentDownloadFuture.cancel(true);
    }
    
    // The worker's cancel handler then finds the task gone and starts nothing more; the next task
    // waits on the single thread until the cancelled one exits.
    if (!downloadQueue.isEmpty()) {
        DownloadTask currentTask = downloadQueue.remove(0);
        showTempNotification(currentTask.songName + " 下载已取消", false);
        saveDownloadQueue(); // 保存移除后的队列
        startNextDownload();
    }
}

    /**
     * The interrupted worker later posts its cancel handler, which finds an empty queue and runs
     * startNextDownload, stopping the foreground again.
     */
    private void cancelAllDownloads() {
        if (currentDownloadFuture != null && !currentDownloadFuture.isCancelled()) {
            currentDownloadFuture.cancel(true);
        }
        
        downloadQueue.clear();
        isDownloading = false;
        notificationShown = false;
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
        saveDownloadQueue();
        showTempNotification("所有下载已取消", false);
    }

    /**
     * Any file containing "_" + sanitized id + "." counts, e.g. id 12 matches "Song_12.mp3"; a
     * missing folder means nothing is downloaded.
     */
    private boolean isSongDownloaded(String songId, String from) {
        File downloadDir = new File(Environment.getExternalStorageDirectory(), "MeloYou/Download");
        if (!downloadDir.exists()) return false;

        String idPart = toFileNamePart(songId);
        File[] files = downloadDir.listFiles((dir, name) -> name.contains("_" + idPart + "."));
        return files != null && files.length > 0;
    }

    /**
     * Each task is written with toJSON under "download_queue.json"; called after every queue
     * change so a restart sees the latest order.
     */
    private void saveDownloadQueue() {
        try {
            JSONArray queueArray = new JSONArray();
            for (DownloadTask task : downloadQueue) {
                queueArray.put(task.toJSON());
            }
            cacheData.save(queueArray.toString(), this, "download_queue.json");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs in onCreate; an entry missing "name" or "rid" throws, keeping the entries before it and
     * skipping the start of a download.
     */
    private void restoreDownloadQueue() {
        try {
            String queueJson = cacheData.load(this, "download_queue.json");
            if (queueJson != null && !queueJson.isEmpty()) {
                JSONArray queueArray = new JSONArray(queueJson);
                for (int i = 0; i < queueArray.length(); i++) {
                    JSONObject taskObj = queueArray.getJSONObject(i);
                    downloadQueue.add(new DownloadTask(taskObj));
                }
                if (!downloadQueue.isEmpty()) {
                    startNextDownload();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites "download_history.json" from the whole completed list.
     */
    private void saveDownloadHistory() {
        try {
            JSONArray historyArray = new JSONArray();
            for (DownloadTask task : completedDownloads) {
                historyArray.put(task.toJSON());
            }
            cacheData.save(historyArray.toString(), this, "download_history.json");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A bad entry stops loading at that point, keeping the entries read before it.
     */
    private void loadDownloadHistory() {
        try {
            String historyJson = cacheData.load(this, "download_history.json");
            if (historyJson != null && !historyJson.isEmpty()) {
                JSONArray historyArray = new JSONArray(historyJson);
                for (int i = 0; i < historyArray.length(); i++) {
                    JSONObject taskObj = historyArray.getJSONObject(i);
                    completedDownloads.add(new DownloadTask(taskObj));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setPackage limits delivery to receivers in this app.
     */
    private void sendDownloadCompleteBroadcast(DownloadTask task) {
        Intent intent = new Intent("DOWNLOAD_COMPLETED");
        intent.putExtra("song_name", task.songName);
        intent.putExtra("song_id", task.songId);
        intent.putExtra("from", task.from);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * shutdown lets a running task finish and starts no queued one; it does not interrupt the
     * worker.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executorService != null) {
            executorService.shutdown();
        }
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public class DownloadBinder extends Binder {
        public DownloadManager getService() {
            return DownloadManager.this;
        }
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public int getQueueSize() {
        return downloadQueue.size();
    }

    /**
     * Lags by up to 500 ms and keeps the last value after a download ends, as does
     * getCurrentDownloadSong.
     */
    public int getCurrentProgress() {
        return currentProgress;
    }

    public String getCurrentDownloadSong() {
        return currentDownloadSong;
    }

    /**
     * Holds one song's details as read from request JSON or the saved queue and history.
     */
    private static class DownloadTask {
        String songName;
        String songId;
        String artist;
        String downloadUrl;
        String from;
        String coverUrl;
        String lrcUrl;

        /**
         * "name" and "rid" are required and throw if missing; the other fields fall back to
         * defaults.
         */
        DownloadTask(JSONObject songObj) throws Exception {
            this.songName = songObj.getString("name");
            this.songId = songObj.getString("rid");
            this.artist = songObj.optString("artist", "未知歌手");
            this.downloadUrl = songObj.optString("url", "");
            this.from = songObj.optString("from", "");
            this.coverUrl = songObj.optString("pic", "");
            this.lrcUrl = songObj.optString("lrc", "");
        }

        /**
         * Writes the same keys the constructor reads, so saved tasks rebuild unchanged.
         */
        JSONObject toJSON() throws Exception {
            JSONObject obj = new JSONObject();
            obj.put("name", songName);
            obj.put("rid", songId);
            obj.put("artist", artist);
            obj.put("url", downloadUrl);
            obj.put("from", from);
            obj.put("pic", coverUrl);
            obj.put("lrc", lrcUrl);
            return obj;
        }
    }
}
