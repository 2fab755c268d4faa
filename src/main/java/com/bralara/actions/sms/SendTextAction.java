package com.bralara.actions.sms;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.telephony.SmsManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.bralara.actions.Action;
import com.bralara.actions.ActionsAdapter;
import com.bralara.actions.R;
import com.bralara.common.location.PbLocationUtils;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformManager;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.common.util.PbDateUtils;
import com.bralara.common.util.PbMetricUtils;
import com.bralara.common.util.PbStringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Texts the configured numbers a body made of an optional maps link to the current location, an
 * optional ETA sentence, and the user's message. It either sends through SmsManager or opens the
 * messaging app prefilled.
 */
public class SendTextAction extends Action {
    public static final String ID = "SendTextAction";
    private static final String TAG = PbLog.TAG(SendTextAction.class);

    private static final String KEY_TEXT_MOBILE_PHONE_NUMBERS = "TextMobilePhoneNumbers";
    private static final String KEY_TEXT_MESSAGE = "TextMessage";
    private static final String KEY_TEXT_LOCATION = "TextLocation";
    private static final String KEY_TEXT_ETA_LOCATION = "TextETALocation";
    private static final String KEY_TEXT_DIRECT = "TextDirect";

    /**
     * SEND_SMS is the only permission requested before triggering.
     */
    private static final String[] PERMISSIONS_TRIGGER = new String[] { Manifest.permission.SEND_SMS };

    public static final String EXTRA_ETA_REQUEST_TIME_MILLIS =
            "SendTextAction.EXTRA_ETA_REQUEST_TIME_MILLIS";
    public static final String EXTRA_ETA_ADDRESS_ORIGIN =
            "SendTextAction.EXTRA_ETA_ADDRESS_ORIGIN";
    public static final String EXTRA_ETA_ADDRESS_DESTINATION =
            "SendTextAction.EXTRA_ETA_ADDRESS_DESTINATION";
    public static final String EXTRA_ETA_DISTANCE_TEXT =
            "SendTextAction.EXTRA_ETA_DISTANCE_TEXT";
    public static final String EXTRA_ETA_DISTANCE_METERS =
            "SendTextAction.EXTRA_ETA_DISTANCE_METERS";
    public static final String EXTRA_ETA_DURATION_TEXT =
            "SendTextAction.EXTRA_ETA_DURATION_TEXT";
    public static final String EXTRA_ETA_DURATION_SECONDS =
            "SendTextAction.EXTRA_ETA_DURATION_SECONDS";
    public static final String EXTRA_ETA_METRIC =
            "SendTextAction.EXTRA_ETA_METRIC";

    private String mTextMobilePhoneNumbers;
    private String mTextMessage;
    private boolean mTextLocation;
    private String mTextETALocation;
    private boolean mTextDirect;

    public SendTextAction(PbPlatformManager platformManager) {
        super(platformManager, ID, R.string.action_send_text_title, R.string.action_send_text_subtitle, R.drawable.button_action_send_text,
                R.string.action_send_text_information);
    }

    public String getTextETALocation() {
        return mTextETALocation;
    }

    @Override
    public String[] getTriggerPermissions() {
        return PERMISSIONS_TRIGGER;
    }

    @Override
    public String getTriggerPermissionRequiredToText(String permission) {
        // Only SEND_SMS has a rationale; any other permission yields null.
        switch (permission) {
            case Manifest.permission.SEND_SMS:
                return getString(R.string.action_send_text_trigger_permission_rationale);
            default: {
                return null;
            }
        }
    }

    @NonNull
    @Override
    protected Bundle loadConfiguration(@NonNull Bundle configuration) {
        super.loadConfiguration(configuration);

        mTextMobilePhoneNumbers = configuration.getString(KEY_TEXT_MOBILE_PHONE_NUMBERS, "");
        mTextMessage = configuration.getString(KEY_TEXT_MESSAGE, "");
        // Location link and direct sending both default to on for a new configuration.
        mTextLocation = configuration.getBoolean(KEY_TEXT_LOCATION, true);
        // A null ETA location means no ETA sentence and leaves the ETA switch unchecked.
        mTextETALocation = configuration.getString(KEY_TEXT_ETA_LOCATION, null);
        mTextDirect = configuration.getBoolean(KEY_TEXT_DIRECT, true);

        return configuration;
    }

