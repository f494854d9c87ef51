package com.fenvolia.taskerm.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenvolia.taskerm.dialog.DialogArgs;
import com.fenvolia.taskerm.dialog.DialogProgress;
import com.fenvolia.taskerm.model.ArgFieldUpdate;
import com.fenvolia.taskerm.util.PermissionRequest;
import com.fenvolia.taskerm.util.PermissionResult;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import net.ixletro.android.taskerm.Logger;
import net.ixletro.android.taskerm.R;
import net.ixletro.android.taskerm.TaskerState;

/**
 * Work an editor activity hands off: UI and background runs, subscriptions that end with the
 * activity, permission requests and the custom-setting picker of the arg fields.
 */
public class EditHelper<T extends Activity> {
    private static final String TAG = "EditHelper";

    /** The setting tables in the order of the type spinner. */
    private static final Uri[] SETTING_TABLES = {
            Settings.System.CONTENT_URI, Settings.Secure.CONTENT_URI, Settings.Global.CONTENT_URI};

    private final T activity;
    private final CompositeDisposable disposables = new CompositeDisposable();

    private PermissionRequest stateRequest;
    private PermissionRequest pendingRequest;
    private Runnable onGranted;
    private Runnable onDenied;

    public EditHelper(T activity) {
        this.activity = activity;
    }

    public final T getActivity() {
        return activity;
    }

    public final void runOnUi(Runnable r) {
        activity.runOnUiThread(r);
    }

    public final void runInBackground(Function0<Unit> work) {
        disposables.add(Completable.fromAction(work::invoke)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, e -> Logger.error(TAG, "runInBackground", e)));
    }

    /** Runs work in the background with a progress dialog showing messageRes until it ends. */
    public final void runWithProgress(int messageRes, Runnable work) {
        DialogProgress progress = DialogProgress.create(new DialogArgs(activity, R.string.app_name, messageRes));

        disposables.add(Completable.fromRunnable(work)
                .subscribeOn(Schedulers.io())
                .doFinally(() -> runOnUi(progress::dismiss))
                .subscribe(() -> { }, e -> Logger.error(TAG, "runWithProgress", e)));
    }

    public final <R> void subscribe(Single<R> single, Consumer<? super R> onSuccess) {
        disposables.add(single.subscribe(onSuccess, e -> Logger.error(TAG, "subscribe", e)));
    }

    /**
     * Offers the settings of the table chosen in spinners[0] (system, secure, global); the chosen
     * name goes into editTexts[1] and, with fillValue, its current value into editTexts[2]. Each
     * field written is reported to onUpdate.
     */
    public final void setupArgFields(Spinner[] spinners, EditText[] editTexts, boolean fillValue, Consumer<ArgFieldUpdate> onUpdate) {
        ContentResolver resolver = activity.getContentResolver();
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();

        try (Cursor c = resolver.query(SETTING_TABLES[spinners[0].getSelectedItemPosition()],
                new String[]{"name", "value"}, null, null, "name")) {
            while (c != null && c.moveToNext()) {
                names.add(c.getString(0));
                values.add(c.getString(1));
            }
        }

        new AlertDialog.Builder(activity)
                .setItems(names.toArray(new String[0]), (d, which) -> {
                    setField(editTexts, 1, names.get(which), onUpdate);
                    if (fillValue)
                        setField(editTexts, 2, values.get(which), onUpdate);
                })
                .show();
    }

    private static void setField(EditText[] editTexts, int index, String value, Consumer<ArgFieldUpdate> onUpdate) {
        editTexts[index].setText(value);
        try {
            onUpdate.accept(new ArgFieldUpdate(index, value));
        } catch (Exception e) {
            Logger.error(TAG, "setField", e);
        }
    }

    /** setupArgFields with Kotlin's default-argument mask: bit 8 leaves onUpdate doing nothing. */
    public static void setupArgFieldsDefault(EditHelper<?> helper, Spinner[] spinners, EditText[] editTexts, boolean fillValue,
                                             Consumer<ArgFieldUpdate> onUpdate, int mask, Object unused) {
        if ((mask & 8) != 0)
            onUpdate = update -> { };
        helper.setupArgFields(spinners, editTexts, fillValue, onUpdate);
    }

    /**
     * Runs onGranted now if request's permissions are held; otherwise asks for them, and
     * handlePermissionResult runs onGranted or onDenied (which may be null).
     */
    public final void runWithPermission(PermissionRequest request, Runnable onGranted, Runnable onDenied) {
        if (request.isGranted()) {
            onGranted.run();
        } else {
            pendingRequest = request;
            this.onGranted = onGranted;
            this.onDenied = onDenied;
            request.request();
        }
    }

    /** runWithPermission with Kotlin's default-argument mask: bit 4 leaves out onDenied. */
    public static void runWithPermissionDefault(EditHelper<?> helper, PermissionRequest request, Runnable onGranted,
                                                Runnable onDenied, int mask, Object unused) {
        if ((mask & 4) != 0)
            onDenied = null;
        helper.runWithPermission(request, onGranted, onDenied);
    }

    /** The permissions the state of code needs, which requestPermission asks for under requestCode. */
    public final void updateForState(int code, int requestCode) {
        Set<String> permissions = new TaskerState(code).getRequiredPermissions(activity, null).keySet();
        stateRequest = permissions.isEmpty() ? null : new PermissionRequest(activity, requestCode, permissions.toArray(new String[0]));
    }

    /** True when the state's permissions are held; otherwise asks for them and gives false. */
    public final boolean requestPermission() {
        if (stateRequest == null || stateRequest.isGranted())
            return true;
        runWithPermission(stateRequest, () -> { }, null);
        return false;
    }

    /** The activity's permission result; false when it answers no request of this helper. */
    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (pendingRequest == null || pendingRequest.getRequestCode() != requestCode)
            return false;

        Runnable next = new PermissionResult(grantResults).isGranted() ? onGranted : onDenied;
        pendingRequest = null;
        onGranted = null;
        onDenied = null;

        if (next != null)
            next.run();
        return true;
    }

    public void onDestroy() {
        disposables.dispose();
    }
}
