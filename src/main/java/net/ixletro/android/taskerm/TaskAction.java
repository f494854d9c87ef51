/*
 * Models one step of a task: a numeric action code, a list of typed Argument objects laid out by
 * the ActionTable spec for that code, an optional Condition and label, error and enabled flags,
 * optional nested sub-actions, and runtime counters. The ParamReader constructor and serialize
 * form a round trip under the "Action" tag at schema version 7. When reading, older stored layouts
 * are rebuilt, either as a whole by the adaptLegacy methods or one argument at a time by remapping
 * keys, and some codes are renamed along the way. Every typed getter and setter goes through
 * hasArgType, which checks the index and the table's type id before casting. Display text, search
 * matches, permissions, package and resource collection, and variable scans are all derived from
 * the code and args, and they recurse into sub-actions where those exist.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;

import com.fenvolia.taskerm.util.ActionLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Argument positions and their type ids come from ActionTable by code. getArgType always looks up
 * the current code, so hasArgType checks against the code's table, not against the stored Argument
 * objects.
 */
public class TaskAction implements ArgHolder, ActionTyped {
    /**
     * Key into ActionTable for nearly every method. The value -1 marks an action built by the
     * no-argument constructor, and getCode warns about it.
     */
    private int code;
    /**
     * Holds one Argument per position of the code's spec. The legacy adapters fill it by appending
     * nulls and then setting each slot, which relies on the list being empty when they start.
     */
    private List<Argument> args = new ArrayList<Argument>();
    private boolean changed = false;
    /**
     * Set only by initActionList, which either shares subActions or fills it; null until then.
     */
    private ActionList actionList = null;
    /**
     * Null means no sub-actions. hasSubActions, serialize and the summary test only for null, so
     * an empty list still counts as having sub-actions and is written out.
     */
    private List<SubAction> subActions = null;
    private int scope = 1;

    /**
     * Runtime values changed through the methods near the end of the class. serialize writes none
     * of them, so an action rebuilt by copy() starts them at zero, and copyFrom carries them over.
     */
    private int runCount = 0;
    private long elapsedTime = 0;
    private boolean skipFlag = false;
    /**
     * Null until setErrorMode is called; serialize does not write it.
     */
    private ErrorMode errorMode = null;

    /**
     * Not written by serialize, so a reread or copied action is back at the default of 1.
     */
    public int getScope() { return scope; }
    public void setScope(int scope) { this.scope = scope; }

    /**
     * Free text held only in memory; serialize does not write it, so copy() drops it.
     */
    private String comment = null;

    /**
     * Null means conditionMatches always answers true; stored as a nested block under "if".
     */
    private Condition condition = null;
    /**
     * Null rather than empty when unset, because setLabel maps empty text to null. Written under
     * "label" only when non-null.
     */
    private String label;
    /**
     * Serialized under "se" only when false, and the reader defaults a missing key to true.
     */
    private boolean continueOnError; // false to halt on error
    /**
     * Serialized under "on" only when false, with true as the reader's default; a disabled
     * action's summary starts with "[X] ".
     */
    private boolean enabled;

    /**
     * Cached styled text, created by newDescription and cleared by clearDescription; never
     * serialized.
     */
    private SpannableStringBuilder description = null;

    public enum ErrorMode {
        Disabled,
        Err,
        ErrIgnore,
        Exception,
        OK,
        IfFail,
    }

    public ErrorMode getErrorMode() { return errorMode; }
    public void setErrorMode(ErrorMode e) { errorMode = e; }

    /**
     * Leaves code at -1 and args empty, with enabled and continueOnError at Java's default of
     * false. Most methods key ActionTable on code, so the action must be filled in before use.
     */
    public TaskAction() {
        code = -1;
    }

    /**
     * Builds a fresh action whose args are created by the code's spec, enabled and set to continue
     * after errors.
     */
    public TaskAction(int code) {
        this.code = code;
        label = null;
        continueOnError = true;
        enabled = true;
        ActionTable.getSpec(code).createArgs(args);
    }