    @NonNull
    @Override
    protected Bundle saveConfiguration(@NonNull Bundle configuration) {
        super.saveConfiguration(configuration);

        configuration.putString(KEY_TEXT_MOBILE_PHONE_NUMBERS, mTextMobilePhoneNumbers);
        configuration.putString(KEY_TEXT_MESSAGE, mTextMessage);
        configuration.putBoolean(KEY_TEXT_LOCATION, mTextLocation);
        configuration.putString(KEY_TEXT_ETA_LOCATION, mTextETALocation);
        configuration.putBoolean(KEY_TEXT_DIRECT, mTextDirect);

        return configuration;
    }

    @NonNull
    @Override
    protected ActionTriggerResult triggerInternal(@NonNull ActionTriggerCallbacks actionTriggerCallbacks, Bundle extras) {
        // Hold onto our ETA data
        boolean metric = false;
        // -1 marks a missing ETA value. The ETA sentence is built only when both the start time
        // and the duration are present.
        long etaStartTimeMillis = -1;
        String etaOriginAddress = null;
        String etaDestinationAddress = null;
        String etaDistanceText = null;
        int etaDistanceMeters = -1;
        String etaDurationText = null;
        int etaDurationSeconds = -1;

        // Prepare for text body
        String textBody = "";

        // Get our location
        String locationString = null;
        // With no extras there is no location or ETA, and the text is the message alone.
        if (extras != null) {
            // This uses a literal key, so it must match the key the sender of the extras uses
            // exactly.
            locationString = extras.getString("Action.EXTRA_LATITUDE_LONGITUDE");
            etaStartTimeMillis = extras.getLong(EXTRA_ETA_REQUEST_TIME_MILLIS, -1);
            metric = extras.getBoolean(EXTRA_ETA_METRIC, false);
            etaOriginAddress = extras.getString(EXTRA_ETA_ADDRESS_ORIGIN, null);
            etaDestinationAddress = extras.getString(EXTRA_ETA_ADDRESS_DESTINATION, null);
            etaDistanceText = extras.getString(EXTRA_ETA_DISTANCE_TEXT, null);
            etaDistanceMeters = extras.getInt(EXTRA_ETA_DISTANCE_METERS, -1);
            etaDurationText = extras.getString(EXTRA_ETA_DURATION_TEXT, null);
            etaDurationSeconds = extras.getInt(EXTRA_ETA_DURATION_SECONDS, -1);
        }

        // If we've been asked to add the current location data, do so
        if (mTextLocation && locationString != null) {
            // This is the format intended to be handled by Apple Maps (maps.apple.com)
            String urlString = "http://maps.apple.com/";

            // Build the base Uri
            Uri locationUri = Uri.parse(urlString);

            // Append the query parameter 'q' to signify a location by comma separated lat/lng
            locationUri = locationUri.buildUpon().appendQueryParameter("q", locationString).build();

            // Add it all together
            textBody = textBody + locationUri.toString() + " ";
        }

        // If we've been asked to do an ETA and obtained an ETA result, add it
        if (etaStartTimeMillis != -1 && etaDurationSeconds != -1) {
            // Get our travel times, distances and dates sorted
            String distanceString;
            // Seconds become milliseconds here, so a 2700 s trip gives 2700000 ms and, from a
            // 16:10 start, an arrival of 16:55.
            long etaDurationMillis = etaDurationSeconds * 1000;
            long etaArrivalTimeMillis = etaStartTimeMillis + etaDurationMillis;

            // See if we're a kilometer or mile sort of user
            if (metric) {
                // Kilometers, please
                double kilometers = etaDistanceMeters / 1000.0;
                // Meters are shown as kilometers, so 10400 m is formatted as 10.4.
                distanceString = getString(R.string.action_send_text_eta_kilometer, kilometers);
            } else {
                // Miles (yuck)
                double miles =
                        PbMetricUtils.metersToMiles(etaDistanceMeters);
                // Only distances strictly above one mile use the plural string; exactly 1.0 and
                // anything shorter, such as 0.5, use the singular one.
                if (miles > 1) {
                    distanceString =
                            getString(R.string.action_send_text_eta_miles_plural, miles);
                } else {
                    distanceString =
                            getString(R.string.action_send_text_eta_mile_single, miles);
                }
            }

            // Dates are formatted differently per country, so we only add date information when it is needed.
            // Two calendar objects representing the start time and arrival time are compared to see if we
            // need to also add date information when presenting the arrival time
            Calendar etaStartTime = Calendar.getInstance();
            etaStartTime.setTime(new Date(etaStartTimeMillis));
            Calendar etaArrivalTime = Calendar.getInstance();
            etaArrivalTime.setTime(new Date(etaArrivalTimeMillis));
            int arrivalTimeFormatFlags = DateUtils.FORMAT_SHOW_TIME;

            // Compare days of year, and if they differ, we need to include more than just the times ...
            if (etaStartTime.get(Calendar.DAY_OF_YEAR) != etaArrivalTime.get(Calendar.DAY_OF_YEAR)) {
                arrivalTimeFormatFlags |= DateUtils.FORMAT_SHOW_DATE;
            }
            // ... also check the year, just to be thorough
            if (etaStartTime.get(Calendar.YEAR) != etaArrivalTime.get(Calendar.YEAR)) {
                arrivalTimeFormatFlags |= DateUtils.FORMAT_SHOW_YEAR;
            }

            // Format the arrival time
            Context context = actionTriggerCallbacks.getContext();
            String estimatedArrivalTimeAndDateString =
                    PbDateUtils.formatDateTime(context, etaArrivalTimeMillis,
                            arrivalTimeFormatFlags);

            // Only show units of interest
            String estimatedEtaDurationString = PbStringUtils.getTimeDurationString(
                    context, etaDurationMillis,
                    true,
                    (etaDurationMillis < 1000L * 60L) ? TimeUnit.SECONDS : TimeUnit.MINUTES);

            // Add in the text ETA string
            // This is approximately what we're creating:
            // "10.4 kilometers away will arrive @ 4:55 PM in 45 mins "
            String stringEtaProcessed =
                    getString(R.string.action_send_text_eta_distance_away_time_duration,
                            distanceString,
                            estimatedArrivalTimeAndDateString, estimatedEtaDurationString);
            textBody = textBody + stringEtaProcessed + " ";
        }

        // Add in the message
        textBody = (textBody + mTextMessage).trim();

        // Either send directly or hand off to the messaging app
        if (mTextDirect) {
            // Send to each number of the comma-separated list, split into as many parts as the
            // body needs
            SmsManager smsManager = SmsManager.getDefault();
            for (String number : mTextMobilePhoneNumbers.trim().split("\\s*,\\s*")) {
                // These verbose lines bracket the send. If sendMultipartTextMessage throws, only the
                // "+" line appears.
                PbLog.v(TAG, "+smsManager.sendMultipartTextMessage(" + PbStringUtils.quote(number) + ", null, " +
                        PbStringUtils.quote(textBody) + ", null, null)");
                smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(textBody), null, null);
                PbLog.v(TAG, "-smsManager.sendMultipartTextMessage(" + PbStringUtils.quote(number) + ", null, " +
                        PbStringUtils.quote(textBody) + ", null, null)");
            }
        } else {
            // Start our messaging activity
            Uri smsToUri = Uri.parse("smsto:" + Uri.encode(mTextMobilePhoneNumbers));
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(smsToUri);
            intent.putExtra("sms_body", textBody);
            actionTriggerCallbacks.startActivity(intent);
        }

