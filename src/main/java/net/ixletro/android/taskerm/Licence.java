/*
 * Shows the licence screen, keeps the entered key in preferences under "lcl", and validates it on
 * a background thread through the app's licence checker. runCheck throttles and launches a check,
 * performCheck blocks on the checker off the main thread, posts the result dialogs to the main
 * thread and reports a result code to a CompletionHandler. This activity is its own handler and
 * rebuilds its status rows when a check completes. storeLicence and restoreLicence copy the key to
 * and from an encrypted file in the storage directory, registering the cipher entry only around
 * each encrypt or decrypt. The device-id helpers produce an identifier through a chain of
 * fallbacks.
 */
package net.ixletro.android.taskerm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenvolia.taskerm.dialog.DialogArgs;
import com.fenvolia.taskerm.dialog.DialogProgress;
import com.fenvolia.taskerm.licensing.LicenseCheckerTasker;
import com.fenvolia.taskerm.licensing.LicenseStatus;
import com.fenvolia.taskerm.rx.RxUtil;
import com.fenvolia.taskerm.settings.Setting;
import com.fenvolia.taskerm.settings.SettingType;
import com.fenvolia.taskerm.settings.SettingsHelper;
import com.fenvolia.taskerm.util.ApiVersion;
import com.fenvolia.taskerm.util.ErrorInfo;
import com.fenvolia.taskerm.util.Permissions;
import com.fenvolia.taskerm.util.ResultOrError;
import com.fenvolia.taskerm.util.SimpleResult;
import com.fenvolia.taskerm.util.TaskerApp;

import java.io.File;

/**
 * Serves as the click listener for the exit button and as the completion handler for the
 * foreground checks it starts itself.
 */
public class Licence extends MyActivity implements View.OnClickListener, LicenceCheck.CompletionHandler {
    private TextView statusText = null, remainingText = null;
    private EditText keyText = null;
    private Button validateButton = null, exitButton = null;
    private TableRow remainingRow = null, keyRow = null;
    private SharedPreferences prefs = null;

    private static final String LT = "Licence";

    /**
     * A missing "lcl" entry reads as "", so only a non-empty stored string gives true.
     */
    public final static boolean hasStoredKey(SharedPreferences prefs) {
        return prefs.getString("lcl", "").length() > 0;
    }

    /**
     * Trims before comparing, so " ABC " and "ABC" count as the same key and nothing is written;
     * commit writes synchronously on the calling thread.
     */
    private static void storeKey(SharedPreferences prefs, String key) {
        String trimmed = key.trim();

        if (!prefs.getString("lcl", "").equals(trimmed))
            prefs.edit()
                    .putString("lcl", trimmed)
                    .commit();
    }

    /**
     * Background type 0 check with no handler; because it is not foreground it stamps
     * lastCheckMillis, so a foreground check in the next 60 seconds is refused.
     */
    public static void checkLicence(Context context) {
        runCheck(context, null, false, 0);
    }

    private static ProgressDialog progressDialog = null;

    public static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /*------------------------------------------------------------------*/

    // check licence in background
    // and callback completion handler
    private static long lastCheckMillis = 0; // foreground checks are refused within a minute of this

    /**
     * Type 1 returns at once, type 0 validates the key and type 2 asks for the release-key result.
     * Only background checks update lastCheckMillis, so foreground checks never throttle one
     * another. Example: a foreground check 20 s after a background one gives secsSinceLastCheck
     * 20, shows the notice with 40 and returns. With lastCheckMillis still 0 the difference is
     * huge, so the first check always passes.
     */
    private static void runCheck(final Context context, final LicenceCheck.CompletionHandler completionHandlerIn, boolean foreground, int type) {
        if (type == 1)
            return;

        final LicenceCheck.CompletionHandler completionHandler = completionHandlerIn;

        // Integer division truncates, so 59 999 ms counts as 59 s and is still refused.
        long secsSinceLastCheck = (System.currentTimeMillis() - lastCheckMillis) / 1000;

        if (foreground && (secsSinceLastCheck < 60)) {
            CommonUtil.showInfo(context, R.string.licence_just_did_check, 60 - secsSinceLastCheck);
            return;
        }

        if (!foreground)
            lastCheckMillis = System.currentTimeMillis();

        // Background checks get no progress dialog, and performCheck skips the dismiss when pd is
        // null.
        final DialogProgress pd = foreground ?
                DialogProgress.create(
                new DialogArgs(
                    context,
                    R.string.dt_contact_val_server,
                    R.string.dc_please_wait
                )
            )
            : null;

        final int safeType = type;

        // performCheck blocks on the checker, so it must run off the main thread.
        RxUtil.runInBackground( () -> performCheck(context, safeType, completionHandler, pd)
        );
    }