    /**
     * Rebuilds an action from stored params and upgrades older layouts, in this order: scalar
     * fields, then args from either a whole-action adapter or the per-argument loop, then
     * sub-actions, then a display type fix for code 47, and last, resolution of plugin codes.
     */
    public TaskAction(ParamReader paramReader) {
        // The reader supplies the version for this tag, given the current schema version. Every
        // threshold below, from 3 to 7, compares against it.
        int version = paramReader.getVersion(getSerialTag(), getSchemaVersion());

        code = paramReader.getInt("code");
        continueOnError = paramReader.getBooleanOr("se", true);
        enabled = paramReader.getBooleanOr("on", true);

        // Before version 5 the condition was stored in a legacy form parsed by
        // Condition.readLegacy; later versions keep it as a nested block under "if".
        if (version < 5)
            condition = Condition.readLegacy(paramReader);
        else if (paramReader.hasKey("if"))
            condition = new Condition(paramReader.readArg("if"));

        if (paramReader.hasKey("label"))
            label = paramReader.getString("label");

        // Set once an adapter has filled args completely, so the generic per-argument loop must
        // not append more.
        boolean adapted = false;

        // very old formats are converted to their current action as a whole
        if (version < 3) {
            // Each adapter appends its own args and may rename code. For example, codes 560 and
            // 565 both become 552 and differ only in arg 1.
            if (code == 15) {
                adaptLegacy15(paramReader);
                adapted = true;
            } else if (code == 550) {
                adaptLegacy550(paramReader);
                adapted = true;
            } else if (code == 560 || code == 565) {
                adaptLegacy552(paramReader);
                adapted = true;
            } else if (code == 595) {
                adaptLegacy595(paramReader);
                adapted = true;
            }
        }

        // This upgrade runs at any version: codes 10, 11 and 12 are always merged into code 101.
        if (!adapted && (code == 12 || code == 11 || code == 10)) {
            adaptLegacy101(paramReader);
            adapted = true;
        }

        // Codes 878 and 879 are likewise merged into 877 at any version. The flag tells
        // adaptLegacy877 which of the two key layouts to read.
        if (!adapted && (code == 879 || code == 878)) {
            adaptLegacy877(paramReader, code == 878);
            adapted = true;
        }

        // Generic path: for each position of the spec, choose which stored block (argParams) to
        // read. That may be a synthesized default or a block from a shifted key; the spec then
        // builds the Argument from it.
        if (!adapted) {
            // Set by the code 47 branch when it shifts args up by one; the display type fix after
            // the loop depends on it.
            boolean shiftDisplayType = false;

            // The loop bound and every branch re-read code on each pass. If splitOldTestType
            // renames code 115 at i == 0, the rest of the args follow the new code's spec.
            for (int i = 0; i < ActionTable.getSpec(code).getArgCount(); i++) {
                // Key for position i in the stored data. If argParams stays null, the block under
                // this key is read at the end.
                String key = ArgKeys.key(i);
                ParamReader argParams = null;

                // older formats lacked some arguments or stored them under other keys
                if (version < 6 && code == 130) {
                    // Before version 6, code 130 stored its args one key higher and kept arg 5 at
                    // key 1. For example, arg 2 comes from key 3, while arg 0 falls through to its
                    // own key.
                    if (i == 5)
                        argParams = paramReader.readArg(ArgKeys.key(1));
                    else if (i >= 1)
                        argParams = paramReader.readArg(ArgKeys.key(i + 1));
                } else if (code == 111) {
                    // A missing key 3 marks the old code 111 layout without arg 1. Arg 1 gets an
                    // empty string and each later arg reads one key lower, so arg 3 comes from key
                    // 2.
                    if (paramReader.readArg(ArgKeys.key(3)) == null) {
                        if (i == 1)
                            argParams = new StringArg("").serialize(0);
                        else if (i > 0)
                            argParams = paramReader.readArg(ArgKeys.key(i - 1));
                    }
                } else if (code == 877) {
                    // Without key 9, code 877 predates arg 6. Arg 6 is inserted empty and args 7
                    // onward shift down a key, so arg 9 reads key 8.
                    if (paramReader.readArg(ArgKeys.key(9)) == null) {
                        if (i == 6)
                            argParams = new StringArg("").serialize(0);
                        else if (i > 6)
                            argParams = paramReader.readArg(ArgKeys.key(i - 1));
                    }
                } else if (code == 566) {
                    // Without key 5, code 566 lacks args 3 and 4, which get an empty string and
                    // zero; arg 5 is read from key 3.
                    if (paramReader.readArg(ArgKeys.key(5)) == null) {
                        if (i == 3)
                            argParams = new StringArg("").serialize(0);
                        else if (i == 4)
                            argParams = new IntArg(0).serialize(0);
                        else if (i == 5)
                            argParams = paramReader.readArg(ArgKeys.key(i - 2));
                    }
                } else if (code == 109) {
                    // Code 109 has two older layouts. With no key 1, arg 0 becomes the Launcher
                    // kind, arg 1 comes from key 0 and every other arg is false. With key 1 but no
                    // key 3, only arg 0 is inserted and every other arg reads one key lower.
                    if (paramReader.readArg(ArgKeys.key(1)) == null) {
                        if (i == 0)
                            argParams = new IntArg(AppTarget.Kind.Launcher.ordinal()).serialize(0);
                        else if (i == 1)
                            argParams = paramReader.readArg(ArgKeys.key(i - 1));
                        else
                            argParams = new BoolArg(false).serialize(0);
                    } else if (paramReader.readArg(ArgKeys.key(3)) == null) {
                        if (i == 0)
                            argParams = new IntArg(AppTarget.Kind.Launcher.ordinal()).serialize(0);
                        else
                            argParams = paramReader.readArg(ArgKeys.key(i - 1));
                    }
                } else if (code == 547) {
                    // No key 4 means code 547 has no arg 2. Arg 2 defaults to false and args 3
                    // onward read key i - 1.
                    if (paramReader.readArg(ArgKeys.key(4)) == null) {
                        if (i == 2)
                            argParams = new BoolArg(false).serialize(0);
                        else if (i > 2)
                            argParams = paramReader.readArg(ArgKeys.key(i - 1));
                    }
                } else if (code == 559) {
                    // For code 559 with no key 7: if key 6 is also missing, args 5 and 6 default
                    // to false and arg 7 reads key 5. Otherwise only arg 6 is inserted as false
                    // and arg 7 reads key 6.
                    if (paramReader.readArg(ArgKeys.key(7)) == null) {
                        if (paramReader.readArg(ArgKeys.key(6)) == null) {
                            if (i == 5 || i == 6)
                                argParams = new BoolArg(false).serialize(0);
                            else if (i == 7)
                                argParams = paramReader.readArg(ArgKeys.key(i - 2));
                        } else if (i == 6) {
                            argParams = new BoolArg(false).serialize(0);
                        } else if (i == 7) {
                            argParams = paramReader.readArg(ArgKeys.key(i - 1));
                        }
                    }
                } else if (code == 699) {
                    // Code 699 without key 6 gets false for arg 6.
                    if (paramReader.readArg(ArgKeys.key(6)) == null) {
                        if (i == 6)
                            argParams = new BoolArg(false).serialize(0);
                        else if (i == 7)
                            argParams = paramReader.readArg(ArgKeys.key(i - 1));
                    }
                } else if (code == 412) {
                    // Code 412 has two older layouts. Without key 4, args 3 and 4 are inserted as
                    // false and zero, and arg 5 reads key 3. With key 4 but not key 5, only arg 4
                    // is inserted and arg 5 reads key 4.
                    if (paramReader.readArg(ArgKeys.key(4)) == null) {
                        if (i == 3)
                            argParams = new BoolArg(false).serialize(0);
                        else if (i == 4)
                            argParams = new IntArg(0).serialize(0);
                        else if (i == 5)
                            argParams = paramReader.readArg(ArgKeys.key(3));
                    } else if (paramReader.readArg(ArgKeys.key(5)) == null) {
                        if (i == 4)
                            argParams = new IntArg(0).serialize(0);
                        else if (i == 5)
                            argParams = paramReader.readArg(ArgKeys.key(4));
                    }
                } else if (code == 118 || code == 116) {
                    // Codes 116 and 118 may lack key 6, key 8 or both, and each missing key shifts
                    // the later args by one more key.
                    boolean hasSix = paramReader.readArg(ArgKeys.key(6)) != null;
                    boolean hasEight = paramReader.readArg(ArgKeys.key(8)) != null;

                    // Worked cases. With neither key, shift is 2 and arg 3 is an empty insert, so
                    // arg 4 reads key 2. With only key 6, shift is 1 and arg 4 is the insert, so
                    // arg 5 reads key 4. With only key 8, shift is 1 at index 3, so arg 4 reads
                    // key 3. With both keys, shift is 0 and nothing changes.
                    int shift = hasSix ? 0 : 1;
                    int insertIndex;

                    if (!hasEight) {
                        shift++;
                        insertIndex = hasSix ? 4 : 3;
                    } else {
                        insertIndex = 3;
                    }

                    if (shift > 0) {
                        if (i == insertIndex)
                            argParams = new StringArg("").serialize(0);
                        else if (i > insertIndex)
                            argParams = paramReader.readArg(ArgKeys.key(i - shift));
                    }
                } else if (code == 810 && paramReader.readArg(ArgKeys.key(3)) == null && i == 3) {
                    // When code 810 has no arg 3, that arg is filled as true rather than with the
                    // table default.
                    argParams = new BoolArg(1).serialize(0);
                } else if (code == 20 && i == 3 && !paramReader.hasKey(ArgKeys.key(i))) {
                    // Code 20's arg 3 is likewise true when its key is absent.
                    argParams = new BoolArg(1).serialize(0);
                } else if (code == 47) {
                    // Code 47 is adapted in two steps inside a try, so a failed read only logs and
                    // leaves argParams as already set.
                    try {
                        // Key 6 present but key 5 missing: arg 5 moves from key 4 and arg 4
                        // becomes true.
                        if (paramReader.readArg(ArgKeys.key(6)) != null) {
                            if (paramReader.readArg(ArgKeys.key(5)) == null) {
                                if (i == 5)
                                    argParams = paramReader.readArg(ArgKeys.key(4));
                                else if (i == 4)
                                    argParams = new BoolArg(1).serialize(0);
                            }
                        } else {
                            // With no key 6, an animation arg set to None is inserted at 4 and
                            // later args read one key lower. The flag also triggers the display
                            // type fix after the loop.
                            shiftDisplayType = true;
                            if (i == 4)
                                argParams = new IntArg(SceneDisplay.Animation.None.ordinal()).serialize(0);
                            else if (i > 4)
                                argParams = paramReader.readArg(ArgKeys.key(i - 1));
                        }

                        // This check runs after the first step, so for args 6 and 7 it overrides
                        // that step's choice: arg 6 becomes true and arg 7 reads key 6.
                        if (paramReader.readArg(ArgKeys.key(7)) == null) {
                            if (i == 6)
                                argParams = new BoolArg(1).serialize(0);
                            else if (i == 7)
                                argParams = paramReader.readArg(ArgKeys.key(6));
                        }
                    } catch (Exception e) {
                        Logger.error("Task", "failed to adapt to pre 1.2u1 show scene action");
                    }
                } else if (code == 455 && i == 4 && !paramReader.hasKey(ArgKeys.key(i))) {
                    // A missing arg 4 of code 455 is set to the position of the value 1 in the
                    // table's record source list. If 1 is not listed, the arg falls through to the
                    // normal read.
                    int index = CommonUtil.indexOf(1, ActionTable.recordSourceValues);
                    if (index != -1)
                        argParams = new IntArg(index).serialize(0);
                } else if (code == 135 && !paramReader.hasKey(ArgKeys.key(2))) {
                    // Code 135 without key 2 predates args 0 and 2. Both get fresh defaults and
                    // arg 1 moves from key 0.
                    if (i == 0)
                        argParams = new IntArg().serialize(0);
                    else if (i == 1)
                        argParams = paramReader.readArg(ArgKeys.key(0));
                    else if (i == 2)
                        argParams = new StringArg().serialize(0);
                } else if (code == 903 && !paramReader.hasKey(ArgKeys.key(4))) {
                    // Code 903 without key 4 gets an empty arg 2, and args 3 onward read key i -
                    // 1.
                    if (i == 2)
                        argParams = new StringArg("").serialize(0);
                    else if (i > 2)
                        argParams = paramReader.readArg(ArgKeys.key(i - 1));
                } else if (version >= 3 && !paramReader.hasKey(key) && (
                        code == 550 && i == 5 ||
                        code == 552 && i == 8 ||
                        code == 551 && i == 4 ||
                        code == 595 && i == 7 ||
                        code == 436 && i == 6)) {
                    // In these version 3 and later layouts, the named bool arg starts as true when
                    // its key is missing.
                    argParams = new BoolArg(1).serialize(0);
                }

                ActionSpec spec = ActionTable.getSpec(code);

                // missing bool args get their default value
                if (argParams == null && !paramReader.hasKey(key) && spec.getArgType(i) == 3)
                    argParams = new BoolArg(ActionTable.getDefaultBool(code, i)).serialize(0);

                // Any arg not remapped above is read from its own key. For bool args this happens
                // after the default fill just above.
                if (argParams == null)
                    argParams = paramReader.readArg(key);

                // The spec turns the chosen block into arg i of args, so the typed getters below
                // can be used from here on.
                spec.readArg(i, argParams, args);

                // After reading, some args are rewritten in place. Arg 2 of a group action holds
                // sub-action args, which ArgMapping converts when needsMapping reports it, unless
                // Kid.isActive() is true.
                if (!Kid.isActive() && ActionTable.isGroup(code) && i == 2) {
                    ActionArgs actionArgs = getActionArgs(i);
                    if (actionArgs != null && !actionArgs.isEmpty() && actionArgs.needsMapping())
                        actionArgs.setValue(ArgMapping.convert(actionArgs.getValue()), false);
                } else if (version < 7 && code == 64 && i == 2) {
                    // Before version 7, code 64's arg 2 held an old value, which ValueMapping maps
                    // to the ordinal of its current value.
                    setIntArg(i, ValueMapping.fromOldValue(getIntArg(i).getValue()).ordinal());
                } else if (version < 6 && code == 42 && i == 2) {
                    try {
                        // "8859_1" is Java's alias for ISO-8859-1. Base64.DEFAULT's
                        // output wraps lines and ends with a newline.
                        String encoded = Base64.encodeToString(getStringArg(2).getValue().getBytes("8859_1"), Base64.DEFAULT);
                        if (encoded != null)
                            setStringArg(2, encoded);
                    } catch (Exception e) {
                        // keep the stored value
                    }
                } else if (version < 4 && code == 133 && i == 0) {
                    // Before version 4, code 133's arg 0 is renumbered. 0 stays 0, values 1 to 7
                    // gain one, and values from 8 up gain two; for example, 8 becomes 10.
                    int value = getIntArg(i).getValue();
                    int shift = value >= 8 ? 1 : 0;
                    if (value >= 1)
                        shift++;
                    if (shift > 0)
                        setIntArg(i, value + shift);
                } else if (i == 0 && code == 115) {
                    // Code 115 is split here into one of codes 342 to 348; see splitOldTestType.
                    splitOldTestType(i, version);
                }
            }

            // Sub-actions are read only on the generic path, so the whole-action adapters leave
            // subActions null.
            if (ActionList.hasActions(paramReader)) {
                subActions = new ArrayList<SubAction>();
                ActionList.readActions(paramReader, subActions);
            }

            // After the insert at position 4, display types from the full-window-no-title entry
            // onward move up by one; a stored value equal to that ordinal becomes the next
            // ordinal.
            if (shiftDisplayType) {
                int displayType = getIntArg(1).getValue();
                if (displayType >= SceneDisplay.DisplayType.ActivityFullWindowNoTitle.ordinal())
                    setIntArg(1, displayType + 1);
            }
        }

        // Plugin codes are resolved last, after the args are read, because resolveCode is passed
        // this action.
        if (ActionTable.isPlugin(code))
            code = ConditionStore.resolveCode(this, code, ConditionStore.ConditionKind.Action);
    }

