/*
 * Builds request URLs as strings for the server's ips.php, register.php and login-ips.php
 * endpoints; nothing here sends a request. Each method joins the server base, a fixed path and
 * query parameters. JSON payloads are serialized, escaped with URLEncoder.encode and, in most
 * submit calls, placed between literal square brackets so the server receives a one-element array.
 * Methods differ on the expected server form: some append "api/", so server must end with a slash,
 * while others append "/api/". Many builders end by replacing spaces with %20, which only affects
 * values that were not encoded.
 */
package cn.net.belmerix.expo.utils;

import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class URLSet {
    private static final String TAG = "URLSet";

    /**
     * Expects server without a trailing slash; the "?&" start leaves an empty first parameter, and
     * the number, mobile and token go in unescaped.
     */
    public static String getSMSCode(String server,String sendNumber,String phoneNumber,String token) throws JSONException {
        return server+"/api/ips.php?"+"&getsmscode="+sendNumber+"&mobile="+phoneNumber+"&token="+token;
    }

    public static String register_mobile_user(String server, JSONObject jsonObject, String token ) throws JSONException {
        String url = "";
        String mobile_userJson = "[";
        String userjson = jsonObject.toString();
        Log.i(TAG, "json:" + userjson);
        Log.i(TAG, "encode json:" + URLEncoder.encode(userjson));
        // The one-argument encode uses the platform default charset and turns spaces into "+", so
        // the encoded payload holds no spaces.
        userjson = URLEncoder.encode(userjson);
        // The brackets stay unencoded around the encoded object, giving data=[%7B...%7D].
        mobile_userJson += userjson;
        mobile_userJson += "]";
        url = server+
                "api/ips.php?submitdata&t=prereg&data="
                + mobile_userJson + "&token=" + token;
        return url;
    }
    public static String upload_like(String server, JSONArray jsonArray, String token) throws JSONException{
        String url = "";
        String jsonstring = jsonArray.toString();
        Log.i(TAG, "json:" + jsonstring);
        Log.i(TAG, "encode json:" + URLEncoder.encode(jsonstring));
        jsonstring = URLEncoder.encode(jsonstring);
        // The array's own brackets are encoded with the rest, unlike the builders that wrap a
        // single object.
        url = server +"api/ips.php?submitdata&t=like&data="+ jsonstring +"&token="+token;
        return url;
    }
    public static String submitdata(String server,String type, JSONArray jsonArray, String token) throws JSONException {
        String url = "";
        String jsonstring = jsonArray.toString();
        Log.i(TAG, "json:" + jsonstring);
        Log.i(TAG, "encode json:" + URLEncoder.encode(jsonstring));
        jsonstring = URLEncoder.encode(jsonstring);
        // type selects the t= record kind; it and the token are appended unescaped.
        url = server +"api/ips.php?submitdata&t="+type+"&data="+ jsonstring +"&token="+token;
        return url;
    }
    /**
     * server is the whole address up to and with the "?" of ips.php (SurveyActivity), and the
     * data is the one JSON object, not an array.
     */
    public static String submitdata(String server,String type, JSONObject jsonObject, String token) throws JSONException {
        String jsonstring = jsonObject.toString();
        Log.i(TAG, "json:" + jsonstring);
        jsonstring = URLEncoder.encode(jsonstring);
        String url = server +"submitdata&t="+type+"&data="+ jsonstring +"&token="+token;
        return url;
    }

    /**
     * getbarcode carries an empty value, and the token is not encoded, so only its spaces are
     * escaped by the replace below.
     */
    public static String getBarCodeValue(String server,String token){
        String url = server+"/api//ips.php?getbarcode=&token="+token;
        url = url.replaceAll(" ", "%20");
        return url;
    }

    public static String getBarCodeImage(String server,String token,String barcodevalue){
        String url = server+"/api//ips.php?getbc="+barcodevalue+"&token="+token;
        url = url.replaceAll(" ", "%20");
        return url;
    }

    /**
     * All values go in raw and only spaces are escaped at the end; the user argument is sent as
     * "uuser" and versiontype as "vi".
     */
    public static String RegisterURL(String server,String authcode,String versiontype, String macid, String brand, String model,String host,String user, String device) {
        StringBuilder sb = new StringBuilder();
        sb.append(server);
        sb.append("/api/register.php?");
        sb.append("macid=");
        sb.append(macid);
        sb.append("&authcode=");
        sb.append(authcode);
        sb.append("&brand=");
        sb.append(brand);
        sb.append("&model=");
        sb.append(model);
        sb.append("&host=");
        sb.append(host);
        sb.append("&uuser=");
        sb.append(user);
        sb.append("&device=");
        sb.append(device);
        sb.append("&vi=");
        sb.append(versiontype);
        return sb.toString().replaceAll(" ", "%20");
    }

    public static String LoginURL(String server,String authcode,String versiontype, String user, String pass, String macid, String brand, String model, String host, String uuser, String device) {
        // Only user and pass are URL-encoded, so "a b&c" becomes "a+b%26c"; the other values are
        // raw, with spaces turned into %20 afterwards.
        String resultURL = server+"api/login-ips.php?user=" + URLEncoder.encode(user) + "&pass=" + URLEncoder.encode(pass) + "&macid="+macid+"&authcode="+authcode+"&brand="+brand+"&model="+model+"&host="+host+"&uuser="+uuser+"&device="+device+"&vi="+versiontype;
        resultURL = resultURL.replaceAll(" ","%20");
        return resultURL;
    }

    public static String getUpdate(String server,String versiontype, Long timestamp, String token) {
        // Concatenating a null timestamp writes the text "null" into the URL.
        String resultURL =server+"api/ips.php?getupdate&timestamp=" + timestamp + "&token=" + token + "&vi=" + versiontype;
        resultURL = resultURL.replaceAll(" ","%20");
        return resultURL;
    }

    public static String submitEventVote(String server,String jsonstring, String token) {
        // jsonstring should be the text of one JSON object; it is encoded and wrapped in literal
        // brackets to form a one-element array.
        String resultURL =server+"api/ips.php?submitdata&t=eventvote&data=[" + URLEncoder.encode(jsonstring)+"]&token="+ token;
        resultURL = resultURL.replaceAll(" ", "%20");
        return resultURL;
    }
    public static String getSubmitTreasure(String server, int expoid,int foundTreasureNumber, String token) {
        // The found count is the value of submittreasure, and expoid follows as its own parameter.
        String resultURL =server+"api/ips.php?submittreasure=" + foundTreasureNumber + "&expoid=" + expoid + "&token=" + token;
        resultURL = resultURL.replaceAll(" ", "%20");
        return resultURL;
    }

    public static String getDelete(String server,String versiontype, Long timestamp, String token) {
        // Has the same shape as getUpdate but uses getdeleted, so a null timestamp also becomes
        // "null".
        String resultURL =server+"api/ips.php?getdeleted&timestamp=" + timestamp + "&token=" + token + "&vi=" + versiontype;
        resultURL = resultURL.replaceAll(" ","%20");
        return resultURL;
    }
    public static String getimagefile(String server,String imageid, String token) {
        // Here the token is URL-encoded while imageid goes in raw.
        String url = server+"api/ips.php?getimagefile="
                + imageid + "&token=" + URLEncoder.encode(token);
        url = url.replaceAll(" ", "%20");
        return url;
    }
    public static String getfile(String server,String fileid, String token) {
        // Unlike getimagefile, this path starts with "/api" and "?&".
        String url = server+"/api/ips.php?&getfile="
                + fileid + "&token=" + URLEncoder.encode(token);
        url = url.replaceAll(" ", "%20");
        return url;
    }
    public static String getimagezip(String server,String token) {
        // getimagezip is a bare flag with no value, and only the token follows.
        String url = server+"api/ips.php?getimagezip"
                + "&token=" + URLEncoder.encode(token);
        url = url.replaceAll(" ", "%20");
        return url;
    }
    public static String getimageth(String server,String imageid, String token) {
        String url = server+"api/ips.php?getimageth="
                + imageid + "&token=" + URLEncoder.encode(token);
        url = url.replaceAll(" ", "%20");
        return url;
    }
    /**
     * Sends a fixed "callback" message, the current epoch milliseconds as a string in created, and
     * the given placeid, encoded inside brackets; the token is encoded too.
     */
    public static String callBackUrl(String server,String placeid,String token) throws JSONException {
        String url= "";
        String tokenEncoded = URLEncoder.encode(token);
        long stamp = System.currentTimeMillis();
        String feedback = "[";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", "callback");
        jsonObject.put("created", "" + stamp);
        jsonObject.put("placeid", placeid);
        String jsonstring = jsonObject.toString();
        jsonstring = URLEncoder.encode(jsonstring);
        feedback += jsonstring;
        feedback += "]";
        url =server+
                "api/ips.php?submitfeedback&data="
                + feedback + "&token=" + tokenEncoded;
        url = url.replaceAll(" ", "%20");
        url = url.replaceAll("&quot;","\"");
        return url;
    }
    /**
     * Wraps one encoded object holding the message, an "ago" of "0" and the exhibitor id in
     * brackets; the token is encoded.
     */
    public static String submitMessageURl(String server,String exhibitorid,String message,String token) throws JSONException {
        String url= "";
        String tokenEncoded = URLEncoder.encode(token);
        StringBuilder sb= new StringBuilder();
        sb.append(server);
        sb.append("api/ips.php?submitmessage&data=");
        sb.append("[");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", message);
        jsonObject.put("ago", "0");
        jsonObject.put("exhibitorid", exhibitorid);
        String jsonstring = jsonObject.toString();
        jsonstring = URLEncoder.encode(jsonstring);
        sb.append(jsonstring);
        sb.append("]");
        sb.append("&token=");
        sb.append(tokenEncoded);
        url = sb.toString();
        url = url.replaceAll(" ", "%20");
        url = url.replaceAll("&quot;","\"");
        return url;
    }
    /**
     * Sends the same payload as callBackUrl but with the caller's message, and appends the token
     * unencoded.
     */
    public static String feedbackURl(String server,String placeid,String token,String message) throws JSONException {
        String url= "";
        long stamp = System.currentTimeMillis();
        String feedback = "[";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", message);
        jsonObject.put("created", "" + stamp);
        jsonObject.put("placeid", placeid);
        String jsonstring = jsonObject.toString();
        jsonstring = URLEncoder.encode(jsonstring);
        feedback += jsonstring;
        feedback += "]";
        url =server+
                "api/ips.php?submitfeedback&data="
                + feedback + "&token=" + token;
        url = url.replaceAll(" ", "%20");
        url = url.replaceAll("&quot;","\"");
        return url;
    }
    /**
     * Wraps the given contact object, encoded, in literal brackets for submitcontact.
     */
    public static String addContactURl(String server,JSONObject jsonObject,String token) throws JSONException{
        String url = "";
        String mobile_userJson = "[";
        String jsonstring = jsonObject.toString();
        Log.i(TAG, "json:" + jsonstring);
        Log.i(TAG, "encode json:" + URLEncoder.encode(jsonstring));
        jsonstring = URLEncoder.encode(jsonstring);
        mobile_userJson += jsonstring;

        mobile_userJson += "]";
        url =server+
                "api/ips.php?submitcontact&data="
                + mobile_userJson + "&token=" + token;
        return url;
    }
    /**
     * Builds the contact object from the separate fields plus a created time in epoch
     * milliseconds, then wraps it the same way as the other overload.
     */
    public static String addContactURl(String server,String selectedExpoid,String name,String phone,String attend,String email,String token) throws JSONException{
        String url = "";
        long stamp = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("created", "" + stamp);
        jsonObject.put("phone", phone);
        jsonObject.put("attend", attend);
        jsonObject.put("expoid", selectedExpoid);
        jsonObject.put("email", email);
        String mobile_userJson = "[";
        String jsonString = jsonObject.toString();
        Log.i(TAG, "json:" + jsonString);
        Log.i(TAG, "encode json:" + URLEncoder.encode(jsonString));
        jsonString = URLEncoder.encode(jsonString);
        mobile_userJson += jsonString;

        mobile_userJson += "]";
        url = server+
                "api/ips.php?submitcontact&data="
                + mobile_userJson + "&token=" + token;
        return url;
    }

}
