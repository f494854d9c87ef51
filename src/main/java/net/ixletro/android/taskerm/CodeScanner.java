package net.ixletro.android.taskerm;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the code of action 129: the calls it makes and the variables it sets.
 */
public final class CodeScanner {
    // The functions the code can call, with their arg counts. The first three set a variable
    // named by their first arg.
    private static final String[] FUNCTIONS = { "global", "setGlobal", "setLocal", "getLocation" };
    private static final int[] ARG_COUNTS = { 1, 2, 2, 3 };
    public static final int GET_LOCATION_AT = 3;

    public static int getNoArgs(int function) {
        return ARG_COUNTS[function];
    }

    /**
     * The arg lists of every call of the function, each arg trimmed and unquoted. Args are split
     * at commas, so nested calls are not taken apart.
     */
    public static List<String[]> findCalls(String code, String function) {
        List<String[]> calls = new ArrayList<String[]>();
        if (code == null)
            return calls;
        Matcher m = Pattern.compile("\\b" + function + "\\s*\\(([^)]*)\\)").matcher(code);
        while (m.find()) {
            String[] args = m.group(1).trim().isEmpty() ? new String[0] : m.group(1).split(",");
            for (int i = 0; i < args.length; i++)
                args[i] = args[i].trim().replaceAll("^['\"]|['\"]$", "");
            calls.add(args);
        }
        return calls;
    }

    /**
     * Adds the variables the code sets through global, setGlobal and setLocal, with a leading %.
     */
    public static void scanCodeForVariables(String code, Set<String> vars, boolean labels, boolean classic, boolean deprecated) {
        for (int f = 0; f < GET_LOCATION_AT; f++) {
            for (String[] args : findCalls(code, FUNCTIONS[f])) {
                if (args.length > 0 && args[0].matches("%?\\w+"))
                    vars.add(args[0].startsWith("%") ? args[0] : "%" + args[0]);
            }
        }
    }
}
