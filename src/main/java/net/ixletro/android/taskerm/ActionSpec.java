package net.ixletro.android.taskerm;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One action of the catalogue, parsed from its ActionTable row: "code[flags]|Name|arg|arg...".
 * Flags: g group, o old (read only to convert it), s plugin action, w writes settings. An arg is "tmods Label{a,b}":
 * t is the type (i int, s string, c component, b bool, a icon, u bundle, l list); mods are =N
 * default, @id, ? optional, - unused, ! private, %X a named option set; {a,b} inline options.
 */
public class ActionSpec {
    private static final Pattern ARG = Pattern.compile("([iscbaul])(\\S*) ([^{]*)(?:\\{(.*)\\})?");
    private static final Pattern DEFAULT = Pattern.compile("=(\\d+)");
    private static final Pattern ID = Pattern.compile("@(\\w+)");

    public final int code;
    public final String name;
    private final String flags;
    private final int[] types;
    private final String[] labels, mods;
    private final String[][] options;

    ActionSpec(String row) {
        String[] parts = row.split("\\|");
        String head = parts[0].replaceAll("\\D", "");
        code = Integer.parseInt(head);
        flags = parts[0].substring(head.length());
        name = parts[1];
        int count = parts.length - 2;
        types = new int[count];
        labels = new String[count];
        mods = new String[count];
        options = new String[count][];
        for (int i = 0; i < count; i++) {
            Matcher m = ARG.matcher(parts[i + 2]);
            if (!m.matches())
                throw new IllegalArgumentException("bad arg: " + parts[i + 2]);
            types[i] = "iscbaul".indexOf(m.group(1));
            mods[i] = m.group(2);
            labels[i] = m.group(3);
            options[i] = m.group(4) == null ? null : m.group(4).split(",");
        }
    }

    public boolean isGroup() { return flags.contains("g"); }
    public boolean isOld() { return flags.contains("o"); }
    public boolean isPlugin() { return flags.contains("s"); }
    public boolean writesSettings() { return flags.contains("w"); }

    public int getArgCount() { return types.length; }
    public int getArgType(int i) { return types[i]; }
    public String getArgLabel(int i) { return labels[i]; }
    public String[] getInlineOptions(int i) { return options[i]; }
    public boolean isOptional(int i) { return mods[i].contains("?"); }
    public boolean isUsed(int i) { return !mods[i].contains("-"); }
    public boolean isPrivate(int i) { return mods[i].contains("!"); }

    public char getOptionSet(int i) {
        int at = mods[i].indexOf('%');
        return at == -1 ? 0 : mods[i].charAt(at + 1);
    }

    public String getArgId(int i) {
        Matcher m = ID.matcher(mods[i]);
        return m.find() ? m.group(1) : "";
    }

    public int getDefault(int i) {
        Matcher m = DEFAULT.matcher(mods[i]);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /**
     * Adds a default arg of each type.
     */
    public void createArgs(List<Argument> args) {
        for (int i = 0; i < types.length; i++)
            args.add(newArg(i, null));
    }

    /**
     * Stores arg i read from params, or its default when params is null.
     */
    public void readArg(int i, ParamReader params, List<Argument> args) {
        Argument arg = newArg(i, params);
        if (i < args.size())
            args.set(i, arg);
        else
            args.add(arg);
    }

    public void writeArgs(ParamReader params, List<Argument> args, int flags) {
        for (int i = 0; i < args.size(); i++)
            params.putParams(ArgKeys.key(i), args.get(i).serialize(flags));
    }

    private Argument newArg(int i, ParamReader p) {
        switch (types[i]) {
            case 0: return p == null ? new IntArg(getDefault(i)) : new IntArg(p);
            case 1: return p == null ? new StringArg("") : new StringArg(p, false);
            case 2: return p == null ? new ComponentArg() : new ComponentArg(p);
            case 3: return p == null ? new BoolArg(getDefault(i)) : new BoolArg(p);
            case 4: return p == null ? new ActionArgs() : new ActionArgs(p);
            case 5: return p == null ? new BundleArg() : new BundleArg(p);
            default: return p == null ? new ListArg() : new ListArg(p);
        }
    }
}