    /**
     * Codes sent to the handler: for type 0, 299 when licensed and 499 otherwise; for type 2, 499
     * on success and 299 on failure, the opposite mapping. Without the phone-state permission,
     * type 0 shows an error and the handler is never called.
     */
    private static void performCheck(Context context, int type, LicenceCheck.CompletionHandler completionHandler, DialogProgress pd) {
        TaskerApp app = (TaskerApp)context.getApplicationContext();
        LicenseCheckerTasker licenseChecker = app.getLicenceChecker2();

        if (type == 0) {
            if (!Permissions.of(context).hasPhoneState()) {
                CommonUtil.showErrorMessage(context, R.string.licence_err_need_phone_state_permission);
            } else {
                ResultOrError licenceResult = (ResultOrError) licenseChecker.checkLicense(false).blockingGet();
                LicenseStatus licenseStatus = (LicenseStatus) licenceResult.getResult();

                // Dialogs have to be shown on the main thread; the handler below is called right
                // after posting, so it can run before the dialog appears.
                RxUtil.runOnMain(() -> {
                            Licence.showValidationResult(licenseStatus, context, licenceResult);
                        }
                );
                if (completionHandler != null) {
                    completionHandler.onCheckComplete(type, licenseStatus == LicenseStatus.Licensed ? 299 : 499, 0);
                }
            }
        } else if (type == 2) {
            SimpleResult result = (SimpleResult) licenseChecker.getUnsupportedVersionResult().blockingGet();
            RxUtil.runOnMain(() -> {
                        Licence.showReleaseKeyOk(context);
                    }
            );
            if (completionHandler != null) {
                completionHandler.onCheckComplete(type, result.isSuccess() ? 499 : 299, 0);
            }
        }

        // Reached after every branch, including the missing-permission one, so a foreground dialog
        // is always closed.
        if (pd != null)
            pd.dismiss();
    }

    /**
     * The not-licensed branches cast context to Activity, so a non-Activity context there fails
     * with ClassCastException.
     */
    private static void showValidationResult(LicenseStatus licenseStatus, Context context, ResultOrError result) {
        if (licenseStatus == LicenseStatus.Licensed) {
            CommonUtil.showMessage(context, R.string.licence_validated);
        } else {
            // The checker's error message is shown when present; without it a generic
            // not-validated text is used.
            ErrorInfo errorDTO = (ErrorInfo) result.getError();
            if(errorDTO != null) {
                CommonUtil.showDialogText((Activity) context, R.string.dialog_title_not_validated, errorDTO.getErrorMessage());
            }
            else {
                CommonUtil.showDialog((Activity) context, R.string.dialog_title_not_validated, R.string.dialog_text_not_validated_direct);
            }
        }
    }

    private static void showReleaseKeyOk(Context context) {
        CommonUtil.showNotice(context, R.string.licence_msg_release_key_ok);
    }

    @TargetApi(Build.VERSION_CODES.O)
    @SuppressLint("MissingPermission")
    public static io.reactivex.Single<String> deviceIdAsync(Context context) {
        // Uses a fixed string as the last fallback in readDeviceId.
        return deviceIdWithFallback(context, io.reactivex.Single.just("0000000"));
    }

    @TargetApi(Build.VERSION_CODES.O)
    @SuppressLint("MissingPermission")
    public static io.reactivex.Single<String> deviceIdWithFallback(Context context, io.reactivex.Single<String> fallback) {
        // Without the permission the Single fails at once and no lookup is attempted.
        if (!Permissions.of(context).hasPhoneState())
            return io.reactivex.Single.error(new RuntimeException("Needs Phone State permissions"));
        // The lookup is deferred until subscription and its blocking calls run inside the
        // callable.
        return RxUtil.fromCallable(() -> readDeviceId(context, fallback)
                );
    }

