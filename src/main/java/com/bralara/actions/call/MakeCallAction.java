/*
 * Calls a stored phone number when triggered, once the CALL_PHONE permission is granted. The
 * number lives in the action's configuration Bundle under "PhoneNumber", next to the enabled flag
 * the base class keeps. The view holder shows it in an EditText and refuses to save or enable
 * while the field is blank. On Save it copies the field into the action before the base save hands
 * the action to the caller's onActionSave.
 */
package com.bralara.actions.call;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bralara.actions.Action;
import com.bralara.actions.ActionsAdapter;
import com.bralara.actions.R;
import com.bralara.common.os.PbPlatformManager;
import com.bralara.common.os.PbPlatformUtils;

/**
 * Calls the configured phone number.
 */
public class MakeCallAction extends Action {
    public static final String ID = "MakeCallAction";

    private static final String KEY_PHONE_NUMBER = "PhoneNumber";

    /**
     * Read by the base trigger, which checks each entry and, if any is missing, returns a failed
     * result naming it instead of calling triggerInternal.
     */
    private static final String[] PERMISSIONS_TRIGGER = new String[] { Manifest.permission.CALL_PHONE };

    private String mPhoneNumber;

    public MakeCallAction(PbPlatformManager platformManager) {
        super(platformManager, ID, R.string.action_make_call_title, R.string.action_make_call_subtitle, R.drawable.button_action_make_call,
                R.string.action_make_call_information);
    }

    @Override
    public String[] getTriggerPermissions() {
        return PERMISSIONS_TRIGGER;
    }

    @NonNull
    @Override
    protected Bundle loadConfiguration(@NonNull Bundle configuration) {
        super.loadConfiguration(configuration);
        // A configuration without the key gives an empty string. The field then shows empty, and
        // validation blocks saving until a number is entered.
        mPhoneNumber = configuration.getString(KEY_PHONE_NUMBER, "");
        return configuration;
    }

    @NonNull
    @Override
    protected Bundle saveConfiguration(@NonNull Bundle configuration) {
        // The base writes the enabled flag first, so the flag and the number end up in the same
        // Bundle that the caller stores.
        super.saveConfiguration(configuration);
        configuration.putString(KEY_PHONE_NUMBER, mPhoneNumber);
        return configuration;
    }

    @NonNull
    @Override
    protected ActionTriggerResult triggerInternal(@NonNull ActionTriggerCallbacks triggerCallbacks, Bundle extras) {
        // fromParts takes the number as the tel: Uri's scheme-specific part and encodes it itself,
        // so no string joining is needed.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", mPhoneNumber, null));
        triggerCallbacks.startActivity(intent);
        // Null missing permissions plus success; the message is the toast string formatted with
        // the number that was called.
        return new ActionTriggerResult(this, extras, null, true, getString(R.string.action_make_call_toast, mPhoneNumber));
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent) {
        return new MakeCallActionViewHolder(parent);
    }

    /**
     * Edits the phone number.
     */
    public static class MakeCallActionViewHolder extends ActionViewHolder {
        private EditText mEditTextPhoneNumber;

        public MakeCallActionViewHolder(ViewGroup parent) {
            super(parent);
        }

        @NonNull
        @Override
        protected MakeCallAction getAction() {
            return (MakeCallAction) super.getAction();
        }

        @Override
        public void onBind(@NonNull ActionsAdapter adapter, @NonNull LayoutInflater inflater, @NonNull Action action, @NonNull ActionUiCallbacks actionUiCallbacks) {
            super.onBind(adapter, inflater, action, actionUiCallbacks);
            // inflateContent clears the content area first, so rebinding a recycled holder never
            // stacks two editors. The layout's root is the EditText itself, hence the cast.
            mEditTextPhoneNumber = (EditText) inflateContent(inflater, R.layout.action_config_call);
            mEditTextPhoneNumber.setText(getAction().mPhoneNumber);
        }

        @Override
        protected boolean actionSave() {
            // The text is stored as typed; validation only requires that its trimmed form be
            // non-empty.
            getAction().mPhoneNumber = mEditTextPhoneNumber.getText().toString();
            return super.actionSave();
        }

        @Override
        protected boolean actionValidate() {
            // Whitespace-only input such as "  " trims to length 0 and is rejected with a toast.
            // This blocks Save and also enabling, because actionEnable validates first.
            if (mEditTextPhoneNumber.getText().toString().trim().length() == 0) {
                PbPlatformUtils.toastLong(getContext(), R.string.please_enter_a_phone_number);
                return false;
            }
            return super.actionValidate();
        }
    }
}
