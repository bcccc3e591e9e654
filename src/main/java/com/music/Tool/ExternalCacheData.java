package com.music.Tool;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Text files under the app's folder on external storage (the folder Home creates):
 * &lt;external storage&gt;/MeloYou/&lt;folder&gt;/&lt;fileName&gt;. load gives "" when the file is missing;
 * save creates missing folders, overwrites the file and tells whether it worked.
 */
public class ExternalCacheData {
    private File file(String folder, String fileName) {
        return new File(new File(new File(Environment.getExternalStorageDirectory(), "MeloYou"), folder), fileName);
    }

    public String load(String folder, String fileName) {
        try (FileInputStream in = new FileInputStream(file(folder, fileName))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public boolean save(String data, String folder, String fileName) {
        File f = file(folder, fileName);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