    /**
     * Reads only the code field, so a caller can branch on the action type without building a
     * TaskAction.
     */
    public static int codeOf(ParamReader r) {
        return r.getInt("code");
    }

    /**
     * Goes through getCode, so an action with code -1 also logs the unset-code warning.
     */
    @Override
    public boolean isPlugin() {
        return ActionTable.isPlugin(getCode());
    }

    public boolean isChangedFlag() {
        return changed;
    }

    /**
     * Rebuilds a pre-version-3 code 550 action in six slots. Keys 0 and 1 keep their places, key 5
     * moves to arg 2, key 2 becomes int arg 4, arg 3 is a default empty string and arg 5 is true.
     * The code is not changed.
     */
    private void adaptLegacy550(ParamReader paramReader) {
        addNulls(6);
        StringArg sa = new StringArg(paramReader.readArg(ArgKeys.key(0)), false);
        args.set(0, sa);
        sa = new StringArg(paramReader.readArg(ArgKeys.key(1)), false);
        args.set(1, sa);
        sa = new StringArg(paramReader.readArg(ArgKeys.key(5)), false);
        args.set(2, sa);
        args.set(3, new StringArg(DefaultValues.defaultEmpty()));
        args.set(4, new IntArg(paramReader.readArg(ArgKeys.key(2))));
        args.set(5, new BoolArg(1));
    }
    
    /**
     * Replaces code 115 with one of codes 342 to 348 by finding which TestType family contains the
     * old type number. The first family whose find returns an index wins, and that index replaces
     * arg argNum. An unknown type falls back to 342 with value 0 and a warning.
     */
    private void splitOldTestType(int argNum, int version) {
        int typeCode = getIntArg(argNum).getValue();

        // Before version 2, type numbers from 8 up are raised by one before lookup, so 8 is looked
        // up as 9.
        if (version < 2 && typeCode >= 8)
            typeCode ++;

        int value;

        if ((value = TestType.Category.find(typeCode)) != -1)
            code = 342;
        else if ((value = TestType.Kind.find(typeCode)) != -1)
            code = 343;
        else if ((value = TestType.Variant.find(typeCode)) != -1)
            code = 344;
        else if ((value = TestType.Mode.find(typeCode)) != -1)
            code = 345;
        else if ((value = TestType.Flavor.find(typeCode)) != -1)
            code = 346;
        else if ((value = TestType.Band.find(typeCode)) != -1)
            code = 347;
        else if ((value = TestType.Family.find(typeCode)) != -1)
            code = 348;
        else {
            Logger.warn("Task", "splitOldTestType: bad type: " + typeCode);
            code = 342;
            value = 0;
        }

        setIntArg(argNum, value);
    }

    /**
     * Guard for every typed accessor. It returns false with a warning when the index is past the
     * end of args, or when the table's type for this code and index differs from reqType. Callers
     * use the ids 0 int, 1 string, 2 component, 3 bool, 4 action args, 5 bundle and 6 list.
     */
    private boolean hasArgType(int argNum, int reqType) {
        boolean ok = true;

        if (argNum >= args.size()) {
            ok = false;
            Logger.warn("Task", "action: " +
                    code + " arg: " +
                    argNum + " requested type: " + ArgTypes.getDataTypeName(reqType) +
                    ": not that many args");
        } else {
            int argType = getArgType(argNum);
            if (reqType != argType) {
                ok = false;
                Logger.warn("Task", "action: " +
                        code + " arg: " +
                        argNum + " type: " + ArgTypes.getDataTypeName(argType) +
                        " requested type: " + ArgTypes.getDataTypeName(reqType));
            }
        }
        return ok;
    }

    /**
     * Each setter does nothing beyond the warning when hasArgType fails, so a wrong index or type
     * id does not throw here.
     */
    public void setComponentArg(int index, String packageName, String className, String label) {
        if (hasArgType(index, 2))
            ((ComponentArg)args.get(index)).set(packageName, className, label);
    }

    public void setIntArg(int index, int value) {
        if (hasArgType(index, 0))
            ((IntArg)args.get(index)).setValue(value);
    }

    public void setBoolIntArg(int index, int value) {
        if (hasArgType(index, 3))
            ((BoolArg)args.get(index)).setIntValue(value);
    }

