/*
 * Wraps an AdParams2 object for a native caller. The constructor builds it on the current
 * activity's UI thread, then reports readiness through the callback: at once if it is already
 * ready, otherwise once it calls paramsChanged. Until that UI-thread task has run, adParams is
 * null and every getter returns the caller's default. Array values come back as a JSON string
 * rather than a list.
 */
package com.cyreno.sflnativeandroidutils;

import android.app.Activity;

import com.cyreno.advertising.AdParams2;
import com.cyreno.advertising.ParamListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SFLAdParamsLite implements ParamListener
{
    // Callbacks
    private SFLAdParamsLiteCallback cb = null;

    // Instance info
    private AdParams2 adParams = null;
    /**
     * Each constructor call sets this field. The UI-thread task reads it when the task runs,
     * rather than using the constructing object directly.
     */
    protected static SFLAdParamsLite instance = null;

    //////////////////////////////////////
    // Interface + Callback Methods
    //////////////////////////////////////
    public SFLAdParamsLite(final String argAppName, SFLAdParamsLiteCallback cb)
    {
        instance = this;
        this.cb = cb;
        Activity currActivity = SFLUtils.GetCurrActivity();
        // AdParams2 is created only inside this posted task, so getters called right after
        // construction still see null and return their defaults.
        currActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.adParams = new AdParams2(SFLUtils.GetContext(), argAppName);
                if (instance.adParams.ready) {
                    instance.OnAdParamsReady();
                } else {
                    // Not ready yet, so register as a listener; paramsChanged then delivers the
                    // readiness callback later.
                    instance.adParams.addListener(instance);
                }
            }
        });
    }

    @Override
    public void paramsChanged() {
        Activity currActivity = SFLUtils.GetCurrActivity();
        // Posting to the UI thread means the callback runs on the UI thread on this path, just as
        // it does on the constructor's path.
        currActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SFLAdParamsLite.this.OnAdParamsReady();
            }
        });
    }

    private void OnAdParamsReady()
    {
        // With no callback supplied, readiness is silently ignored, and the getters still work
        // once adParams is set.
        if (this.cb != null)
        {
            this.cb.OnAdParamsReady();
        }
    }

    //////////////////////////////////////
    // Methods: AdParams Lite
    //////////////////////////////////////
    public boolean GetAdParamLiteBool(String key, boolean defaultVal)
    {
        if (this.adParams != null)
        {
            return this.adParams.getBool(key, defaultVal);
        }
        else
        {
            return defaultVal;
        }
    }

    public String GetAdParamLiteString(String key, String defaultVal)
    {
        if (this.adParams != null)
        {
            return this.adParams.getString(key, defaultVal);
        }
        else
        {
            return defaultVal;
        }
    }

    public int GetAdParamLiteInt(String key, int defaultVal)
    {
        if (this.adParams != null)
        {
            return this.adParams.getInt(key, defaultVal);
        }
        else
        {
            return defaultVal;
        }
    }

    public String GetAdParamLiteArray(String key, String defaultVal)
    {
        if (this.adParams != null)
        {
            // A null array falls back to defaultVal, which is returned as given, not wrapped in
            // JSON.
            ArrayList<String> arrayValue = this.adParams.getArray(key);
            if (arrayValue != null)
            {
                return ConvertArrayToJSON(arrayValue);
            }
            else
            {
                return defaultVal;
            }
        }
        else
        {
            return defaultVal;
        }
    }

    /**
     * The list is wrapped under the key "arraydata", e.g. ["a","b"] becomes
     * {"arraydata":["a","b"]}. If a JSONException is thrown, the stack trace is printed and
     * whatever jsonObj holds so far, possibly "{}", is returned.
     */
    private String ConvertArrayToJSON(ArrayList array)
    {
        // Convert the ArrayList to JSON
        JSONObject jsonObj = new JSONObject();
        try
        {
            JSONArray jsonArray = new JSONArray();
            for (Object arrEntry : array) {
                jsonArray.put(arrEntry);
            }
            jsonObj.put("arraydata", jsonArray);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Return the string representation
        return jsonObj.toString();
    }
}
