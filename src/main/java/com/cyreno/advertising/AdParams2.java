/*
 * Loads a JSON parameter set, copies the top-level entries of its "Params" object into a map, and
 * answers typed lookups that prefer country-, group- and version-qualified keys over the bare key.
 * Construction reads any previously downloaded cache file synchronously. The thread's run loop
 * then calls onResume, which tries the network (or an asset or explicit URL named by appName),
 * then the cache file, then a local file named DEFAULT_FILE_NAME. After loading it recomputes the
 * group key, marks the object ready and notifies listeners. The map is shared between that thread
 * and callers, so loads and lookups hold paramsLock, and an optional Handler timeout can notify
 * listeners when loading is slow.
 */
package com.cyreno.advertising;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as its own thread so that the network download in onResume happens away from the thread
 * that constructed it.
 */
public class AdParams2 extends Thread
{
    protected Context con;
    protected final static boolean debugging = true;
    /**
     * Maps each "Params" key to its JSON value (string, number, boolean or JSONArray); it is
     * cleared and refilled on every load.
     */
    private HashMap<String, Object> paramsSection;
    private String appName;
    private String appVersion;
    private String country;
    protected Handler handler;
    /**
     * Whole document from the last successful parse, read by getSectionObject and getSectionArray;
     * a failed parse leaves the previous document here.
     */
    private JSONObject json;
    /**
     * "G1" to "G5" for the first group array that lists the current country, or null; set by
     * getGroupKey.
     */
    private String groupKey;
    /**
     * Used only as a monitor, held while a load clears and refills paramsSection and while lookups
     * read it, so a reader never sees a half-filled map.
     */
    private Boolean paramsLock = new Boolean(true);

    /**
     * When set before a download, it is sent as the X-AdControl request header; it is shared by
     * every instance.
     */
    public static String userAgent;

    /**
     * Set true at the end of every accepted onResume, whichever source supplied the params.
     */
    public boolean ready;
    public boolean cacheReady;
    /**
     * One of "New", "Cache", "Web", "Local" or "Exception", naming the last source used or the
     * last failure.
     */
    public String status;
    /**
     * Written by parseResult before and after each parse; readFromCachedFile checks it to reject a
     * corrupt cache.
     */
    public boolean parseError;

    //==============  Listener stuff ==================
    private List<Object> listeners = new ArrayList<Object>();
    /**
     * Set by the first notification from either notifyListeners or TimeoutTask, and it limits
     * every later notification.
     */
    private boolean listenersNotified;
    /**
     * In seconds; setListenerTimeout multiplies it by 1000 for the Handler delay.
     */
    protected int listenerTimeoutValue;

    /**
     * Private file that receives each download and serves as the cache read at construction.
     */
    public final static String FILE_NAME = "adParamsDL.json";
    public final static String DEFAULT_FILE_NAME = "adparams.json";
    private final static String WEB_ADDR = "https://params.prod.mwx.ext.cyreno.com/adparams/";
    private final static String ASSETS = "assets://";
    private String temp;
    private String key;
    private String value;
    private int state;
    /**
     * Time in ms of the last accepted onResume; 0 means none has run yet.
     */
    private long lastOnResumeTime;

    /**
     * Loads the cache synchronously through init, then starts the thread whose run loop performs
     * the first full load.
     */
    public AdParams2(Context con, String appName)
    {
        init( con, appName);
        start();
    }

    /**
     * With noStart true, only the cache is loaded, and nothing reaches the network until start is
     * called.
     */
    public AdParams2(Context con, String appName, boolean noStart)
    {
        init( con, appName);

        if(!noStart)
            start();
    }

