package net.ixletro.android.taskerm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The base of the specs of events and states: code, name resource, category, tag, and the arg
 * definitions in groups (type, label resource, arg name, privacy, then any further values of the
 * subclass). Creates, reads and writes the args a spec defines, and writes the feature list.
 */
public class FeatureStateWriter
{
	protected final int code, nameRes, category;
	protected final String tag;
	protected final ArgKeys argDefs;

	public FeatureStateWriter(int code, int nameRes, int category, String tag, int groupSize, Object... data)
	{
		this.code = code;
		this.nameRes = nameRes;
		this.category = category;
		this.tag = tag;
		this.argDefs = new ArgKeys(groupSize, data);
	}

	public int getCode() { return code; }
	public int getNameRes() { return nameRes; }
	public int getCategory() { return category; }
	public String getSpecName() { return tag; }

	public int getArgCount() { return argDefs.size(); }
	public int getArgType(int index) { return argDefs.getType(index); }
	public int getArgLabelRes(int index) { return argDefs.getLabelRes(index); }
	public String getArgName(int index) { return argDefs.getKey(index); }

	/**
	 * The fourth value of the group: 1 private, anything else public.
	 */
	public ParamTypes.ParamKind getArgPrivacy(int index) { return argDefs.getInt(index, 3) == 1 ? ParamTypes.ParamKind.Private : ParamTypes.ParamKind.Public; }

	/**
	 * The arg of index read from state, or its default when state is null. Types 0 int, 1 string,
	 * 2 app, 3 bool, 5 bundle; a subclass with other types overrides this.
	 */
	protected Argument newArg(int index, ParamReader state)
	{
		String name = getArgName(index);
		switch (getArgType(index))
		{
			case 0:
				if (state != null) return new IntArg(state);
				return name.endsWith("?") ? new IntArg() : new IntArg(ArgTypes.getDefault(name));
			case 1:
				return new StringArg(state, ArgTypes.isSecure(name));
			case 2:
				return state != null ? new ComponentArg(state) : new ComponentArg();
			case 3:
				return state != null ? new BoolArg(state) : new BoolArg(name.equals("true"));
			case 5:
				return new BundleArg(state);
			default:
				Logger.error("FeatureStateWriter", code + ": arg " + index + ": unknown type " + getArgType(index));
				return new StringArg();
		}
	}

	/**
	 * Appends the default args of this spec.
	 */
	public void createArgs(List<Argument> args)
	{
		for (int i = 0; i < getArgCount(); i++)
			args.add(newArg(i, null));
	}

	/**
	 * Appends arg index read from state; a null state gives the default.
	 */
	public void readArg(int index, ParamReader state, List<Argument> args) { args.add(newArg(index, state)); }

	public void writeArgs(ParamReader state, List<Argument> args, int version)
	{
		for (int i = 0; i < args.size(); i++)
			state.putParams(ArgKeys.key(i), args.get(i).serialize(version));
	}

	/**
	 * Adds a match for each spec whose name the host matches; names[i] names specs[i]. Each
	 * match's target is the feature id, prefix + ":" + code ("eh:203"). With sort set, the matches
	 * added are sorted by name.
	 */
	public static void writeFeatures(Context context, FeatureHost host, ActionMatch.FeatureStateKind kind, String[] names, String prefix,
							 FeatureStateWriter[] specs, boolean sort, List<ActionMatch> matches)
	{
		List<ActionMatch> added = new ArrayList<ActionMatch>();
		for (int i = 0; i < specs.length; i++)
			if (names[i] != null && host.matches(names[i]))
				added.add(new ActionMatch(kind, names[i], true, prefix + ":" + specs[i].getCode()));

		if (sort)
			Collections.sort(added, new Comparator<ActionMatch>() {
				@Override
				public int compare(ActionMatch a, ActionMatch b) { return a.getLabel().compareToIgnoreCase(b.getLabel()); }
			});
		matches.addAll(added);
	}
}
