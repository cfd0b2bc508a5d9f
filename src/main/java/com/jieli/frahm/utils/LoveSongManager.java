/*
 * Keeps the favourite songs of one device identifier in memory as a set and stores them in shared
 * preferences as a JSON array of index and name objects, keyed by the identifier itself. The
 * constructor and reset load the set. save, remove and removeAll change the set and then refresh
 * rewrites the whole array, while add changes only memory until the next write. updateIdentify
 * switches the key and reloads when it changes, so later reads and writes go to the new
 * identifier.
 */
package com.jieli.frahm.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jieli.frahm.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoveSongManager {

    private static final String KEY_DEVICE_IDENTIFY_LIST = "KEY_DEVICE_IDENTIFY_LIST";
    private String tag = getClass().getSimpleName();
    private Context mContext;
    private static LoveSongManager mInstance;
    private String identify;
    private Set<LoveSongInfo> loveSongInfos;
    private static final int DEFAULT_INDEX = 4;
    private int mIndex = DEFAULT_INDEX;
    private String[] keys = {"default", "default", "default", "local", "default"};
    private List<String> keyList = new ArrayList<>();


    public LoveSongManager(Context context, String identify) {
        mContext = context;
        this.identify = identify;
        loveSongInfos = readLoveSong();
    }


    /**
     * Scans the preference keys in keyList and returns the first stored value equal to identify,
     * which is identify itself; it returns an empty string when nothing matches or the list is
     * empty.
     */
    private String getKey() {
        String key = "";
        for (String k : keyList) {
            String temp = PreferencesHelper.getSharedPreferences(mContext).getString(k, "");
            if (temp.equals(identify)) {
                key = temp;
                break;
            }
        }
        return key;
    }

    public Set<LoveSongInfo> getLoveSongInfos() {
        return loveSongInfos;
    }

    public void reset() {
        loveSongInfos = readLoveSong();
    }

    /**
     * An empty identifier or a missing stored value yields an empty set. Malformed JSON, or an
     * element without an integer index or a name, yields null instead, which isLove rejects and
     * save replaces with a new set.
     */
    private Set<LoveSongInfo> readLoveSong() {
        Set<LoveSongInfo> set = null;
        if (TextUtils.isEmpty(identify)) {
            set = new HashSet<>();
        } else {
            JSONArray array = null;
            try {
                String value = PreferencesHelper.getSharedPreferences(mContext).getString(identify, "");
                Dbug.e(tag, "read love-------\tidentify=" + identify + "\tvalue:" + value);
                if (!TextUtils.isEmpty(value)) array = new JSONArray(value);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            if (array == null) {
                set = new HashSet<>();
            } else {
                set = new HashSet<>();
                try {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        LoveSongInfo info = new LoveSongInfo();
                        info.setCusterIndex(obj.getInt("index"));
                        info.setName(obj.getString("name"));
                        set.add(info);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return set;
    }

    /**
     * The JSON order follows HashSet iteration and is not stable. On a JSONException nothing is
     * written and false is returned; otherwise the array overwrites the value under identify.
     */
    public boolean refresh() {
        JSONArray array = new JSONArray();
        try {
            Iterator it = loveSongInfos.iterator();
            while (it.hasNext()) {
                LoveSongInfo info = (LoveSongInfo) it.next();
                JSONObject obj = new JSONObject();
                obj.put("index", info.getCusterIndex());
                obj.put("name", info.getName());
                array.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        Log.e(tag, "identify=" + identify + "\t " + array.toString());

        PreferencesHelper.putStringValue(mContext, identify, array.toString());
        readLoveSong();
        return true;
    }


    /**
     * A duplicate, judged by index and name, leaves the set unchanged and returns false without
     * writing. The set is changed before refresh, so a failed write still leaves the song in
     * memory.
     */
    public boolean save(LoveSongInfo info) {
        if (loveSongInfos == null) loveSongInfos = new HashSet<>();
        boolean ret = loveSongInfos.add(info);
        if (ret) ret = refresh();
        return ret;
    }


    public boolean remove(int index, String name) {
        LoveSongInfo info = new LoveSongInfo();
        info.setCusterIndex(index);
        info.setName(name);
        return remove(info);
    }


    public boolean save(int index, String name) {
        LoveSongInfo info = new LoveSongInfo();
        info.setCusterIndex(index);
        info.setName(name);
        return save(info);
    }


    /**
     * Writes only when the song was present; removing an absent song returns false.
     */
    public boolean remove(LoveSongInfo info) {
        boolean ret = loveSongInfos.remove(info);
        if (ret) ret = refresh();
        return ret;
    }

    public boolean isLove(LoveSongInfo info) {
        if (loveSongInfos == null) throw new RuntimeException("loveSongInfos is null");
        return loveSongInfos.contains(info);
    }

    public boolean isLove(int index, String name) {
        LoveSongInfo info = new LoveSongInfo();
        info.setCusterIndex(index);
        info.setName(name);
        return isLove(info);
    }

    public boolean removeAll() {
        Dbug.i(tag, "-----------------remove-----------------all-------------");
        loveSongInfos.clear();
        return refresh();
    }

    public boolean add(int index, String name) {
        LoveSongInfo info = new LoveSongInfo();
        info.setCusterIndex(index);
        info.setName(name);
        return add(info);
    }

    /**
     * Changes memory only; nothing is persisted until a later save, remove, removeAll or refresh.
     */
    public boolean add(LoveSongInfo info) {
        return loveSongInfos.add(info);
    }

    /**
     * For the exact string 00000000 the identifier becomes "default" without reloading, a toast is
     * shown and false is returned, so the current set stays in memory. A different identifier
     * reloads the set and the same one keeps it; both return true.
     */
    public boolean updateIdentify(String identify, int index) {
        boolean ret = false;
        if (identify.equals("00000000")) {
            this.identify="default";
            Toast.makeText(mContext, mContext.getString(R.string.file_identification_request_failed), Toast.LENGTH_SHORT).show();
        } else {
            if (!identify.equals(this.identify)) {
                this.identify = identify;
                reset();
            }
            ret = true;
        }
        return ret;
    }

}
