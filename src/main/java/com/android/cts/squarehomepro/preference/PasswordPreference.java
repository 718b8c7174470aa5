/*
 * Lets the user set, change or remove an app password, kept in AppSettings under "password" as the
 * decimal String.hashCode of the text. A click opens the verify dialog when the preference's key
 * is already stored, and otherwise goes straight to the edit dialog. The verify dialog accepts
 * either the typed password, compared by hash, or a fingerprint when hardware and enrolled
 * fingerprints exist; either success opens the edit dialog. The edit dialog saves on OK, and an
 * empty entry removes the stored password.
 */
package com.android.cts.squarehomepro.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import app.auth.fingerprint.service.core.AuthListener;
import app.auth.fingerprint.service.core.FailureReason;
import app.auth.fingerprint.service.core.FingerprintAuth;

import com.android.cts.squarehomepro.AppSettings;
import com.android.cts.squarehomepro.AppSettings2;
import com.android.cts.squarehomepro.CommonUtils;
import com.android.cts.squarehomepro.R;
import com.android.cts.squarehomepro.TitledDialogBuilder;

public class PasswordPreference extends Preference {
    public PasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        String key = getKey();
        if (AppSettings.isProOnlyKey(key) && !AppSettings2.isPurchased(getContext())) {
            CommonUtils.showPurchaseDialog((Activity) getContext());
        } else {
            DialogFragment df;
            String tag;
            // The fragments are shown through the Activity's FragmentManager, so the context must
            // be an Activity.
            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            // ask for the current password first if one is already set
            if (AppSettings.getPrefs(getContext()).contains(getKey())) {
                df = new PasswordDlgFragment();
                tag = "PasswordPreference.PasswordDlgFragment";
            } else {
                df = new EditPasswordDlgFragment();
                tag = "PasswordPreference.EditPasswordDlgFragment";
            }

            df.show(fm, tag);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return CommonUtils.wrapWithTrialOverlay(getContext(), getKey(), super.onCreateView(parent));
    }

    /**
     * Edit dialog with a password field and a confirm field. It is a public static class so the
     * framework can recreate the fragment through its no-argument constructor.
     */
    public static class EditPasswordDlgFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            TitledDialogBuilder builder = new TitledDialogBuilder(getActivity());
            View view = View.inflate(getActivity(), R.layout.dlg_edit_password, null);
            final EditText editPassword = (EditText) view.findViewById(R.id.editPassword);
            final EditText editConfirm = (EditText) view.findViewById(R.id.editConfirm);

            builder.setTitle(R.string.password).setView(view);

            builder.setPositiveButton(
                    android.R.string.ok,
                    new PasswordClickListener(this, editPassword));
            builder.setNegativeButton(android.R.string.cancel, null);
            // The dialog is created here, before the watcher, because the watcher toggles this
            // dialog's positive button.
            final AlertDialog dlg = builder.create();

