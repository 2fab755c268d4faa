/*
 * Sends an IFTTT webhooks event when triggered, using an event name and key that the user enters
 * and the configuration stores under "Event" and "Key". buildUri turns the two strings into the
 * request Uri and adds the device, trigger type and location from the trigger extras as query
 * values. triggerInternal hands that Uri to UrlAction.urlRequest. The view holder edits both
 * strings, trims them on save, and rejects saving or enabling while either is blank.
 */
package com.bralara.actions.ifttt;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bralara.actions.Action;
import com.bralara.actions.ActionsAdapter;
import com.bralara.actions.R;
import com.bralara.actions.TriggerTypes;
import com.bralara.actions.url.UrlAction;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.os.PbPlatformManager;
import com.bralara.common.os.PbPlatformUtils;

/**
 * Fires an event on the user's IFTTT webhooks key, with the device as value1, the trigger as
 * value2 and the location as value3.
 */
public class IftttAction extends Action {
    public static final String ID = "IftttAction";

    private static final String KEY_EVENT = "Event";
    private static final String KEY_KEY = "Key";

    private String mEvent;
    private String mKey;

    public IftttAction(PbPlatformManager platformManager) {
        super(platformManager, ID, R.string.action_ifttt_title, R.string.action_ifttt_subtitle, R.drawable.button_action_ifttt,
                R.string.action_ifttt_information);
    }

    @NonNull
    @Override
    protected Bundle loadConfiguration(@NonNull Bundle configuration) {
        super.loadConfiguration(configuration);
        mEvent = configuration.getString(KEY_EVENT, "");
        mKey = configuration.getString(KEY_KEY, "");
        return configuration;
    }

    @NonNull
    @Override
    protected Bundle saveConfiguration(@NonNull Bundle configuration) {
        super.saveConfiguration(configuration);
        configuration.putString(KEY_EVENT, mEvent);
        configuration.putString(KEY_KEY, mKey);
        return configuration;
    }

    /**
     * https://maker.ifttt.com/trigger/EVENT/with/key/KEY, with the values the extras carry.
     */
    public Uri buildUri(Bundle extras) {
        // appendPath encodes each segment. An event named "door open" therefore becomes the single
        // segment "door%20open" instead of breaking the path.
        Uri.Builder b = Uri.parse("https://maker.ifttt.com/trigger").buildUpon()
                .appendPath(mEvent).appendPath("with").appendPath("key").appendPath(mKey);
        if (extras != null) {
            // Each extra is read with a default of -1, or null for the location, and only the
            // values present are appended. For example, extras holding only a trigger type give a
            // Uri with just value2; null extras give no query at all.
            long deviceId = extras.getLong("Action.EXTRA_DEVICE_ID", -1);
            int triggerType = extras.getInt("Action.EXTRA_TRIGGER_TYPE", -1);
            String latitudeLongitude = extras.getString("Action.EXTRA_LATITUDE_LONGITUDE", null);
            if (deviceId != -1)
                b.appendQueryParameter("value1", PbBluetoothUtils.macAddressLongToPrettyString(deviceId));
            if (triggerType != -1)
                b.appendQueryParameter("value2", TriggerTypes.toString(mApplicationContext, triggerType));
            if (latitudeLongitude != null)
                b.appendQueryParameter("value3", latitudeLongitude);
        }
        return b.build();
    }

    @NonNull
    @Override
    protected ActionTriggerResult triggerInternal(@NonNull ActionTriggerCallbacks triggerCallbacks, Bundle extras) {
        // The result below is marked successful without looking at anything urlRequest returns.
        UrlAction.urlRequest(triggerCallbacks.getContext(), buildUri(extras), null);
        // The toast names the event that was sent.
        return new ActionTriggerResult(this, extras, null, true, getString(R.string.action_ifttt_toast, mEvent));
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent) {
        return new IftttActionViewHolder(parent);
    }

    /**
     * Edits the event name and the webhooks key.
     */
    public static class IftttActionViewHolder extends ActionViewHolder {
        private EditText mEditTextEvent;
        private EditText mEditTextKey;

        public IftttActionViewHolder(ViewGroup parent) {
            super(parent);
        }

        @NonNull
        @Override
        protected IftttAction getAction() {
            return (IftttAction) super.getAction();
        }

        @Override
        public void onBind(@NonNull ActionsAdapter adapter, @NonNull LayoutInflater inflater, @NonNull Action action, @NonNull ActionUiCallbacks actionUiCallbacks) {
            super.onBind(adapter, inflater, action, actionUiCallbacks);
            // inflateContent replaces whatever a recycled holder showed before. Both fields are
            // then filled from the action's stored strings.
            View content = inflateContent(inflater, R.layout.action_config_ifttt);
            mEditTextEvent = content.findViewById(R.id.editTextEvent);
            mEditTextKey = content.findViewById(R.id.editTextKey);
            mEditTextEvent.setText(getAction().mEvent);
            mEditTextKey.setText(getAction().mKey);
        }

        @Override
        protected boolean actionSave() {
            // Trimming on save keeps surrounding spaces out of the stored event and key, which
            // would otherwise end up in the request path.
            getAction().mEvent = mEditTextEvent.getText().toString().trim();
            getAction().mKey = mEditTextKey.getText().toString().trim();
            return super.actionSave();
        }

        @Override
        protected boolean actionValidate() {
            // Both fields must hold non-blank text, since the Uri needs both path segments; one
            // toast covers either case.
            if (mEditTextEvent.getText().toString().trim().length() == 0 || mEditTextKey.getText().toString().trim().length() == 0) {
                PbPlatformUtils.toastLong(getContext(), R.string.please_enter_an_event_name_and_key);
                return false;
            }
            return super.actionValidate();
        }
    }
}
