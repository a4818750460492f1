/*
 * Works out the device's country as a two-letter code and a small index, and keeps the index in a
 * timed preference for a week. getCountryIndex reads the preference "ucc" and, when it gives 0,
 * calls detectCountry. detectCountry tries a JSON IP lookup, then the SIM country, then
 * LocaleCountry; the index is written back only when a source succeeded. countryCodeForIndex and
 * countryIndexForCode map between codes and the constants 1 to 100, with 0 and "" meaning unknown.
 * The static cachedInfo keeps a result for the life of the process, so later detections skip every
 * source.
 */
package com.valrezo.tools;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class CountryDetector {
    /**
     * Indices run from 1 to 100 with no gaps, and 0 stands for unknown throughout. The index is
     * what gets saved in preferences, so renumbering a constant would make an index already stored
     * on a device read back as a different country.
     */
    public static final int ARGENTINA = 1;
    public static final int AUSTRALIA = 2;
    public static final int AUSTRIA = 3;
    public static final int BRAZIL = 4;
    public static final int CANADA = 5;
    public static final int CHINA = 6;
    /**
     * Holds the last successful detection, or the failed result from the second failed attempt on.
     * Once it is set, detectCountry returns it at once and no source is queried again in this
     * process. It is read and written only under the lock taken in getCountryIndex.
     */
    private static CountryInfo cachedInfo = null;
    public static final int FINLAND = 7;
    public static final int FRANCE = 8;
    public static final int GERMANY = 9;
    public static final int HONGKONG = 10;
    public static final int INDIA = 11;
    public static final int IRELAND = 12;
    public static final int ITALY = 13;
    public static final int JAPAN = 14;
    public static final int MALAYSIA = 15;
    public static final int MEXICO = 16;
    public static final int NETHERLANDS = 17;
    public static final int NEWZEALAND = 18;
    public static final int NORWAY = 19;
    public static final int RUSSIA = 20;
    public static final int SINGAPORE = 21;
    public static final int SOUTHAFRICA = 22;
    public static final int SOUTHKOREA = 23;
    public static final int SPAIN = 24;
    public static final int SWEDEN = 25;
    public static final int TAIWAN = 26;
    public static final int THAILAND = 27;
    public static final int TURKEY = 28;
    public static final int UK = 29;
    public static final int USA = 30;
    /**
     * INDONESIA was placed after USA at 31; 1 to 30 and 32 to 100 are each in alphabetical order
     * of name.
     */
    public static final int INDONESIA = 31;
    public static final int ANTIGUA_AND_BARBUDA = 32;
    public static final int ARMENIA = 33;
    public static final int BAHRAIN = 34;
    public static final int BARBADOS = 35;
    public static final int BELARUS = 36;
    public static final int BELGIUM = 37;
    public static final int BELIZE = 38;
    public static final int BOLIVIA = 39;
    public static final int BULGARIA = 40;
    public static final int CAMBODIA = 41;
    public static final int CHILE = 42;
    public static final int COLOMBIA = 43;
    public static final int COSTA_RICA = 44;
    public static final int CROATIA = 45;
    public static final int CUBA = 46;
    public static final int CYPRUS = 47;
    public static final int CZECH_REPUBLIC = 48;
    public static final int DENMARK = 49;
    public static final int DOMINICAN_REPUBLIC = 50;
    public static final int ECUADOR = 51;
    public static final int EGYPT = 52;
    public static final int EL_SALVADOR = 53;
    public static final int ESTONIA = 54;
    public static final int FIJI = 55;
    public static final int GHANA = 56;
    public static final int GREECE = 57;
    public static final int GUATEMALA = 58;
    public static final int HONDURAS = 59;
    public static final int HUNGARY = 60;
    public static final int ICELAND = 61;
    public static final int IRAN = 62;
    public static final int ISREAL = 63;
    public static final int JAMAICA = 64;
    public static final int JORDAN = 65;
    public static final int KAZAKHSTAN = 66;
    public static final int KENYA = 67;
    public static final int LATVIA = 68;
    public static final int LEBANON = 69;
    public static final int LITHUANIA = 70;
    public static final int LUXEMBOURG = 71;
    public static final int MALTA = 72;
    public static final int MAURITIUS = 73;
    public static final int MONACO = 74;
    public static final int MOROCCO = 75;
    public static final int NICARAGUA = 76;
    public static final int NIGER = 77;
    public static final int NIGERIA = 78;
    public static final int OMAN = 79;
    public static final int PAKISTAN = 80;
    public static final int PANAMA = 81;
    public static final int PARAGUAY = 82;
    public static final int PERU = 83;
    public static final int PHILIPPINES = 84;
    public static final int POLAND = 85;
    public static final int PORTUGAL = 86;
    public static final int PUERTO_RICO = 87;
    public static final int ROMANIA = 88;
    public static final int SAINT_KITTS_AND_NEVIS = 89;
    public static final int SAUDI_ARABIA = 90;
    public static final int SLOVAKIA = 91;
    public static final int SLOVENIA = 92;
    public static final int SWITZERLAND = 93;
    public static final int TRINIDAD_AND_TOBAGO = 94;
    public static final int UGANDA = 95;
    public static final int UKRAINE = 96;
    public static final int UNITED_ARAB_EMIRATES = 97;
    public static final int VENEZUELA = 98;
    public static final int VIETNAM = 99;
    public static final int ZIMBABWE = 100;
    /**
     * Counts the runs of detectCountry that got past the cachedInfo check; the end of
     * detectCountry uses it so that only a failure after the first one gets cached.
     */
    private static int lookupAttempts = 0;

    /**
     * Outcome of one detection. status is 1 when no source gave a code and 2 when one did.
     * countryCode is kept as the source gave it, upper-cased only on the SIM path. countryIndex is
     * 0 when the code is not among the listed ones.
     */
    public static final class CountryInfo
    {

        public String countryCode;
        public int countryIndex;
        public int status;

    }


    /**
     * Gives "" in two cases: no country could be found, or the code found is not listed. For
     * example, a service reply of "ZZ" is stored as index 0 and comes back here as "". It can
     * block on the network for several seconds through getCountryIndex.
     */
    public static String getCountryCode(Context context) {
        int countryIndex = getCountryIndex(context);
        if (countryIndex != 0) {
            return countryCodeForIndex(countryIndex);
        }
        return "";
    }

    /**
     * Returns the cached index when a fresh one exists. Otherwise it runs detection and caches a
     * success, then reads the preference back. A failed detection therefore returns 0.
     */
    public static int getCountryIndex(Context context) {
        int cachedCountryIndex;
        // Callers are serialised on the interned literal "SG", so only one thread runs detection
        // at a time and the static cachedInfo and lookupAttempts change only inside this block.
        synchronized ("SG") {
            if (getCachedCountryIndex(context) == 0) {
                CountryInfo detected = detectCountry(context);
                // A failure leaves the preference untouched, so the next call detects again unless
                // cachedInfo already holds that failure.
                if (detected != null && detected.status == 2) {
                    // A found code that is not listed stores 0, which reads back like no value.
                    // Every later call then re-enters detectCountry and gets the same cachedInfo
                    // without any lookup.
                    TimedPrefs.putTimedInt(context, "ucc", detected.countryIndex);
                }
            }
            // Read back instead of returning detected.countryIndex, so this call returns exactly
            // what later calls will see from the preference.
            cachedCountryIndex = getCachedCountryIndex(context);
        }
        return cachedCountryIndex;
    }

    // status 1 = not found yet, 2 = found
    private static CountryInfo detectCountry(Context context) {
        // A cached success or repeated failure is returned unchanged, so none of the sources below
        // run again for the life of the process.
        if (cachedInfo != null) {
            return cachedInfo;
        }
        // Counted before any source is tried, so the check at the end can tell the first attempt
        // from later ones.
        lookupAttempts++;
        CountryInfo countryInfo = new CountryInfo();
        countryInfo.status = 1;

        // Read once and reused: offline, both the IP lookup and the locale fallback are skipped
        // and only the SIM is consulted.
        boolean isNetworkConnected = NetworkUtils.isNetworkConnected(context);
        if (isNetworkConnected) {
            StringBuilder response = new StringBuilder();
            BufferedReader bufferedReader;
            try
            {
                // The reply is expected to be one JSON object carrying a countryCode field, which
                // is read below.
                URL url = new URL("http://ip-api.com/json");
                // openConnection throws on the main thread and when offline; both land in the
                // catch below and leave response empty, so the SIM is tried next. When
                // LocaleUtils.isDebug is set it first waits 10 seconds.
                URLConnection urlConnection = NetworkUtils.openConnection(context, url);
                // These replace the 10 second timeouts openConnection sets, so a slow service
                // costs about 4 seconds to connect plus 4 to read before falling back.
                urlConnection.setConnectTimeout(4000);
                urlConnection.setReadTimeout(4000);
                // Lines are joined with nothing between them, which JSON parsing does not need.
                bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                try {
                    while (true) {
                        String readLine = bufferedReader.readLine();
                        if (readLine == null) {
                            break;
                        }
                        response.append(readLine);
                    }
                } finally {
                    // Closing in finally releases the stream even when a read fails part way. The
                    // outer catch then logs that failure, and any text already read is still
                    // parsed below.
                    bufferedReader.close();
                }
            }catch (Exception e) {
                Logger.logException(e);
            }
            // An empty body, from a failed request or an empty reply, skips parsing and moves
            // straight to the SIM check.
            if (response.length() > 0) {
                try {
                    JSONObject reply = new JSONObject(response.toString());
                    // getString throws JSONException when the field is absent or null, so a
                    // missing code ends in the silent catch below rather than at the null check.
                    String countryCode = reply.getString("countryCode");
                    if (countryCode != null) {
                        Logger.logDebug("Country code = " + countryCode);
                        countryInfo.status = 2;
                        countryInfo.countryCode = countryCode;
                        // A code that is not listed still counts as found, with index 0. That
                        // result is cached like any other.
                        countryInfo.countryIndex = countryIndexForCode(countryCode);
                        // Cached at once, so a later call returns this result without touching the
                        // network again.
                        cachedInfo = countryInfo;
                    }
                } catch (JSONException jsonException) {
                    // no country code in the response
                } catch (Exception exception) {
                    Logger.logException(exception);
                }
            }
        }
        // Reached when the device was offline, the request failed, or the reply gave no usable
        // code.
        if (countryInfo.status == 1) {
            // The SIM country needs no network, which makes it the only source tried when offline.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String simCountry = telephonyManager.getSimCountryIso();
                // A null or empty value falls through to the locale check. A value such as "de" is
                // upper-cased with Locale.US to "DE", so it matches the listed codes whatever the
                // device locale is.
                if (simCountry != null && simCountry.length() > 0) {
                    simCountry = simCountry.toUpperCase(Locale.US);
                    countryInfo.status = 2;
                    countryInfo.countryCode = simCountry;
                    countryInfo.countryIndex = countryIndexForCode(simCountry);
                    cachedInfo = countryInfo;
                }
            }
        }
        // The locale fallback runs only when the network is connected. An offline device with no
        // SIM country therefore stays undetected.
        if (countryInfo.status == 1 && isNetworkConnected) {
            String country = LocaleCountry.getCountry(context);
            if (country.length() > 0) {
                countryInfo.status = 2;
                countryInfo.countryCode = country;
                countryInfo.countryIndex = countryIndexForCode(country);
                cachedInfo = countryInfo;
            }
        }
        if (countryInfo.status == 1) {
            Logger.logDebug("Unable to discover country");
        }
        // The first failure is not cached, so a second call can try every source again. From the
        // second failure on, the failed result is cached and every later call returns it, which
        // ends detection until the process restarts.
        if (cachedInfo == null && lookupAttempts > 1) {
            cachedInfo = countryInfo;
        }
        // Returned even when status is 1; the caller writes the index only when status is 2.
        return countryInfo;
    }

    /**
     * Maps an index constant to its upper-case two-letter code. Codes do not always echo the
     * constant name: UK gives "GB", GERMANY gives "DE" and SWITZERLAND gives "CH". Values outside
     * 1 to 100, including 0, give "".
     */
    public static String countryCodeForIndex(int index) {
        switch (index) {
            case ARGENTINA:
                return "AR";
            case AUSTRALIA:
                return "AU";
            case AUSTRIA:
                return "AT";
            case BRAZIL:
                return "BR";
            case CANADA:
                return "CA";
            case CHINA:
                return "CN";
            case FINLAND:
                return "FI";
            case FRANCE:
                return "FR";
            case GERMANY:
                return "DE";
            case HONGKONG:
                return "HK";
            case INDIA:
                return "IN";
            case IRELAND:
                return "IE";
            case ITALY:
                return "IT";
            case JAPAN:
                return "JP";
            case MALAYSIA:
                return "MY";
            case MEXICO:
                return "MX";
            case NETHERLANDS:
                return "NL";
            case NEWZEALAND:
                return "NZ";
            case NORWAY:
                return "NO";
            case RUSSIA:
                return "RU";
            case SINGAPORE:
                return "SG";
            case SOUTHAFRICA:
                return "ZA";
            case SOUTHKOREA:
                return "KR";
            case SPAIN:
                return "ES";
            case SWEDEN:
                return "SE";
            case TAIWAN:
                return "TW";
            case THAILAND:
                return "TH";
            case TURKEY:
                return "TR";
            case UK:
                return "GB";
            case USA:
                return "US";
            case INDONESIA:
                return "ID";
            case ANTIGUA_AND_BARBUDA:
                return "AG";
            case ARMENIA:
                return "AM";
            case BAHRAIN:
                return "BH";
            case BARBADOS:
                return "BB";
            case BELARUS:
                return "BY";
            case BELGIUM:
                return "BE";
            case BELIZE:
                return "BZ";
            case BOLIVIA:
                return "BO";
            case BULGARIA:
                return "BG";
            case CAMBODIA:
                return "KH";
            case CHILE:
                return "CL";
            case COLOMBIA:
                return "CO";
            case COSTA_RICA:
                return "CR";
            case CROATIA:
                return "HR";
            case CUBA:
                return "CU";
            case CYPRUS:
                return "CY";
            case CZECH_REPUBLIC:
                return "CZ";
            case DENMARK:
                return "DK";
            case DOMINICAN_REPUBLIC:
                return "DO";
            case ECUADOR:
                return "EC";
            case EGYPT:
                return "EG";
            case EL_SALVADOR:
                return "SV";
            case ESTONIA:
                return "EE";
            case FIJI:
                return "FJ";
            case GHANA:
                return "GH";
            case GREECE:
                return "GR";
            case GUATEMALA:
                return "GT";
            case HONDURAS:
                return "HN";
            case HUNGARY:
                return "HU";
            case ICELAND:
                return "IS";
            case IRAN:
                return "IR";
            case ISREAL:
                return "IL";
            case JAMAICA:
                return "JM";
            case JORDAN:
                return "JO";
            case KAZAKHSTAN:
                return "KZ";
            case KENYA:
                return "KE";
            case LATVIA:
                return "LV";
            case LEBANON:
                return "LB";
            case LITHUANIA:
                return "LT";
            case LUXEMBOURG:
                return "LU";
            case MALTA:
                return "MT";
            case MAURITIUS:
                return "MU";
            case MONACO:
                return "MC";
            case MOROCCO:
                return "MA";
            case NICARAGUA:
                return "NI";
            case NIGER:
                return "NE";
            case NIGERIA:
                return "NG";
            case OMAN:
                return "OM";
            case PAKISTAN:
                return "PK";
            case PANAMA:
                return "PA";
            case PARAGUAY:
                return "PY";
            case PERU:
                return "PE";
            case PHILIPPINES:
                return "PH";
            case POLAND:
                return "PL";
            case PORTUGAL:
                return "PT";
            case PUERTO_RICO:
                return "PR";
            case ROMANIA:
                return "RO";
            case SAINT_KITTS_AND_NEVIS:
                return "KN";
            case SAUDI_ARABIA:
                return "SA";
            case SLOVAKIA:
                return "SK";
            case SLOVENIA:
                return "SI";
            case SWITZERLAND:
                return "CH";
            case TRINIDAD_AND_TOBAGO:
                return "TT";
            case UGANDA:
                return "UG";
            case UKRAINE:
                return "UA";
            case UNITED_ARAB_EMIRATES:
                return "AE";
            case VENEZUELA:
                return "VE";
            case VIETNAM:
                return "VN";
            case ZIMBABWE:
                return "ZW";
            // Covers 0, the unknown index, and anything else not listed.
            default:
                return "";
        }
    }

    /**
     * Reverse of countryCodeForIndex, matched case-sensitively with equals: "US" gives USA (30)
     * but "us" gives 0. US and GB are checked first and the rest follow index order. A null
     * argument throws NullPointerException.
     */
    private static int countryIndexForCode(String str) {
        if (str.equals("US")) {
            return USA;
        }
        if (str.equals("GB")) {
            return UK;
        }
        if (str.equals("AR")) {
            return ARGENTINA;
        }
        if (str.equals("AU")) {
            return AUSTRALIA;
        }
        if (str.equals("AT")) {
            return AUSTRIA;
        }
        if (str.equals("BR")) {
            return BRAZIL;
        }
        if (str.equals("CA")) {
            return CANADA;
        }
        if (str.equals("CN")) {
            return CHINA;
        }
        if (str.equals("FI")) {
            return FINLAND;
        }
        if (str.equals("FR")) {
            return FRANCE;
        }
        if (str.equals("DE")) {
            return GERMANY;
        }
        if (str.equals("HK")) {
            return HONGKONG;
        }
        if (str.equals("IN")) {
            return INDIA;
        }
        if (str.equals("IE")) {
            return IRELAND;
        }
        if (str.equals("IT")) {
            return ITALY;
        }
        if (str.equals("JP")) {
            return JAPAN;
        }
        if (str.equals("MY")) {
            return MALAYSIA;
        }
        if (str.equals("MX")) {
            return MEXICO;
        }
        if (str.equals("NL")) {
            return NETHERLANDS;
        }
        if (str.equals("NZ")) {
            return NEWZEALAND;
        }
        if (str.equals("NO")) {
            return NORWAY;
        }
        if (str.equals("RU")) {
            return RUSSIA;
        }
        if (str.equals("SG")) {
            return SINGAPORE;
        }
        if (str.equals("ZA")) {
            return SOUTHAFRICA;
        }
        if (str.equals("KR")) {
            return SOUTHKOREA;
        }
        if (str.equals("ES")) {
            return SPAIN;
        }
        if (str.equals("SE")) {
            return SWEDEN;
        }
        if (str.equals("TW")) {
            return TAIWAN;
        }
        if (str.equals("TH")) {
            return THAILAND;
        }
        if (str.equals("TR")) {
            return TURKEY;
        }
        if (str.equals("ID")) {
            return INDONESIA;
        }
        if (str.equals("AG")) {
            return ANTIGUA_AND_BARBUDA;
        }
        if (str.equals("AM")) {
            return ARMENIA;
        }
        if (str.equals("BH")) {
            return BAHRAIN;
        }
        if (str.equals("BB")) {
            return BARBADOS;
        }
        if (str.equals("BY")) {
            return BELARUS;
        }
        if (str.equals("BE")) {
            return BELGIUM;
        }
        if (str.equals("BZ")) {
            return BELIZE;
        }
        if (str.equals("BO")) {
            return BOLIVIA;
        }
        if (str.equals("BG")) {
            return BULGARIA;
        }
        if (str.equals("KH")) {
            return CAMBODIA;
        }
        if (str.equals("CL")) {
            return CHILE;
        }
        if (str.equals("CO")) {
            return COLOMBIA;
        }
        if (str.equals("CR")) {
            return COSTA_RICA;
        }
        if (str.equals("HR")) {
            return CROATIA;
        }
        if (str.equals("CU")) {
            return CUBA;
        }
        if (str.equals("CY")) {
            return CYPRUS;
        }
        if (str.equals("CZ")) {
            return CZECH_REPUBLIC;
        }
        if (str.equals("DK")) {
            return DENMARK;
        }
        if (str.equals("DO")) {
            return DOMINICAN_REPUBLIC;
        }
        if (str.equals("EC")) {
            return ECUADOR;
        }
        if (str.equals("EG")) {
            return EGYPT;
        }
        if (str.equals("SV")) {
            return EL_SALVADOR;
        }
        if (str.equals("EE")) {
            return ESTONIA;
        }
        if (str.equals("FJ")) {
            return FIJI;
        }
        if (str.equals("GH")) {
            return GHANA;
        }
        if (str.equals("GR")) {
            return GREECE;
        }
        if (str.equals("GT")) {
            return GUATEMALA;
        }
        if (str.equals("HN")) {
            return HONDURAS;
        }
        if (str.equals("HU")) {
            return HUNGARY;
        }
        if (str.equals("IS")) {
            return ICELAND;
        }
        if (str.equals("IR")) {
            return IRAN;
        }
        if (str.equals("IL")) {
            return ISREAL;
        }
        if (str.equals("JM")) {
            return JAMAICA;
        }
        if (str.equals("JO")) {
            return JORDAN;
        }
        if (str.equals("KZ")) {
            return KAZAKHSTAN;
        }
        if (str.equals("KE")) {
            return KENYA;
        }
        if (str.equals("LV")) {
            return LATVIA;
        }
        if (str.equals("LB")) {
            return LEBANON;
        }
        if (str.equals("LT")) {
            return LITHUANIA;
        }
        if (str.equals("LU")) {
            return LUXEMBOURG;
        }
        if (str.equals("MT")) {
            return MALTA;
        }
        if (str.equals("MU")) {
            return MAURITIUS;
        }
        if (str.equals("MC")) {
            return MONACO;
        }
        if (str.equals("MA")) {
            return MOROCCO;
        }
        if (str.equals("NI")) {
            return NICARAGUA;
        }
        if (str.equals("NE")) {
            return NIGER;
        }
        if (str.equals("NG")) {
            return NIGERIA;
        }
        if (str.equals("OM")) {
            return OMAN;
        }
        if (str.equals("PK")) {
            return PAKISTAN;
        }
        if (str.equals("PA")) {
            return PANAMA;
        }
        if (str.equals("PY")) {
            return PARAGUAY;
        }
        if (str.equals("PE")) {
            return PERU;
        }
        if (str.equals("PH")) {
            return PHILIPPINES;
        }
        if (str.equals("PL")) {
            return POLAND;
        }
        if (str.equals("PT")) {
            return PORTUGAL;
        }
        if (str.equals("PR")) {
            return PUERTO_RICO;
        }
        if (str.equals("RO")) {
            return ROMANIA;
        }
        if (str.equals("KN")) {
            return SAINT_KITTS_AND_NEVIS;
        }
        if (str.equals("SA")) {
            return SAUDI_ARABIA;
        }
        if (str.equals("SK")) {
            return SLOVAKIA;
        }
        if (str.equals("SI")) {
            return SLOVENIA;
        }
        if (str.equals("CH")) {
            return SWITZERLAND;
        }
        if (str.equals("TT")) {
            return TRINIDAD_AND_TOBAGO;
        }
        if (str.equals("UG")) {
            return UGANDA;
        }
        if (str.equals("UA")) {
            return UKRAINE;
        }
        if (str.equals("AE")) {
            return UNITED_ARAB_EMIRATES;
        }
        if (str.equals("VE")) {
            return VENEZUELA;
        }
        if (str.equals("VN")) {
            return VIETNAM;
        }
        if (str.equals("ZW")) {
            return ZIMBABWE;
        }
        // Any unlisted code, a lower-case one or "" maps to 0, which every caller treats as
        // unknown.
        return 0;
    }

    // stored index is valid for one week
    private static int getCachedCountryIndex(Context context) {
        // getCountryIndex treats a 0 result as no cached value.
        return TimedPrefs.getIntIfFresh(context, DateUtils.WEEK_IN_MILLIS, "ucc");
    }

}