    public void setBundleArg(int index, Bundle bundle) {
        if (hasArgType(index, 5))
            ((BundleArg)args.get(index)).setBundle(bundle);
    }

    public void setBoolArg(int index, boolean value) {
        if (hasArgType(index, 3))
            ((BoolArg)args.get(index)).setValue(value);
    }

    @Override
    public void setStringArg(int index, String value) {
        if (hasArgType(index, 1))
            ((StringArg)args.get(index)).setValue(value);
    }

    /**
     * Unchecked access: unlike the typed getters, an out-of-range index throws from List.get.
     */
    public Argument getArg(int index) {
        return args.get(index);
    }

    /**
     * Replaces the slot without any check. The new Argument must be of the type getArgType
     * reports, because the typed getters check only the table and then cast.
     */
    public void setArg(int index, Argument arg) {
        args.set(index, arg);
    }

    /**
     * When the type check fails, each typed getter returns a new placeholder that is not stored in
     * args, so changes made to it are lost. Here the placeholder is an empty ActionArgs.
     */
    @Override
    public ActionArgs getActionArgs(int index) {
        ActionArgs val = null;
        if (hasArgType(index, 4))
            val = (ActionArgs)args.get(index);
        else
            val = new ActionArgs();

        return val;
    }

    public ListArg getListArg(int index) {
        ListArg la = null;
        if (hasArgType(index, 6)) {
            la = (ListArg)args.get(index);
        } else
            la = new ListArg();

        return la;
    }

    @Override
    public IntArg getIntArg(int index) {
        // The fallback int value is 1, not 0.
        IntArg intArg = null;
        if (hasArgType(index, 0))
            intArg = (IntArg)args.get(index);
        else
            intArg = new IntArg(1);

        return intArg;
    }

    public BoolArg getBoolArg(int index) {
        BoolArg val = null;
        if (hasArgType(index, 3))
            val = (BoolArg)args.get(index);
        else
            val = new BoolArg(0);

        return val;
    }

    @Override
    public BundleArg getBundleArg(int index) {
        BundleArg val = null;
        if (hasArgType(index, 5))
            val = (BundleArg)args.get(index);
        else
            val = new BundleArg();

        return val;
    }

    @Override
    public StringArg getStringArg(int index) {
        // The fallback is visible text, so a bad index or type shows up in summaries.
        StringArg val = null;
        if (hasArgType(index, 1))
            val = (StringArg)args.get(index);
        else
            val = new StringArg("error, see logs");

        return val;
    }

    public ComponentArg getComponentArg(int index) {
        ComponentArg val = null;
        if (hasArgType(index, 2))
            val = (ComponentArg)args.get(index);
        else {
            // The fallback is a component naming the stock launcher.
            val = new ComponentArg("com.android.launcher",
                                   "com.android.launcher.Launcher",
                                   "Launcher");
        }

        return val;
    }

    @Override
    public int getArgCount() {
        return args.size();
    }
    public int getCode() {
        if (code == -1) Logger.warn("Task", "getCode: request for unset code");
        return code;
    }

    public String getArgString(Resources r, int index) {
        return getArgString(r, index, false);
    }

    /**
     * An arg counts as used only when the table flag for this code and position is exactly 1; any
     * other flag hides it from summaries.
     */
    public boolean isArgUsed(int num) {
        return ActionTable.getArgFlag(code, num) == 1;
    }

    /**
     * Chooses display text for one arg. An unused arg gives "" unless ignoreUnused is true. Code
     * 812 in auto brightness shows "*", and for a TestType variant code, arg 1 is blank when arg 0
     * is not a matching variant. Otherwise the text depends on the arg type.
     */
    public String getArgString(Resources r, int index, boolean ignoreUnused) {
        String desc = "";

        if (ignoreUnused || isArgUsed(index)) {

            if (code == 812 && ActionTable.isAutoBrightness(this)) {
                desc = "*";
            } else if (index == 1 && // second arg only
                    TestType.isVariant(code) && // variant code type
                    !TestType.matchesVariant(code, getIntArg(0).getValue())) { // arg0 not this variant
                desc = ""; // don't display for wrong variants
            } else {
                int argType = getArgType(index);
                switch (argType) {
                    case 0:
                        // Int args: code 133's arg 1 is blank when arg 0 is a wildcard. Optional
                        // args show their raw display text, and unset args without a variable show
                        // the unset word. Otherwise the value indexes the option names.
                        if (code == 133 && index == 1 && ActionTable.isWildcard(getIntArg(0).getValue())) {
                            desc = "";
                        } else if (ActionTable.isOptional(code, index)) {
                            desc = getIntArg(index).getDisplay();
                        } else if (!getIntArg(index).isSet() && !getIntArg(index).hasVariable()) {
                            desc = ResourceUtil.getString(r, R.string.word_unset);
                        } else {
                            String[] nameArray = ActionTable.getArgOptions(r, code, index, this);
                            if (nameArray == null) {
                                desc = getIntArg(index).getDisplay();
                            } else {
                                int val = getIntArg(index).getValue();
                                // Values outside the option array are shown as the number itself;
                                // for example, value 3 with three names prints "3".
                                desc = ((val < nameArray.length) && (val >= 0)) ? nameArray[val] : String.valueOf(val);
                            }
                        }
                        break;

                    case 1:
                        desc = getStringArg(index).getValue();
                        break;

                    case 2:
                        desc = getComponentArg(index).getDisplayText();
                        break;

                    case 3:
                        // For code 133, the bool arg shows only when arg 0 is a wildcard, the
                        // reverse of the int case above.
                        if (code == 133 && !ActionTable.isWildcard(getIntArg(0).getValue())) {
                            desc = "";
                        } else {
                            desc = getBoolArg(index).getDisplayString(r);
                        }
                        break;

                    case 4:
                        desc = getActionArgs(index).getDisplay();
                        break;

                    case 5:
                        desc = getBundleArg(index).getSummary();
                        break;

                    case 6:
                        desc = getListArg(index).getDisplay(r);
                        break;

                    // Type ids outside 0 to 6 log a warning and show "???".
                    default:
                        Logger.warn("Task", "getArgString: unknown arg type: " +
                                Integer.toString(argType));
                        desc = "???";
                        break;
                }
            }
        }
        return desc;
    }

    public String getSummary(Resources r) {
        return getSummaryText(r, false);
    }

    /**
     * Deep copy made by a serialize-and-read round trip. The comment, description, error mode,
     * scope, ActionList and runtime values are not carried over.
     */
    public TaskAction copy() {
        return new TaskAction(serialize(0));
    }

    /**
     * Builds "Name [ label:value ... ]", prefixed by "[X] " when disabled. The sub-action count
     * and the halt-on-error marker are appended inside the brackets, so an action with no args
     * shows neither.
     */
    public String getSummaryText(Resources r, boolean ignoreUnused) {
        StringBuilder sb = new StringBuilder();
        
        if (!enabled) sb.append("[X] ");
        
        sb.append(getName());

        if (args.size() > 0) {
            sb.append(" [ ");

            for (int i = 0; i < args.size(); i++) {
                // Plugin actions leave args 1 and 2 out of the summary.
                if (ActionTable.isPlugin(code) && (i == 1 || i == 2))
                    continue;

                // Bundle args whose param kind resolves to Private are left out of the summary.
                if (getArgType(i) == 5) {
                    if (getParamKind(i) == ParamTypes.ParamKind.Private)
                        continue;
                }

                if (i > 0) sb.append(' ');
                sb.append(getArgName(r, i)); // label
                sb.append(':');
                sb.append(getArgString(r, i, ignoreUnused)); // value
            }

            // Groups label the count as actions and other codes as items; three sub-actions end in
            // ":(3)".
            if (hasSubActions()) {
                if (args.size() > 0) sb.append(' ');
                sb.append(ResourceUtil.getString(r, ActionTable.isGroup(getCode()) ? R.string.word_actions : R.string.pl_items));
                sb.append(":(");
                sb.append(getSubActions().size());
                sb.append(')');
            }

            // Only the halt-on-error case is shown, using the second entry of the bool choices.
            if (!isContinueOnError()) {
                sb.append(' ');
                sb.append(ResourceUtil.getString(r, R.string.pl_continue_task_after_action_error));
                sb.append(':');
                sb.append(ResourceUtil.getStringArray(r, R.array.choices_bool_value)[1]);
            }

            sb.append(" ]");
        }
        return sb.toString();
    }

