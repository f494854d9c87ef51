/*
 * Lets the user edit an app configuration for the first project in a serialized data blob, and
 * returns the result to the caller. onCreate takes the bytes from saved state or the intent, and
 * loadData then builds the argument rows, loads the data, fills the fields and queues each view
 * step through uiQueue. The extras container holds rows that are inflated at run time for
 * features, permissions and plugins, and each row is marked by a view tag. buildConfig reads those
 * tags back when the back or home button calls saveAndExit. saveAndExit validates the fields, asks
 * for confirmation if the package name changed, and sets the flattened AppConfig as the activity
 * result.
 */
package net.ixletro.android.taskerm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvolia.taskerm.helper.EditHelper;
import com.fenvolia.taskerm.helper.EditHelperHost;
import com.fenvolia.taskerm.rx.RxUtil;
import com.fenvolia.taskerm.util.ExceptionUtil;
import com.fenvolia.taskerm.util.HelperEvent;
import com.fenvolia.taskerm.util.HelperResult;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The argEdits, argLabels, argButtons, argCheckBoxes and argRows arrays come from the base class
 * and are indexed by the INDEX_ constants below, so each constant must match the row order in
 * argDefs.
 */
public class KidConfig extends HasArgsEdit implements EditHelperHost {
    /**
     * Preference key holding the last state of the expert checkbox; restoreAdvancedMode reads it
     * and setAdvancedVisibility rewrites it.
     */
    private static final String AA_KADV = "kadv";
    /**
     * Key for the serialized data bytes, used both in the incoming intent and in saved instance
     * state.
     */
    private static final String BK_KID_CONFIG = "d";
    /**
     * Result extra key that holds the flattened AppConfig set by setResultConfig.
     */
    private static final String BK_KCONF = "b";

    /**
     * Tags on extras rows that buildConfig dispatches on; the plugin tag is this prefix followed
     * by the plugin's package name, and untagged rows are skipped.
     */
    private static final String EXTRA_PERM_TAG = "p";
    private static final String EXTRA_PLUGIN_TAG_PREFIX = "plugintag";
    private static final String EXTRA_FEATURE_TAG = "f";

    private static final String HELP_FILENAME ="appcreation.html";

    private static final int INDEX_PACKAGE = 0;
    private static final int INDEX_VERNAME = 1;
    private static final int INDEX_MAPKEY = 2;
    private static final int INDEX_TASK = 3;
    private static final int INDEX_MINANDVER = 5;
    private static final int INDEX_TAPANDVER = 6;
    /**
     * The expert checkbox must keep the index just before INDEX_MINANDVER, because
     * setAdvancedVisibility hides every row from INDEX_MINANDVER to the end and this checkbox has
     * to stay visible.
     */
    private static final int INDEX_XADV = 4;
    private static final int INDEX_DEBUG = 7;

    /**
     * Child order matters here, because the plus row inserts new permission rows at its own index
     * so they land just above it.
     */
    LinearLayout extrasContainer;
    private EditHelper uiQueue = new EditHelper<>(this);

    /**
     * Each row supplies six values, and the first is the type setupFields switches on: 0 is
     * numeric, 1 is text and 3 is checkbox only; the help entry is -1 where a row has no help
     * text.
     */
    protected static final ArgKeys argDefs = new ArgKeys(6,
            1, R.string.pl_package, "t:1", 0, -1, R.string.dc_help_kid_package_name,
            1, R.string.pl_version_name, "t:1", 0, -1, R.string.dc_help_kid_version_name,
            1, R.string.pl_map_key, "let:1:?", 0, -1, R.string.dc_help_map_key,
            1, R.string.pl_launch_task, "m:1", 0, -1, R.string.dc_help_kid_launch_task,
            3, R.string.pl_expert_config, "", 0, -1, -1,
            0, R.string.pl_min_android_version, "", 0, -1, R.string.dc_help_kid_min_version,
            0, R.string.pl_target_android_version, "", 0, -1, R.string.dc_help_kid_target_version,
            3, R.string.pl_kid_debug, "", 0, -1, R.string.dc_help_kid_debug
    );