        // Let the world know that we did something
        String toastText = mPlatformManager
                .getString(R.string.action_sent_text_toast, mTextMobilePhoneNumbers);
        // Both sent and delivery PendingIntents are null, so success means only that no exception
        // was thrown. The toast names the numbers field either way.
        return new ActionTriggerResult(this, extras, null, true, toastText);

    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent) {
        return new SendTextActionViewHolder(parent);
    }

    @Override
    public void onSelectContactActivityResult(Intent data, Bundle extras) {
        super.onSelectContactActivityResult(data, extras);

        // Get the selected contact's number and append it to the inputted phone numbers
        String thisNumberString = extras.getString(ContactsContract.CommonDataKinds.Phone.NUMBER);
        // A null numbers field is treated as empty, so the first contact gets no leading
        // separator. Adding "777" to "555" gives "555, 777".
        if (mTextMobilePhoneNumbers == null) {
            mTextMobilePhoneNumbers = "";
        }
        if (mTextMobilePhoneNumbers.length() > 0) {
            mTextMobilePhoneNumbers += ", ";
        }
        mTextMobilePhoneNumbers += thisNumberString;
    }

    @Override
    public Place onPlacePickerResult(Intent data, int resultCode, Bundle extras) {
        Place place = super.onPlacePickerResult(data, resultCode, extras);

        PbLog.i(TAG, "onPlacePickerResult: place=" + place);
        if (place != null) {
            CharSequence address = place.getAddress();
            PbLog.i(TAG, "onPlacePickerResult: address=" + PbStringUtils.quote(address));
            LatLng latlng = place.getLatLng();
            PbLog.i(TAG, "onPlacePickerResult: latlng=" + latlng);
            // The picked place is kept only as a lat/long string; the address is logged but not
            // stored.
            mTextETALocation = PbLocationUtils.toLatLongString(latlng);
            PbLog.i(TAG, "onPlacePickerResult: mTextETALocation=" + PbStringUtils.quote(
                    mTextETALocation));
        } else {
            // A cancelled or empty pick clears the ETA location, so the ETA switch shows off on
            // the next bind.
            mTextETALocation = null;
        }

        return place;
    }

    /**
     * Binds the text configuration views to a SendTextAction and copies edits back on save.
     */
    public static class SendTextActionViewHolder extends Action.ActionViewHolder {

        private EditText mEditTextMobilePhoneNumbers;
        private EditText mEditTextMessage;
        private SwitchCompat mSwitchTextLocation;
        private SwitchCompat mSwitchTextETA;
        private SwitchCompat mSwitchTextDirect;

        public SendTextActionViewHolder(ViewGroup parent) {
            super(parent);
        }

        @NonNull
        @Override
        protected SendTextAction getAction() {
            return (SendTextAction) super.getAction();
        }

        @Override
        public void onBind(@NonNull ActionsAdapter adapter, @NonNull LayoutInflater
                inflater, @NonNull final Action action, @NonNull ActionUiCallbacks callbacks) {
            super.onBind(adapter, inflater, action, callbacks);

            // Inflate our content
            View content = inflateContent(inflater, R.layout.action_config_text);
            // The views are looked up again on every bind, because the content is inflated afresh
            // each time.
            mEditTextMobilePhoneNumbers = content.findViewById(R.id.editTextContacts);
            mEditTextMessage = content.findViewById(R.id.editTextMessage);
            mSwitchTextLocation = content.findViewById(R.id.switchLocation);
            mSwitchTextETA = content.findViewById(R.id.switchETA);
            mSwitchTextDirect = content.findViewById(R.id.switchDirect);
            ImageButton button = content.findViewById(R.id.buttonAddContact);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copy the typed fields into the action first, because the contact result
                    // appends to the action's stored numbers and the view is rebound from them.
                    // Unsaved typing would otherwise be lost.
                    actionSave();
                    SendTextAction action = getAction();
                    action.startSelectContactActivityForResult();
                }
            });
            mSwitchTextETA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning the switch on starts the picker; turning it off clears the ETA
                    // location.
                    if (mSwitchTextETA.isChecked()) {
                        // We want an ETA, so start our picker
                        action.startPlacePickerActivityForResult();
                    } else {
                        getAction().mTextETALocation = null;
                    }
                }
            });

            SendTextAction sendTextAction = getAction();
            mEditTextMobilePhoneNumbers.setText(sendTextAction.mTextMobilePhoneNumbers);
            mEditTextMessage.setText(sendTextAction.mTextMessage);
            mSwitchTextLocation.setChecked(sendTextAction.mTextLocation);
            // The ETA switch has no stored flag of its own; it is on exactly when an ETA location
            // has been picked.
            mSwitchTextETA.setChecked(sendTextAction.mTextETALocation != null);
            mSwitchTextDirect.setChecked(sendTextAction.mTextDirect);
        }

        @Override
        protected boolean actionSave() {
            SendTextAction action = getAction();

            // Set from our state; the ETA location is set by the place picker and cleared by the
            // ETA switch.
            action.mTextMobilePhoneNumbers = mEditTextMobilePhoneNumbers.getText().toString();
            action.mTextMessage = mEditTextMessage.getText().toString();
            action.mTextLocation = mSwitchTextLocation.isChecked();
            // The ETA location is left alone here, since the place picker and the ETA switch set
            // it.
            action.mTextDirect = mSwitchTextDirect.isChecked();

            // Fall through to save.
            return super.actionSave();
        }

        @Override
        protected boolean actionValidate() {
            // Only emptiness is checked here. Number format and separators are passed through as
            // typed.
            if (mEditTextMobilePhoneNumbers.getText().toString().length() == 0) {
                PbPlatformUtils.toastLong(getContext(),
                        R.string
                        .please_enter_at_least_one_mobile_phone_number);
                return false;
            }
            if (mEditTextMessage.getText().toString().length() == 0) {
                PbPlatformUtils.toastLong(getContext(), R.string.please_enter_a_message);
                return false;
            }

            return super.actionValidate();
        }
    }
}
