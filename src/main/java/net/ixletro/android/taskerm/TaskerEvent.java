/*
 * Represents one configured event condition: an event code, a list of typed arguments built from
 * the code's EventSpecs spec, a priority and an abort flag. An event is built either fresh from a
 * code through init, or read from a ParamReader state whose argument keys are remapped for older
 * state versions. serialize writes it back, so copy can round-trip through the reading
 * constructor. matches compares this configured event against an observed event argument by
 * argument, with per-code wildcard values, and records the outcome in the inherited matched field.
 * The description and search-value methods turn the arguments into text for labels and the %evtprm
 * parameter bundle, and getRequiredPermissions gathers the Android permissions each code needs.
 */
package net.ixletro.android.taskerm;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskerEvent extends TaskItem implements ArgHolder, ActionTyped
{
    /**
     * Selects the EventSpecs spec that gives arg types, names and count; on reading it may be
     * replaced for plugin events.
     */
    private int code;
    /**
     * Arguments in spec order: index a holds the arg whose type is EventSpecs.getArgType(code, a),
     * and the typed getters cast on that assumption.
     */
    private List<Argument> args = new ArrayList<Argument>();
    private boolean abort;
    /**
     * Set to 2 by init and when absent from state; serialize writes it only when it differs from
     * 2.
     */
    private int priority;

    /**
     * Delegates to compareNames, so any TaskItem other than a TaskerEvent compares as 0 and a
     * non-TaskItem throws ClassCastException.
     */
    @Override
    public int compareTo(Object o)
    {
        return compareNames((TaskItem)o);
    }

    /**
     * Builds a new event for the code with default priority and abort and the spec's default args.
     */
    public TaskerEvent(int code)
    {
        super(7);
        init(code);
    }

    /**
     * An unknown non-plugin code marks the event invalid and leaves args empty; the inherited part
     * is read in both cases.
     */
    public TaskerEvent(ParamReader state)
    {
        super(7);

        state.getVersion(getName(), getTypeId());

        // Starts valid so that only the unknown-code branch below can mark it invalid.
        setInvalid(false);

        code = state.getInt("code");
        if (!EventSpecs.isPluginEvent(code) && !EventSpecs.hasEvent(code))
        {
            setInvalid(true);
            Logger.warn("TaskerContext", "found unknown event code: " + code);
        }
        else
        {
            // These defaults must match the values serialize leaves out, or a round trip would
            // change priority or abort.
            priority = state.getIntOr("pri", 2);
            abort = state.getBooleanOr("abort", false);

            // The count comes from the spec of the stored code, before any plugin code resolution
            // below.
            int arity = EventSpecs.getArgCount(code);

            // The state's version here only chooses the key mapping below.
            int stateVersion = state.getVersion();

            // from state version 2 on, arg keys start at index 0 instead of 1
            boolean arg0IsType = stateVersion >= 2;

            // Each arg normally reads key arg (version 2 and later) or key arg+1 (older); the
            // cases below override that for particular codes.
            for (int arg = 0; arg < arity; arg++)
            {
                ParamReader sub = null;

                // older states of codes 2000 and 7 may lack arg 0: use a default for it
                // and read the following args from lower keys
                if (!arg0IsType)
                {
                    // Example: an old code 2000 state without key 2 gets arg 0 as a component for
                    // this app's Main class and arg 1 from key 1, while arg 2 and later still read
                    // key arg+1.
                    if (code == 2000)
                    {
                        if (state.readArg(ArgKeys.key(2))  == null)
                        {
                            if (arg == 0) sub = new ComponentArg(AppInfo.getPackageName(), Main.class.getName(), "Tasker").serialize(0);
                            else          sub = state.readArg(ArgKeys.key(1));
                        }
                    }
                    else if (code == 7)
                    {
                        // Example: an old code 7 state without key 3 gets arg 0 as IntArg(0) and
                        // args 1 and 2 from keys 1 and 2; any further arg reads key arg+1.
                        if (state.readArg(ArgKeys.key(3)) == null)
                        {
                            if (arg == 0)      sub = (new IntArg(0)).serialize(0);
                            else if (arg == 1) sub = state.readArg(ArgKeys.key(1));
                            else if (arg == 2) sub = state.readArg(ArgKeys.key(2));
                        }
                    }
                }

                // Applies at every state version: arg 5 reads key 4 and arg 6 reads key 5, while
                // args 0 to 3 keep the usual mapping.
                if (code == 461)
                {
                    // without arg key 7, arg 4 gets a default and later args come from one key lower
                    if (state.readArg(ArgKeys.key(7)) == null)
                    {
                        if (arg == 4) sub = (new StringArg()).serialize(0);
                        else if (arg > 4) sub = state.readArg(ArgKeys.key(arg-1));
                    }
                }

                // if sub not set manually, go this route
                if (sub == null) sub = state.readArg(ArgKeys.key(arg0IsType ? arg : (arg+1)));

                // The spec turns the raw sub-state into a typed arg and appends it to args, so
                // args must be read in index order.
                EventSpecs.getSpec(code).readArg(arg, sub, args);
            }

            // Resolution runs after all args are read, so they are read with the stored plugin
            // code's spec.
            if (EventSpecs.isPluginEvent(code))
                code = ConditionStore.resolveCode(this, code, ConditionStore.ConditionKind.Event);
        }

        // Inherited fields are read last, for invalid events too.
        super.readState(state);
    }

    @Override
    public boolean isPlugin() { return EventSpecs.isPluginEvent(getCode()); }

    /**
     * Clears args first because init appends the spec's args rather than replacing them.
     */
    public void reset(int code)
    {
        args.clear();
        init(code);
    }

    public int getCode() { return code; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public boolean isAbort() { return abort; }
    public void setAbort(boolean abort) { this.abort = abort; }

    /**
     * Plugin events take their label from ConditionStore using string args 1 and 2; when that is
     * null or empty, or for any other event, the spec's display name is used.
     */
    public String getDescription(Resources res)
    {
        String desc = null;
        if (EventSpecs.isPluginEvent(code))
        {
            desc = ConditionStore.getLabel(ConditionStore.ConditionKind.Event,
                                    getStringArg(1).getValue(),
                                    getStringArg(2).getValue(),getStringArg(2).getValue());
        }

        if (TextUtils.isEmpty(desc)) desc = EventSpecs.getEventDisplayName(code);
        return desc;
    }

    /**
     * The args text is appended after a space only when non-empty, so an event without args gives
     * just its description.
     */
    public String getFullDescription(Resources res, boolean labelled)
    {
        String desc = getDescription(res);
        String argDesc = getArgsDescription(res, labelled);
        if (!TextUtils.isEmpty(argDesc)) desc += " " + argDesc;
        return desc;
    }

    /**
     * Labelled form gives "[ label:value label:value ]" with empty values as "*"; unlabelled form
     * joins values with ", " and drops empty ones. Example: unlabelled string args "x", "" and "y"
     * give "x, y". With no args the result is "" without brackets.
     */
    public String getArgsDescription(Resources res, boolean labelled)
    {
        String desc = "";
        if (getArgCount() > 0)
        {
            boolean isPlugin = EventSpecs.isPluginEvent(code);

            if (labelled) desc += "[ ";

            boolean addedOne = false;
            for (int a = 0; a < getArgCount(); a++)
            {
                // plugin has single item
                if (isPlugin && (a != 0))
                    continue;

                String value = null;
                try
                {
                    // An unlabelled bool arg contributes its label only when true; a false one
                    // leaves value null and is dropped below.
                    if (!labelled && (getArgType(a) == 3))
                    {
                        if (getBoolArg(a).getValue())
                            value = getArgLabel(res, a);
                    }
                    else
                        value = getArgString(res, a);

                    // unlabelled code 3001 only lists its first arg
                    boolean addIt = (labelled || (code != 3001) || (a == 0));

                    // Empty values are dropped in unlabelled form and shown as "*" in labelled
                    // form.
                    if (addIt && TextUtils.isEmpty(value))
                    {
                        if (!labelled) addIt = false;
                        else value = "*";
                    }

                    if (addIt)
                    {
                        if (addedOne)
                            desc += (labelled ? " " : ", ");
                        if (labelled)
                            desc += getArgLabel(res, a) + ":";
                        desc += value;
                        addedOne = true;
                    }
                }
                catch (Exception e)
                {
                    // A failure on one arg appends an error marker and the loop goes on with the
                    // next arg.
                    desc += " !error getting description! ";
                }
            }
            // A set abort flag is shown only in labelled form, as the stop-event label with the
            // second entry of the bool choices array.
            if (labelled && isAbort()) desc += " " + ResourceUtil.getString(res, R.string.pl_stop_event) + ": " + ResourceUtil.getStringArray(res, R.array.choices_bool_value)[1];

            if (labelled) desc += " ]";
        }
        return desc;
    }

    /**
     * Uses the unlabelled form, so bool args show only as the labels of true values.
     */
    @Override
    public String describe(Context context) { return getFullDescription(context.getResources(), false); }

    /**
     * The result is left in the inherited matched field as well as returned; it starts true and
     * each arg check can only clear it, ending the loop at the first mismatch.
     */
    public boolean matches(TaskerEvent observedEvent, Context context, ContentResolver resolver)
    {
        matched = true;

        int observedCode = observedEvent.getCode();

        // these observed codes and codes of category 30 are not compared and leave the result true
        if (observedCode != 599  &&
            observedCode != 3000 &&
            observedCode != 3001 &&
            observedCode != 309  &&
            (EventSpecs.getCategory(observedCode) != 30))
        {
            if (observedCode == code)
            {
                // compare arguments

                for (int a = 0; a < EventSpecs.getArgCount(code) && matched; a++)
                {
                    switch (EventSpecs.getArgType(code, a))
                    {
                    // String args are matched by contact, button or pattern rules chosen by the
                    // spec's arg name, and an empty target accepts any observed value.
                    case 1:

                        boolean variableSetEvent = (code == 3050);

                        String targetString;

                        if (
                                (code == 3060 && a == 0) ||
                                 (variableSetEvent && a == 0)
                        )
                        {
                            // the bool arg checked here is 2 for code 3050, else 1
                            int boolIndex = variableSetEvent ? 2 : 1;
                            // Example: for code 3060 with bool arg 1 true, an observed arg 0 for
                            // which VarUtil.hasValue is true fails; the break leaves the switch
                            // and the check after it ends the loop.
                            if (getBoolArg(boolIndex).getValue() && VarUtil.hasValue(observedEvent.getStringArg(a).getValue()))
                            {
                                matched = false;
                                break;
                            }
                            // Arg 0 of codes 3050 and 3060 is compared unexpanded; every other
                            // string target goes through VarUtil.expand first.
                            targetString = getStringArg(a).getValue();
                        }
                        else
                            targetString = VarUtil.expand(context, getStringArg(a).getValue());

                        if (variableSetEvent && a == 1)
                        {
                            // convert to the resource value so that comparisons work
                            targetString = PatternUtil.fromResource(context.getResources(), targetString);
                        }

                        // an empty target counts as "0" for code 2079
                        if ((code == 2079) && TextUtils.isEmpty(targetString))
                            targetString = "0";

                        // After the code 2079 substitution, only targets that are still empty skip
                        // the comparison and match.
                        if (!TextUtils.isEmpty(targetString))
                        {
                            String observedString = observedEvent.getStringArg(a).getValue();

                            String argName = EventSpecs.getArgName(code,a);

                            // Arg names "p" and "sms" compare by contact, "buttprsti" by button,
                            // and all other names by PatternUtil pattern against the observed
                            // value.
                            if (argName.equals("p") || argName.equals("sms"))
                            {
                                if (!ContactMatcher.matches(context, targetString, observedString))
                                    matched = false;
                            }
                            else if (argName.equals("buttprsti"))
                            {
                                if (!com.fenvolia.taskerm.input.ButtonMatcher.matches(observedString, targetString))
                                    matched = false;
                            }
                            else
                            {
                                if (!PatternUtil.matches(targetString, observedString))
                                    matched = false;
                            }
                        }

                        break;

                    // An unset int target accepts any value; otherwise the codes below have their
                    // own wildcard values, and all other codes need exact equality.
                    case 0:
                    {
                        IntArg targetIntArg = getIntArg(a);
                        if (targetIntArg.isSet())
                        {
                            int observedInt = observedEvent.getIntArg(a).getValue();
                            int targetInt = targetIntArg.getValue();
                            // Example: target 3 matches observed 6 or 9 but not 7; a target of 0
                            // or 1 matches any value.
                            if (observedCode == 134)
                            {
                                if ((targetInt > 1) && ((observedInt % targetInt) != 0))
                                    matched = false;
                            }
                            else if (observedCode == 303 && a == 1)
                            {
                                // The ordinal of MatchOptions.Choice.Any accepts any observed
                                // value for arg 1 of code 303.
                                if ((targetInt != observedInt) && (targetInt != MatchOptions.Choice.Any.ordinal()))
                                    matched = false;
                            }
                            else if (observedCode == 446 && a == 4)
                            {
                                // Target 4 accepts any observed value for arg 4 of code 446.
                                if ((targetInt != observedInt) && (targetInt != 4))
                                    matched = false;
                            }
                            else if (observedCode == 463)
                            {
                                // For codes 463 and 7 a target of 0 accepts any value.
                                if ( (targetInt != 0) && (observedInt != targetInt) )
                                    matched = false;
                            }
                            else if (observedCode == 7)
                            {
                                if ( (targetInt != 0) && (observedInt != targetInt) )
                                    matched = false;
                            }
                            else if (observedCode == 2079 && a == 0 && (targetInt == 2))
                            {
                                // Target 2 for arg 0 of code 2079 accepts any value.
                                matched = true;
                            }
                            else if (observedCode == 8 && a == 1 && (targetInt == -1))
                            {
                                // -1 accepts any value
                            }
                            else if (observedCode == 462)
                            {
                                // args 1 to 3 accept anything when 0, other args are not compared
                                if (a == 1)
                                {
                                    // Example: targets 0, 5, 0 for args 1 to 3 need observed arg 2
                                    // to be 5 and accept anything for args 1 and 3; arg 0 and args
                                    // past 3 are never compared.
                                    if ( (targetInt != 0) && (observedInt != targetInt) )
                                        matched = false;
                                }
                                else if (a == 2)
                                {
                                    if ( (targetInt != 0) && (observedInt != targetInt) )
                                        matched = false;
                                }
                                else if (a == 3)
                                {
                                    if ( (targetInt != 0) && (observedInt != targetInt) )
                                        matched = false;
                                }
                            }
                            else if (targetInt != observedInt)
                                matched = false;
                        }
                        break;
                    }

                    // Bool args are compared only for arg 7 of code 461; every other bool arg
                    // leaves the result unchanged.
                    case 3:

                        if (observedCode == 461 && a == 7)
                        {
                            // a set target must be matched, an unset one accepts any value
                            boolean targetBool = getBoolArg(a).getValue();
                            boolean observedBool = observedEvent.getBoolArg(a).getValue();
                            if (targetBool && targetBool != observedBool)
                                matched = false;
                        }

                        break;

                    // An unset component target, or one with no packages, accepts any app.
                    case 2:
                    {
                        ComponentArg targetArg = getPackageArg(a);
                        if (targetArg.isSet())
                        {
                            if (targetArg.getPackageCount() > 0)
                            {
                                ComponentArg observedArg = observedEvent.getPackageArg(a);

                                // An observed arg without packages is logged and counts as a
                                // match; continue goes straight to the next arg.
                                if (observedArg.getPackageCount() == 0)
                                {
                                    Logger.debug("TaskerContext", "No packages for app event " + observedCode);
                                    continue;
                                }

                                boolean found  = false;
                                String observedPackage = observedArg.getPackageName();

                                // Example: targets "a.b" and "" accept any observed package,
                                // because an empty target entry matches anything; otherwise a
                                // target must equal the observed package name.
                                for (int w = 0; w < targetArg.getPackageCount(); w++)
                                {
                                    String target = targetArg.getPackage(w);

                                    if ((target.length() == 0) ||
                                        (target.length() > 0 && (target.equals(observedPackage))))
                                    {
                                        Logger.debug("TaskerContext", "matches wantedPkg " + target + " occuredPackage " + observedPackage);
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found) matched = false;
                            }
                        }
                        break;
                    }

                    // Arg types not handled here, such as bundles, are logged and leave the result
                    // unchanged.
                    default:
                        Logger.error("TaskerContext", "matches: unhandled arg type");
                        break;
                    }

                    if (!matched) break;
                }
            }
            else
            {
                // different code
                matched = false;
            }
        }

        return matched;
    }

    /**
     * These setters and getters cast without checking the type, so a mismatched index throws
     * ClassCastException; only the string and bundle getters check first.
     */
    @Override
    public void setStringArg(int index, String string) { StringArg arg = (StringArg)args.get(index); arg.setValue(string); }
    public void setIntArg(int index, int value) { IntArg arg = (IntArg)args.get(index); arg.setValue(value); }
    public void setBoolArg(int index, boolean value) { BoolArg arg = (BoolArg)args.get(index); arg.setValue(value); }
    public Argument getArg(int index) { return args.get(index); }
    @Override
    public IntArg getIntArg(int index) { return (IntArg)args.get(index); }
    public BoolArg getBoolArg(int index) { return (BoolArg)args.get(index); }

    /**
     * When checkArg fails, a placeholder StringArg is returned instead of throwing.
     */
    @Override
    public StringArg getStringArg(int index) {
        if(checkArg(index, 1)) {
            return (StringArg) args.get(index);
        } else
            return new StringArg("error, see logs");
    }
    public void setPackageArg(int arg, String packagename, String classname, String label)
    {
        ComponentArg packageArg = (ComponentArg)args.get(arg);
        packageArg.set(packagename, classname, label);
    }

    /**
     * Replaces the whole arg object, whereas setPackageArg updates the existing one in place.
     */
    public void setArg(int arg, ComponentArg value)
    {
        args.set(arg, value);
    }
    public ComponentArg getPackageArg(int index) { return (ComponentArg)args.get(index); }
    @Override
    public int getArgCount() { return args.size(); }
    /**
     * Each arg gets the code and its own index; the inherited flagged field is set when any arg
     * needs attention and is not cleared here.
     */
    @Override
    public void resolve(PackageManager pm, ResolveContext cr)
    {
        int a = 0;
        for (Argument arg: args)
        {
            arg.resolve(pm, cr, code, a++);
            if (arg.needsAttention())
                flagged = true;
        }
    }
    /**
     * Display text for one arg by its spec type: "acc" strings show as "...", and bundle args as
     * their summary.
     */
    public String getArgString(Resources res, int index)
    {
        String argString = null;

        int argType = EventSpecs.getArgType(code, index);
        switch (argType)
        {
            case 1:
                String argName = EventSpecs.getArgName(code, index);
                argString = argName.equals("acc") ? "..." : getStringArg(index).getValue();
                break;

            case 0:
            {
                IntArg intArg = getIntArg(index);
                String[] choices = EventSpecs.getArgOptions(res, code, index);
                if (choices == null)
                {
                    // Agrees with matches: a code 134 value below 2 and a code 8 arg 1 of -1
                    // accept everything, so both display as "*".
                    if ((code == 134) && (!intArg.isSet() || (intArg.getValue() < 2)))
                        argString = "*";
                    else if ((code == 8) && (index == 1) && (!intArg.isSet() || (intArg.getValue() == -1)))
                        argString = "*";
                    else argString = getIntArg(index).getDisplay();
                }
                else
                {
                    int choiceIndex = intArg.getValue();
                    // Example: value 5 with three choices shows "index 5" instead of reading past
                    // the array.
                    if (choiceIndex >= choices.length)
                        argString = "index " + choiceIndex;
                    else
                        argString = choices[choiceIndex];
                }
                break;

            }

            case 2:
                argString = getPackageArg(index).getDisplayText();
                break;

            case 3:
                argString = getBoolArg(index).getDisplayString(res);
                break;

            case 5:
                argString = getBundleArg(index).getSummary();
                break;

            default:
                Logger.error("TaskerContext", "getArgString: unknown arg type: " + Integer.toString(argType));
                argString = "???";

                break;

        }
        return argString;

    }

    /**
     * Spec name without the plugin lookup of getDisplayName; compareNames uses it.
     */
    public String getCodeName()
    {
        return EventSpecs.getEventDisplayName(code);
    }

    public String getDisplayName()
    {
        String name = EventSpecs.getEventDisplayName(code);
        if (EventSpecs.isPluginEvent(code))
            name = ConditionStore.getDisplayName(ConditionStore.ConditionKind.Event, name);
        return name;
    }

    public String getArgLabel(Resources res, int index)
    {
        return EventSpecs.getArgLabel(res, code, index);
    }

    @Override
    public int getArgType(int index) { return EventSpecs.getArgType(code, index); }

    @Override
    public ParamReader serialize(int version)
    {
        // Writes state version 2, whose arg keys start at 0, matching arg0IsType in the reading
        // constructor.
        ParamReader state = new ParamReader(getName(), 2);

        state.putInt("code", code);
        // Only non-default values are written.
        if (abort) state.putBoolean("abort", abort);
        if (priority != 2) state.putInt("pri", priority);

        // The spec writes args in its own key layout for the requested version.
        EventSpecs.getSpec(code).writeArgs(state, args, version);

        super.writeState(state, version);

        return state;
    }

    /**
     * Each name is the custom name when set, else the code's display name; comparing the other's
     * name with this one's, ignoring case, gives the reverse of this name compared with the other.
     * Non-TaskerEvent items compare as 0.
     */
    public int compareNames(TaskItem other)
    {
        if (other.getClass() == TaskerEvent.class)
        {
            TaskerEvent otherEvent = (TaskerEvent)other;
            String otherName = otherEvent.hasCustomName() ? otherEvent.getCustomName() : otherEvent.getCodeName();
            String myName    = hasCustomName() ? getCustomName() : getCodeName();
            return otherName.compareToIgnoreCase(myName);
        }
        else return 0;
    }

    /**
     * Sets defaults and appends the spec's fresh args, so args must be empty beforehand, as the
     * field initializer and reset provide.
     */
    private void init(int code)
    {
        this.code = code;
        abort    = false;
        priority = 2;
        EventSpecs.getSpec(this.code).createArgs(args);
    }

    /**
     * Copies by writing state at version 0 and reading it back, so only what serialize and the
     * reading constructor keep survives.
     */
    public TaskerEvent copy() { return new TaskerEvent(serialize(0)); }

    public String getEventTag() { return EventSpecs.getSpecName(getCode()); }

    // one "%evtprmN" entry per arg, N starting at 1
    public Bundle getParamBundle(Resources res)
    {
        Bundle bundle = null;
        // With no args the result is null rather than an empty bundle.
        if (getArgCount() > 0)
        {
            bundle = new Bundle();
            for (int a = 0; a < getArgCount(); a++)
            {
                // Example: with two args the keys are %evtprm1 and %evtprm2, and a null or empty
                // search value is stored as "".
                String key = "%evtprm" + (a + 1);
                String value = getSearchValue(res, a);
                if (TextUtils.isEmpty(value))
                    value = "";
                bundle.putString(key, value);
            }
        }
        return bundle;
    }

    /**
     * Raw value of one arg: bools become "true" or "false", choice ints their choice text, and
     * bundle or unknown types give null.
     */
    public String getSearchValue(Resources res, int index)
    {
        int argType = EventSpecs.getArgType(code, index);
        if (argType == 5)
            return null;

        switch (argType)
        {
            case 0:
            {
                IntArg intArg = getIntArg(index);
                String[] choices = EventSpecs.getArgOptions(res, code, index);
                if (choices == null)
                    return getIntArg(index).getDisplay();
                int choiceIndex = intArg.getValue();
                // A value past the end of the choices falls back to the plain number, so 5 with
                // three choices gives "5".
                return (choiceIndex < choices.length) ? choices[choiceIndex] : String.valueOf(choiceIndex);
            }

            case 1:
                return getStringArg(index).getValue();

            case 2:
                return getPackageArg(index).getDisplayText();

            case 3:
                return getBoolArg(index).getValue() ? "true" : "false";

            default:
                Logger.error("TaskerContext", "getSearchValue: unhandled arg type: " + Integer.toString(argType));
                break;
        }
        return null;
    }

    /**
     * Name and type id passed when reading the version info of state; the name also heads the
     * state serialize writes.
     */
    public static String getName()   { return "Event"; }
    public static int    getTypeId() { return 2; }

    @Override
    public Condition getCondition() { return null; }

    @Override
    public boolean isRepeatable() { return false; }

    @Override
    public int getKind() { return 1; }

    /**
     * Returns a new empty BundleArg when the index is out of range or not a bundle arg, after
     * checkArg has logged it.
     */
    @Override
    public BundleArg getBundleArg(int index)
    {
        return checkArg(index, 5) ?
            (BundleArg)args.get(index) :
            new BundleArg();
    }

    // logs and returns false if the index is out of range or the arg has another type
    private boolean checkArg(int index, int type)
    {
        // The type is checked against the spec, not against the stored arg object.
        if (index >= args.size())
            Logger.error("TaskerContext",  "event: " + code + " arg: " + index + " type: " + type + ": not that many args");
        else if (type != EventSpecs.getArgType(code, index))
            Logger.error("TaskerContext",  "event: " + code + " arg: " + index + " type: " + type + ": not that arg type");
        else
            return true;

        return false;
    }

    /**
     * Does nothing beyond the log when the index is not a bundle arg.
     */
    public void setExtras(int index, Bundle extras)
    {
        if (checkArg(index, 5))
            ((BundleArg)args.get(index)).setBundle(extras);
    }

    /**
     * Each permission gets the label "<custom name or the unnamed word> <event word>" added to its
     * list in result.
     */
    private void addPermissionNote(Context context, HashMap<String, List<String>> result, String... permissions)
    {
        String label = getCustomName();
        if (TextUtils.isEmpty(label))
            label = ResourceUtil.getString(context, R.string.word_unnamed);
        label += " " + ResourceUtil.getString(context, R.string.word_event);
        for (String s : permissions)
            MapUtil.addToList(result, s, label);
    }

    /**
     * Creates the map when result is null and otherwise adds to the caller's map, so one map can
     * collect notes from several items.
     */
    @Override
    public HashMap<String, List<String>> getRequiredPermissions(Context context, HashMap<String, List<String>> result)
    {
        if (result == null)
            result = new HashMap<String, List<String>>();

        int code = getCode();

        // Permissions from EventPermissions for the code are noted for every code, before the
        // code-specific ones below.
        addPermissionNote(context, result, com.fenvolia.taskerm.util.EventPermissions.forCode(context, code, 231, false).getPermissions());

        // Codes 7 and 8 add three permissions; codes not listed add nothing beyond the
        // EventPermissions ones.
        switch (code)
        {
            case 2:
            case 4:

                addPermissionNote(context, result, "android.permission.READ_PHONE_STATE");

                break;

            case 2005:
            case 2010:
                addPermissionNote(context, result, "android.permission.READ_CONTACTS");
                break;

            case 6:
                addPermissionNote(context, result, "android.permission.READ_CONTACTS");
                addPermissionNote(context, result, "android.permission.READ_PHONE_STATE");
                break;
            case 2003:

                addPermissionNote(context, result, "android.permission.READ_CALL_LOG");

                addPermissionNote(context, result, "android.permission.READ_CONTACTS");

                break;

            case 7:
            case 8:

                addPermissionNote(context, result, "android.permission.RECEIVE_SMS");

                addPermissionNote(context, result, "android.permission.READ_CONTACTS");

                addPermissionNote(context, result, "android.permission.READ_SMS");
                break;
        }

        return result;
    }
}
