/*
 * Models one numbered state condition as a code, a list of typed arguments built from that code's
 * spec, and an optional Condition. The reading constructor takes the arguments from a ParamReader,
 * falling back to legacy keys and converting some codes. serialize writes them back, and copy goes
 * through that same round trip. checkMatch compares the string arrays a caller reports against the
 * arguments, branching by code. It updates the inherited matched flag, applies inversion and
 * returns whether the result changed. Cell lists for code 7 are parsed lazily and dropped by
 * onVariableChanged, using the variables refreshVarSet recorded.
 */
package net.ixletro.android.taskerm;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.usb.UsbConstants;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TaskerState extends TaskItem implements Describable, Searchable {
	/**
	 * Set either from a stored "if" entry or, for code 165, built from the three read args. When
	 * set, serialize writes it under "if" and getArgsDescription appends its text.
	 */
	private Condition condition = null;

    /**
     * Cell patterns parsed from arg 0 by checkMatch for code 7. Null means parse again on the next
     * check. watchCells records whether arg 0 held variables, so onVariableChanged knows the list
     * may go stale.
     */
    private List<String> cellList = null;
    private boolean watchCells = false;

    /**
     * Same as cellList and watchCells, but for the ignore patterns in arg 1, which code 7 checks
     * before the wanted cells.
     */
    private List<String> ignoreCellList = null;
    private boolean watchIgnoreCells = false;

    /**
     * Variables referenced by this state, filled by refreshVarSet. Null when there are none, which
     * makes onVariableChanged return false for every name.
     */
    private Set<String> varSet = null;

    /**
     * cacheValue pairs with cacheTime, which setCacheValue stamps. A cacheTime of -1 means never
     * stamped, so the age is close to the current epoch time and isCacheFresh returns false.
     */
    private int cacheValue = Integer.MAX_VALUE;
    private long cacheTime = -1;
    private Bundle vars = null;
    /**
     * One Argument per spec parameter, by position. The typed getters and setters check the spec
     * type for that position before casting.
     */
    private List<Argument> args = new ArrayList<>();

    private int stateCode;

    /**
     * Starts from the spec's default arguments for the code, with no condition.
     */
    public TaskerState(int code)
	{
        super(4);
        setStateCode(code);
    }

    /**
     * When an "if" entry exists it replaces the per-argument read entirely. Otherwise each spec
     * argument is read by its current key, then by the legacy "a" plus index key. readState runs
     * last in both cases.
     */
    public TaskerState(ParamReader pr) {
        super(4);

        pr.getVersion(getStoreTag(), getStoreVersion());

        this.stateCode = pr.getInt("code");

        if (pr.hasKey("if")) {
			condition = new Condition(pr.readArg("if"));
		} else {

			StateSpec spec = (this.stateCode == 165) ?
					StateSpecs.variableValueSpec : StateSpecs.getSpec(this.stateCode);

			for (int i = 0; i < spec.getArgCount(); i++) {

				ParamReader paramReader = null;

				// Code 40 with nothing stored at the second position, for example only "a0"
				// present: arg 0 gets a default IntArg(0) and arg 1 takes the stored "a0" value.
				// Any later index gets a null reader.
				if (this.stateCode == 40 && pr.readArg(ArgKeys.key(1)) == null && pr.readArg("a1") == null) {
					// only one argument stored: use a default first argument
					// and move the stored one to the second position

					if (i == 0) {
						paramReader = new IntArg(0).serialize(0);
					} else if (i == 1) {
						paramReader = pr.readArg(ArgKeys.key(0));
						if (paramReader == null) {
							paramReader = pr.readArg("a0"); // old-style key
						}
					}
				} else {
					paramReader = pr.readArg(ArgKeys.key(i));
					if (paramReader == null) {
						// Old-style fallback
						paramReader = pr.readArg("a" + String.valueOf(i));
					}

					if (paramReader == null && this.stateCode == 150 && i == 0) {
						// value missing, set default
						paramReader = new IntArg(USBHandler.getIndex(UsbConstants.USB_CLASS_MASS_STORAGE)).serialize(0);
					}
				}

				// Appends to args in index order, so positions line up with the spec. paramReader
				// can still be null here.
				spec.readArg(i, paramReader, this.args);

				if (this.stateCode == 7 && i == 0 && paramReader != null && paramReader.getVersion() < 2) {
					// normalise the label stored by older versions
					getStringArg(i).replace("CDMA: ", "CDMA:");
				}
			}

			// The three args are string, one-based option index and string. Example: stored option
			// 1 gives opIndex 0, so Operator.values()[0] is used.
			if (this.stateCode == 165 && this.args.size() > 0) {
				String op = ((StringArg) this.args.get(0)).getValue();
				int opIndex = ((IntArg) this.args.get(1)).getValue() - 1; // stored option index is one-based
				String val = ((StringArg) this.args.get(2)).getValue();

				this.condition = new Condition(new ConditionItem(PatternMatch.Operator.values()[opIndex], op, val));
				// Args are cleared because the condition now holds them, so serialize writes no
				// args and an "if" entry, and a later read takes the condition branch instead.
				this.args.clear();
			} else {
				// Plugin codes are passed through ConditionStore, which may hand back a different
				// code. All later spec lookups use the value it returns.
				if (StateSpecs.isPluginState(this.stateCode)) {
					this.stateCode = ConditionStore.resolveCode(this, this.stateCode, ConditionStore.ConditionKind.Condition);
				}
			}
		}
		super.readState(pr);
	}

	/**
	 * Example: "123/a\n 456 /b" adds "123" and "456". Only the first field of each line is kept,
	 * after trimming. Lines whose first field is empty are not added. A null cellList makes the
	 * call only check the text. The result is false when CommonUtil.isEmpty reports the split
	 * lines or a line's fields empty.
	 */
	public static boolean parseCellList(String csv, List<String> cellList)
	{
		// accept a list of cells, one per line, fields separated by '/'
		// the first field is the cell ID
		// return true if no problems parsing presented list

		boolean ok = true;

		String[] cells = csv.split("\n");

		if(CommonUtil.isEmpty(cells))
			ok = false;
		else
		{
			for(int i=0; i<cells.length; i++)
			{
				String cellLine = cells[i].trim();
				String[] cellFields = cellLine.split("/");
				if(CommonUtil.isEmpty(cellFields))
					ok = false;
				else
				{
					String cell = cellFields[0].trim();
					if(cellList != null && !TextUtils.isEmpty(cell))
						cellList.add(cell);
				}
			}
		}
		return(ok);
	}

    @Override
    public boolean isPlugin() {
        return StateSpecs.isPluginState(this.getStateCode());
    }

    /**
     * Collects the variables used by this state into a fresh set. Call it after the args change,
     * so that onVariableChanged tests against current names.
     */
    public void refreshVarSet() {

		HashSet<String> set = new HashSet<>();
		ServiceUtil.collectVariables(this, set, false, true);

		varSet = (set.size() == 0) ? null : set;
	}

	/**
	 * Returns true whenever the name is in varSet, even if neither cell list was dropped. It drops
	 * a list only when that list was built from variable text and that arg actually uses the name.
	 */
	public boolean onVariableChanged(String varName) {
		if (varSet != null && varSet.contains(varName)) {
			// invalidate cached cell sets if any arg uses that variable
			if (watchCells) {
				if (ServiceUtil.usesVariable(getStringArg(0).getValue(), varName, false)) {
					Logger.debug("TaskerContext", "var " + varName + " changed, reset cell set");
					cellList = null;
				}
			}
			if (watchIgnoreCells) {
				if (ServiceUtil.usesVariable(getStringArg(1).getValue(), varName, false)) {
					Logger.debug("TaskerContext", "var " + varName + " changed, reset ignore cell set");
					ignoreCellList = null;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Appends the spec defaults without clearing args, so callers other than the constructor must
	 * clear first, as resetToCode does.
	 */
	private void setStateCode(int newValue)
	{
        stateCode = newValue;
        StateSpecs.getSpec(stateCode).createArgs(args);
    }

    public void resetToCode(int newcode)
	{
		args.clear();
        setStateCode(newcode);
		condition = null;
	}

    public int getStateCode()  {
        return stateCode;
    }

    /**
     * List entries act as patterns against the current cell ID, and the first match returns true.
     * An empty list returns false.
     */
    private boolean containsCell(String curCellId, List<String> cl)
	{
		// return true if the cell matches an entry in the given list

		for(String cell: cl)
			if(PatternMatch.matches(cell, curCellId))
				return(true);
		return(false);
	}

	/**
	 * The four arrays are interpreted per code. For example, code 40 reads the outgoing number
	 * from cellIdStateValues and code 147 reads types from netTypeStateValues. prev holds the
	 * result before this check, and the method returns whether that result changed, not the match
	 * itself.
	 */
	public boolean checkMatch(Context context,
							  String[] stateValues,
							  String[] cellIdStateValues,
							  String[] netTypeStateValues,
							  String[] roamingStateValues)
    {
		boolean prev = matched;

		// Code 150: a wanted index of 0 matches any non-empty report. Otherwise the type string
		// from USBHandler.getType must appear among the reported values.
		if(getStateCode() == 150)
		{
			// records what kind of USB connection there is

			int wanted = getIntArg(0).getValue();
			String wantedType = String.valueOf(USBHandler.getType(wanted));

			Logger.debug("TaskerContext", "usb: wanted: " + wantedType + " wantedindex: " + wanted + " seen: " + CommonUtil.join(stateValues));
			matched = false;
			if(!CommonUtil.isEmpty(stateValues))
			{
				if(wanted == 0)
					matched = true;
				else
					if(CommonUtil.contains(wantedType, stateValues))
						matched = true;
			}
		}
		else if
				(
				getStateCode() == 50
				|| getStateCode() == 100
				|| getStateCode() == 12
				|| getStateCode() == 5
				|| getStateCode() == 170
				|| getStateCode() == 4
				|| getStateCode() == 125
				|| getStateCode() == 175
				|| getStateCode() == 14
				|| getStateCode() == 16
				|| getStateCode() == 135
				|| getStateCode() == 148
				|| getStateCode() == 149
				)
			matched = (stateValues != null) && new Boolean(stateValues[0]);
		else if (getStateCode() == 154)
		{
			// Code 154: a reported -1 never matches. Any other reported value must equal the arg
			// after it is resolved.
			long value = getIntArg(0).resolveLong(context, null);
			long valueSeen = Long.parseLong(stateValues[0]);
			if(valueSeen == -1L)
				matched = false;
			else
				matched = value == valueSeen;
		}
		else if(getStateCode() == 2 || getStateCode() == 195) {
			// Codes 2 and 195: arg value 1 wants a reported "true", and any other value wants
			// "false" or no report. Example: arg 0 with null stateValues gives false == false,
			// which is a match.
			matched = (getIntArg(0).getValue() == 1) == ((stateValues != null) && new Boolean(stateValues[0]));
		}
		else if (getStateCode() == 147)
		{
			// match type, caller ID and number
			matched = false;
			// Code 147: netTypeStateValues and cellIdStateValues are read at the same index as
			// stateValues. Type 0 accepts any type. A match needs the caller-ID filter to pass,
			// and also the contact match when a wanted number is set.
			int state = getIntArg(0).getValue();
			for(int i=0; i<stateValues.length; i++)
			{
				int type = CommonUtil.toInt(netTypeStateValues[i]);
				if(state == 0 || state == type)
				{
					String wantedPhone = getArgValue(context, 1);
					String wantedCallerId = getArgValue(context, 2);

					String curPhone = stateValues[i];
					if(PatternMatch.matchesFilter(wantedCallerId, cellIdStateValues[i]))
						if(TextUtils.isEmpty(wantedPhone) || ContactMatcher.matches(context, wantedPhone, curPhone))
							matched = true;
				}
			}
		}
		else if(getStateCode() == 3)
		{
			// Code 3: arg 0 filters names and arg 1 filters addresses. The first reported entry
			// passing both filters ends the loop with a match.
			matched = false;

			if(stateValues != null && stateValues.length > 0)
			{
				// wanted fields
				String wantedAddress = getArgValue(context, 1);
				String wantedName = getArgValue(context, 0);

				for(int i=0; i < stateValues.length; i++)
				{
					String datum = stateValues[i];
					if(TextUtils.isEmpty(datum))
					{
						Logger.debug("TaskerContext", "ignoring empty BTData");
						continue;
					}

					// field comparison
					String name = BluetoothData.parseName(datum);
					String address = BluetoothData.parseAddress(datum);
					Logger.debug("TaskerContext", "comp: " + wantedName + "/" + wantedAddress + " - " + name + "/" + address);

					boolean match = PatternMatch.matchesFilter(wantedName, name);
					if(match)
						if(!PatternMatch.matchesFilter(wantedAddress, address))
							match = false;

                    if (match) {
                        matched = true;
                        break;
                    }
                }
            }
		}
		else if(getStateCode() == 120)
		{
			matched = new Integer(stateValues[0]).intValue() == getIntArg(0).getValue();
		}
		else if(getStateCode() == 105)
		{
			// Code 105: stateValues is indexed by the button arg. Count 1 matches only when held
			// is not required, and counts above 1 match only when it is. Example: count 2 with
			// needHeld false does not match.
			int button = getIntArg(0).getValue();
			int count = CommonUtil.toInt(stateValues[button]);
			boolean needHeld = getBoolArg(1).getValue();
			Logger.debug("TaskerContext", "button: " + button + " count: " + count + " need held: " + needHeld);
			matched = count == 1 && !needHeld || count > 1 && needHeld;
		}
		else if (getStateCode() == 165)
		{
			// ask state condition to check within that code
			matched = condition.matches(context, true, null, null, "stateVarVal");
		}
		else if(getStateCode() == 7)
		{
			// Code 7: when there is no current cell, the ignore list failed to parse, or the cell
			// is ignored, matched is left unchanged rather than cleared. The previous result
			// therefore carries over.
			String curCellId = CommonUtil.isEmpty(stateValues) ? null : stateValues[0];

			// first check ignore list

			// reparse ignore cells if needed
			boolean validIgnoreCells = true;
			if(ignoreCellList == null)
			{
				Logger.debug("TaskerContext", "null ignore cells, reparse");
				ignoreCellList = new ArrayList<>();
				watchIgnoreCells = ServiceUtil.containsVariables(getStringArg(1).getValue());
				validIgnoreCells = parseCellList(getArgValue(context, 1), ignoreCellList);
			}

			if(curCellId == null)
				Logger.debug("TaskerContext", "no current cell, skip match");
			else if(!validIgnoreCells)
				Logger.debug("TaskerContext", "problem parsing ignore cells, skip match");
			else if(containsCell(curCellId, ignoreCellList))
				Logger.debug("TaskerContext", "cell seen " + curCellId + " in ignore set, skip match");
			else
			{
				matched = false;

				// reparse cells if needed
				if(cellList == null)
				{
					Logger.debug("TaskerContext", "null cells, reparse");
					cellList = new ArrayList<>();
					// Record whether arg 0 uses variables before parsing, so a later variable
					// change can clear this list. Unlike the ignore list, a parse problem here is
					// not checked.
					watchCells = ServiceUtil.containsVariables(getStringArg(0).getValue());
					parseCellList(getArgValue(context, 0), cellList);
				}

				Logger.debug("TaskerContext", "cell seen: " + curCellId + " wanted: " + CommonUtil.listToString(cellList));

				if(containsCell(curCellId, cellList))
				{
					Logger.debug("TaskerContext", "match cell ID: " + curCellId);
					matched = true;
				}
			}
		}
        else if(getStateCode() == 107)
		{
            matched = false;

			if(!CommonUtil.isEmpty(stateValues))
			{
				// Code 107: an empty contact filter matches any non-empty report. Otherwise one
				// reported number must match the contact.
				String wantedContact = getArgValue(context, 0);
				if (!TextUtils.isEmpty(wantedContact)) {
					for (String number : stateValues) {
						if (ContactMatcher.matches(context, wantedContact, number)) {
							matched = true;
							break;
						}
					}
                } else {
                    matched = true; // no filter, any value matches
                }
			}
	    }
		else if(getStateCode() == 142 || getStateCode() == 143)
		{
			// Codes 142 and 143: the expanded arg 0 pattern must match at least one reported
			// value. Null values give false.
			String wanted = getArgValue(context, 0);
			matched = false;
			if(stateValues != null)
			{
				for(String value : stateValues)
				{
					if(PatternMatch.matches(wanted, value))
					{
						matched = true;
						break;
					}
				}
			}
		}
		else if(getStateCode() == 123)
		{
			// Code 123: like codes 2 and 195, except that any non-zero arg wants a reported
			// "true".
			matched = (getIntArg(0).getValue() != 0) == ((stateValues != null) ? new Boolean(stateValues[0]).booleanValue() : false);
		}
		else if(getStateCode() == 161)
		{
			matched = false;
			if(stateValues != null)
			{
				boolean ethernetActive = new Boolean(stateValues[0]);
				Logger.debug("TaskerContext", "ethernet: active: " + ethernetActive);
				matched = matchBoolState(0, ethernetActive);
			}
		}
		else if(getStateCode() == 136)
		{
			matched = false;
			if(stateValues != null)
			{
				boolean vpnActive = new Boolean(stateValues[0]);
				Logger.debug("TaskerContext", "vpn: connected: active: " + vpnActive);
				matched = matchBoolState(0, vpnActive);
			}
		}
        else if(getStateCode() == 122)
		{
			// Code 122: 1 is portrait and 2 is landscape. With no report, or a report of 0, the
			// display decides. Example: 1080 by 1920 gives width <= height, so 1. A square display
			// counts as portrait.
			final int needOrient = getIntArg(0).getValue() == 0 ? 1 : 2; // option zero is portrait

			int curOrientReported = stateValues == null ? 0 : CommonUtil.toInt(stateValues[0]);

			int curOrient;
			if(curOrientReported == 0)
			{
				// nothing reported, derive orientation from the display size
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				curOrient = ((dm.widthPixels <= dm.heightPixels) ? 1 : 2);
			}
			else
			{
				curOrient = curOrientReported;
			}
			Logger.debug("TaskerContext", "stc: wanted: " + needOrient + " have " + curOrient);
			matched = (needOrient == curOrient);
		}
		else if(getStateCode() == 40)
		{
			// first option - incoming, outgoing or either
			int callType = getIntArg(0).getValue();
			String wantedNumber = getArgValue(context, 1);

			String incomingNumber = (stateValues == null) ? null : stateValues[0];
			String outgoingNumber = (cellIdStateValues == null) ? null : cellIdStateValues[0];

			// Code 40: call type 0 wants incoming, 1 outgoing and 2 either. The outgoing check can
			// only set matched to true, so an incoming match already found is kept.
			boolean wantIn = (callType == 0) || (callType == 2);
			boolean wantOut = (callType == 1) || (callType == 2);
			boolean haveIn = !TextUtils.isEmpty(incomingNumber);
			boolean haveOut = !TextUtils.isEmpty(outgoingNumber);

			Logger.debug("TaskerContext", "call: wantednum: " + wantedNumber + " wantin: " + wantIn + " wantout: " + wantOut + " havein: " + incomingNumber + " haveout: " + outgoingNumber);

			matched = false;
			if(wantIn && haveIn)
			{
				matched = TextUtils.isEmpty(wantedNumber) || ContactMatcher.matches(context, wantedNumber, incomingNumber);
			}
			if(wantOut && haveOut)
			{
				if(TextUtils.isEmpty(wantedNumber) || ContactMatcher.matches(context, wantedNumber, outgoingNumber))
				{
					matched = true;
				}
			}
		}
		else if(getStateCode() == 160)
		{
			matched = false;
			if(stateValues != null)
			{
				boolean wifiActive = new Boolean(stateValues[0]);
				Logger.debug("TaskerContext", "wifi: active: " + wifiActive);

				// Code 160: arg 3 is the tri-state for active. The filter args 0 to 2 are compared
				// with stateValues 1 to 3. Arg 0 uses the SSID matcher, and an empty filter is
				// skipped.
				matched = matchBoolState(3, wifiActive);

				if(matched)
				{
					// check each filter argument against the reported values
					for(int i = 0; i < 3; i++)
					{
						String wanted = getArgValue(context, i);
						int ssidArg = i + 1;

						String val = stateValues[ssidArg];
						Logger.debug("TaskerContext", "wificon: arg: " + i + " val: " + val + " match " + wanted);

						if (wanted.length() > 0)
						{
							if ((i == 0 && (val == null || !PatternMatch.matchesSsid(wanted, val)))
									||
                                (i != 0 && (val == null || !PatternMatch.matches(wanted, val)))) {
								// fail if a filter is given but the current value is null or doesn't match
								matched = false;
								break;
							}
						}
					}
				}
			}
		}
		else if(getStateCode() == 106)
		{
			if(stateValues == null)
				matched = false;
			else
			{
				// Code 106: the three reported floats are summed, then truncated to int. Example:
				// "1.5", "2.5", "0.4" gives 4.4, which becomes 4. The upper bound is arg 2 unless
				// it equals the spec maximum.
				int val = (int) (
					Float.parseFloat(stateValues[0])
						+
					Float.parseFloat(stateValues[1])
						+
					Float.parseFloat(stateValues[2]));

				int maxSetting = StateSpecs.getParamInt(106, 2);
				int argVal = getIntArg(2).getValue();
				// the maximum setting means no upper limit
				int upper = argVal == maxSetting ? Integer.MAX_VALUE : argVal;

				matched =
					val >= getIntArg(1).getValue()
					&&
					val <= upper;
			}
		}
		else if (getStateCode() == 140 || getStateCode() == 141 || getStateCode() == 145 || getStateCode() == 103
				|| getStateCode() == 104 || getStateCode() == 180 || getStateCode() == 185 || getStateCode() == 182) {
			// range state using int args
			if (stateValues == null) {
				matched = false;
			} else {
				// Both bounds are inclusive. Example: args 10 and 20 match a reported "20" but not
				// "21".
				int value = new Integer(stateValues[0]);
				matched = value >= getIntArg(0).getValue() && value <= getIntArg(1).getValue();
			}
		} else if (getStateCode() == 186) {

			if (stateValues == null) {
				matched = false;
			} else {
				// Code 186: the expanded arg 2 must equal the first reported value exactly.
				String alarm = getArgValue(context, 2);
				String stateAlarmStatus = stateValues[0];
				matched = stateAlarmStatus != null && stateAlarmStatus.equals(alarm);
			}

		}
		else if(getStateCode() == 110)
		{
			matched = false;
			if(stateValues != null)
			{
				boolean mobileActive = new Boolean(stateValues[0]);
				Logger.debug("TaskerContext", "mobile data: active: " + mobileActive);

				matched = matchBoolState(5, mobileActive);
				if(matched)
				{
					// stateValues[1] holds a one-based type that picks a bool arg. Type 1 reads
					// arg 0, type 2 reads arg 1, and type 0 never matches.
					int type = new Integer(stateValues[1]);
					if(type == 0) // type is unknown
					{
						matched = false;
					}
					else
					{
						matched = getBoolArg(type - 1).getValue(); // arguments start at zero, types start at 1
					}
				}
			}
        }
		else if(getStateCode() == 10)
		{
			matched = fiveWayCheck(getIntArg(0).getValue(), stateValues, cellIdStateValues, netTypeStateValues, roamingStateValues);
		}
		else if(getStateCode() == 30 || getStateCode() == 80)
		{
			matched = fourWayCheck(getIntArg(0).getValue(), stateValues, cellIdStateValues, netTypeStateValues);
		} else {
			Logger.error("TaskerContext", "checkMatch: unhandled state code: " + getStateCode());
		}

        // onMatched sees only the raw match. Inversion is applied afterwards, and the change is
        // measured against the stored value after inversion.
        if(matched)
        	onMatched();

        if(isInverted())
        	matched = !matched;

		if(prev != matched)
			Logger.debug("State", "checkMatch: code " + getStateCode() + ": " + prev + " -> " + matched);

		return(prev != matched);
    }

	/**
	 * Called on each raw match, before inversion.
	 */
	protected void onMatched() {
		Logger.debug("TaskerContext", "matched: code " + stateCode);
	}

	/**
	 * Arg value 0 wants true, 1 wants false and 2 accepts either. Any other value never matches.
	 */
	private boolean matchBoolState(int stateFieldPos, boolean vstate)
	{
		int state = getIntArg(stateFieldPos).getValue();
		return (state == 2)
        || (state == 0 && vstate)
        || (state == 1 && !vstate);
	}

	/**
	 * Selector 0 accepts any of the three flags, and 1 to 3 pick one flag. Each flag is true only
	 * for a non-null array whose first entry parses as "true".
	 */
	private boolean fourWayCheck(int state, String[] state1, String[] state2, String[] state3)
	{
		boolean s1 = (state1 != null) && new Boolean(state1[0]);
		boolean s2 = (state2 != null) && new Boolean(state2[0]);
		boolean s3 = (state3 != null) && new Boolean(state3[0]);
		Logger.debug("TaskerContext", "4way val " + state + "1: " + s1 + " 2: " + s2 + " 3: " + s3);
		if (state == 0)
			return s1 || s2 || s3;
		else if (state == 1)
		    return s1;
		else if (state == 2)
		    return s2;
		else if (state == 3)
            return s3;
		else
		{
			Logger.error("TaskerContext", "fourWayCheck: bad sel value: " + state);
			return false;
		}
	}

	private boolean fiveWayCheck(int state, String[] state1, String[] state2, String[] state3, String[] state4)
	{
		boolean s1 = (state1 != null) && new Boolean(state1[0]);
		boolean s2 = (state2 != null) && new Boolean(state2[0]);
		boolean s3 = (state3 != null) && new Boolean(state3[0]);
		boolean s4 = (state4 != null) && new Boolean(state4[0]);
		Logger.debug("TaskerContext", "5way val " + state + "1: " + s1 + " 2: " + s2 + " 3: " + s3 + " 4: " + s4);
		if (state == 0)
			return s1 || s2 || s3 || s4;
		else if (state == 1)
		    return s1;
		else if (state == 2)
		    return s2;
		else if (state == 3)
            return s3;
		else if (state == 4)
            return s4;
		else
		{
			Logger.error("TaskerContext", "fiveWayCheck: bad sel value: " + state);
			return false;
		}
	}

	@Override
	public ParamReader serialize(int level) {
		// Always writes version 2. After a code 165 read, args is empty, so only the code and the
		// "if" entry carry the data.
		ParamReader pr = new ParamReader(getStoreTag(), 2);
		pr.putInt("code", stateCode);

		StateSpecs.getSpec(stateCode).writeArgs(pr, args, level);

		if (hasCondition()) {
			pr.putParams("if", condition.serialize(level));
		}

		super.writeState(pr, level);
		return pr;
	}

	public String getArgString(Resources resources, int index) {

		// These type numbers are the same ones the typed getters check: 0 int, 1 string, 3 bool, 4
		// action, 5 bundle.
		int type = StateSpecs.getParamType(stateCode, index);

		String ret;

		switch (type) {
			case 0:
				if (StateSpecs.isParamEditable(stateCode, index)) {
					IntArg intArg = getIntArg(index);
					// Every editable int arg of code 141 is formatted through the spec. So is arg
					// 2 of code 106 when it holds no variable, which is where the no-upper-limit
					// maximum gets its own text.
					if (stateCode == 141 || (stateCode == 106 && index == 2 && !intArg.hasVariable())) {
						ret = StateSpecs.formatParamValue(resources, stateCode, index, intArg.getValue());
					} else {
						ret = intArg.getDisplay();
					}
				} else {
					String[] options = StateSpecs.getParamOptions(resources, stateCode, index);
					if (options == null)
						ret = getIntArg(index).getDisplay();
					else {
						int optIndex = getIntArg(index).getValue();
						// An option index past the end shows "index N" rather than throwing.
						ret = optIndex >= options.length ?
								("index " + optIndex) : options[optIndex];
					}
				}
				break;
			case 3:
				ret = getBoolArg(index).getDisplayString(resources);
				break;
			case 4:
				ret = getActionArgs(index).getName();
				break;
			case 1:
				ret = getStringArg(index).getValue();
				break;
			case 5:
				ret = getBundleArg(index).getSummary();
				break;
			default:
				ret = "???";
				Logger.error("TaskerContext", "getArgString: unknown arg type: " + Integer.toString(type));
				break;
		}

		return ret;
	}

	public String getStateName() {

		String stateName = StateSpecs.getStateName(stateCode);

		if (StateSpecs.isPluginState(stateCode)) {
			stateName = ConditionStore.getDisplayName(ConditionStore.ConditionKind.Condition, stateName);
		}

		return stateName;
	}

	@Override
	public String describe(Context context) {
		return getFullDescription(context.getResources(), false);
	}

	public String getDescription(Resources res) {

        String stateName = null;

        // For plugin states, string args 1 and 2 produce the label, and an empty label falls back
        // to the spec name. An inverted state gets the resource word for "not" in front.
        if (StateSpecs.isPluginState(stateCode)) {
            String label_arg = getStringArg(1).getValue();
            String label_code = getStringArg(2).getValue();

            stateName = ConditionStore.getLabel(ConditionStore.ConditionKind.Condition, label_arg, label_code, label_code);
        }


		String desc = (TextUtils.isEmpty(stateName)) ? StateSpecs.getStateName(stateCode) : stateName;
		return isInverted() ? (ResourceUtil.getString(res, R.string.word_not, new Object[0]) + " " + desc) : desc;
	}

	public String getFullDescription(Resources resources, boolean labelled) {
		String desc = getDescription(resources);
		String args = getArgsDescription(resources, labelled);
		return TextUtils.isEmpty(args) ? desc : (desc + " " + args);
	}

	/**
	 * @param labelled include all args with their labels, bracketed
	 */
	public String getArgsDescription(Resources resources, boolean labelled) {

		String desc = "";

		// Example without labels: a shown arg "A", an unchecked checkbox and a shown arg "C" give
		// "A, C". With labels, each included arg appears as label:value inside brackets, and an
		// empty value becomes "*".
		if (getArgCount() > 0) {
			boolean isPlugin = StateSpecs.isPluginState(stateCode);

			if (labelled) {
				desc += "[ ";
			}

			boolean argBelowProcessed = false;
			for (int i = 0; i < getArgCount(); i++) {

				// Without labelled only the args marked to show in the description are listed.
				// Plugin states list only arg 0.
				boolean include = isArgInDescription(i) || labelled;

				if (isPlugin && i != 0) {
					include = false;
				}

				String argVal = null;
				if (include) {
					if (labelled || getArgType(i) != 3) {
						argVal = getArgString(resources, i);
					} else {
						// checkbox: show the label only when checked
						BoolArg boolArg = getBoolArg(i);
						argVal = boolArg.getValue() ? getArgLabel(resources, i) : "";
					}

					if (TextUtils.isEmpty(argVal)) {
						if (labelled) {
							argVal = "*";
						} else {
							include = false;
						}
					}
				}

				if (!include)
					continue;

				// The separator goes only between included args, so skipped args leave no stray
				// commas.
				if (argBelowProcessed) {
					desc += labelled ? " " : ", ";
				}

				if (labelled) {
					desc += getArgLabel(resources, i) + ":";
				}

				desc += argVal;

				argBelowProcessed = true;
			}

			if (labelled) {
				desc += " ]";
			}
		}

		if (hasCondition()) {
			if (labelled) {
				desc += " [";
			}
			desc += " " + getCondition().describe(resources);
			if (labelled) {
				desc += " ]";
			}
		}

		return desc;
	}

	@Override
	public int compareTo(Object x) {
		return compareToState((TaskItem)x);
	}
	/**
	 * The other item's name is compared to this one's. A sort therefore orders names from Z to A,
	 * ignoring case. Items that are not exactly TaskerState compare as equal.
	 */
	public int compareToState(TaskItem other) {
		int ret = 0;
		if(other.getClass() == TaskerState.class)
		{
			TaskerState o = (TaskerState)other;
			String t = o.hasCustomName() ? o.getCustomName() : o.toString();
			String s = hasCustomName() ? getCustomName() : this.toString();
			ret = t.compareToIgnoreCase(s);
		}
		return(ret);
	}

	public String getArgLabel(Resources res, int pos) {
		return StateSpecs.getParamLabel(res, stateCode, pos);
	}

	@Override
	public int getArgType(int n) {
		return (StateSpecs.getParamType(stateCode, n));
	}

	@Override
	public BundleArg getBundleArg(int n) {
		// On a wrong index or type, the typed getters log through isArgType and return a fresh
		// default object. Changes made to that object never reach args.
		if (isArgType(n, 5))
			return (BundleArg) args.get(n);
		else
			return new BundleArg();
	}

	@Override
	public IntArg getIntArg(int n) {
		if (isArgType(n, 0))
			return (IntArg) args.get(n);
		else
			return new IntArg(1);
	}

    public Argument getArg(int n) {
        return args.get(n);
    }

	public BoolArg getBoolArg(int n) {
		if (isArgType(n, 3))
			return (BoolArg) args.get(n);
		else
			return new BoolArg(0);
	}

	@Override
	public StringArg getStringArg(int n) {
		if (isArgType(n, 1))
			return (StringArg) args.get(n);
		else
			return new StringArg("error, see logs");
	}

	/**
	 * Both the position and the spec's type for that position must agree before a cast is made.
	 */
	private boolean isArgType(int n, int type) {

		boolean ok;

		if (n >= args.size()) {
			Logger.error("TaskerContext", "state: " + stateCode + " arg: " + n + " type: " + type + ": not that many args");
			ok = false;
		} else if (type != StateSpecs.getParamType(stateCode, n)) {
			Logger.error("TaskerContext", "state: " + stateCode + " arg: " + n + " type: " + type + ": not that arg type");
			ok = false;
		} else {
			ok = true;
		}

		return ok;

	}

	/**
	 * The setters do nothing beyond the log in isArgType when the index or type does not fit.
	 */
	public void setBundleArg(int n, Bundle b) {
		if (isArgType(n, 5)) {
			((BundleArg)args.get(n)).setBundle(b);
		}
	}

	public PluginArg getPluginArg(int n) {
		return isArgType(n, 5) ? (PluginArg) args.get(n) : new PluginArg(null);
	}

	@Override
	public int getArgCount() {
		return args.size();
	}

	public void setIntArg(int n, int value) {
		if (isArgType(n, 0)) {
			((IntArg)args.get(n)).setValue(value);
		}
	}

	public void setBoolArg(int n, boolean b) {
		if (isArgType(n, 3)) {
			((BoolArg)args.get(n)).setValue(b);
		}
	}

	@Override
	public void setStringArg(int n, String value) {
		if (isArgType(n, 1)) {
			((StringArg)args.get(n)).setValue(value);
		}
	}

    /**
     * Fields that serialize does not write, such as the cache, vars and cell lists, start fresh in
     * the copy.
     */
    public TaskerState copy() {
        return new TaskerState(serialize(0));
    }

	/**
	 * Expands variables in string arg n through VarUtil. A wrong type yields the expanded error
	 * placeholder text.
	 */
	public String getArgValue(Context cx, int n) {
		return VarUtil.expand(cx, getStringArg(n).getValue());
	}

	public String getHelpAnchor() {
		return StateSpecs.getSpecKey(getStateCode());
	}

	@Override
	public void resolve(PackageManager pm, ResolveContext rv) {
        // Any argument needing attention sets invalid. This loop never clears it.
        int iArg = 0;
		for(Argument arg: args) {
			arg.resolve(pm, rv, stateCode, iArg);
			if (arg.needsAttention())
				invalid = true;
			iArg++;
		}
	}

	/**
	 * Arg 0 filters the name and arg 1 the address. An empty filter accepts any value, and the
	 * first failing field rejects.
	 */
	private boolean matchFields(Context cx, String name, String addr, String typeStr) {
		String[] stateFields = {name, addr};
		for(int i=0; i<stateFields.length; i++) {
			String arg = getArgValue(cx, i);
			if (arg.length() > 0 &&
					!PatternMatch.matches(arg, stateFields[i])) {
				Logger.debug("TaskerContext", "reject " + name + ": failed on field " + i + " match " + arg);
				return false;
			}
		}
		return true;
	}


	/**
	 * Bool arg 3 accepts phone devices and arg 4 accepts LE devices. With both unchecked, nothing
	 * passes.
	 */
	private boolean matchBtFlags(boolean phone, boolean le) {
		return(
				(phone && getBoolArg(3).getValue())
						||
						(le && getBoolArg(4).getValue())
		);
	}

    /**
     * Fields, then class, then device type are checked in that order. Each later check runs only
     * if the earlier ones passed.
     */
    public boolean btDataMatches(Context cx, BluetoothData data) {
		boolean ok = matchFields(cx,
				data.getName(),
				data.getAddress(),
				data.getClassName(cx.getResources()));
		if (ok) {
			int deviceClass = data.getDeviceClass();
			if (!matchesBtClass(deviceClass)) {
				Logger.debug("TaskerContext", "btDataMatch: reject " + data.getName() + ": non-matching class " + deviceClass);
				ok = false;
			}
		}

		if (ok) {
			if (!matchBtFlags(data.isPhone(), data.isLe())) {
				Logger.debug("TaskerContext", "btDataMatch: reject: " + data.getName() + ": device type " + data.getType() + " doesn't match");
				ok = false;
			}
		}
		return(ok);
	}

	/**
	 * Arg 2 is an index mapped through StateBluetoothEvent.classFromIndex. ANY_CLASS accepts every
	 * device class.
	 */
	private boolean matchesBtClass(int classVal) {
		// class is an optional integer field
		// match if any class is wanted or if the device class matches

		int wantedClass = StateBluetoothEvent.classFromIndex(getIntArg(2).getValue());
		boolean ok = true;
		if (wantedClass != StateBluetoothEvent.ANY_CLASS) {
			if (wantedClass != classVal) {
				ok = false;
			}
		}
		return ok;
	}

	public boolean matchesDevice(Context cx, BluetoothDevice btDevice) {
		// check all requested fields

		String className = StateBluetoothEvent.getClassName(cx.getResources(), btDevice.getBluetoothClass().getMajorDeviceClass());

		boolean ok = matchFields(cx, btDevice.getName(), btDevice.getAddress(), className);
		if(ok)
		{
			int deviceClass = btDevice.getBluetoothClass().getMajorDeviceClass();
			if(!matchesBtClass(deviceClass))
			{
				Logger.debug("TaskerContext", "btDeviceMatch: reject " + btDevice.getName() + ": non-matching class " + deviceClass);
				ok = false;
			}
		}

		if(ok)
		{
			// When the type getter is unavailable, the type check is skipped and the device passes
			// on fields and class alone.
			if (AppFlags.deviceTypeGetter.isAvailable()) {
				int btDeviceType = AppFlags.deviceTypeGetter.getType(btDevice);
				if (!matchBtFlags(BluetoothData.isPhoneType(btDeviceType), BluetoothData.isLeType(btDeviceType))) {
					Logger.debug("TaskerContext", "btDeviceMatch: reject: " + btDevice.getName() + " device: type " + btDeviceType + " doesn't match");
					ok = false;
				}
			} else {
				Logger.debug("TaskerContext", "btDeviceMatch: no get type");
			}
		}

		return(ok);
	}

	@Override
	public boolean hasCondition() {
		return(condition != null);
	}

	@Override
	public Condition getCondition() {
		return(condition);
	}
	public void setCondition(Condition c) {
		condition = c;
	}

	/**
	 * Shares the other state's Bundle reference, so later changes to that bundle appear in both
	 * states.
	 */
	public void copyVars(TaskerState other) {
		vars = other.getVars();
		Logger.logBundle("COPY VARS", vars);
	}

	public void copyCacheFrom(TaskerState other) {
		cacheValue = other.getCacheValue();
		cacheTime = other.getCacheTime();
	}

	public Bundle getVars() {
		return(vars);
	}

	public void cacheVars(String tag, Bundle b) {
		Logger.debug("TaskerContext", tag + ": cache vars, keys: " + (b == null ? "null" : b.size()));
		vars = b;
	}

	private long cacheAgeMillis() {
		return System.currentTimeMillis() - cacheTime;
	}
	public long getCacheTime() { return(cacheTime); }

	/**
	 * Fresh while the age is at most 3,600,000 ms. Example: a value set at time t is stale from t
	 * plus 3,600,001 ms.
	 */
	public boolean isCacheFresh() {
		long age = cacheAgeMillis();
		Logger.debug("TaskerContext", "cache age: " + age + " value " + cacheValue);
		return(age <= (1000 * 3600));		// 1 hour
	}

	public int getCacheValue() {
		return(cacheValue);
	}

	/**
	 * Setting the value also restarts the age used by isCacheFresh.
	 */
	public void setCacheValue(int v) {
		cacheValue = v;
		cacheTime = System.currentTimeMillis();
	}

	/**
	 * The note is the custom name, or the word for unnamed, followed by the word for state. It is
	 * added to the list under each given permission.
	 */
	private void addPermissionNote(Context cx, HashMap<String, List<String>> hm, String... permissions) {
		String taskName = getCustomName();
		String note =
				(TextUtils.isEmpty(taskName) ? ResourceUtil.getString(cx, R.string.word_unnamed, new Object[0]) : taskName)
				+ " " + ResourceUtil.getString(cx, R.string.word_state, new Object[0]);

		for (String permission : permissions) {
			MapUtil.addToList(hm, permission, note);
		}
	}

	/**
	 * Adds to the given map and returns it, creating one when null. General permissions for the
	 * code are added first, then per-code extras from the switch.
	 */
	@Override
	public HashMap<String, List<String>> getRequiredPermissions(Context cx, HashMap<String, List<String>> hm)
	{
		// return a map of required permissions -> items that need them
		if(hm == null)
			hm = new HashMap<>();

		int code = getStateCode();

		addPermissionNote(cx, hm, com.fenvolia.taskerm.util.EventPermissions.forCode(cx, code, 231, true).getPermissions());

		switch (code) {
			case 147:
				addPermissionNote(cx, hm, "android.permission.READ_SMS");
				break;
			case 182:
				addPermissionNote(cx, hm, "android.permission.BODY_SENSORS");
				break;
			case 107:
				addPermissionNote(cx, hm, "android.permission.READ_CALL_LOG");
				addPermissionNote(cx, hm, "android.permission.READ_CONTACTS");
				break;
			case 7:
				addPermissionNote(cx, hm, "android.permission.ACCESS_FINE_LOCATION");
				addPermissionNote(cx, hm, "android.permission.ACCESS_COARSE_LOCATION");
				break;
			case 40:
				addPermissionNote(cx, hm, "android.permission.READ_CONTACTS");
				break;
			case 5:
				addPermissionNote(cx, hm, "android.permission.READ_CALENDAR");
				break;
		}

		return(hm);
	}

	/**
	 * An argument is shown in the plain description only when the spec flag for it is exactly 1.
	 */
	public boolean isArgInDescription(int n) {
		return (StateSpecs.getParamInDescription(stateCode, n) == 1);
	}

	/**
	 * The same tag names the store in serialize and is passed to getVersion in the reading
	 * constructor.
	 */
	public static String getStoreTag() {
        return "State";
    }

    /**
     * Version 2 matches what serialize writes; reading still accepts lower versions, as the code 7
     * check shows.
     */
    public static int getStoreVersion() {
        return 2;
    }

    @Override
    public int getKind() {
        return 1;
    }

    @Override
    public ActionArgs getActionArgs(int i) {
        return null;
    }
}
