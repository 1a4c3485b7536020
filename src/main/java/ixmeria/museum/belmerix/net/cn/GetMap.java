/*
 * Asks the server for the user's current position and returns the answer as strings. checkUser
 * builds a getpos URL from the server base and the token passed to the constructor, and fetches it
 * through MyHttpClient. It then copies the parsed JSON fields into this object's placeid, mapid,
 * information, mapX, mapY and r before returning them.
 */
package ixmeria.museum.belmerix.net.cn;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;

import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMap {
    String token, url,  placeid, mapid;
    WifiManager wifi;
    int res, level[];
    String[] Mac, SSID;
    StringBuilder sbInfo;
    HttpEntity entity;
    StringBuilder dbInfo, delInfo;
    HandlerThread handlerThread;
    protected Context context;
    int mapX = 0, mapY = 0, r = 0;
    String information = "";
    HashMap<String, String> map = new HashMap<String, String>();
    private String server;

    public GetMap(Context mContext, String server, String mToken) {
        this.context = mContext;
        this.server = server;
        this.token = mToken;
    }

    /**
     * 检测用户当前位置
     *
     * @return [0]placeid  [1]mapid  [2]坐标X [3]坐标Y,[4]言
     */
    public String[] checkUser() {
        url = server + "/tess/api/ips.php?getpos";
        MyHttpClient httpConnect = new MyHttpClient();
        // The token is added as a second query parameter after getpos, so server must be a base
        // address with no trailing query of its own.
        String urlWithToken = url + "&token=" + token;
        System.out.println("url>>>" + urlWithToken);
        String info = httpConnect.GetResponse(urlWithToken, context, "GetMap");
        System.out.println("info=" + info);
        // A null response gives null. So does any missing or wrongly typed key, because getString
        // and getInt throw JSONException. Callers must check for null.
        if (info != null) {
            try {
                JSONObject jsonObject = new JSONObject(info);

                placeid = jsonObject.getString("placeid");
                mapid = jsonObject.getString("mapid");
                information = jsonObject.getString("i");
                mapX = jsonObject.getInt("x");
                mapY = jsonObject.getInt("y");
                r = jsonObject.getInt("r");
                // The order is placeid, mapid, x, y, i, r, then the raw response text. x, y and r
                // are turned into decimal strings, e.g. x=12 becomes "12".
                return new String[]{placeid, mapid, "" + mapX, "" + mapY, information, "" + r,
                        info};
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
