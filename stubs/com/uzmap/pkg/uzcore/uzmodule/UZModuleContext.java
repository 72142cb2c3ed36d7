// Stand-in for the hybrid engine's call context (com.uzmap.pkg.uzcore.uzmodule.UZModuleContext):
// it holds the JSON arguments of one JS call and takes the module's answers. Each answer is kept
// in order and handed to the engine's receiver, which is where the JS callback would run. An
// answer with delete false leaves the callback open for more answers.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UZModuleContext {

    /** Where the engine takes the answers of a call. */
    public interface Receiver {
        void onAnswer(UZModuleContext context, String answer, boolean open);
    }

    private final JSONObject args;
    private final Context context;
    private final Receiver receiver;
    private final List<String> answers = Collections.synchronizedList(new ArrayList<>());
    private boolean open = true;

    public UZModuleContext(String jsonArgs, Context context, Receiver receiver) throws JSONException {
        this.args = new JSONObject(jsonArgs == null || jsonArgs.isEmpty() ? "{}" : jsonArgs);
        this.context = context;
        this.receiver = receiver;
    }

    public Context getContext() {
        return context;
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public String optString(String name, String fallback) {
        return args.optString(name, fallback);
    }

    public int optInt(String name) {
        return args.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return args.optInt(name, fallback);
    }

    public long optLong(String name, long fallback) {
        return args.optLong(name, fallback);
    }

    public double optDouble(String name, double fallback) {
        return args.optDouble(name, fallback);
    }

    public boolean optBoolean(String name) {
        return args.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return args.optBoolean(name, fallback);
    }

    /** The raw value, null when absent; JSON integers come as Long. */
    public Object opt(String name) {
        return plain(args.opt(name));
    }

    /** The JSON array as a list, null when absent; JSON integers come as Long. */
    @SuppressWarnings("unchecked")
    public <T> List<T> optArray(String name) {
        JSONArray array = args.optJSONArray(name);
        if (array == null) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(plain(array.opt(i)));
        }
        return (List<T>) list;
    }

    private static Object plain(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        return value == JSONObject.NULL ? null : value;
    }

    public void success(JSONObject ret, boolean delete) {
        answer(String.valueOf(ret), delete);
    }

    /** isJson true: the text is JSON; false: a plain string. */
    public void success(String ret, boolean isJson, boolean delete) {
        answer(isJson ? ret : JSONObject.quote(ret), delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        // Only err is kept and ret is dropped here, while the engine hands both ret and err to the
        // JS callback as its two arguments.
        answer("error " + err, delete);
    }

    private void answer(String text, boolean delete) {
        answers.add(text);
        open = !delete;
        if (receiver != null) {
            receiver.onAnswer(this, text, open);
        }
    }

    /** The answers so far, oldest first. */
    public List<String> getAnswers() {
        return answers;
    }

    /** False once an answer closed the callback. */
    public boolean isOpen() {
        return open;
    }
}
