/*
 * Decides on a background thread whether the device seems to be in one of the listed countries and
 * reports one boolean to a callback. fetchLocation first downloads a web page and looks for a
 * two-character country marker in it. Only when that marker is missing or not in the list does it
 * fall back to the SIM and network country codes from the telephony service.
 */
package com.airpush.gdpr.android;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class GeoHelper {
  interface ICountryDetect {
    void locationDetected(boolean isEu);
  }

  /**
   * Lower-case two-letter codes; isEuCountry compares ignoring case, so a code such as "FR" still
   * matches.
   */
  private static String[] countryCodes = {"at","be","bg","hr","cy","cz","dk","ee","fi","fr","de","gr","hu","ie","it","lv","lt","lu","mt","nl","pl","pt","ro","sk","si","es","se","uk","is","li","no","gb"};

  /**
   * Work runs on a new background thread, so the listener is called on that thread, at most once.
   * It is not called when the page gives no EU code and the telephony lookup fails.
   */
  static void fetchLocation(final Context context, final ICountryDetect listener) {
    new Thread() {
      @Override
      public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        InputStream in = null;
        try {
          HttpURLConnection conn = (HttpURLConnection) new URL("https://www.google.com").openConnection();
          // Each timeout is 30 seconds, so a stalled connect followed by a stalled read can delay
          // the callback by about a minute before the catch reports false.
          conn.setConnectTimeout(30000);
          conn.setReadTimeout(30000);
          conn.setRequestProperty("Connection","close");
          in = conn.getInputStream();
          if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("Response code is " + conn.getResponseCode());
          ByteArrayOutputStream bo = new ByteArrayOutputStream();
          byte[] buffer = new byte[1024];
          int length;
          while((length = in.read(buffer, 0, buffer.length)) != -1) {
            bo.write(buffer, 0, length);
          }
          bo.flush();
          String html = new String(bo.toByteArray());
          // the page reports the detected country as kGL:'xx'
          Pattern p = Pattern.compile("kGL:'(\\D\\D)'");
          Matcher m = p.matcher(html);
          // A marker outside the list does not settle the answer as false; control falls through
          // to the telephony codes, which may still find a listed country.
          if (m.find() && isEuCountry(m.group(1))) {
            listener.locationDetected(true);
          } else {
            String[] codes = getCountryBasedOnSimCardOrNetwork(context);
            if (codes == null)
              return;
            // One match is enough, from either the SIM or the network; an unavailable slot is
            // null, and isEuCountry returns false for it.
            if (isEuCountry(codes[0]) || isEuCountry(codes[1]))
              listener.locationDetected(true);
            else
              listener.locationDetected(false);
          }
        } catch (Exception e) {
          listener.locationDetected(false);
        } finally {
          if (in != null)
            try {
              in.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
        }
      }
    }.start();
  }

  /**
   * Returns a two-slot array with the SIM code first and the network code second, each
   * lower-cased, or null when it is not exactly two characters. The network code is skipped on
   * CDMA phones. Any exception yields null.
   */
  private static String[] getCountryBasedOnSimCardOrNetwork(Context context) {
    try {
      final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      final String simCountry = tm.getSimCountryIso();
      final String[] results = new String[2];
      if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
        results[0] = simCountry.toLowerCase(Locale.US);
      }
      if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
        final String networkCountry = tm.getNetworkCountryIso();
        if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
          results[1] = networkCountry.toLowerCase(Locale.US);
        }
      }
      return results;
    } catch (Exception e) { }
    return null;
  }

  /**
   * Linear scan of countryCodes; a null code yields false.
   */
  private static boolean isEuCountry(String countryCode) {
    if (countryCode != null) {
      for (String code : Arrays.asList(countryCodes)) {
        if (countryCode.equalsIgnoreCase(code))
          return true;
      }
    }
    return false;
  }
}