    private void init(Context con, String appName)
    {
        status = "New";

        this.con = con;
        paramsSection = new HashMap<String,Object>();
        this.appName = appName;

        // Resolved once here; later lookups use it unless setCountry replaces it.
        country = getUserCountry(con);
        if(country != null)
            Log.e("AdParams", "country="+country);

        appVersion = getAppVersion( con);
        // Binds to the Looper of the constructing thread, so the constructor must be called on a
        // thread that has one; TimeoutTask runs there.
        handler = new Handler();

        try {
            if(readFromCachedFile()){
                status = "Cache";
                // The group arrays come from the params, so the group key can only be computed
                // after the cache has been parsed.
                getGroupKey();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the package versionName, or "0" if the package lookup throws.
     */
    private String getAppVersion(Context con)
    {
        String result = "0";

        try{
            Context ctx = con.getApplicationContext();
            String packName = ctx.getPackageName();
            PackageInfo pinfo;
            pinfo = ctx.getPackageManager().getPackageInfo(packName, 0);
            result = pinfo.versionName;

        } catch (Exception ex) {
            result = "0";
        }

        return result;
    }

    public synchronized void addListener(ParamListener listener)
    {
        if(listeners == null)
            listeners = new ArrayList<Object>();

        listeners.add(listener);
    }

    public synchronized void removeListener(ParamListener listener)
    {
        listeners.remove(listener);
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String s){
        country = s;
    }

    /**
     * On the first call every listener is invoked and the flag is set; later calls invoke only the
     * first listener. If TimeoutTask fired first, the other listeners were already called once, so
     * each listener except the first hears exactly once, while the first hears on every load.
     */
    private synchronized void notifyListeners()
    {
        int i = 0;

        try {
            if(listeners == null)
                return;

            Iterator<Object> iter = listeners.iterator();

            while(iter.hasNext()) {

                if( (i > 0) && (listenersNotified == true))
                    return;

                ParamListener listen = (ParamListener)iter.next();

                listen.paramsChanged();
                i++;
            }

        }catch(Throwable ex){}

        listenersNotified = true;
    }

    protected List<Object> getListeners() {
        return listeners;
    }

    protected void setListeners(List<Object> listeners) {
        this.listeners = listeners;
    }

    /**
     * Schedules TimeoutTask on the Handler; for example, 10 gives a 10000 ms delay.
     */
    public void setListenerTimeout(int listenerTimeout)
    {
        this.listenerTimeoutValue = listenerTimeout;
        handler.postDelayed(TimeoutTask, listenerTimeoutValue*1000);
    }

    /**
     * Returns the named top-level object of the last parsed document, or null if nothing has
     * parsed or the entry is not an object.
     */
    public JSONObject getSectionObject(String section)
    {
        JSONObject result = null;

        if(json == null)
            return null;

        try {

            result = json.optJSONObject(section);

        }catch(Throwable ex){}

        return result;
    }

    public JSONArray getSectionArray(String section)
    {
        JSONArray result = null;

        if(json == null)
            return null;

        try {

            result = json.optJSONArray(section);

        }catch(Throwable ex){}

        return result;
    }

    /**
     * Tries the most specific key first; with key "interval", country "US", version "1.2" and
     * group "G2", the order is "interval-US-1.2", "interval-US", "interval-G2-1.2", "interval-G2",
     * "interval-1.2", then "interval". The first non-null value's toString() is returned, else
     * _default.
     */
    public String getString(Object key, String _default)
    {
        Object result = null;

        try {

            synchronized(paramsLock){
                if(paramsSection == null)
                    return _default;

                if(country != null){

                    // The country and group forms are tried only for String keys.
                    if(key.getClass().equals(String.class)){
                        if(appVersion != null){
                            result = paramsSection.get( key + "-" + country + "-" + appVersion);

                            if(result != null)
                                return result.toString();
                        }

                        result = paramsSection.get( key + "-" + country);

                        if(result != null)
                            return result.toString();
                    }
                }

                if(groupKey != null){

                    if(key.getClass().equals(String.class)){

                        if(appVersion != null){
                            result = paramsSection.get( key + "-" + groupKey + "-" + appVersion);

                            if(result != null)
                                return result.toString();
                        }

                        result = paramsSection.get( key + "-" + groupKey);

                        if(result != null)
                            return result.toString();
                    }
                }


                if(appVersion != null){
                    result = paramsSection.get( key + "-" + appVersion);

                    if(result != null)
                        return result.toString();
                }

                result = paramsSection.get(key);
            }

            if(result == null)
                return _default;
            else
                return result.toString();

        }catch(Throwable ex){
            ex.printStackTrace();
        }

        return _default;
    }


    /**
     * Uses the same qualifier order as getString but without the String-key check. A stored value
     * that is not a JSONArray throws a cast exception, caught below, so the caller gets an empty
     * list rather than null.
     */
    public ArrayList<String> getArray( Object key)
    {
        JSONArray array = null;
        ArrayList<String> resultList = new ArrayList<String>();

        try {

            synchronized(paramsLock){
                if(country != null){
                    //try the two-letter country code
                    if(appVersion != null)
                        array =  (JSONArray) paramsSection.get( key + "-" + country + "-" + appVersion);
                    if(array == null)
                        array =  (JSONArray) paramsSection.get( key + "-" + country);
                }

                if(array == null){

                    //try the groupKey
                    if(groupKey != null){
                        if(appVersion != null)
                            array =  (JSONArray) paramsSection.get( key + "-" + groupKey + "-" + appVersion);
                        if(array == null)
                            array =  (JSONArray) paramsSection.get( key + "-" + groupKey);
                    }
                }

                if(array == null){
                    //try the version
                    array =  (JSONArray) paramsSection.get( key + "-" + appVersion);
                }

                if(array == null){
                    //try no qualifier
                    array =  (JSONArray) paramsSection.get(key);
                }
            }

            if(array == null)
                return resultList;

            // Each element is converted with getString; a failure stops the copy and keeps the
            // elements already added.
            try {
                for(int i = 0; i < array.length(); i++){
                    resultList.add( array.getString(i).toString());
                }
            }catch(Throwable ex){}

        }catch(Throwable ex){
            ex.printStackTrace();
        }

        return resultList;
    }


    /**
     * Only "true" or "false" in any case are accepted, so a value such as "yes" or "1" falls
     * through to _default.
     */
    public boolean getBool(Object key, boolean _default)
    {
        Object result = null;

        try {

            synchronized(paramsLock) {
                if (paramsSection == null)
                    return _default;

                //try the two-letter country code
                if(country != null){
                    if(appVersion != null)
                        result = paramsSection.get( key + "-" + country + "-" + appVersion);
                    if(result == null)
                        result = paramsSection.get( key + "-" + country);
                }

                if(result == null){
                    //try the groupKey
                    if(groupKey != null){
                        if(appVersion != null)
                            result = paramsSection.get( key + "-" + groupKey + "-" + appVersion);
                        if(result == null)
                            result = paramsSection.get( key + "-" + groupKey);
                    }
                }

                if(result == null){
                    //try the version
                    if(appVersion != null)
                        result = paramsSection.get( key + "-" + appVersion);
                    if(result == null)
                        result = paramsSection.get(key);
                }
            }

            if(result == null)
                return _default;

            if(result.toString().equalsIgnoreCase("true"))
                return true;

            if(result.toString().equalsIgnoreCase("false"))
                return false;

        }catch(Throwable ex){
            ex.printStackTrace();
        }

        return _default;
    }

    /**
     * A value of "12" returns 12, while "12.5" or "abc" fails parseInt and returns _default.
     */
    public int getInt(Object key, int _default)
    {
        Object result = null;

        try {

            synchronized(paramsLock){
                if(paramsSection == null)
                    return _default;

                //try the two-letter country code
                if(country != null){
                    if(appVersion != null)
                        result = paramsSection.get( key + "-" + country + "-" + appVersion);

                    if(result == null)
                        result = paramsSection.get( key + "-" + country);
                }

                if(result == null){
                    //try the groupKey
                    if(groupKey != null){
                        if(appVersion != null)
                            result = paramsSection.get( key + "-" + groupKey + "-" + appVersion);

                        if(result == null)
                            result = paramsSection.get( key + "-" + groupKey);
                    }
                }

                if(result == null){
                    //try the version
                    if(appVersion != null)
                        result = paramsSection.get( key + "-" + appVersion);

                    if(result == null)
                        result = paramsSection.get(key);
                }
            }

            if(result == null)
                return _default;

            try {
                return Integer.parseInt(result.toString());
            }catch(Throwable ex){
                return _default;
            }

        }catch(Throwable ex){
            ex.printStackTrace();
        }

        return _default;
    }

    public void onResume()
    {

        Log.e("AdParams2", "onResume");
        // Calls within 5000 ms of the last accepted one are ignored; with accepted calls at 1000
        // ms, a call at 4000 ms returns early and one at 7000 ms loads again.
        if( (lastOnResumeTime != 0) && (System.currentTimeMillis() - lastOnResumeTime) < 5000){
            Log.e("AdParams2", "onResume called too soon");
            return;
        }

        //save this so that if we are called within 5 seconds, we don't bother
        lastOnResumeTime = System.currentTimeMillis();

        // A successful readFromWeb has already parsed the downloaded cache, so the cache is read
        // again only when the web step fails.
        if(readFromWeb()){

        }else if(!readFromCachedFile()){
            // Opened from the app's private files through openFileInput, not from assets.
            readFromLocalFile(DEFAULT_FILE_NAME);
        }else{
            status = "Cache";
        }

        // Recomputed after every load because the new params may change the group arrays.
        getGroupKey();
        ready = true;
        notifyListeners();
    }

    private boolean readFromWeb()
    {
        try {

            if(getAppName().startsWith(ASSETS)){
                return readFromAssets(getAppName().substring(ASSETS.length()));

            }else{

                String url = null;

                if( (getAppName().startsWith("http://")) || (getAppName().startsWith("https://")))
                    url = getAppName();
                else
                    url = WEB_ADDR + getAppName()+".json";

                // A failed download returns false here, so onResume falls back to the existing
                // cache file.
                if(!downloadFromURL(url, FILE_NAME))
                    return false;

                status = "Web";
            }

        }catch(Throwable ex){
        }

        // read the downloaded params back from the cache file
        return readFromCachedFile();
    }

    /**
     * Deletes the downloaded params file; a false result, such as when no file exists, is only
     * logged.
     */
    public static void clearCache(Context con)
    {
        try {

            if(!con.deleteFile(FILE_NAME)){
                Log.e("AdParams2", "unable to clear cache");
            }

        }catch(Throwable ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when FILE_NAME exists and parses. A missing file leaves status unchanged,
     * while a parse or read failure sets status to "Exception" and cacheReady to false.
     */
    private boolean readFromCachedFile()
    {
        InputStream f = null;

        try{
            f = con.openFileInput(FILE_NAME);

            synchronized(paramsLock){
                // The map is emptied before parsing, so a failed parse leaves no params behind.
                paramsSection.clear();
                parseResult( f);

                // Deleting the corrupt cache stops it from being read again, and the exception
                // routes control into the catch below.
                if(parseError){
                    clearCache(con);
                    f.close();
                    throw new JSONException("cached params do not parse");
                }
            }
            cacheReady = true;
            f.close();
            Log.e("AdParams2", "Cached file read successfully");


        }catch(Throwable ex){
            cacheReady = false;
            Log.e("AdParams2", "Exception with cached file");

            if(!(ex instanceof FileNotFoundException))
                status = "Exception";

            return false;
        }

        return true;
    }

    /**
     * path is relative to the APK's assets folder; a successful read sets status to "Local".
     */
    private boolean readFromAssets(String path)
    {
        InputStream fin = null;

        try{

            fin = con.getAssets().open(path);

            synchronized(paramsLock){
                paramsSection.clear();
                parseResult( fin);
            }

            status = "Local";
            fin.close();
            Log.e("AdParams2", "Asset file read successfully: "+path);
            return true;

        }catch(Throwable ex){
            Log.e("AdParams2", "Exception with asset file: "+path);
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Reads a file by name from the app's private storage, parses it into the map and sets status
     * to "Local".
     */
    private boolean readFromLocalFile(String fileName)
    {
        InputStream f = null;

        try{
            f = con.openFileInput(fileName);

            synchronized(paramsLock){
                paramsSection.clear();
                parseResult( f);
            }

            status = "Local";
            f.close();
            Log.e("AdParams2", "Local file read successfully");

        }catch(Throwable ex){
            Log.e("AdParams2", "Exception with local file: "+fileName);
        }

        return false;
    }


    /**
     * Downloads the whole response and stores it in the private file fileName, replacing any
     * earlier copy. It returns false on any Throwable and true otherwise.
     */
    private boolean downloadFromURL(String url, String fileName) {
        InputStream is = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;

        try {

            URL myUrl = new URL(url);
            long startTime = System.currentTimeMillis();
            Log.e("AdParams2", "download url:" + myUrl);
            /* Open a connection to the URL */
            URLConnection ucon = myUrl.openConnection();
            // Disables cached responses so that each call fetches current params.
            ucon.setUseCaches(false);
            if (userAgent != null)
                ucon.setRequestProperty("X-AdControl", userAgent);

            /* Define InputStreams to read from the connection */
            is = ucon.getInputStream();
            bis = new BufferedInputStream(is);

            /* Read bytes to the Buffer until there is nothing more to read(-1) */
            MWByteArrayBuffer baf = new MWByteArrayBuffer(1024);
            int inChar;
            // Reads one byte at a time into a growing buffer until end of stream.
            while ((inChar = bis.read()) != -1) {
                baf.append((byte) inChar);
            }

            /* Write the bytes read to the local file. */
            fos = con.openFileOutput(fileName, Context.MODE_PRIVATE);
            // The file is opened only after the whole body has been read, so a failed transfer
            // leaves the previous cache file untouched.
            fos.write(baf.toByteArray());

            long totalTime = System.currentTimeMillis() - startTime;
            Log.e("AdParams2", "downloaded in " + totalTime + " milliseconds");

        } catch (Throwable t) {
            return false;
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }

            } catch (Throwable e) {
            }
        }

        return true;
    }

    private String getAppName()
    {
        return appName;
    }

    /**
     * Reads the whole stream into a buffer that starts at 3072 bytes and grows by 1024 each time
     * it fills, then decodes it with the platform default charset. For a 5000-byte input, the
     * buffer fills at 3072 and grows to 4096, fills again and grows to 5120, and the final 904
     * bytes give a 5000-byte string.
     */
    public static String getJSONString(InputStream inStream)
    {
        String result = null;
        byte[] trans = null;
        byte[] curr = null;
        int in = 0;
        int index = 0;

        try{

            trans = new byte[3072];
            in = 0;
            index = 0;

            while( in != -1){

                in = inStream.read( trans, index, trans.length - index);

                if( in != -1){
                    index += in;

                    // Growing as soon as the buffer is full keeps the next read length above zero,
                    // so the loop can still reach -1.
                    if(index >= trans.length){
                        //need to make more room
                        curr = new byte[ trans.length + 1024];
                        System.arraycopy( trans, 0, curr, 0, trans.length);
                        trans = curr;
                        curr = null;
                    }
                }
            }

            // Inputs shorter than 3 bytes return null, as do read errors caught below.
            if( index < 3)
                return null;

            result = new String( trans, 0, index);
            trans = null;

        }catch( Throwable ex){}

        return result;
    }

    /**
     * Scans arrays "G1" to "G5" and picks the first that lists the country, ignoring case. Because
     * groupKey is reset first, getArray sees only the country, version and bare forms of each
     * "Gn". For example, if "G2" is ["de","AT"] and country is "AT", the result is "G2"; a null
     * country matches nothing.
     */
    public String getGroupKey()
    {
        groupKey = null;

        for(int i = 1; i < 6; i++){
            ArrayList<String> countryList = null;

            countryList = getArray( "G"+i);

            if( (countryList == null) || (countryList.size() == 0))
                continue;

            for(String currCountry : countryList){
                if(currCountry.equalsIgnoreCase( country)){
                    groupKey = "G"+i;
                    Log.e("AdParams", "groupKey="+groupKey);
                    return groupKey;
                }
            }
        }

        return groupKey;
    }

    /**
     * Prefers the SIM country, then the network country, then the default locale's country,
     * uppercased, so "us" becomes "US".
     */
    private String getUserCountry(Context con)
    {
        try {
            final TelephonyManager tm = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toUpperCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toUpperCase(Locale.US);
                }
            }
        }
        catch (Throwable e) {}

        String result = Locale.getDefault().getCountry();

        if(result != null)
            return result.toUpperCase( Locale.US);

        return null;
    }

    /**
     * Copies every top-level entry of "Params" into the map unchanged; keys may already carry
     * qualifiers such as "-US" or "-G2", which the getters build and look up.
     */
    private void processParams()
    {
        //this goes through the params and adds them to the hashmap

        Iterator<String> key = null;
        String currKey = null;

        try {
            JSONObject obj = getSectionObject("Params");

            if(obj == null)
                return;

            key = obj.keys();

            if(key == null)
                return;

            for( int i = 0; i < obj.length(); i++) {

                currKey = key.next();
                paramsSection.put( currKey, obj.get( currKey));
            }

        }catch(Throwable ex){
            ex.printStackTrace();
        }
    }


    /**
     * A null stream returns at once and leaves parseError and json as they were.
     */
    private void parseResult( InputStream in)
    {

        if(in == null)
            return;

        try{
            // Reset before each attempt so that one bad parse does not mark later good ones as
            // failed.
            parseError = false;
            String content = getJSONString( in);

            json = new JSONObject( content);
            processParams();

        }catch(Throwable ex){
            Log.e("AdParams2", "Parse error occured with JSON Object");
            parseError = true;
        }
    }

    //=================================================================================
    //========================  Thread Loop stuff =====================================
    //=================================================================================

    public void run()
    {
        // Each pass performs a load through onResume and then blocks until this object is notified
        // or the thread is interrupted, after which it loads again.
        while(true)
        {
            onResume();

            try {
                synchronized( this) {
                    wait();
                }

            } catch(InterruptedException iex) {
                Log.d("AdParams", "InterruptException");
            } catch (Throwable t) {
                Log.d("AdParams", "Other exception", t);
            }
        }
    }

    //=================================================================================
    //========================  Listener Timeout stuff ================================
    //=================================================================================

    private Runnable TimeoutTask = new Runnable()
    {
        // Notifies listeners once if no load has notified them before the timeout.
        public void run() {

            try {
                // Removes any other pending posts of this task so that repeated setListenerTimeout
                // calls do not fire it again.
                handler.removeCallbacks(TimeoutTask);
            }catch(Throwable ex){}

            if(listenersNotified == true)
                return;

            listenersNotified = true;

            try {
                int i = 0;

                if(listeners == null)
                    return;

                Iterator<Object> iter = listeners.iterator();

                while(iter.hasNext()) {

                    ParamListener listen = (ParamListener)iter.next();

                    // The first listener is skipped here; it is left to notifyListeners, which
                    // still calls the first listener after the flag is set.
                    if(i == 0){
                        i++;
                        continue;
                    }

                    listen.paramsChanged();
                    i++;
                }

            }catch(Throwable ex){}
        }

    };
}