    @Override
    public boolean hasCondition() {
        return condition != null;
    }

    public String getArgName(Resources r, int index) {
        return ActionTable.getArgLabel(r, code, index);
    }

    @Override
    public int getArgType(int index) {
        return ActionTable.argType(code, index);
    }

    /**
     * Plugin actions show the name registered for their plugin, and other actions use the table
     * name. getCodeName always uses the table name, and that is what buildMatch and
     * collectVariables use.
     */
    public String getName() {
        return ActionTable.isPlugin(code)
                ? ConditionStore.getDisplayName(ConditionStore.ConditionKind.Action, ConditionStore.getPluginName(ConditionStore.ConditionKind.Action, code))
                : ActionTable.nameOf(code);
    }

    /**
     * The name as shown; the catalogue's names are plain text, so neither r nor the flag changes it.
     */
    public String getName(Resources r, boolean flag) { return getName(); }

    @Override
    public String getCodeName() { return ActionTable.nameOf(code); }

    @Override
    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public boolean hasLabel() {
        return label != null;
    }

    /**
     * Logs an error when unset but still returns null; check hasLabel first.
     */
    public String getLabel() {
        if (label == null)
            Logger.error("Task", "getLabel: is not set");
        return label;
    }

    /**
     * Empty text is stored as null, so hasLabel and serialize treat an empty label as no label.
     */
    public void setLabel(String label) {
        if (TextUtils.isEmpty(label))
            this.label = null;
        else
            this.label = label;
    }

    /**
     * Never returns null: a missing label and a null result from variable replacement both give
     * "".
     */
    public String getExpandedLabel(Context context, Bundle bundle) {
        String expanded;
        if (TextUtils.isEmpty(label))
            expanded = "";
        else
            expanded = TextUtil.replaceVariables(context, label, bundle);
        return expanded == null ? "" : expanded;
    }

