package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Variables in text: names start with % and a letter, then letters, digits and underscores.
 */
public final class TextUtil {
    static final Pattern VARIABLE = Pattern.compile("%[A-Za-z]\\w*");

    /**
     * Each variable the bundle holds (keyed with its %) is replaced by its value. Others stay.
     */
    public static String replaceVariables(Context context, String text, Bundle values) {
        if (text == null || values == null)
            return text;
        Matcher m = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object value = values.get(m.group());
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : String.valueOf(value)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static void scanText(String text, Set<String> vars) {
        if (text == null)
            return;
        Matcher m = VARIABLE.matcher(text);
        while (m.find())
            vars.add(m.group());
    }

    /**
     * The label is scanned when labels is set, the string args when scanArgs is.
     */
    public static void scanVariables(TaskAction action, boolean labels, Set<String> vars, boolean classic, boolean deprecated, boolean scanArgs) {
        if (labels && action.hasLabel())
            scanText(action.getLabel(), vars);
        for (int i = 0; scanArgs && i < action.getArgCount(); i++) {
            if (action.getArgType(i) == 1)
                scanText(action.getStringArg(i).getValue(), vars);
        }
    }
}
