package com.music.Tool;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small text files in the app's private files dir. load gives "" when the file is missing or
 * unreadable (also for a null Context); save overwrites the file and tells whether it worked.
 */
public class CacheData {
    public String load(Context context, String fileName) {
        try (FileInputStream in = new FileInputStream(new File(context.getFilesDir(), fileName))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public boolean save(String data, Context context, String fileName) {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