    /**
     * Tries in order: on Oreo and later the MEID, then the IMEI, then the legacy device id; on
     * older versions the legacy id only. Then the Secure "android_id" setting, then the fallback
     * Single. A missing telephony manager skips straight to android_id. The result can still be
     * empty if the fallback emits an empty string.
     */
    private static String readDeviceId(Context context, io.reactivex.Single fallback) {
        TelephonyManager telephonyManager = (TelephonyManager)CommonUtil.getSystemService(context, Context.TELEPHONY_SERVICE, LT, "gdi");
        String id = null;
        if (telephonyManager == null) {
            Logger.error(LT, "getDeviceID: no telephony manager");
        } else if (ApiVersion.atLeastOreo()) {
            id = telephonyManager.getMeid();
            if (TextUtils.isEmpty(id)) {
                id = telephonyManager.getImei();
            }
            if (TextUtils.isEmpty(id)) {
                id = telephonyManager.getDeviceId();
            }
        } else {
            id = telephonyManager.getDeviceId();
        }
        if (TextUtils.isEmpty(id)) {
            id = (String) SettingsHelper.read(context, new Setting(SettingType.Secure, "android_id", false)).blockingGet();
        }
        if(TextUtils.isEmpty(id)) {
            id = (String)fallback.blockingGet();
        }
        return id;
    }

    /**
     * Checks only that the length is exactly 32; characters are not checked, and null gives false.
     */
    private static boolean isValidKeyFormat(String key) {
        return key != null &&
            key.length() == 32;
    }

    private static void enableCipher() {
        // Registers the cipher entry that storeLicence and restoreLicence use; each registers it
        // just before use and removes it right after.
        CipherStore.init(
                "&!&&&))(WE)",
                "CIPHER_PASSPHRASE",
                "PBEWithMD5And128BitAES-CBC-OpenSSL",
                5
        );
    }

    private static void disableCipher() {
        CipherStore.remove("&!&&&))(WE)");
    }

    /**
     * Returns null when there is no storage directory, and creates the subdirectory as a side
     * effect when one exists.
     */
    public static File licenceFile(SharedPreferences prefs) {
        File dir = CommonUtil.getStorageDir();
        File f = null;

        if (dir != null) {
            File dir2 = new File(dir, TaskerConstants.SUBDIR);
            if (!dir2.exists())
                dir2.mkdirs();

            f = new File(dir2, "licence.txt.enc");
        }

        return f;
    }

    /**
     * Writes nothing when there is no storage directory or no stored key; otherwise the key is
     * encrypted and written to licenceFile.
     */
    public static void storeLicence(Context context) {
        File f = licenceFile(context.getSharedPreferences(TaskerConstants.PREFS_NAME, 0));

        if (f == null) {
            Logger.warn(LT, "storeLicence: no SD card");
        } else {
            SharedPreferences prefs = CommonUtil.getPrefs(context);
            String key = prefs.getString("lcl", "");

            if (TextUtils.isEmpty(key)) {
                Logger.info(LT, "storeLicence: empty licence");
            } else {
                enableCipher();

                String cipherText = CipherStore.encrypt("&!&&&))(WE)", key);

                // Runs whether or not encryption succeeded, so the entry never outlives this call.
                disableCipher();

                if (cipherText == null) {
                    Logger.error(LT, "storeLicence: failed to encrypt it");
                } else if (!CommonUtil.writeFile(cipherText, f, false))
                    Logger.error(LT, "storeLicence: file write failed");
            }
        }
    }