            // OK is enabled only while both fields match
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    boolean equal = TextUtils.equals(
                            editPassword.getText().toString(),
                            editConfirm.getText().toString());
                    // Both fields are compared after every edit to either field. For example,
                    // "abc" in the password field and "ab" in the confirm field keeps OK disabled
                    // until the third character matches.
                    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(equal);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };

            // Until a field is edited, the watcher has not run, so OK starts enabled; pressing it
            // with both fields empty removes the password.
            editPassword.addTextChangedListener(watcher);
            editConfirm.addTextChangedListener(watcher);

            return dlg;
        }

        public void onSaveClicked(EditText editPassword, DialogInterface dialog, int which) {
            saveNewPassword(editPassword, dialog, which);
        }

        private void saveNewPassword(EditText editPassword, DialogInterface dialog, int which) {
            String npw = editPassword.getText().toString();
            // An empty entry removes the "password" key rather than storing the hash of an empty
            // string.
            if (TextUtils.isEmpty(npw)) {
                SharedPreferences.Editor editor = AppSettings.getPrefs(getActivity()).edit();
                editor.remove("password");
                editor.apply();
            } else
                AppSettings.setString(getActivity(), "password", Integer.toString(npw.hashCode()));
        }
    }

    /**
     * Verify dialog that asks for the current password, with a show-password checkbox and, where
     * available, fingerprint unlock.
     */
    public static class PasswordDlgFragment extends DialogFragment {
        /**
         * Static, so switching the field's input type on the checkbox state needs only the field,
         * not the fragment.
         */
        static void onShowPasswordChanged(EditText editPassword, CompoundButton button, boolean isChecked) {
            editPassword.setInputType(isChecked
                    ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            TitledDialogBuilder builder = new TitledDialogBuilder(getActivity());
            View layout = View.inflate(getActivity(), R.layout.dlg_password, null);
            final EditText editPassword = (EditText) layout.findViewById(R.id.editPassword);
            final CheckBox checkShowPassword = (CheckBox) layout.findViewById(R.id.checkShowPassword);

            checkShowPassword.setOnCheckedChangeListener(new PasswordVisibilityListener(editPassword));

            builder.setTitle(R.string.password).setView(layout);
            builder.setPositiveButton(android.R.string.ok, new PasswordDialogClickListener(this));
            builder.setNegativeButton(android.R.string.cancel, null);

            Dialog dlg = builder.create();

            // Fingerprint authentication is tied to the dialog being shown; without usable
            // hardware or enrolled fingerprints, the fingerprint hint is hidden instead.
            if (FingerprintAuth.isHardwareAvailable() && FingerprintAuth.hasRegisteredFingerprints())
                dlg.setOnShowListener(new PasswordShowListener(this));
            else {
                View fpHint = layout.findViewById(R.id.layoutFingerPrint);
                fpHint.setVisibility(View.GONE);
            }

            return dlg;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            // Cancels any pending fingerprint scan, so a later success cannot open the edit dialog
            // after this one is gone.
            FingerprintAuth.cancelAuthentication();
        }

        public void onVerifyClicked(DialogInterface dialog, int which) {
            verifyPassword(dialog, which);
        }

        private void verifyPassword(DialogInterface dialog, int which) {
            Dialog dlg = (Dialog) dialog;
            EditText editPassword = (EditText) dlg.findViewById(R.id.editPassword);
            // The typed text is hashed the same way saveNewPassword stores it, then compared as
            // strings.
            int hash = editPassword.getText().toString().hashCode();
            String hashStr = Integer.toString(hash);
            // With no stored password, cachedStr is null and TextUtils.equals is false, so every
            // entry is rejected with a toast.
            String cachedStr = AppSettings.getString(getActivity(), "password", null);
            if (TextUtils.equals(hashStr, cachedStr)) {
                // On a match, the edit dialog opens; the verify dialog closes on its own, since
                // AlertDialog buttons dismiss it by default.
                EditPasswordDlgFragment df = new EditPasswordDlgFragment();
                df.show(getActivity().getFragmentManager(), "PasswordPreference.EditPasswordDlgFragment");
            } else
                Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_LONG).show();

        }

        private void startFingerprintAuth(DialogInterface dialog) {
            // A failed scan is ignored and the dialog stays open for password entry.
            FingerprintAuth.authenticate(new AuthListener() {
                @Override
                public void onFailure(FailureReason result, boolean requiresPassword, CharSequence passwordHint, int errMsgId, int helpMsgId) {
                }

                @Override
                public void onSuccess(int errCode) {
                    // Success opens the edit dialog and then dismisses this one, which also
                    // cancels authentication through onDismiss.
                    EditPasswordDlgFragment df = new EditPasswordDlgFragment();
                    df.show(getActivity().getFragmentManager(), "PasswordPreference.EditPasswordDlgFragment");
                    PasswordDlgFragment.this.dismiss();
                }
            });
        }

        /**
         * Public entry that starts fingerprint authentication once the dialog is visible.
         */
        public void onDialogShown(DialogInterface dialog) {
            startFingerprintAuth(dialog);
        }
    }
}
