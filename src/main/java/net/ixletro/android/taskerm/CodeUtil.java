package net.ixletro.android.taskerm;

/**
 * The function arg of the Java function action: "name{returnType}(paramType,paramType)", where
 * name is a method name, "new" or "assign".
 */
public final class CodeUtil {

    /**
     * Name and signature, or null when there is no "{".
     */
    public static String[] splitAssign(String text) {
        int brace = text == null ? -1 : text.indexOf('{');
        return brace <= 0 ? null : new String[] { text.substring(0, brace), text.substring(brace) };
    }

    public static String[] splitParams(String signature, boolean simpleNames) {
        int open = signature.indexOf('('), close = signature.lastIndexOf(')');
        if (open == -1 || close <= open + 1 || signature.substring(open + 1, close).trim().isEmpty())
            return new String[0];
        String[] params = signature.substring(open + 1, close).split(",");
        for (int i = 0; i < params.length; i++)
            params[i] = typeName(params[i].trim(), simpleNames);
        return params;
    }

    /**
     * Null when the signature names none.
     */
    public static String getReturnType(String signature, boolean simpleNames) {
        int close = signature.indexOf('}');
        return signature.startsWith("{") && close > 0 ? typeName(signature.substring(1, close).trim(), simpleNames) : null;
    }

    private static String typeName(String name, boolean simple) {
        return simple ? name.substring(name.lastIndexOf('.') + 1) : name;
    }
}
