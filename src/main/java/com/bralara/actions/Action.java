package com.bralara.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralara.common.app.PbPermiso;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformManager;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * What a tag trigger does on the phone. An action has an id, a title, a subtitle, an icon and an
 * information text, an enabled state stored with its configuration (under
 * {@link ActionFactory#KEY_ENABLED}), and a view holder that edits its settings in an
 * {@link ActionsAdapter} item.
 */
public abstract class Action {
    private static final String TAG = PbLog.TAG("Action");

    private static final int REQUEST_CODE_SELECT_RINGTONE = 0x7A01;
    private static final int REQUEST_CODE_SELECT_CONTACT = 0x7A02;
    private static final int REQUEST_CODE_PLACE_PICKER = 0x7A03;

    /**
     * Given to the library by its caller for the settings UI.
     */
    public interface ActionUiCallbacks {
        Activity getActivity();

        boolean isHeadsetConnected();

        /**
         * The extras a trigger would carry ("Action.EXTRA_DEVICE_ID", "Action.EXTRA_TRIGGER_TYPE",
         * "Action.EXTRA_LATITUDE_LONGITUDE"), used when an action is tried from its settings.
         */
        Bundle getActionExtras();

        void startActivity(Intent intent);

        /**
         * Starts a picker; the caller hands the result back through
         * {@link Action#onActivityResult(int, int, Intent)} of the given action.
         */
        void startActivityForResult(@NonNull Action action, @NonNull Intent intent, int requestCode);

        /**
         * Stores the action's configuration, e.g. with {@link ActionFactory#saveAction}.
         */
        boolean onActionSave(@NonNull Action action);

        /**
         * Selects or unselects the action for its device and trigger, e.g. with
         * {@link ActionFactory#setAction}.
         */
        boolean onActionEnable(@NonNull Action action, boolean enable);
    }

    /**
     * Given to {@link #trigger} by its caller.
     */
    public interface ActionTriggerCallbacks {
        Context getContext();

        void startActivity(Intent intent);
    }

    /**
     * What a trigger did. missingPermissions is set, and nothing was done, when a trigger
     * permission is not granted. The action and extras are taken as the callers pass them; nothing
     * reads them back.
     */
    public static class ActionTriggerResult {
        private final String[] mMissingPermissions;
        private final boolean mSuccess;
        private final String mMessage;
        private final boolean mPlaying;

        public ActionTriggerResult(Action action, Bundle extras, String[] missingPermissions, boolean success, String message) {
            this(action, extras, missingPermissions, success, message, false);
        }

        public ActionTriggerResult(Action action, Bundle extras, String[] missingPermissions, boolean success, String message, boolean playing) {
            mMissingPermissions = missingPermissions;
            mSuccess = success;
            mMessage = message;
            mPlaying = playing;
        }

        public String[] getMissingPermissions() {
            return mMissingPermissions;
        }

        public boolean isSuccess() {
            return mSuccess;
        }

        public String getMessage() {
            return mMessage;
        }

        /**
         * Whether something the trigger started (an alarm) is still sounding.
         */
        public boolean isPlaying() {
            return mPlaying;
        }
    }

    protected final PbPlatformManager mPlatformManager;
    protected final Context mApplicationContext;
    /** Set while a trigger keeps the phone vibrating (the alarm). */
    protected boolean mIsVibrating;

    private final String mId;
    private final int mTitleResId;
    private final int mSubtitleResId;
    private final int mIconResId;
    private final int mInformationResId;
    private final boolean mEnabledByDefault;
    private boolean mEnabled;

    /**
     * Set by the view holder bound to this action, so that picker results reach the caller's UI.
     */
    private ActionUiCallbacks mActionUiCallbacks;
    private ActionsAdapter mAdapter;

    protected Action(PbPlatformManager platformManager, String id, int titleResId, int subtitleResId, int iconResId, int informationResId) {
        this(platformManager, id, titleResId, subtitleResId, iconResId, informationResId, false);
    }

    /**
     * @param enabledByDefault the enabled state when the stored configuration has none
     */
    protected Action(PbPlatformManager platformManager, String id, int titleResId, int subtitleResId, int iconResId, int informationResId, boolean enabledByDefault) {
        mPlatformManager = platformManager;
        mApplicationContext = platformManager.getApplicationContext();
        mId = id;
        mTitleResId = titleResId;
        mSubtitleResId = subtitleResId;
        mIconResId = iconResId;
        mInformationResId = informationResId;
        mEnabledByDefault = enabledByDefault;
        mEnabled = enabledByDefault;
    }

    public String getId() {
        return mId;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void enable(boolean enable) {
        mEnabled = enable;
    }

    protected String getString(int resId, Object... formatArgs) {
        return mPlatformManager.getString(resId, formatArgs);
    }

    /**
     * The permissions {@link #trigger} needs; none by default.
     */
    public String[] getTriggerPermissions() {
        return new String[0];
    }

    /**
     * Why the trigger needs the permission, for the user; null when there is no text.
     */
    public String getTriggerPermissionRequiredToText(String permission) {
        return null;
    }

    @NonNull
    protected Bundle loadConfiguration(@NonNull Bundle configuration) {
        mEnabled = configuration.getBoolean(ActionFactory.KEY_ENABLED, mEnabledByDefault);
        return configuration;
    }

    @NonNull
    protected Bundle saveConfiguration(@NonNull Bundle configuration) {
        configuration.putBoolean(ActionFactory.KEY_ENABLED, mEnabled);
        return configuration;
    }

    /**
     * Runs the action when all its trigger permissions are granted. Otherwise it does nothing and
     * the result names the missing permissions, with the first one's explanation as its message.
     */
    @NonNull
    public ActionTriggerResult trigger(@NonNull ActionTriggerCallbacks triggerCallbacks, Bundle extras) {
        Context context = triggerCallbacks.getContext();
        List<String> missingPermissions = new ArrayList<String>();
        for (String permission : getTriggerPermissions()) {
            if (!PbPermiso.checkPermissions(context, permission).areAllPermissionsGranted()) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            PbLog.w(TAG, "trigger: " + mId + " missing permissions " + missingPermissions);
            String message = getTriggerPermissionRequiredToText(missingPermissions.get(0));
            return new ActionTriggerResult(this, extras, missingPermissions.toArray(new String[0]), false, message);
        }
        PbLog.i(TAG, "trigger: " + mId);
        return triggerInternal(triggerCallbacks, extras);
    }

    @NonNull
    protected abstract ActionTriggerResult triggerInternal(@NonNull ActionTriggerCallbacks triggerCallbacks, Bundle extras);

    /**
     * @param parent the inflated action_list_item that becomes the holder's item view
     */
    public ActionViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ActionViewHolder(parent);
    }

    public void startSelectRingtoneActivityForResult(Uri existingRingtoneUri) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingRingtoneUri);
        mActionUiCallbacks.startActivityForResult(this, intent, REQUEST_CODE_SELECT_RINGTONE);
    }

    public void startSelectContactActivityForResult() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        mActionUiCallbacks.startActivityForResult(this, intent, REQUEST_CODE_SELECT_CONTACT);
    }

    /**
     * The picker answers with a geo: Uri, "geo:lat,lng" optionally followed by "?q=address".
     */
    public void startPlacePickerActivityForResult() {
        Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("geo:"));
        mActionUiCallbacks.startActivityForResult(this, intent, REQUEST_CODE_PLACE_PICKER);
    }

    /**
     * The caller hands back here the result of a picker this action started, then the item is
     * bound again to show the new settings.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PbLog.i(TAG, "onActivityResult(requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data + ")");
        boolean ok = resultCode == Activity.RESULT_OK && data != null;
        switch (requestCode) {
            case REQUEST_CODE_SELECT_RINGTONE:
                if (ok) {
                    onSelectRingtoneActivityResult(data, data.getExtras());
                }
                break;
            case REQUEST_CODE_SELECT_CONTACT:
                String number = ok ? queryPhoneNumber(data.getData()) : null;
                if (number != null) {
                    Bundle extras = new Bundle();
                    extras.putString(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                    onSelectContactActivityResult(data, extras);
                }
                break;
            case REQUEST_CODE_PLACE_PICKER:
                onPlacePickerResult(data, resultCode, data != null ? data.getExtras() : null);
                break;
            default:
                return;
        }
        mAdapter.expandItem(mId, true, true);
    }

    private String queryPhoneNumber(Uri phoneUri) {
        String number = null;
        Cursor cursor = mApplicationContext.getContentResolver().query(phoneUri,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                number = cursor.getString(0);
            }
            cursor.close();
        }
        return number;
    }

    /**
     * @param bundle the result's extras, with RingtoneManager.EXTRA_RINGTONE_PICKED_URI
     */
    public void onSelectRingtoneActivityResult(Intent data, Bundle bundle) {
        PbLog.v(TAG, "onSelectRingtoneActivityResult: " + mId);
    }

    /**
     * @param extras the picked number under ContactsContract.CommonDataKinds.Phone.NUMBER
     */
    public void onSelectContactActivityResult(Intent data, Bundle extras) {
        PbLog.v(TAG, "onSelectContactActivityResult: " + mId);
    }

    /**
     * @return the picked place, or null when the pick was cancelled or gave no place
     */
    @Nullable
    public Place onPlacePickerResult(Intent data, int resultCode, Bundle extras) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null
                || !"geo".equals(data.getData().getScheme())) {
            return null;
        }
        // "lat,lng" or "lat,lng?q=address"
        String geo = data.getData().getSchemeSpecificPart();
        int query = geo.indexOf("?q=");
        final String address = query == -1 ? null : geo.substring(query + 3);
        String[] latLng = (query == -1 ? geo : geo.substring(0, query)).split(",");
        final LatLng position = new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
        return new Place() {
            @Override
            public CharSequence getAddress() {
                return address;
            }

            @Override
            public LatLng getLatLng() {
                return position;
            }
        };
    }

    /**
     * One action_list_item: a header (icon, title, subtitle, enabled switch) that expands and
     * collapses, and below it the information text, the action's own content and a Save button.
     * Subclasses inflate their content with {@link #inflateContent}, copy it into the action in
     * {@link #actionSave} and check it in {@link #actionValidate}.
     */
    public static class ActionViewHolder extends RecyclerView.ViewHolder {
        protected ActionUiCallbacks mActionUiCallbacks;

        private final View mLayoutHeader;
        private final ImageView mImageIcon;
        private final TextView mTextTitle;
        private final TextView mTextSubtitle;
        private final SwitchCompat mSwitchEnabled;
        private final View mLayoutExpanded;
        private final TextView mTextInformation;
        private final ViewGroup mLayoutContent;
        private final View mButtonSave;

        private Action mAction;
        private boolean mExpanded;

        public ActionViewHolder(ViewGroup parent) {
            super(parent);
            mLayoutHeader = parent.findViewById(R.id.layoutActionHeader);
            mImageIcon = parent.findViewById(R.id.imageActionIcon);
            mTextTitle = parent.findViewById(R.id.textActionTitle);
            mTextSubtitle = parent.findViewById(R.id.textActionSubtitle);
            mSwitchEnabled = parent.findViewById(R.id.switchActionEnabled);
            mLayoutExpanded = parent.findViewById(R.id.layoutActionExpanded);
            mTextInformation = parent.findViewById(R.id.textActionInformation);
            mLayoutContent = parent.findViewById(R.id.layoutActionContent);
            mButtonSave = parent.findViewById(R.id.buttonActionSave);
            expand(false);
        }

        @NonNull
        protected Action getAction() {
            return mAction;
        }

        protected Context getContext() {
            return itemView.getContext();
        }

        public void onBind(@NonNull final ActionsAdapter adapter, @NonNull LayoutInflater inflater, @NonNull final Action action, @NonNull ActionUiCallbacks actionUiCallbacks) {
            mAction = action;
            mActionUiCallbacks = actionUiCallbacks;
            action.mAdapter = adapter;
            action.mActionUiCallbacks = actionUiCallbacks;

            mImageIcon.setImageResource(action.mIconResId);
            if (adapter.getActionIconColorFilter() != -1) {
                mImageIcon.setColorFilter(adapter.getActionIconColorFilter());
            } else {
                mImageIcon.clearColorFilter();
            }
            mTextTitle.setText(action.mTitleResId);
            mTextSubtitle.setText(action.mSubtitleResId);
            mTextInformation.setText(action.mInformationResId);
            mLayoutContent.removeAllViews();

            mSwitchEnabled.setOnCheckedChangeListener(null);
            mSwitchEnabled.setChecked(action.isEnabled());
            mSwitchEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (actionEnable(isChecked)) {
                        // Enabling one action may disable the trigger's previous one.
                        adapter.notifyDataSetChanged();
                    } else {
                        buttonView.setOnCheckedChangeListener(null);
                        buttonView.setChecked(!isChecked);
                        buttonView.setOnCheckedChangeListener(this);
                    }
                }
            });

            mLayoutHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.expandItem(action.getId(), !mExpanded, false);
                }
            });
            mButtonSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionValidate() && actionSave()) {
                        adapter.expandItem(action.getId(), false, false);
                    }
                }
            });
        }

        /**
         * Inflates the layout into the item's content area, replacing what was there.
         */
        protected View inflateContent(@NonNull LayoutInflater inflater, int layoutResId) {
            mLayoutContent.removeAllViews();
            View content = inflater.inflate(layoutResId, mLayoutContent, false);
            mLayoutContent.addView(content);
            return content;
        }

        public boolean isExpanded() {
            return mExpanded;
        }

        public void expand(boolean expand) {
            mExpanded = expand;
            mLayoutExpanded.setVisibility(expand ? View.VISIBLE : View.GONE);
        }

        /**
         * @return false, after telling the user, when a setting can't be saved as it is
         */
        protected boolean actionValidate() {
            return true;
        }

        /**
         * Stores the action's configuration through the caller; subclasses first copy their
         * views into the action.
         */
        protected boolean actionSave() {
            return mActionUiCallbacks.onActionSave(mAction);
        }

        /**
         * Enabling needs valid settings.
         */
        protected boolean actionEnable(boolean enable) {
            if (enable && !actionValidate()) {
                return false;
            }
            mAction.enable(enable);
            return mActionUiCallbacks.onActionEnable(mAction, enable);
        }
    }
}