    /**
     * Writes only non-default flags and non-null fields, which the reader's defaults restore.
     * Sub-actions are written before the args, and the args are written by the spec for the
     * current code, so code must match the args it holds.
     */
    @Override
    public ParamReader serialize(int flags) {
        ParamReader params = new ParamReader(getSerialTag(), getSchemaVersion());
        params.putInt("code", code);
        if (hasCondition())
            params.putParams("if", condition.serialize(flags));
        if (label != null)
            params.putString("label", label);
        if (!continueOnError)
            params.putBoolean("se", continueOnError);
        if (!enabled)
            params.putBoolean("on", false);
        if (hasSubActions())
            ActionList.writeActions(subActions, params, flags);
        ActionTable.getSpec(code).writeArgs(params, args, flags);
        return params;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setContinueOnError(boolean continueOnError) {
        this.continueOnError = continueOnError;
    }

    public boolean isContinueOnError() {
        return continueOnError;
    }

    public String getKeyName() {
        return ActionTable.getKeyName(getCode());
    }

    // true if any argument after the first is used
    public boolean hasUsedArgs(int index) {
        for (int i = 1; i < getArgCount(); i++) {
            if (isArgUsed(i))
                return true;
        }
        return false;
    }

    /**
     * With no condition the action always applies. The source text is prefixed with "condMatches:
     * " before it is passed on.
     */
    public boolean conditionMatches(Context context, boolean useGlobals, MatchContext matchContext, Bundle locals, String source) {
        if (condition == null)
            return true;
        return condition.matches(context, useGlobals, matchContext, locals, "condMatches: " + source);
    }

    /**
     * Renames only args whose class is exactly StringArg, whose table id is "sname" and whose
     * value equals oldName. It then repeats the same rename in every sub-action.
     */
    public void renameScene(String oldName, String newName) {
        int index = 0;
        for (Argument arg : args) {
            if (arg.getClass() == StringArg.class) {
                StringArg sa = (StringArg) arg;
                if (ActionTable.getArgId(code, index).equals("sname") && sa.hasValue() && sa.getValue().equals(oldName))
                    sa.setValue(newName);
            }
            index++;
        }
        if (subActions != null) {
            for (SubAction sa : subActions)
                sa.renameScene(oldName, newName);
        }
    }

    /**
     * Only arg 0 is considered, and only when it is a string arg with table id "sname". Otherwise
     * the result is null, which collectPackages and collectResources pass on.
     */
    private String getSceneName() {
        return getArgCount() > 0 && getArgType(0) == 1 && ActionTable.getArgId(code, 0).equals("sname")
                ? getStringArg(0).getValue()
                : null;
    }

    /**
     * Creates the set when refs is null and returns it. Each arg is given the code, its index and
     * the scene name, then each sub-action adds its own.
     */
    public Set<PackageRef> collectPackages(PackageManager pm, Set<PackageRef> refs) {
        if (refs == null)
            refs = new HashSet<PackageRef>();
        String sceneName = getSceneName();
        for (int i = 0; i < args.size(); i++)
            args.get(i).collectPackages(pm, refs, code, i, sceneName);
        if (hasSubActions()) {
            for (SubAction sa : subActions)
                sa.collectPackages(pm, refs);
        }
        return refs;
    }

    /**
     * An out-of-range index or a null slot answers false instead of throwing.
     */
    public boolean argNeedsAttention(int index) {
        List<Argument> list = args;
        if (list == null)
            return false;
        if (list.size() <= index)
            return false;
        Argument arg = list.get(index);
        if (arg == null)
            return false;
        return arg.needsAttention();
    }

    public boolean hasSubActions() {
        return subActions != null;
    }

    /**
     * Code 16 needs attention while device admin is inactive. With a null context that check is
     * skipped, and only the args and sub-actions decide.
     */
    public boolean needsAttention(Context context) {
        if (context != null && code == 16 && !MyDeviceAdminReceiver.isAdminActive(context))
            return true;
        for (Argument arg : args) {
            if (arg.needsAttention())
                return true;
        }
        if (hasSubActions()) {
            for (SubAction sa : subActions) {
                if (sa.needsAttention())
                    return true;
            }
        }
        return false;
    }

    /**
     * Same walk as collectPackages: every arg with its index and the scene name, then each
     * sub-action.
     */
    public void collectResources(PackageManager pm, ResourceSet resources, String source, ResourceOptions options) {
        String sceneName = getSceneName();
        int index = 0;
        for (Argument arg : args) {
            arg.collectResources(pm, resources, code, index, sceneName, source, options);
            index++;
        }
        if (hasSubActions()) {
            for (SubAction sa : subActions)
                sa.collectResources(pm, resources);
        }
    }

    /**
     * Makes args long enough for the adapters' set calls, since set throws on a shorter list.
     */
    private void addNulls(int num) {
        for (int n = 0; n < num; n++)
            args.add(null);
    }

    /**
     * Pre-version-3 code 595. Keys 0 and 1 swap into args 1 and 0, and keys 2 to 4 keep their
     * places. Arg 5 is default text, arg 6 takes the table's default int for that position, and
     * arg 7 is true.
     */
    private void adaptLegacy595(ParamReader paramReader) {
        addNulls(8);

        StringArg
            sa = new StringArg(paramReader.readArg(ArgKeys.key(0)), false);

        args.set(1, sa);

        sa = new StringArg(paramReader.readArg(ArgKeys.key(1)), false);
        args.set(0, sa);

        args.set(2, new IntArg(paramReader.readArg(ArgKeys.key(2))));

        sa = new StringArg(paramReader.readArg(ArgKeys.key(3)), false);
        args.set(3, sa);

        sa = new StringArg(paramReader.readArg(ArgKeys.key(4)), false);
        args.set(4, sa);

        args.set(5, new StringArg(DefaultValues.defaultText()));

        IntArg ia = new IntArg();
        ia.setValue(ActionTable.getDefaultInt(code, 6));

        args.set(6, ia);

        args.set(7, new BoolArg(1));
    }

    /**
     * Pre-version-3 codes 560 and 565 become 552, and arg 1 records which one it was: 0 for 560
     * and 1 for 565.
     */
    private void adaptLegacy552(ParamReader paramReader) {
        boolean isDimmer = code == 560;

        // The code is renamed before the default lookup for arg 7, so that default is the one for
        // 552.
        code = 552;
        addNulls(9);

        StringArg sa = new StringArg(paramReader.readArg(ArgKeys.key(0)), false);
        args.set(0, sa);

        IntArg ia = new IntArg();

        if (isDimmer) {
            ia.setValue(0);
        } else {
            ia.setValue(1);
        }

        args.set(1, ia);

        sa = new StringArg(paramReader.readArg(ArgKeys.key(1)), false);
        args.set(2, sa);

        sa = new StringArg(paramReader.readArg(ArgKeys.key(2)), false);
        args.set(3, sa);

        // Arg 4 has no stored source and starts empty; keys 3 and 4 are never read here.
        sa = new StringArg("");
        args.set(4, sa);

        sa = new StringArg(paramReader.readArg(ArgKeys.key(5)), false);
        args.set(5, sa);

        sa = new StringArg(DefaultValues.defaultName());
        args.set(6, sa);

        ia = new IntArg();
        ia.setValue(ActionTable.getDefaultInt(code, 7));
        args.set(7, ia);

        args.set(8, new BoolArg(1));
    }

    /**
     * Merges codes 10, 11 and 12 into 101, storing 0, 1 or 2 in arg 2. The stored layout depends
     * on whether key 3 exists. With key 3, keys 0 to 3 are title, notice type, vibrate and light.
     * Without it there is no title, and the other three sit one key lower.
     */
    private void adaptLegacy101(ParamReader paramReader) {

        int noticeArgOffset = 0;

        boolean hasTitle = paramReader.hasKey(ArgKeys.key(3));

        int
            titleIndex = -1,
            noticeTypeIndex = 0,
            vibrateIndex,
            lightIndex;

        if (!hasTitle) {
            vibrateIndex = 1;
            lightIndex = 2;
        } else {
            titleIndex = 0;
            noticeTypeIndex = 1;
            vibrateIndex = 2;
            lightIndex = 3;
        }

        // Slots are sized from 101's arg count, though only args 0 to 9 are set here.
        addNulls(ActionTable.argCount(101));

        if (titleIndex == -1) {
            args.set(0, new IntArg(0));
        } else {
            args.set(0, new IntArg(paramReader.readArg(ArgKeys.key(titleIndex))));
        }

        StringArg sa = new StringArg(paramReader.readArg(ArgKeys.key(noticeTypeIndex)), false);
        args.set(1, sa);

        IntArg ia;
        if (code == 12)
            noticeArgOffset = 2;
        else if (code == 11)
            noticeArgOffset = 1;

        ia = new IntArg(noticeArgOffset);
        args.set(2, ia);

        BoolArg ba;

        // Light goes to arg 3 and vibrate to arg 4, the reverse of their stored order.
        ba = new BoolArg(paramReader.readArg(ArgKeys.key(lightIndex)));
        args.set(3, ba);

        ba = new BoolArg(paramReader.readArg(ArgKeys.key(vibrateIndex)));
        args.set(4, ba);

        sa = new StringArg();
        args.set(5, sa);

        ia = new IntArg(0);
        args.set(6, ia);

        ia = new IntArg(0);
        args.set(7, ia);

        ia = new IntArg(0);
        args.set(8, ia);

        ia = new IntArg(0);
        args.set(9, ia);

        // The code is renamed last, because the offset above is chosen from the old code.
        code = 101;
    }

    /**
     * Merges codes 878 (duration true) and 879 into 877. The index table maps each new field to
     * its stored key, and -1 means the field is absent and left empty. For 878, keys 0 to 4 are
     * name, show, text, icon and B1. For 879, keys 0 to 4 are B2, B3, show, text and icon. Both
     * read arg 9 from key 5.
     */
    private void adaptLegacy877(ParamReader paramReader, boolean duration) {
        addNulls(10);

        int
            optNameIndex = duration ? 0 : -1,
            showIndex    = duration ? 1 : 2,
            optTextIndex = duration ? 2 : 3,
            optIconIndex = duration ? 3 : 4,
            optB1Index   = duration ? 4 : -1,
            optB2Index   = duration ? -1 : 0,
            optB3Index   = duration ? -1 : 1;

        Argument
            argP;

        argP = optNameIndex == -1 ? new StringArg() : new StringArg(paramReader.readArg(ArgKeys.key(optNameIndex)), false);
        args.set(0, argP);

        argP = new IntArg(paramReader.readArg(ArgKeys.key(showIndex)));
        args.set(1, argP);

        argP = new StringArg();
        args.set(2, argP);

        argP = new StringArg(paramReader.readArg(ArgKeys.key(optTextIndex)), false);
        args.set(3, argP);

        argP = new StringArg(paramReader.readArg(ArgKeys.key(optIconIndex)), false);
        args.set(4, argP);

        argP = optB1Index == -1 ? new StringArg() : new StringArg(paramReader.readArg(ArgKeys.key(optB1Index)), false);
        args.set(5, argP);

        // Arg 6 came later (the reader's key 9 rule) and starts empty.
        args.set(6, new StringArg());

        // Arg 7 takes the B3 field and arg 8 the B2 field.
        argP = optB3Index == -1 ? new StringArg() : new StringArg(paramReader.readArg(ArgKeys.key(optB3Index)), false);
        args.set(7, argP);

        argP = optB2Index == -1 ? new StringArg() : new StringArg(paramReader.readArg(ArgKeys.key(optB2Index)), false);
        args.set(8, argP);

        argP = new IntArg(paramReader.readArg(ArgKeys.key(5)));
        args.set(9, argP);

        code = 877;
    }

    /**
     * Pre-version-3 code 15 keeps its code. Arg 0 starts empty, and key 0 becomes arg 1, read with
     * true where the other adapters' string reads pass false. Keys 1, 3 and 2 fill bools 2, 3 and
     * 4 in that order, key 4 goes to arg 5, and arg 6 is a default label.
     */
    private void adaptLegacy15(ParamReader paramReader) {
        addNulls(7);

        args.set(0, new StringArg());
        args.set(1, new StringArg(paramReader.readArg(ArgKeys.key(0)), true));
        args.set(2, new BoolArg(paramReader.readArg(ArgKeys.key(1))));
        args.set(3, new BoolArg(paramReader.readArg(ArgKeys.key(3))));
        args.set(4, new BoolArg(paramReader.readArg(ArgKeys.key(2))));
        args.set(5, new StringArg(paramReader.readArg(ArgKeys.key(4)), false));
        args.set(6, new StringArg(DefaultValues.defaultLabel()));
    }

    public List<SubAction> getSubActions() {
        return subActions;
    }
    /**
     * Replaces the list without touching actionList; initActionList is what links the two.
     */
    public void setSubActions(List<SubAction> sas) {
        subActions = sas;
    }
    /**
     * Call this before getActionList, which returns null until then. Existing sub-actions are
     * handed to the new list; otherwise the list's defaults become subActions.
     */
    public void initActionList(Context context, ActionList.Loader loader) {
        actionList = new ActionList(context, loader);

        if (hasSubActions())
            actionList.setList(subActions);
        else
            subActions = actionList.createDefaults();
    }
    public ActionList getActionList() {
        return actionList;
    }

    /**
     * Adds the variable names this action uses to vs: first from its arg text, then for code 129
     * from the script in string arg 0, then from sub-actions, which are not passed the comments
     * flag.
     */
    public void collectVariables(boolean getLabels, Set<String> vs, boolean classic, boolean deprecated, boolean comments) {
        boolean isPlugin =  ActionTable.isPlugin(getCode());

        // The final flag asks for the extra classic scan only for non-plugin actions.
        TextUtil.scanVariables(this, getLabels, vs, classic, deprecated, !isPlugin && classic);

        if (code == 129) {
            CodeScanner.scanCodeForVariables(getStringArg(0).getValue(), vs, getLabels, classic, deprecated);
        }

        if (hasSubActions()) {
            for (SubAction sa : subActions)
                sa.collectVariables(getLabels, vs, classic, deprecated);
        }

        // Only for plugin actions, and only when both classic and comments are set.
        if (classic && comments && isPlugin) {
            // Bundle arg 0 is cast to an array of names. Each name is mapped to the plugin's
            // variable name through ConditionStore and added only when a mapping exists.
            for (String varName : CastUtil.castArray(getBundleArg(0).getBundle())) {
                String conditionVar = ConditionStore.nameOf(ConditionStore.ConditionKind.Action, ConditionStore.getPluginCodeByName(ConditionStore.ConditionKind.Action, getCodeName()), varName);
                if (conditionVar != null)
                    vs.add(conditionVar);
            }
        }
    }

    public boolean hasComment() {
        return comment != null;
    }
    public String getComment() {
        return comment;
    }
    public void setComment(String line) {
        comment = line;
    }

    /**
     * An arg's own kind wins unless it is Unset; in that case the table's kind for this code and
     * position is used.
     */
    public ParamTypes.ParamKind getParamKind(int i) {
        ParamTypes.ParamKind paramKind = args.get(i).getParamKind();
        return paramKind == ParamTypes.ParamKind.Unset ? ActionTable.getParamKind(code, i) : paramKind;
    }

    /**
     * Returns a match tree for search, or null when nothing matched. The action node is created at
     * once if the code name or the generic user action label matches. Otherwise it is created when
     * the first arg, sub-action or condition match needs a parent. A match on the generic label
     * marks the node highlighted, and the node cannot be null then because it was created above.
     */
    public ActionMatch buildMatch(Resources resources, FeatureHost host) {
        ActionMatch actionMatch = null;

        final String nameString = getCodeName();
        final boolean possibleMatch = host.matches(ActionMatch.getLabel(resources, ActionMatch.FeatureStateKind.UserAction));
        final boolean nameMatch = host.matches(nameString);

        if (nameMatch || possibleMatch)
            actionMatch = new ActionMatch(ActionMatch.FeatureStateKind.UserAction, nameString, nameMatch, this);

        for (int i = 0; i < getArgCount(); i ++) {

            final String paramName = getArgName(resources, i);

            // Values are matched with ignoreUnused set, so hidden args are searchable too. Each
            // matching arg adds a "label: value" child that points at the arg.
            final String value = getArgString(resources, i, true);
            final String paramString = paramName + ": " + value;
            if (host.matches(paramName) || host.matches(value)) {
                if (actionMatch == null)
                    actionMatch = newUserAction();
                actionMatch.addChild(new ActionMatch(ActionMatch.FeatureStateKind.UserActionParam, paramString, true, getArg(i)));
            }
        }

        if (hasSubActions()) {
            List<ActionMatch> childActionMatches = ActionList.matchActions(resources, host, getSubActions());
            if (childActionMatches != null) {
                if (actionMatch == null)
                    actionMatch = newUserAction();
                actionMatch.addChildren(childActionMatches);
            }
        }

        // A matching condition adds a child carrying its description and the Condition itself.
        if (hasCondition() && getCondition().matchesFeature(host)) {
            if (actionMatch == null)
                actionMatch = newUserAction();
            Condition c = getCondition();
            actionMatch.addChild(new ActionMatch(ActionMatch.FeatureStateKind.UserActionParam, c.describe(resources), true, c));
        }

        if (possibleMatch)
            actionMatch.highlighted = true;

        return actionMatch;
    }

    /**
     * Parent node made on demand and marked as not a name match.
     */
    private ActionMatch newUserAction() {
        return new ActionMatch(ActionMatch.FeatureStateKind.UserAction, getCodeName(), false, this);
    }

    public void addElapsedTime(long diff) {
        elapsedTime += diff;
    }
    public long getElapsedTime() {
        return elapsedTime;
    }
    public void resetElapsedTime() {
        elapsedTime = 0;
    }

    //////// Runtime data

    public int getRunCount() {
        return runCount;
    }

    public void incrementRunCount() { runCount ++; }
    public void setRunCount(int n) { runCount = n; }
    public void resetRunCount() { runCount = 0; }

    public void setSkipFlag(boolean skip) { skipFlag = skip; }
    public boolean isSkipFlag() { return skipFlag; }

    /**
     * Carries the runtime values over from another instance, such as one rebuilt by copy(), which
     * starts them at zero.
     */
    public void copyFrom(TaskAction other) { // copies runtime state
        skipFlag = other.isSkipFlag();
        runCount = other.getRunCount();
        elapsedTime = other.getElapsedTime();
    }

    /**
     * Clears all three runtime values and leaves the persistent fields untouched.
     */
    public void resetState() {
        skipFlag = false;
        resetRunCount();
        resetElapsedTime();
    }

    /**
     * Renders a Java-like statement from string arg 2, which CodeUtil.splitAssign splits into a
     * kind and a signature; the result is null unless that gives exactly two parts. Kind "assign"
     * gives "target;", kind "new" gives "new target( ... );", and any other kind is used as a
     * method name, "target.kind( ... );". Parameters come from string args 3 onward.
     */
    public String toJavaCallString() {
        String javaCallString = null;

        String[] mrParts = CodeUtil.splitAssign(getStringArg(2).getValue());

        if (mrParts != null && mrParts.length == 2) {
            final boolean varExisting = mrParts[0].equals("assign");
            final boolean varNew = mrParts[0].equals("new");

            StringBuilder sb = new StringBuilder();

            String[] params = CodeUtil.splitParams(mrParts[1], false);

            String returnType = CodeUtil.getReturnType(mrParts[1], false);

            // A result variable from string arg 0 is prefixed only when the signature's return
            // type is set and is not java.lang.Void. For example, arg 0 "x", target "Foo", kind
            // new and params "a" and "" give "x = new Foo( a, null );".
            if (!TextUtils.isEmpty(returnType) && !returnType.equals(Void.class.getCanonicalName())) {
                String varName = getStringArg(0).getValue();
                if (!TextUtils.isEmpty(varName)) {
                    sb.append(varName);
                    sb.append(' ');
                    sb.append('=');
                    sb.append(' ');
                }
            }

            String target = getStringArg(1).getValue();
            if (varExisting) {
                sb.append(target);
            } else {
                if (varNew) {
                    sb.append(mrParts[0]);
                    sb.append(' ');
                    sb.append(target);
                } else {
                    sb.append(target);
                    sb.append('.');
                    sb.append(mrParts[0]);
                }
                sb.append('(');
                // Empty parameter text is written as null; with no parameters the call is just
                // "()".
                if (params.length > 0) {
                    sb.append(' ');
                    for (int pnum = 0; pnum < params.length; pnum++) {
                        String pval = getStringArg(3 + pnum).getValue();
                        if (pnum > 0)
                            sb.append(", ");
                        if (pval.length() == 0)
                            sb.append("null");
                        else
                            sb.append(pval);
                    }
                    sb.append(' ');
                }
                sb.append(')');
            }
            sb.append(';');
            javaCallString = sb.toString();
        }

        return javaCallString;
    }

    public boolean hasDescription() {
        return description != null;
    }

    public void clearDescription() {
        description = null;
    }

    public SpannableStringBuilder getDescription() {
        return description;
    }

    public void setDescription(SpannableStringBuilder s) {
        description = s;
    }

    /**
     * Replaces any existing description with an empty builder and returns it for the caller to
     * fill.
     */
    public SpannableStringBuilder newDescription() {
        description = new SpannableStringBuilder();
        return description;
    }

    /**
     * Joins the non-zero parts of int args 4 down to 0 as days, hours, minutes, seconds and
     * milliseconds, largest first. A variable arg shows its display text and is plural unless that
     * text parses to 1. For example, args 4 to 0 of 0, 1, 30, 0, 0 give 1 with the singular hour
     * word, then 30 with the plural minutes word; all zeros give "".
     */
    public String getDurationText(Resources r) {
        StringBuilder sb = new StringBuilder();

        int[] singleCodes = { R.string.word_days, R.string.word_hour, R.string.word_minute, R.string.word_second, R.string.pl_ms };
        int[] pluralCodes = { R.string.pl_days, R.string.pl_hours, R.string.pl_mins, R.string.pl_seconds, R.string.pl_ms };
        int[] argNums = { 4, 3, 2, 1, 0 };

        for (int order = 0; order < singleCodes.length; order ++) {

            String timeText = null;
            boolean plural = true;

            IntArg ia = getIntArg(argNums[order]);
            if (ia.hasVariable()) {
                timeText = ia.getDisplay();
                Integer n = CommonUtil.parseInteger(timeText);
                if (n != null && n == 1)
                    plural = false;
            } else {
                int n = ia.getValue();
                if (n != 0)
                    timeText = String.valueOf(n);
                if (n == 1)
                    plural = false;
            }

            if (timeText != null) {
                if (sb.length() > 0)
                    sb.append(", ");

                String unitText = ResourceUtil.getString(r, plural ? pluralCodes[order] : singleCodes[order]);
                sb.append(timeText);
                sb.append(' ');
                sb.append(unitText);
            }
        }

        return sb.toString();
    }

    /**
     * Records this action, as the action word plus its code name, under each given permission in
     * map.
     */
    private void addPermissionEntry(Context c, HashMap<String, List<String>> map, String... permissions) {
        String sourceString = ResourceUtil.getString(c, R.string.word_action) + ": " + getCodeName();
        for (String permString : permissions)
            MapUtil.addToList(map, permString, sourceString);
    }

    public HashMap<String, List<String>> getRequiredPermissions(Context c, HashMap<String, List<String>> map) {
        return getRequiredPermissions(c, map, true);
    }

    /**
     * Adds this action's permissions to map, creating the map when null, and returns it. With
     * addGeneric, the lookup for this code adds its generic list first. Codes that need settings
     * write get only WRITE_SETTINGS and skip the switch; other codes add fixed permissions or ones
     * chosen from their args.
     */
    public HashMap<String, List<String>> getRequiredPermissions(Context c, HashMap<String, List<String>> map, boolean addGeneric) {
        if (map == null) {
            map = new HashMap<String, List<String>>();
        }

        if (addGeneric) {
            addPermissionEntry(c, map, ActionLookup.lookupByCode(c, code, 231, false).getPermissions());
        }

        if (ActionTable.needsSettingsWrite(getCode())) {
            addPermissionEntry(c, map, "android.permission.WRITE_SETTINGS");
        } else {
            switch (getCode()) {
                case 41:
                case 42:
                    addPermissionEntry(c, map, "android.permission.SEND_SMS");
                    break;

                case 47: {
                    // The overlay check uses int arg 1 as an index into DisplayType.values().
                    if (SceneDisplay.needsOverlay(SceneDisplay.DisplayType.values()[getIntArg(1).getValue()]))
                        addPermissionEntry(c, map, "android.permission.SYSTEM_ALERT_WINDOW");
                    break;
                }

                case 90:
                    // The call permission is added only when bool arg 1 is set.
                    if (getBoolArg(1).getValue())
                        addPermissionEntry(c, map, "android.permission.CALL_PHONE");
                    break;

                case 101:
                    addPermissionEntry(c, map, "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
                    break;

                case 102:
                case 188:
                case 192:
                case 412:
                case 415:
                case 416:
                case 417:
                case 445:
                case 447:
                case 667:
                case 776:
                case 900:
                    addPermissionEntry(c, map, "android.permission.READ_EXTERNAL_STORAGE");
                    break;

                case 112:
                case 116:
                case 118:
                case 187:
                case 400:
                case 404:
                case 405:
                case 406:
                case 408:
                case 409:
                case 410:
                case 420:
                case 422:
                case 428:
                case 429:
                case 434:
                case 435:
                case 699:
                case 775:
                    addPermissionEntry(c, map, "android.permission.WRITE_EXTERNAL_STORAGE");
                    break;

                // Code 129 holds script text, and each permission is added when the table finds
                // the matching call pattern in it. The getLocation checks look at the call's first
                // argument, matching gps or any for fine location and net or any for coarse
                // location.
                case 129:
                    if (ActionTable.hasPattern(this, "takePhoto"))
                        addPermissionEntry(c, map, "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");

                    if (ActionTable.hasPattern(this, "audioRecord"))
                        addPermissionEntry(c, map, "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE");

                    if (ActionTable.hasPattern(this, "sendSMS"))
                        addPermissionEntry(c, map, "android.permission.SEND_SMS");

                    if (ActionTable.hasPattern(this, "writeFile") ||
                            ActionTable.hasPattern(this, "sl4a") ||
                            ActionTable.hasPattern(this, "zip") ||
                            ActionTable.hasPattern(this, "saveImage"))
                        addPermissionEntry(c, map, "android.permission.WRITE_EXTERNAL_STORAGE");

                    if (ActionTable.hasPattern(this, "call") || ActionTable.hasPattern(this, "endCall"))
                        addPermissionEntry(c, map, "android.permission.CALL_PHONE");

                    if (ActionTable.hasPatternAt(this, "getLocation",
                            CodeScanner.getNoArgs(CodeScanner.GET_LOCATION_AT), 0, ".*(gps|any).*"))
                        addPermissionEntry(c, map, "android.permission.ACCESS_FINE_LOCATION");

                    if (ActionTable.hasPatternAt(this, "getLocation",
                            CodeScanner.getNoArgs(CodeScanner.GET_LOCATION_AT), 0, ".*(net|any).*"))
                        addPermissionEntry(c, map, "android.permission.ACCESS_COARSE_LOCATION");

                    break;

                case 176:
                    addPermissionEntry(c, map, "android.permission.WRITE_EXTERNAL_STORAGE");
                    break;

                case 332:
                    addPermissionEntry(c, map, "android.permission.ACCESS_FINE_LOCATION");
                    break;

                case 341:
                    // The range has equal ends, so only the MasterSync setting in arg 0 qualifies.
                    if (ActionTable.firstArgInRange(this, TestType.Sync.Setting.MasterSync.ordinal(), TestType.Sync.Setting.MasterSync.ordinal()))
                        addPermissionEntry(c, map, "android.permission.READ_SYNC_SETTINGS");
                    break;

                case 344:
                    // Calendar read is added only when arg 0 falls in the variant range.
                    if (ActionTable.firstArgInRange(this, TestType.Variant.rangeStart(), TestType.Variant.rangeEnd()))
                        addPermissionEntry(c, map, "android.permission.READ_CALENDAR");
                    break;

                case 346:
                    addPermissionEntry(c, map, "android.permission.READ_CONTACTS");
                    break;

                case 455:
                    addPermissionEntry(c, map, "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE");
                    break;

                case 543:
                case 566:
                    addPermissionEntry(c, map, "com.android.alarm.permission.SET_ALARM");
                    break;

                case 567:
                    addPermissionEntry(c, map, "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR");
                    if (ActionTable.firstArgInRange(this, TestType.Sync.Setting.MasterSync.ordinal(), TestType.Sync.Setting.MasterSync.ordinal()))
                        addPermissionEntry(c, map, "android.permission.READ_SYNC_SETTINGS");
                    break;

                case 731:
                    addPermissionEntry(c, map, "android.permission.ANSWER_PHONE_CALLS");
                    break;

                case 733:
                    addPermissionEntry(c, map, "android.permission.CALL_PHONE");
                    break;

                case 902:
                    // Fine and coarse location follow arg flags 0 and 1 independently.
                    if (ActionTable.isArgFlagSet(this, 0))
                        addPermissionEntry(c, map, "android.permission.ACCESS_FINE_LOCATION");

                    if (ActionTable.isArgFlagSet(this, 1))
                        addPermissionEntry(c, map, "android.permission.ACCESS_COARSE_LOCATION");
                    break;

                case 910:
                    // Any non-zero arg 0 adds both write permissions.
                    if (getIntArg(0).getValue() != 0)
                        addPermissionEntry(c, map, "android.permission.WRITE_CONTACTS", "android.permission.WRITE_CALL_LOG");
                    break;

                default:
                    break;
            }
        }

        return map;
    }

    /**
     * Current layout version written by serialize. The constructor's upgrade steps compare against
     * lower values, and 7 is also its newest threshold.
     */
    public static int getSchemaVersion() {
        return 7;
    }

    /**
     * Tag under which both serialize and the reading constructor look up the version.
     */
    public static String getSerialTag() {
        return "Action";
    }

    @Override
    public int getKind() {
        return 1;
    }
}
