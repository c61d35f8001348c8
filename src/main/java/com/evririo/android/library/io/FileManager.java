package com.evririo.android.library.io;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import mobi.valdalia.R;

/** File, directory and zip operations, and the messages shown when storage runs short. */
public class FileManager {

    /**
     * Below this many free bytes in the app's files directory, storage counts as insufficient.
     */
    private static final long MIN_FREE_SPACE = 10 * 1024 * 1024;

    public boolean fileExists(String path) {
        return new File(path).exists();
    }

    public void createDirectory(String path) {
        new File(path).mkdirs();
    }

    /**
     * Returns false, after logging, when the copy fails.
     */
    public static boolean copyFile(String srcPath, String dstPath) {
        try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(dstPath)) {
            ZipFileExtracterTaskAbstract.copy(in, out);
            return true;
        } catch (IOException e) {
            Logger.e("copyFile failed", e);
            return false;
        }
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    public static void deleteDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        directory.delete();
    }

    public static void unzip(File zipFile, File destDirectory) throws IOException {
        try (InputStream in = new FileInputStream(zipFile)) {
            unzipArchive(in, destDirectory.getPath());
        }
    }

    /**
     * Extracts every entry under destDirectory, which is created when missing. An entry whose path
     * leads outside it is refused.
     */
    public static void unzipArchive(InputStream in, String destDirectory) throws IOException {
        File dest = new File(destDirectory);
        String destPath = dest.getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(in);
        for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
            File file = new File(dest, entry.getName());
            if (!file.getCanonicalPath().startsWith(destPath)) {
                throw new IOException("Zip entry outside of " + destDirectory + ": " + entry.getName());
            }
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                file.getParentFile().mkdirs();
                // Written aside, then moved over the file whole: a reader of the same card (each side
                // of it unzips the archive) never sees a half-written file.
                File part = File.createTempFile("unzip", ".part", file.getParentFile());
                try (OutputStream out = new FileOutputStream(part)) {
                    ZipFileExtracterTaskAbstract.copy(zis, out);
                }
                if (!part.renameTo(file)) {
                    part.delete();
                    throw new IOException("Cannot write " + file);
                }
            }
        }
    }

    /**
     * Zips the files of directory, without the zip file itself, under their paths relative to it.
     * Subdirectories are included only when recursive is set.
     */
    public static void zipDirectory(File directory, File zipFile, boolean recursive) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            addToZip(zos, directory, "", zipFile, recursive);
        }
    }

    private static void addToZip(ZipOutputStream zos, File directory, String prefix, File zipFile, boolean recursive) throws IOException {
        File[] files = directory.listFiles();
        if (files == null) {
            throw new IOException("Cannot list " + directory);
        }
        for (File f : files) {
            if (f.isDirectory()) {
                if (recursive) {
                    addToZip(zos, f, prefix + f.getName() + "/", zipFile, true);
                }
            } else if (!f.equals(zipFile)) {
                zos.putNextEntry(new ZipEntry(prefix + f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    ZipFileExtracterTaskAbstract.copy(in, zos);
                }
                zos.closeEntry();
            }
        }
    }

    /**
     * Shows a toast only while free space is below MIN_FREE_SPACE.
     */
    public static void showInsufficientStorageToast(Context context) {
        if (context.getFilesDir().getUsableSpace() < MIN_FREE_SPACE) {
            Toast.makeText(context, R.string.insufficient_storage_message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showInsufficientStorageDialog(final Activity activity, final boolean finishActivity) {
        ActivityHelper.showSimpleDialog(activity, R.string.alert_title_error, R.string.insufficient_storage_message,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (finishActivity) {
                            activity.finish();
                        }
                    }
                });
    }
}
