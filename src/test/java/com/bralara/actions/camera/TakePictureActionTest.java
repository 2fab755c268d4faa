/*
 * Checks that triggering the picture action with no extras does two things in order. It first
 * inserts a new row into the shared images collection, then starts the platform image-capture
 * activity with that row's address as the output, so the photo lands in the gallery entry it just
 * made.
 */
package com.bralara.actions.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.bralara.actions.RecordingCallbacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TakePictureActionTest {
    @Test
    public void triggerOpensTheCameraOnANewGalleryEntry() {
        Application context = RuntimeEnvironment.getApplication();
        RecordingCallbacks callbacks = new RecordingCallbacks(context, null);

        // Null extras are enough here. The recording callbacks keep every started intent, and the
        // first one is the capture request.
        assertTrue(new TakePictureAction(RecordingCallbacks.platformManager(context)).trigger(callbacks, null).isSuccess());
        Intent intent = callbacks.started.get(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output starts with the collection address plus a slash, so it names one inserted
        // row. The failure message shows the whole value.
        assertTrue(String.valueOf(output), output.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(context.getContentResolver()).getInsertStatements().get(0).getUri());
    }
}
