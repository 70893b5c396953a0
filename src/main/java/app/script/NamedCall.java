/*
 * Turns the "name" field of a JSON object into calls: the field is split on ";", each piece is
 * matched to an ActionType, and the pieces that match keep their full text as kind and the values
 * between the outer parentheses as args. handleTid then takes such a call and, when its args are
 * exactly "tid", a key and a value, saves that pair through TidStorage.
 */
package app.script;

import android.text.TextUtils;

import app.global.GlobalContext;
import app.storage.TidStorage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NamedCall {

    public String kind;

    public ActionType name;

    public String[] args;

    public NamedCall(String kind) {
        this.kind = kind;
    }

    public NamedCall(String kind, ActionType name) {
        this.kind = kind;
        this.name = name;
    }

    public ActionType getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String[] getArgs() {
        return args;
    }

    /**
     * A null object, or an empty or missing "name", gives an empty list, and pieces that parse to
     * ActionType.None are dropped.
     */
    public static List<NamedCall> parseItems(JSONObject json) {
        List<NamedCall> items = new ArrayList<NamedCall>();

        if (json == null) {
            return items;
        }

        String[] names = splitNames(json.optString("name", ""));
        if (names == null) {
            return items;
        }
        for (int i = 0; i < names.length; i++) {
            ActionType action = ActionType.parse(names[i]);
            if (action != ActionType.None) {
                NamedCall item = new NamedCall(names[i], action);
                item.args = parseArgs(names[i]);
                items.add(item);
            }
        }
        return items;
    }

    public static String[] splitNames(String namesStr) {
        String[] names = null;
        if (!TextUtils.isEmpty(namesStr)) {
            names = namesStr.split(";");
        }
        return names;
    }

    /**
     * Trace: "set('tid', 'k1', \"v\")" gives ["tid", "k1", "v"]. No parentheses gives null, and
     * "f()" gives an empty array. Commas split even inside quotes, quote marks are removed
     * anywhere in an argument, and an all-space piece passes the empty check and is kept as ""
     * after trim.
     */
    public static String[] parseArgs(String script) {
        List<String> args = new ArrayList<String>();

        int left = script.indexOf('(');
        int right = script.lastIndexOf(')');
        if (left != -1 && right != -1 && right > left) {
            String[] nodes = script.substring(left + 1, right).split(",");
            if (nodes != null) {
                for (int i = 0; i < nodes.length; i++) {
                    if (!TextUtils.isEmpty(nodes[i])) {
                        args.add(nodes[i].trim().replaceAll("'", "").replaceAll("\"", ""));
                    }
                }
            }
        } else {
            return null;
        }

        return args.toArray(new String[0]);
    }

    public static void handleTid(NamedCall item) {
        String[] args = item.getArgs();
        // Exactly three args are required, so "x('tid','k','v')" leads to save("k", "v"), while
        // "x('tid','k')" does nothing.
        if (args == null || args.length != 3)
            return;

        if (TextUtils.equals("tid", args[0])) {
            TidStorage storage = TidStorage.getInstance(GlobalContext.getInstance().getContext());
            // Both key and value must be non-empty; otherwise nothing is saved.
            if (!TextUtils.isEmpty(args[1]) && !TextUtils.isEmpty(args[2])) {
                storage.save(args[1], args[2]);
            }
        }
    }

}
