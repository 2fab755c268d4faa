package com.bralara.common.media;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bralara.common.logging.PbLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ringtone names, and copying bundled sounds to where the system's media lists find them.
 */
public class PbAudioUtils {
    private static final String TAG = PbLog.TAG(PbAudioUtils.class);

    public enum CopyMediaFileToResult {
        Copied,
        /** The file was already there and was left as it is. */
        Exists,
        Failed
    }

    private PbAudioUtils() {
    }

    /**
     * @return the title of the ringtone at uri, or null when it can't be loaded.
     */
    @Nullable
    public static String getRingtoneName(@NonNull Context context, Uri uri) {
        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
        return ringtone != null ? ringtone.getTitle(context) : null;
    }

    /**
     * Copies a raw resource into a public media directory as fileName and has the media scanner
     * add it, so that it is listed (e.g. by RingtoneManager) under the title in its metadata.
     *
     * @param mimeType      the file's MIME type, or null to take it from the file name.
     * @param directoryType e.g. {@link Environment#DIRECTORY_ALARMS}.
     */
    @NonNull
    public static CopyMediaFileToResult copyMediaFileTo(@NonNull Context context, @RawRes int resId,
                                                        @NonNull String fileName, @Nullable String mimeType,
                                                        @NonNull String directoryType) {
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        File file = new File(directory, fileName);
        if (file.exists()) {
            return CopyMediaFileToResult.Exists;
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            PbLog.w(TAG, "copyMediaFileTo: could not make " + directory);
            return CopyMediaFileToResult.Failed;
        }
        try (InputStream in = context.getResources().openRawResource(resId);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException | Resources.NotFoundException e) {
            PbLog.w(TAG, "copyMediaFileTo: EXCEPTION copying to " + file, e);
            // A partial file would count as Exists next time.
            file.delete();
            return CopyMediaFileToResult.Failed;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                mimeType != null ? new String[]{mimeType} : null, null);
        return CopyMediaFileToResult.Copied;
    }
}