    /**
     * localPrefs is passed only to licenceFile; a key restored from the file is written to
     * networkPrefs. A missing file, failed read or decrypt, or wrong length leaves networkPrefs
     * untouched.
     */
    public static void restoreLicence(SharedPreferences localPrefs, SharedPreferences networkPrefs) {
        File f = licenceFile(localPrefs);

        String key = null;

        if (f != null && f.exists()) {
            String cipherText = CommonUtil.readFile(f);

            if (cipherText == null)
                Logger.error(LT, "restoreLicence: null cipherText");
            else {
                enableCipher();

                key = CipherStore.decrypt("&!&&&))(WE)", cipherText);

                disableCipher();

                if (key == null)
                    Logger.error(LT, "restoreLicence: null key");
                else if (!isValidKeyFormat(key)) {
                    Logger.error(LT, "restoreLicence: bad cleartext key");
                    key = null;
                }
            }
        }

        if (!TextUtils.isEmpty(key))
            storeKey(networkPrefs, key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = CommonUtil.getPrefs(this);

        // Views have to exist before refreshStatus writes into them, and prefs must be set first
        // because refreshStatus reads it.
        initViews();

        ActivitySetup.init(this, true);

        refreshStatus();

        // A denied phone-state permission closes the screen with result 2; an error only shows its
        // message.
        Permissions.of((Context) this)
            .requestPhoneState()
            .observeOn(RxUtil.mainScheduler)
            .subscribe((io.reactivex.functions.Consumer<SimpleResult>) phoneResult -> onPhoneStateResult(phoneResult), throwable -> {
                showError(throwable);
            });
    }

    private void onPhoneStateResult(SimpleResult phoneResult) throws Exception {
        if (!phoneResult.isSuccess()) {
            CommonUtil.showText(this, "Need Phone State permission to get device ID and validate license");
            finishWithResult(2);
        }
    }

    private void showError(Throwable throwable) throws Exception {
        CommonUtil.showText(this, throwable.getMessage());
    }

    private void refreshStatus() {
        // Validity is taken from whether the LICENCE preference exists, not from whether a key is
        // stored.
        String key = prefs.getString("lcl", null);
        boolean valid = prefs.contains(TaskerConstants.Common.LICENCE);

        if (key != null) {
            keyText.setText(key);
        } else {
            keyText.setText("");
        }

        // The default result is OK; only the expired-trial branch replaces it with 2.
        setResult(Activity.RESULT_OK);

        int statusResID = 0, buttonID = 0, buttonVisibility;
        long installDate = prefs.getLong(TaskerConstants.Common.INSTALL_DATE, -1);
        long now = System.currentTimeMillis();
        long millisInDay = 24L * 60 * 60 * 1000;
        // A missing install date reads as -1, which makes days very large and takes the expired
        // branch. Example: installed 5 days ago and not validated gives remainingD 2, shown in red
        // because it is at most 3, with a Later button.
        long days = (now - installDate)/millisInDay;

        boolean canEditKey = true;

        // An install date in the future is treated as 8 days, which lands in the expired branch.
        if (days < 0) {
            Logger.error(LT, "days passed since install is negative");
            days = 8;
        }

        if (valid) {
            statusText.setTextColor(ThemeUtil.getColour(Licence.this, R.attr.colourGreen, "Licence/setup"));
            statusResID = R.string.licence_status_validated;

            remainingRow.setVisibility(View.GONE);
            // Once validated, the key field stays editable only if no key is stored.
            canEditKey = TextUtils.isEmpty(prefs.getString("lcl", ""));

            exitButton.setText(R.string.button_label_ok);

            buttonID = R.string.button_label_release_key;
            // The release-key label is set but the button is hidden in this state.
            buttonVisibility = View.GONE;
        } else { // trial
            remainingRow.setVisibility(View.VISIBLE);
            statusResID = R.string.licence_status_not_validated;
            statusText.setTextColor(ThemeUtil.getColour(Licence.this, R.attr.colourRed, "Licence/setup2"));

            buttonID = R.string.button_label_validate;
            buttonVisibility = View.VISIBLE;

            long remainingD = 7 - days;
            if (remainingD <= 3)
                remainingText.setTextColor(ThemeUtil.getColour(Licence.this, R.attr.colourRed, "Licence/setup3"));

            // From day 7 the trial counts as expired: the remaining row is hidden, the exit button
            // reads Exit and the result becomes 2.
            if (days >= 7) {
                remainingRow.setVisibility(View.GONE);
                exitButton.setText(ResourceUtil.getString(this, R.string.button_label_exit));

                statusResID = R.string.licence_status_expired;

                setResult(2);
            } else {
                remainingText.setText("" + remainingD + " " + ResourceUtil.getString(this, R.string.word_days));
                exitButton.setText(ResourceUtil.getString(this, R.string.button_label_later));
            }
        }

        validateButton.setVisibility(buttonVisibility);
        validateButton.setText(ResourceUtil.getString(this, buttonID));

        statusText.setText(ResourceUtil.getString(this, statusResID));

        CommonUtil.setEditable(keyText, canEditKey);

        setTitle(ResourceUtil.getString(this, R.string.ml_licence_info)
        );

        // The key row ends up hidden in every state.
        keyRow.setVisibility(View.GONE);
    }

    private void initViews() {
        setContentView(R.layout.licence);

        exitButton = (Button) this.findViewById(R.id.button_exit);
        exitButton.setOnClickListener(this);

        validateButton = (Button) this.findViewById(R.id.button_validate);
        // This listener replaces the activity as listener, so validate clicks go to
        // onValidateClicked rather than to onClick.
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onValidateClicked();
            }
        });

        validateButton.setText(ResourceUtil.getString(this, R.string.button_label_validate));

        statusText = (TextView) this.findViewById(R.id.text_status);
        remainingText = (TextView) this.findViewById(R.id.text_remaining);
        keyText = (EditText) this.findViewById(R.id.text_key);

        // Phone input type gives a numeric-style keypad for the key.
        CommonUtil.setInputType(keyText, InputType.TYPE_CLASS_PHONE);

        remainingRow = (TableRow) findViewById(R.id.table_row_remaining);
        keyRow = (TableRow) findViewById(R.id.table_row_key);

        CommonUtil.setViewText(this, R.id.licence_status_label, R.string.licence_status_label);
        CommonUtil.setViewText(this, R.id.licence_time_remaining_label, R.string.licence_time_remaining_label);
        CommonUtil.setViewText(this, R.id.licence_key_label, R.string.licence_key_label);

        CommonUtil.setViewText(this, R.id.info, R.string.dc_licence_help);
    }

    /*------------------------------------------------------------------*/

    @Override
    public void onClick(View v) {
        if (exitButton.equals(v)) {
            // The action follows the visible label: Later or OK finish with OK, the buy label
            // opens the buy intent, and anything else, such as Exit, finishes with 2.
            String butLabel = exitButton.getText().toString();
            if (butLabel.equals(ResourceUtil.getString(this, R.string.button_label_later)) ||
                    butLabel.equals(ResourceUtil.getString(this, R.string.button_label_ok)))
                finishWithResult(RESULT_OK);
            else if (butLabel.equals(ResourceUtil.getString(this, R.string.button_label_buy_market)))
                CommonUtil.launch(this, TaskerIntent.getBuyIntent(true));
            else
                finishWithResult(2);
        } else if (validateButton.equals(v)) {
            String key = CommonUtil.getText((TextView) keyText);
            if (TextUtils.isEmpty(key)) {
                CommonUtil.showNotice(this, R.string.msg_need_order_key);
            } else {
                storeKey(prefs, key);
                runCheck(this, this, true, 0);
            }
        }
    }

    @Override
    public void onCheckComplete(int type, int resultCode, int extraCode) {
        if (type != 1) {
            if (resultCode == 299 ||
                    resultCode == 499) // show trial/validated
                RxUtil.runOnMain(() -> {
                        Licence.this.refreshStatus();
                    }
                );
        }
    }

    private void finishWithResult(int code) {
        setResult(code);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps a key typed but not validated when the screen is left.
        String key = CommonUtil.getText((TextView) keyText);
        if (!TextUtils.isEmpty(key)) {
            storeKey(prefs, key);
        }
    }

    /*------------------------------------------------------------------*/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        new StringBuilder().append("v")
                .append("dd");

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            default:
        }
        return true;
    }

    /*------------------------------------------------------------------*/

    private boolean checkKeyFormat(String key) {
        boolean result = isValidKeyFormat(key);
        if (!result) {
            CommonUtil.showErrorMessage(this, R.string.bad_key_format_market);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                String key = CommonUtil.getText((TextView) keyText).trim();
                if (TextUtils.isEmpty(key))
                    storeKey(prefs, key);
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        statusText = remainingText = null;
        keyText = null;
        validateButton = exitButton = null;
        remainingRow = keyRow = null;
        prefs = null;
        // The static progressDialog is cleared with the views so it does not hold this activity.
        progressDialog = null;
    }

    /*----------------------------------------------------------*/

    private void onValidateClicked() {
        // The raw text is stored first, then the button label decides the action: the buy label
        // shows a dialog and the release-key label runs a type 2 check. Otherwise an empty key
        // shows a notice and a non-empty one is normalised and checked.
        String key = CommonUtil.getText((TextView) keyText);

        storeKey(prefs, key);

        CharSequence currentButtonLabel = validateButton.getText();

        if (currentButtonLabel.equals(ResourceUtil.getString(this, R.string.button_label_buy_market))) {
            CommonUtil.showDialog(this, R.string.button_label_buy_market, R.string.dc_buy_market);
        } else if (currentButtonLabel.equals(ResourceUtil.getString(this, R.string.button_label_release_key))) {
            runCheck(this, this, true, 2);
        } else if (TextUtils.isEmpty(key)) {

            CommonUtil.showNotice(this, R.string.msg_need_order_key);

        }  else {
            // Example: "abcd efgh" becomes "ABCDEFGH"; only a 32-character result is stored and
            // sent to a foreground type 0 check.
            key = key.toUpperCase().replace(" ", "");

            if (checkKeyFormat(key)) {
                storeKey(prefs, key);
                runCheck(this, this, true, 0);
            }
        }
    }
}
