/*
 * Classifies the device's location as unknown, EU or non-EU and reports the result to a callback,
 * reusing a cached answer when there is one. fetchLocationAndSaveResultToCache first reads the
 * IGeoStatusCache; a cached EU or non-EU value is delivered at once on the calling thread.
 * Otherwise a new background thread downloads the google.com home page and looks for a two-letter
 * code in it. If that code is not in the table, the thread falls back to the SIM and network
 * country codes from TelephonyManager, and isEuCountry matches each code against the fixed table.
 * The worker thread then notifies the listener, and only definite answers are written back to the
 * cache.
 */
package com.ap.gdpr.android;

import android.content.Context;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.ap.gdpr.internal.IGeoStatusCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeoHelper {

    /**
     * Result codes passed to ICountryDetect and stored in IGeoStatusCache; COUNTRY_UNKNOWN is
     * reported to the listener but never cached.
     */
    public static final int COUNTRY_UNKNOWN = 101;
    public static final int COUNTRY_EU = 102;
    public static final int COUNTRY_NON_EU = 103;


    /**
     * Lowercase two-letter codes that isEuCountry matches case-insensitively; a match from the
     * page or from the SIM or network lookup yields COUNTRY_EU.
     */
    private final String[] countryCodes = {"at",
        "be",
        "bg",
        "hr",
        "cy",
        "cz",
        "dk",
        "ee",
        "fi",
        "fr",
        "de",
        "gr",
        "hu",
        "ie",
        "it",
        "lv",
        "lt",
        "lu",
        "mt",
        "nl",
        "pl",
        "pt",
        "ro",
        "sk",
        "si",
        "es",
        "se",
        "uk",
        "is",
        "li",
        "no",
        "gb",
        "ch"
    };

    /**
     * Private so the instance held by Loader is the only one, reached through getInstance.
     */
    private GeoHelper() {
    }

    /**
     * Returns a two-element array with the SIM country at index 0 and the network country at index
     * 1, each lowercased with Locale.US or left null when it is not a two-letter value. Returns
     * null when context is null or any telephony call throws; the caller treats null as unknown
     * rather than non-EU.
     */
    private String[] getCountryBasedOnSimCardOrNetwork(Context context) {
        if(context == null){
            return null;
        }
        // The array is returned even when both slots stay null, and the caller then classifies the
        // device as non-EU because isEuCountry(null) is false.
        String[] simLocale = new String[2];
        try {
            TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
            String simCountry = telephonyManager.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                simLocale[0] = simCountry.toLowerCase(Locale.US);
            }
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // network country is only used on non-CDMA devices
                String networkCountry = telephonyManager.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    simLocale[1] = networkCountry.toLowerCase(Locale.US);
                }
            }
            return simLocale;
        }
        catch (Exception e) {
        }
        return null;
    }

    /**
     * Holder idiom: Loader is initialised on the first call, so the instance is created once,
     * under the class-loading lock.
     */
    public static GeoHelper getInstance(){
        return Loader.INSTANCE;
    }

    /**
     * Linear scan of countryCodes; "DE" matches "de" and returns true, while null returns false,
     * so a missing SIM or network code simply does not count as a match.
     */
    private boolean isEuCountry(String countryCode){
        if(countryCode == null){
            return false;
        }
        for(String code: countryCodes){
            if(countryCode.equalsIgnoreCase(code)){
                return true;
            }
        }
        return false;
    }

    /**
     * Callers get either an immediate synchronous callback on a cache hit or a later call from a
     * new thread; a cache holding COUNTRY_UNKNOWN or any other value starts a fresh lookup on
     * every call.
     */
    public void fetchLocationAndSaveResultToCache(final Context context, final IGeoStatusCache geoStatusCache, final ICountryDetect listener){
        if(geoStatusCache != null) {
            if (geoStatusCache.getGeoStatus() == GeoHelper.COUNTRY_EU) {
                if (listener != null) {
                    listener.locationDetected(GeoHelper.COUNTRY_EU);
                }
                return;
            }
            if (geoStatusCache.getGeoStatus() == GeoHelper.COUNTRY_NON_EU) {
                if (listener != null) {
                    listener.locationDetected(GeoHelper.COUNTRY_NON_EU);
                }
                return;
            }
        }
        Thread thread = new Thread(){
            public void run() {
                // Lowers the priority so the network request does not compete with foreground
                // work.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                int code = COUNTRY_UNKNOWN;
                HttpURLConnection connection = null;
                InputStream stream = null;
                try {
                    URL url = new URL("https://www.google.com");
                    connection = (HttpURLConnection)url.openConnection();
                    // Connect and read timeouts of 30 seconds each bound the wait; a timeout
                    // throws, and the catch turns it into COUNTRY_UNKNOWN.
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    connection.setRequestProperty("Connection", "close");
                    stream = connection.getInputStream();

                    // A non-200 response gives COUNTRY_UNKNOWN without consulting the SIM or
                    // network.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        byte[] bytesToRead = new byte[1024];
                        int r;
                        // Copies the body in 1 KB chunks until read returns -1 at the end of the
                        // stream.
                        while ((r = stream.read(bytesToRead)) != -1) {
                            byteStream.write(bytesToRead,0, r);
                        }
                        byteStream.flush();
                        //checking google's JS
                        String pageContent = byteStream.toString("UTF-8");
                        // Captures the two characters after kGL:' when both are non-digits; only
                        // the first occurrence is examined.
                        Matcher matcher = Pattern.compile("kGL:'(\\D\\D)'").matcher(pageContent);
                        // A page code that is not in the table, or no match at all, falls through
                        // to the telephony lookup instead of deciding non-EU, so page "us" with
                        // SIM "fr" still gives COUNTRY_EU.
                        if (matcher.find() && isEuCountry(matcher.group(1))) {
                            code = COUNTRY_EU;
                        }
                        else {
                            String[] geoList = getCountryBasedOnSimCardOrNetwork(context);
                            if (geoList != null) {
                                // The SIM or the network code alone being in the table is enough
                                // for COUNTRY_EU.
                                if (isEuCountry(geoList[0]) || isEuCountry(geoList[1])) {
                                    code = COUNTRY_EU;
                                }
                                else{
                                    code = COUNTRY_NON_EU;
                                }
                            }
                            else{
                                code = COUNTRY_UNKNOWN;
                            }
                        }
                    }
                    else {
                        code = COUNTRY_UNKNOWN;
                    }
                }
                catch (Exception ignored) {
                    code = COUNTRY_UNKNOWN;
                }
                finally {
                    // Runs on both success and failure; an IOException from close is swallowed
                    // because the result is already decided.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (stream != null) {
                        try {
                            stream.close();
                        }
                        catch (IOException ignored) {}
                    }
                }
                // The listener runs on this worker thread before the cache write, so code inside
                // it that reads geoStatusCache may still see the old value.
                if(listener != null) {
                    listener.locationDetected(code);
                }
                // Persists only definite results, so an unknown result is retried on the next
                // call.
                if((code == COUNTRY_EU || code == COUNTRY_NON_EU) && geoStatusCache != null){
                    geoStatusCache.putGeoStatus(code);
                }
            }
        };
        thread.start();
    }

    /**
     * Receives one of the three COUNTRY_ codes.
     */
    public interface ICountryDetect{
        void locationDetected(int countryCode);
    }

    private static class Loader{
        static final GeoHelper INSTANCE = new GeoHelper();
    }
}
