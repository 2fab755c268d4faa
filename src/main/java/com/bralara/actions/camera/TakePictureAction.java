/*
 * Opens the camera app to take one picture when triggered. It first creates an empty JPEG entry in
 * the shared image store, and the camera writes its output into that entry. No trigger permissions
 * are declared, and no configuration is kept beyond the base class's enabled flag.
 */
package com.bralara.actions.camera;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.bralara.actions.Action;
import com.bralara.actions.R;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformManager;

/**
 * Opens the camera to take a picture into a new gallery entry.
 */
public class TakePictureAction extends Action {
    public static final String ID = "TakePictureAction";
    private static final String TAG = PbLog.TAG(ID);

    public TakePictureAction(PbPlatformManager platformManager) {
        super(platformManager, ID, R.string.action_take_picture_title, R.string.action_take_picture_subtitle, R.drawable.button_action_take_picture,
                R.string.action_take_picture_information);
    }

    @NonNull
    @Override
    protected ActionTriggerResult triggerInternal(@NonNull ActionTriggerCallbacks triggerCallbacks, Bundle extras) {
        // The camera app writes the picture into this entry.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The insert returns the content Uri of the new row, and that Uri is passed to the camera
        // as the capture output.
        Uri pictureUri = triggerCallbacks.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        PbLog.i(TAG, "triggerInternal: pictureUri=" + pictureUri);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
        // Lets the started camera app write to that content Uri, since the row belongs to this
        // app.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        triggerCallbacks.startActivity(intent);
        // Success here only means the capture intent was started; the camera app takes the picture
        // afterwards.
        return new ActionTriggerResult(this, extras, null, true, getString(R.string.action_take_picture_toast));
    }
}