    /**
     * True when the project itself requires WRITE_EXTERNAL_STORAGE; set in populateViews before
     * the debug case adds that permission, and read by buildConfig.
     */
    private boolean storagePermissionSet;
    private TaskerData kf;
    private Project project;
    /**
     * Kept so onSaveInstanceState can store the incoming bytes unchanged if the activity is
     * recreated before kf is loaded.
     */
    private byte[] kidBytes;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreateWithLayout(savedInstanceState, R.layout.arglist );

        kidBytes = null;

        // After recreation the bytes saved by onSaveInstanceState take precedence over the
        // intent's original extra.
        if (savedInstanceState != null) {
            kidBytes = savedInstanceState.getByteArray(BK_KID_CONFIG);
        } else {
            kidBytes = getIntent().getByteArrayExtra(BK_KID_CONFIG);
        }

        // Copied into a final local so the lambda passed to runWithProgress can capture it.
        final byte[] finalKidBytes = kidBytes;
        uiQueue.runWithProgress(R.string.dc_preparing_app_factory, ()-> loadData(finalKidBytes));
    }

    /**
     * The UI steps are queued in a fixed order: initViews must create the arg views before
     * populateViews queues setupFields and fillFields, and restoreAdvancedMode comes last because
     * it needs extrasContainer. Any exception, including one from load or blockingAwait, goes to
     * ExceptionUtil.handle.
     */
    private void loadData(byte[] finalKidBytes) {
        try {
            uiQueue.runOnUi(this::initViews);
            kf = new TaskerData();
            kf.load(this, "KidConfig", LocalFileUtil.fromBytes(finalKidBytes));
            project = kf.getProject(0);
            // Waits until populateViews has returned; its view work is only queued on uiQueue, not
            // finished.
            createLoadObservable().blockingAwait();
            uiQueue.runOnUi(this::applyArgDefaults);
            SharedPreferences prefs = CommonUtil.getPrefs(KidConfig.this);
            // Expert mode defaults to off when the preference was never stored.
            boolean kadv = prefs.getBoolean(AA_KADV, false);
            uiQueue.runOnUi(() -> restoreAdvancedMode(kadv));
        } catch (Exception e) {
            ExceptionUtil.handle(e, this);
        }
    }

    private void applyArgDefaults() {
        setupArgs(this, argDefs);
    }

    /**
     * Checks the box and applies the matching visibility; setAdvancedVisibility also writes the
     * value back to preferences.
     */
    private void restoreAdvancedMode(boolean kadv) {
        argCheckBoxes[INDEX_XADV].setChecked(kadv);
        setAdvancedVisibility(kadv);
    }

    @Override
    protected void onSaveInstanceState(Bundle outRes) {
        super.onSaveInstanceState(outRes);

        // Stores the current data in the same form onCreate reads back from BK_KID_CONFIG; while
        // the load has not set kf yet, that is the data being loaded.
        outRes.putByteArray(BK_KID_CONFIG, (kf == null) ? kidBytes :
                LocalFileUtil.toBytes(
                        kf.pack(0).flatten(0)
                )
        );
    }

    /**
     * Returns false only while a package-rename confirmation is pending. If buildConfig fails it
     * has already shown an error, ok stays true and the activity remains open.
     */
    private boolean saveAndExit() {
        AppConfig config = buildConfig();
        boolean ok = true;

        if (config != null) {
            AppConfig existingConfig = project.getKidConfig();

            // Confirmation is asked only when an earlier config had a package name and the new one
            // differs from it.
            if (existingConfig != null &&
                    existingConfig.getPackageName() != null
                    && config.packageDiffers(existingConfig)) {

                TextInputDialog.showResource(
                        KidConfig.this,
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // A what of 0 accepts the new name and closes; any other reply
                                // puts the previous package name back into the field and leaves
                                // the screen open.
                                if (msg.what == 0) {
                                    setResultConfig(config);
                                    finish();
                                } else {
                                    CommonUtil.setText(argEdits[INDEX_PACKAGE], existingConfig.getPackageName());
                                }
                            }
                        },
                        R.string.dc_kid_pkg_name_changed
                );

                ok = false;

            } else {
                setResultConfig(config);
                finish();
            }
        }

        Logger.info("KidConfig", "saveAndExit: ok: " + ok + " haveData: " + (config != null));

        return ok;
    }

    /**
     * The caller receives the config under BK_KCONF with RESULT_OK; the activity finishes
     * separately.
     */
    private void setResultConfig(AppConfig config) {
        Intent intent = new Intent()
                .putExtra(BK_KCONF, config.pack(0).flatten());
        setResult(RESULT_OK, intent);
    }

    /**
     * Accepts lowercase dotted names of at least two parts with no empty or all-digit part and
     * outside the net.ixletro prefix; "com.example.app" passes, while "app", "com..x", "Com.x"
     * and "com.123" fail.
     */
    private boolean isValidPackageName(String val) {
        boolean match = val.matches("^[\\.a-z0-9_]+$")
                && val.matches("^[a-z].*")
                && !val.matches(".*\\.\\..*")
                && !val.startsWith("net.ixletro")
                && !val.startsWith(".")
                && !val.endsWith(".");

        if (match) {
            // String.split takes a regex, so the dot is quoted; an unquoted "." would match every
            // character.
            String[] parts = val.split(Pattern.quote("."));
            // For example "app" yields one part and is rejected.
            if (parts.length < 2)
                match = false;
            else {
                for(String item : parts) {
                    if (item.matches("^[0-9]+$")) {
                        match = false;
                        break;
                    }
                }
            }
        }

        return match;
    }

    /**
     * Returns null after showing the first failing check, in this order: base arg validation,
     * package name, task, map key, minimum version and target version. For example, a target of 21
     * with a minimum of 23 reports the target as too small and quotes 23.
     */
    private AppConfig buildConfig() {

        if (!validateArgs(this, argDefs))
            return null;

        String packageName = CommonUtil.getText(argEdits[INDEX_PACKAGE]);
        String mapKey = CommonUtil.getText(argEdits[INDEX_MAPKEY]);
        String taskName = CommonUtil.getText(argEdits[INDEX_TASK]);

        int minAndVer = CommonUtil.toInt(CommonUtil.getText(argEdits[INDEX_MINANDVER]));
        int tapAndVer = CommonUtil.toInt(CommonUtil.getText(argEdits[INDEX_TAPANDVER]));
        // The task is resolved by name, so a name that matches no task in the project fails the
        // hasTask check below.
        int taskId = kf.getTaskId(taskName);
        AppConfig config = null;

        if (!isValidPackageName(packageName)) {
            CommonUtil.showError(this, R.string.f_invalid_pkg_name);
        } else if (!project.hasTask(taskId)) {
            CommonUtil.showError(this, R.string.f_unknown_task);
        } else if (kf.uses(0, Requirements.Kind.MAP) && mapKey.length() == 0) {
            CommonUtil.showError(this,
                    R.string.f_zero_length_string,
                    ResourceUtil.getString(this, argDefs.getLabelRes(INDEX_MAPKEY))
            );
        } else if (minAndVer < AppConfig.MIN_SDK) {
            CommonUtil.showError(this,
                    R.string.f_value_too_small,
                    ResourceUtil.getString(this, argDefs.getLabelRes(INDEX_MINANDVER)),
                    AppConfig.MIN_SDK
            );
        } else if (tapAndVer < minAndVer) {
            CommonUtil.showError(this,
                    R.string.f_value_too_small,
                    ResourceUtil.getString(this, argDefs.getLabelRes(INDEX_TAPANDVER)),
                    minAndVer
            );
        } else {
            config = new AppConfig();
            config.setPackageName(packageName);
            config.setVersionName(CommonUtil.getText(argEdits[INDEX_VERNAME]));
            config.setMinSdk(minAndVer);
            config.setTargetSdk(tapAndVer);
            config.setTaskId(taskId);
            config.setDebug(argCheckBoxes[INDEX_DEBUG].isChecked());

            // An empty key leaves the map key unset instead of storing an empty string.
            if (mapKey.length() > 0) {
                config.setMapKey(mapKey);
            }

            // The version code carries over from the stored config, so editing here does not reset
            // it.
            AppConfig existingConfig = project.getKidConfig();
            if (existingConfig != null) {
                config.setVersionCode(existingConfig.getVersionCode());
            }

            // Walks every extras row; help labels, the plus row and the read-only
            // required-permission rows carry no tag and are skipped.
            for(int ci = 0; ci < extrasContainer.getChildCount(); ci++) {
                View view = extrasContainer.getChildAt(ci);

                String tag = (String)view.getTag();
                if (tag != null) {
                    if (EXTRA_FEATURE_TAG.equals(tag)) {
                        CheckBox checker = (CheckBox)view.findViewById(R.id.feature_checkbox);
                        // The feature's internal name is stored as the label's tag by
                        // addFeatureRow, while the label text is only the display name.
                        String name = (String)((TextView)view.findViewById(R.id.feature_label)).getTag();
                        config.setFeature(name, checker.isChecked());

                    } else if (EXTRA_PERM_TAG.equals(tag)) {
                        EditText editText = (EditText)view.findViewById(R.id.edittext);
                        String permission = editText.getText().toString();
                        // storage permission is only kept for debug apps or when the project needs it
                        if (!TextUtils.isEmpty(permission)) {
                            if (!"android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)
                                    || (config.isDebug() || storagePermissionSet))
                            config.addPermission(permission);
                        }
                    } else if (tag.startsWith(EXTRA_PLUGIN_TAG_PREFIX)) {
                        // Only unticked plugins are recorded, as exclusions; ticked ones need no
                        // entry.
                        final String pluginPackageName =
                                tag.substring(EXTRA_PLUGIN_TAG_PREFIX.length());

                        CheckBox checker = (CheckBox)view.findViewById(R.id.feature_checkbox);
                        if (!checker.isChecked()) {
                            config.excludePlugin(pluginPackageName);
                        }
                    }
                }
            }
        }

        return config;
    }

    /**
     * Must run before any method that touches argEdits or extrasContainer.
     */
    private void initViews() {
        setScroller((MyScrollView)findViewById(R.id.content_scroller));
        createArgViews(argDefs.size(), 66603);
        extrasContainer = (LinearLayout)findViewById(R.id.extras_container);
    }

    /**
     * Wraps populateViews as a Completable so loadData can block until it returns.
     */
    public io.reactivex.Completable createLoadObservable() {
        return RxUtil.fromAction(this::populateViews);
    }

    private void populateViews() {
        // WEB use also shows the map key row, but only MAP makes the key required, both in
        // setupFields and in buildConfig.
        final boolean isMapping = kf.uses(0, Requirements.Kind.MAP);
        final boolean haveMapKey = isMapping || kf.uses(0, Requirements.Kind.WEB);

        uiQueue.runOnUi(() -> setupFields(isMapping, haveMapKey));

        AppConfig config = project.getKidConfig();
        // A project without a stored config is shown with AppConfig defaults.
        if (config==null) {
            config = new AppConfig();
        }
        final AppConfig finalConfig = config;

        uiQueue.runOnUi(() -> fillFields(finalConfig, haveMapKey));

        LayoutInflater inflater = LayoutInflater.from(KidConfig.this);

        // Called before the feature and permission queries so they see current data.
        kf.update();

        Set<String> featureLabels = KidManifest.getFeatures(this, kf, config.isDebug());

        // The feature section, including its help label, is added only when there is at least one
        // feature.
        if (featureLabels.size() > 0)
            uiQueue.runOnUi(() -> addFeatureRows(inflater, featureLabels, finalConfig));

        Set<String> permissionLabels = KidManifest.getPermissions(this, kf, false);

        // remember whether the project itself needs storage access
        storagePermissionSet = permissionLabels.contains("android.permission.WRITE_EXTERNAL_STORAGE");
        // Debug configs always list storage access, which the recorded flag deliberately leaves
        // out.
        if (config.isDebug()) {
            permissionLabels.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }

        uiQueue.runOnUi(() -> addPermissionRows(permissionLabels, inflater, finalConfig));
    }

    /**
     * Resets every row from its argDefs type: numeric rows get one line, a 10-character limit and
     * a number keyboard, text rows get one line, and checkbox rows hide the edit field. Unknown
     * types hide the field.
     */
    private void setupFields(boolean isMapping, boolean haveMapKey) {
        boolean itemOptional;

        for (int index = 0; index < argDefs.size(); index++) {

            int visibility = View.VISIBLE;
            int checkboxVisibility = View.GONE;
            int buttonVisibility = View.GONE;

            String label = ResourceUtil.getString(this, argDefs.getLabelRes(index));
            int type = argDefs.getType(index);

            itemOptional = false;

            switch(type) {
                case 0:
                    // numeric field
                    argEdits[index].setLines(1);
                    argEdits[index].setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
                    CommonUtil.setInputType(argEdits[index], InputType.TYPE_CLASS_NUMBER);
                    break;
                case 1:
                    // text field
                    argEdits[index].setLines(1);

                    // the map key is required for map apps
                    if (index != INDEX_MAPKEY || !isMapping) {
                        itemOptional = !ArgTypes.isRequired(argDefs.getKey(index));
                    }
                    break;
                case 3:
                    // checkbox only
                    buttonVisibility = View.GONE;
                    visibility = View.GONE;
                    checkboxVisibility = View.VISIBLE;
                    break;
                default:
                    visibility = View.GONE;
                    break;
            }

            // The "optional" hint appears only on text rows whose key is not required, and never
            // on the map key row of a MAP project.
            argEdits[index].setHint(itemOptional ?
                    ResourceUtil.getString(KidConfig.this, R.string.word_optional) :
                    ""
            );

            argLabels[index].setText(label);
            argLabels[index].setVisibility(View.VISIBLE);
            argEdits[index].setVisibility(visibility);
            argButtons[index].setVisibility(buttonVisibility);
            argCheckBoxes[index].setVisibility(checkboxVisibility);

            initArgRow(index);
        }

        // Buttons are enabled after the loop because the loop hides every row's button.
        argCheckBoxes[INDEX_XADV].setOnClickListener(KidConfig.this::onAdvancedClicked);

        argButtons[INDEX_TASK].setVisibility(View.VISIBLE);
        argButtons[INDEX_TASK].setOnClickListener(KidConfig.this::onPickTaskClicked);

        argButtons[INDEX_MINANDVER].setVisibility(View.VISIBLE);
        argButtons[INDEX_MINANDVER].setOnClickListener(KidConfig.this::onMinVersionClicked);
        argButtons[INDEX_TAPANDVER].setVisibility(View.VISIBLE);
        argButtons[INDEX_TAPANDVER].setOnClickListener(KidConfig.this::onTargetVersionClicked);


        // Hidden unless the project uses MAP or WEB.
        argRows[INDEX_MAPKEY].setVisibility(haveMapKey ? View.VISIBLE : View.GONE);
    }

    private void onAdvancedClicked(View v) {
        boolean kadv = argCheckBoxes[INDEX_XADV].isChecked();
        setAdvancedVisibility(kadv);
    }

    private void onPickTaskClicked(View v) {
        showTaskPicker();
    }

    private void onMinVersionClicked(View v) {
        handleArgButton(INDEX_MINANDVER);
    }

    private void onTargetVersionClicked(View v) {
        handleArgButton(INDEX_TAPANDVER);
    }

    /**
     * Fills the fields from config. The shown minimum is raised to at least AppConfig.MIN_SDK, and
     * the shown target is raised to at least the stored minimum.
     */
    private void fillFields(AppConfig config, boolean haveMapKey) {
        argCheckBoxes[INDEX_DEBUG].setChecked(config.isDebug());

        if (config.getPackageName() != null) {
            CommonUtil.setText(argEdits[INDEX_PACKAGE], config.getPackageName());
        }
        if (config.hasVersionName()) {
            CommonUtil.setText(argEdits[INDEX_VERNAME], config.getVersionName());
        }
        if (haveMapKey && config.hasMapKey()) {
            CommonUtil.setText(argEdits[INDEX_MAPKEY], config.getMapKey());
        }

        CommonUtil.setText(argEdits[INDEX_MINANDVER], String.valueOf(Math.max(config.getMinSdk(), AppConfig.MIN_SDK)));
        CommonUtil.setText(argEdits[INDEX_TAPANDVER], String.valueOf(Math.max(config.getTargetSdk(), config.getMinSdk())));

        // The title shows the project name followed by the config's version code in brackets.
        setTitle(ResourceUtil.getString(this, R.string.dt_app_config, project.getName() + " [" + config.getVersionCode() +"]"));

        String taskName = kf.getTaskName(config.getTaskId());
        if (taskName == null) {
            // no task set or the task no longer exists

            if (kf.getTaskCount()==1) {
                // With exactly one task it is filled in automatically, and its row is hidden below
                // because there is nothing to choose.
                taskName = kf.getTaskName(project.getTaskIds().get(0));
            } else {
                taskName = "";
            }
        }
        CommonUtil.setText(argEdits[INDEX_TASK], taskName);

        if (kf.getTaskCount()==1) {
            argRows[INDEX_TASK].setVisibility(View.GONE);
        }
    }

    /**
     * Features start ticked and editable unless the stored config holds a value for that feature
     * name.
     */
    private void addFeatureRows(LayoutInflater inflater, Set<String> featureLabels, AppConfig config) {
        addHelpLabel(inflater,
                R.string.pl_required_features,
                R.string.dc_help_kid_manifest_features
        );

        for (String featureName : featureLabels) {
            String featureLabel = FeatureNames.getLabel(featureName);
            boolean tick = true;
            boolean enabled = true;
            if (config!=null && config.hasFeature(featureName)) {
                tick = config.getFeature(featureName);
            }

            addFeatureRow(inflater, EXTRA_FEATURE_TAG, featureName, featureLabel, tick, enabled);
        }
    }

    /**
     * Builds the permission and plugin sections in order. Required permissions appear ticked and
     * disabled, stored extra permissions become editable rows, the plus row follows, and the
     * plugin rows come last, ticked unless excluded.
     */
    private void addPermissionRows(Set<String> permissionNames, LayoutInflater inflater,
                                   AppConfig config) {
        if (permissionNames.size() > 0) {

            addHelpLabel(inflater,
                    R.string.pl_required_permissions,
                    R.string.dc_help_kid_manifest_permissions
            );

            for (String permissionName : permissionNames) {
                String permissionLabel = PermissionNames.getLabel(permissionName);
                boolean tick = true;
                boolean enabled = false;

                // A null extra tag leaves the row untagged, so buildConfig does not read required
                // permissions back.
                addFeatureRow(inflater, null, permissionName, permissionLabel, tick, enabled);
            }
        }

        addHelpLabel(inflater,
                R.string.pl_extra_permissions,
                R.string.dc_help_kid_manifest_extra_permissions
        );

        if (config.hasPermissions()) {
            for (String permission : config.getPermissions()) {
                // A position of -1 appends each row, so they stay above the plus row added next.
                addEditRow(inflater, EXTRA_PERM_TAG, permission,-1);
            }
        }

        addPlusRow(inflater);

        Map<String, String> pluginAppLabels = kf.getPluginLabels(getPackageManager(), false);

        if (pluginAppLabels.size() > 0) {
            addHelpLabel(inflater,
                    R.string.pl_required_plugins,
                    R.string.dc_help_kid_manifest_plugins
            );

            for (Map.Entry<String, String> entry : pluginAppLabels.entrySet()) {
                addFeatureRow(inflater,
                        EXTRA_PLUGIN_TAG_PREFIX + entry.getKey(),
                        null,
                        entry.getValue(),
                        !config.isPluginExcluded(entry.getKey()),
                        true
                );
            }
        }
    }

    /**
     * Shows or hides every row from INDEX_MINANDVER to the end plus the whole extras container.
     * commit writes the preference synchronously, so the state survives an immediate exit.
     */
    private void setAdvancedVisibility(boolean visible) {
        int visi = visible ? View.VISIBLE : View.GONE;

        for(int index = INDEX_MINANDVER; index < argDefs.size(); index++) {
            argRows[index].setVisibility(visi);
        }

        extrasContainer.setVisibility(visi);

        // save last status
        CommonUtil.getPrefs(KidConfig.this).edit().putBoolean(AA_KADV, visible).commit();
    }

    @Override
    public void onBackPressed() {
        saveAndExit();
    }

    /**
     * The label row stays untagged, so buildConfig skips it.
     */
    private void addHelpLabel(LayoutInflater inflater, int labelStringid, int helpStringId) {

        final LinearLayout row = (LinearLayout)inflater.inflate(R.layout.arg_label_with_help, null);

        ((TextView)row.findViewById(R.id.label)).setText(
                ResourceUtil.getString(this, labelStringid));

        extrasContainer.addView(row);

        View.OnClickListener buttonHelpListener = view -> onHelpClicked(labelStringid, helpStringId, view);

        ((ImageView)row.findViewById(R.id.button_help)).setOnClickListener(buttonHelpListener);
    }

    private void onHelpClicked(int labelStringid, int helpStringId, View v) {
        CommonUtil.showDialog(this, labelStringid, helpStringId);
    }

    /**
     * When extraTag is null the row has no tag and is read-only data for buildConfig. nameTag is
     * kept on the label so buildConfig can recover the feature name behind the display text.
     */
    public void addFeatureRow(LayoutInflater inflater,
                              String extraTag, String nameTag,
                              String desc, boolean ticked, boolean enabled) {

        LinearLayout row = (LinearLayout)inflater.inflate(R.layout.kid_feature_row, null);
        row.setTag(extraTag);

        TextView feature_label = (TextView)row.findViewById(R.id.feature_label);
        CheckBox feature_checkbox = (CheckBox)row.findViewById(R.id.feature_checkbox);

        feature_label.setText(desc);

        if (nameTag != null) {
            feature_label.setTag(nameTag);
        }

        if (extraTag != null) {
            row.setTag(extraTag);
        }

        feature_checkbox.setChecked(ticked);
        feature_checkbox.setEnabled(enabled);

        extrasContainer.addView(row);
    }

    /**
     * A position of -1 appends the row; any other value inserts it at that index and focuses its
     * field. The minus button removes only this row.
     */
    public void addEditRow(LayoutInflater inflater, String extraTag, String value,
                              int position) {

        final LinearLayout row = (LinearLayout)inflater.inflate(R.layout.edittext_minus_row, null);

        final EditText editText = (EditText)row.findViewById(R.id.edittext);
        ImageButton minusButton = (ImageButton)row.findViewById(R.id.button_minus);
        minusButton.setVisibility(View.VISIBLE);

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                extrasContainer.removeView(row);
            }
        });

        editText.setHint(ResourceUtil.getString(this, R.string.word_optional));

        CommonUtil.setText(editText, value);

        if (extraTag != null) {
            row.setTag(extraTag);
        }

        if (position == -1) {
            extrasContainer.addView(row);
        } else {
            extrasContainer.addView(row, position);
            editText.requestFocus();
        }
    }

    public void addPlusRow(LayoutInflater inflater) {
        final ViewGroup row =
                (ViewGroup)inflater.inflate(R.layout.button_plus_row, null);

        ((ImageButton)row.findViewById(R.id.button_plus)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looked up at click time because rows added earlier shift the plus row's
                        // index; inserting at it puts the new row directly above the plus row.
                        int index = extrasContainer.indexOfChild(row);
                        addEditRow(inflater, EXTRA_PERM_TAG, "", index);
                    }
                }
        );

        extrasContainer.addView(row);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.createHelpMenu(menu, R.string.ml_help_this_screen, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Cancel finishes without setting a result, so edits are discarded.
        if (item.getItemId() == MI_CANCEL) {
            finish();
            return true;
        }

        // The home button saves the same way the back button does.
        if (item.getItemId() == android.R.id.home) {
            saveAndExit();
            return true;
        }

        return handleHelp(item, null, HELP_FILENAME);
    }

    private void showTaskPicker() {

        // Task references are sorted alphabetically, and the picker shows their labels alongside
        // the matching values.
        ArrayList<OwnerRef> profileTaskRefs = kf.getUsage(getPackageManager(), project).getRefs(OwnerRef.KIND_TASK, OwnerRef.Sort.Alpha);

        SelectionDialog.create(this,
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // Only a message with what equal to 1 carries a choice; its "text"
                                // value replaces the task field.
                                if (msg.what==1) {
                                    String text = msg.getData().getString("text");
                                    CommonUtil.setText(argEdits[INDEX_TASK], text);
                                }
                            }
                        },
                        R.string.taskselect_title)
                .setItems(kf.getLabels(profileTaskRefs), kf.getValues(profileTaskRefs)).show(this);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onHelperEvent(HelperEvent event, HelperResult result) {

    }

    /**
     * Drops references to the loaded data and the container once the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        project=null;
        kf = null;
        extrasContainer = null;
    }
}
