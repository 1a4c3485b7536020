/*
 * Downloads images, plus one audio file, from a server and either saves them as local files or
 * returns them as Drawables. Most download URLs come from URLSet, built from the stored server and
 * a token read from the "sp" shared preferences. The request runs either on a new background
 * thread through MyHttpClient or through an AsyncHttpClient response handler. Each body is written
 * to downloadPath (or the cache directory) plus the id and a suffix, unless its content type
 * mentions text/html, in which case that file is deleted. Batch methods walk SQLite tables from
 * MyDatabase and call a per-id downloader for each row, sometimes through a one-thread executor.
 */
package cn.net.belmerix.expo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import cn.net.belmerix.expo.constant.Variable;
import cn.net.belmerix.expo.db.MyDatabase;
import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Instances hold the Context, server and download directory given at construction. The static
 * members ignore these and use Variable.imagedownloadPath instead.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";
    /**
     * Used to read SharedPreferences, find the cache directory and open the database, so every
     * instance method needs it to be non-null.
     */
    Context context;
    /**
     * Passed to the URLSet builders. downloadCachePNGImageById ignores it and uses Conf.SERVER
     * instead.
     */
    String server;
    /**
     * Joined to the id by plain string concatenation, so it must end with a path separator. For
     * example, "/x/img/" with id "42" gives "/x/img/42.png", but "/x/img" gives "/x/img42.png".
     */
    String downloadPath;

    public ImageUtils(Context context, String server, String downloadPath) {
        this.context = context;
        this.server = server;
        this.downloadPath = downloadPath;
    }

    /**
     * Builds the same path that downloadARImages checks for an existing file, so the two stay in
     * step only while this suffix stays ".png".
     */
    public static String getPathByImageid(String imageid) {
        return Variable.imagedownloadPath + imageid + ".png";
    }

    /**
     * Saves a BitmapDrawable's pixels to a file, or removes the file when there is no drawable.
     * Any other Drawable subclass fails the cast with a ClassCastException. File errors are
     * printed and not passed to the caller.
     */
    public static void drawableTofile(Drawable d, String path) {

        File file = new File(path);
        // A null drawable deletes whatever is at the path, so no stale image is left behind for
        // it.
        if (d == null) {
            file.delete();
            return;
        }
        Bitmap bm = ((BitmapDrawable) d).getBitmap();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The bytes are always JPEG at quality 100, the highest setting, even when the path ends
        // in ".png".
        bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] bitmapdata = bos.toByteArray();
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            fos.write(bitmapdata);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * A missing token falls back to an empty string, so a URL is built even before login. The
     * thumbnail builder getimageth is used here.
     */
    public String getDownloadImagethURL(String imageid) {
        SharedPreferences sp = context.getSharedPreferences("sp", context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        return URLSet.getimageth(server, imageid, token);
    }

    /**
     * Returns at once, and the download finishes later on its own thread. The caller gets no
     * signal when it is done or if it failed.
     */
    public void downloadImageByURL(final String url, final String imageid) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                HttpGet httpGet = new HttpGet(url);
                HttpClient httpClient = MyHttpClient.getNewHttpClient();
                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    Log.i(TAG, "response code:" + httpResponse.getStatusLine().getStatusCode());
                    // Only a 200 reply touches the file. Any other status leaves an existing file
                    // as it was.
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        Log.i(TAG, "image downloading...");
                        InputStream is = httpResponse.getEntity().getContent();
                        // getContentType() returns a Header, and its toString() includes the
                        // header name, for example "Content-Type: image/png". The contains checks
                        // below run on that whole line. If the reply has no Content-Type header
                        // this call returns null and the thread ends with a NullPointerException.
                        String type = httpResponse.getEntity().getContentType().toString();
                        long length = httpResponse.getEntity().getContentLength();
                        File file;
                        Log.i(TAG, "type:" + type + " length:" + length);
                        // Both branches build the same path, so the file is named ".png" whatever
                        // type the server reports.
                        if (type.contains("png")) {
                            file = new File(downloadPath + imageid + ".png");
                        } else {
                            file = new File(downloadPath + imageid + ".png");
                        }
                        // A text/html body is taken as an error page rather than an image: the old
                        // file is deleted and nothing is written.
                        if (type.contains("text/html")) {
                            file.delete();
                        } else {
                            // FileOutputStream throws FileNotFoundException when the parent
                            // directory is missing, so the directories are created first.
                            File parent = file.getParentFile();
                            if (parent != null && !parent.exists()) {
                                parent.mkdirs();
                            }
                            FileOutputStream fos = new FileOutputStream(file);
                            // The whole body is held in one byte array before writing, so memory
                            // use grows with the image size.
                            byte[] buff = StreamTool.input2byte(is);
                            fos.write(buff);
                            fos.close();
                            is.close();
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 根据语音ID下载语音文件
     *
     * @param url
     * @param fileid 语音ID
     */
    public static void downloadMP3ByFileid(final String url, final String fileid) {

        // Static, so the file goes to Variable.imagedownloadPath under the id with ".mp3", not to
        // an instance's downloadPath. The flow is the same as the image downloads: a 200 reply, an
        // HTML check, then a write.
        new Thread() {
            @Override
            public void run() {
                super.run();
                HttpGet httpGet = new HttpGet(url);
                HttpClient httpClient = MyHttpClient.getNewHttpClient();
                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    Log.i(TAG, "response code:" + httpResponse.getStatusLine().getStatusCode());
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        Log.i(TAG, "image downloading...");
                        // The audio file shares a directory with the images and differs only by
                        // its ".mp3" suffix.
                        File file = new File(Variable.imagedownloadPath + fileid + ".mp3");
                        InputStream is = httpResponse.getEntity().getContent();

                        String type = httpResponse.getEntity().getContentType().toString();
                        long length = httpResponse.getEntity().getContentLength();
                        Log.i(TAG, "type:" + type + " length:" + length);
                        if (type.contains("text/html")) {
                            file.delete();
                        } else {
                            File parent = file.getParentFile();
                            if (parent != null && !parent.exists()) {
                                parent.mkdirs();
                            }
                            FileOutputStream fos = new FileOutputStream(file);
                            byte[] buff = StreamTool.input2byte(is);
                            fos.write(buff);
                            fos.close();
                            is.close();
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The full-size counterpart of getDownloadImagethURL, built with URLSet.getimagefile.
     * downloadAndShowImage and the three AsyncHttpClient downloaders build their URLs through it.
     */
    public String getDownloadImageURL(String imageid) {
        SharedPreferences sp = context.getSharedPreferences("sp",
                context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        return URLSet.getimagefile(server, imageid, token);
    }

    /**
     * Builds the thumbnail URL itself, the same way getDownloadImagethURL does, then saves the
     * body as the id followed by "th.png".
     */
    public void downloadImageThById(final String imageid) {
        new Thread() {
            public void run() {
                super.run();
                SharedPreferences sp = context.getSharedPreferences("sp",
                        context.MODE_PRIVATE);
                String token = sp.getString("token", "");
                String imageThURI = URLSet.getimageth(server, imageid, token);

                Log.i(TAG, "imageThURI:" + imageThURI);
                HttpGet httpGet = new HttpGet(imageThURI);
                HttpClient httpClient = MyHttpClient.getNewHttpClient();
                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    Log.i(TAG, "response code:" + httpResponse.getStatusLine().getStatusCode());
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        Log.i(TAG, "image downloading...");
                        InputStream is = httpResponse.getEntity().getContent();
                        String type = httpResponse.getEntity().getContentType().toString();
                        long length = httpResponse.getEntity().getContentLength();
                        File file;
                        Log.i(TAG, "type:" + type + " length:" + length);
                        // Both branches give the same "th.png" name, so the reported type does not
                        // change where the thumbnail is saved.
                        if (type.contains("png")) {
                            file = new File(
                                    downloadPath + imageid + "th.png");
                        } else {
                            file = new File(
                                    downloadPath + imageid + "th.png");
                        }
                        if (type.contains("text/html")) {
                            file.delete();
                        } else {
                            File parent = file.getParentFile();
                            if (parent != null && !parent.exists()) {
                                parent.mkdirs();
                            }
                            FileOutputStream fos = new FileOutputStream(file);
                            byte[] buff = StreamTool.input2byte(is);
                            fos.write(buff);
                            fos.close();
                            is.close();
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Requests the thumbnail URL and writes to the same "th.png" path as downloadImageThById. The
     * only difference is that it has no branch on the content type.
     */
    public void downloadImage(final String imageid) {
        new Thread() {
            public void run() {
                super.run();
                SharedPreferences sp = context.getSharedPreferences("sp", context.MODE_PRIVATE);
                String token = sp.getString("token", "");
                String imageThURI = URLSet.getimageth(server, imageid, token);

                Log.i(TAG, "imageThURI:" + imageThURI);
                HttpGet httpGet = new HttpGet(imageThURI);
                HttpClient httpClient = MyHttpClient.getNewHttpClient();
                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    Log.i(TAG, "response code:" + httpResponse.getStatusLine().getStatusCode());
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        Log.i(TAG, "image downloading...");
                        File file = new File(downloadPath + imageid + "th.png");
                        InputStream is = httpResponse.getEntity().getContent();
                        String type = httpResponse.getEntity().getContentType().toString();
                        long length = httpResponse.getEntity().getContentLength();
                        Log.i(TAG, "type:" + type + " length:" + length);
                        if (type.contains("text/html")) {
                            file.delete();
                        } else {
                            File parent = file.getParentFile();
                            if (parent != null && !parent.exists()) {
                                parent.mkdirs();
                            }

                            FileOutputStream fos = new FileOutputStream(file);
                            byte[] buff = StreamTool.input2byte(is);
                            fos.write(buff);
                            fos.close();
                            is.close();
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Blocks the calling thread on the network, so it has to run off the Android main thread. The
     * status code is not checked, so any body is passed to the decoder. It returns null when an
     * IOException occurs or when the bytes do not decode. The server parameter hides the field of
     * the same name.
     */
    public Drawable downloadAndShowBarCodeImage(String server, String token, String productbarcode) {
        Drawable dw = null;
        String imageURI = URLSet.getBarCodeImage(server, token, productbarcode);
        Log.i(TAG, "imageURI:" + imageURI);
        HttpGet httpGet = new HttpGet(imageURI);
        HttpClient httpClient = MyHttpClient.getNewHttpClient();
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            InputStream is = httpResponse.getEntity().getContent();
            // "test.png" is only the source name handed to createFromStream. Nothing is written to
            // disk.
            dw = Drawable.createFromStream(is, "test.png");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dw;
    }

    /**
     * Same synchronous decode as the barcode method, but for the full image URL from
     * getDownloadImageURL, with the stored server and token.
     */
    public Drawable downloadAndShowImage(String imageid) {
        Drawable dw = null;
        String imageURI = getDownloadImageURL(imageid);
        Log.i(TAG, "imageURI:" + imageURI);
        HttpGet httpGet = new HttpGet(imageURI);
        HttpClient httpClient = MyHttpClient.getNewHttpClient();
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            InputStream is = httpResponse.getEntity().getContent();
            dw = Drawable.createFromStream(is, "test.png");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dw;
    }

    /**
     * Unlike its full-size sibling it also catches every other Exception silently, so any failure
     * during fetch or decode ends with a null return.
     */
    public Drawable downloadAndShowImageth(String imageid) {
        Drawable dw = null;
        String imageThURI = getDownloadImagethURL(imageid);
        Log.i(TAG, "imageURI th:" + imageThURI);
        HttpGet httpGet = new HttpGet(imageThURI);
        HttpClient httpClient = MyHttpClient.getNewHttpClient();
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            InputStream is = httpResponse.getEntity().getContent();

            dw = Drawable.createFromStream(is, "test.png");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
        return dw;
    }

    /**
     * Reads the token from a different preferences file than the other methods and builds the URL
     * from Conf.SERVER. The PNG is saved in the app cache directory instead of downloadPath.
     */
    public void downloadCachePNGImageById(final String imageid) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                SharedPreferences sp = context.getSharedPreferences("ixmeria.museum.belmerix.net.cn_preferences", context.MODE_PRIVATE);
                String token = sp.getString("token", "");
                // Prints "***" when a token exists and nothing when it is empty, so the token
                // value never reaches stdout.
                System.out.println("token:" + (token.length() > 0 ? "***" : ""));

                String baseUri = ixmeria.museum.belmerix.net.cn.Conf.SERVER + "/tess/api/ips.php?getimagefile=" + imageid;
                // The token goes only into the request URI. baseUri, which has no token, is what
                // gets logged.
                String uri = baseUri + "&token=" + token;
                Log.i(TAG, "imageThURI:" + baseUri);
                HttpGet httpGet = new HttpGet(uri);
                HttpClient httpClient = MyHttpClient.getNewHttpClient();
                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    Log.i(TAG, "response code:" + httpResponse.getStatusLine().getStatusCode());
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        Log.i(TAG, "image downloading...");
                        InputStream is = httpResponse.getEntity().getContent();
                        String type = httpResponse.getEntity().getContentType().toString();
                        long length = httpResponse.getEntity().getContentLength();
                        File file;
                        Log.i(TAG, "type:" + type + " length:" + length);
                        // Both branches give the same cache path, so the file ends in ".png"
                        // whatever the type.
                        if (type.contains("png")) {
                            file = new File(
                                    context.getCacheDir().toString() + "/" + imageid + ".png");
                        } else {
                            file = new File(
                                    context.getCacheDir().toString() + "/" + imageid + ".png");
                        }
                        if (type.contains("text/html")) {
                            file.delete();
                        } else {
                            File parent = file.getParentFile();
                            if (parent != null && !parent.exists()) {
                                parent.mkdirs();
                            }
                            FileOutputStream fos = new FileOutputStream(file);
                            byte[] buff = StreamTool.input2byte(is);
                            fos.write(buff);
                            fos.close();
                            is.close();
                        }
                    }

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Downloads the full image through AsyncHttpClient and keeps it as the id with ".jpg" in the
     * cache directory. Returns as soon as the request has been queued.
     */
    public void downloadCacheImageById(final String imageid) {
        String imageURI = getDownloadImageURL(imageid);
        Log.i(TAG, imageURI);
        // Thirty thousand milliseconds, used both for the system properties and for the client's
        // own timeout.
        int timeOut = 30000;
        // These are process-wide system properties, so setting them here changes the defaults for
        // the whole process, not just for this request.
        System.setProperty("sun.net.client.defaultConnectTimeout",
                String.valueOf(timeOut));
        System.setProperty("sun.net.client.defaultReadTimeout",
                String.valueOf(timeOut));
        // Ports 80 and 443 are given for plain and TLS connections.
        AsyncHttpClient client = new AsyncHttpClient(true, 80, 443);
        client.setTimeout(timeOut);
        // The handler implements the raw interface directly, so the library's usual success and
        // failure callbacks do nothing here. All saving happens in sendResponseMessage, and
        // callers get no completion or failure notice.
        client.get(imageURI, new ResponseHandlerInterface() {

            @Override
            public void setUseSynchronousMode(boolean value) {

            }

            @Override
            public void setRequestURI(URI requestURI) {

            }

            @Override
            public void setRequestHeaders(Header[] requestHeaders) {

            }

            @Override
            public void sendSuccessMessage(int statusCode, Header[] headers,
                                           byte[] responseBody) {

            }

            @Override
            public void sendStartMessage() {

            }

            // Only a 200 body that is not HTML is saved under the image name. An HTML body removes
            // the file, and any other status leaves it as it was.
            @Override
            public void sendResponseMessage(HttpResponse response) {
                InputStream is;
                File file = null;
                try {
                    is = response.getEntity().getContent();
                    // Named ".jpg" here, while the downloadPath variants use ".jpg" or ".png", so
                    // the same id can end up under different names.
                    file = new File(context.getCacheDir().toString() + "/" + imageid + ".jpg");

                    String type = response.getEntity().getContentType().toString();
                    long length = response.getEntity().getContentLength();
                    Log.i(TAG, "imageid: " + imageid + " type:" + type + " length:" + length);
                    if (type.contains("text/html")) {
                        file.delete();
                    } else if (response.getStatusLine().getStatusCode() == 200) {
                        File parent = file.getParentFile();
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs();
                        }

                        FileOutputStream fos = new FileOutputStream(file);
                        byte[] buff = StreamTool.input2byte(is);
                        fos.write(buff);
                        fos.close();
                    }

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    // file is still null only if getContent() threw before the path was built.
                    // Otherwise a part-written file is removed so a truncated image is not kept.
                    if (file != null) {
                        file.delete();
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void sendProgressMessage(int bytesWritten, int bytesTotal) {

            }

            @Override
            public void sendFinishMessage() {

            }

            @Override
            public void sendFailureMessage(int statusCode, Header[] headers,
                                           byte[] responseBody, Throwable error) {

            }

            @Override
            public URI getRequestURI() {
                // The setters above ignore their values, so there is nothing to report back and
                // null is returned.
                return null;
            }

            @Override
            public Header[] getRequestHeaders() {
                return null;
            }

            @Override
            public boolean getUseSynchronousMode() {
                // Reporting false keeps the handler in asynchronous mode.
                return false;
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance,
                                              HttpResponse response) {

            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance,
                                             HttpResponse response) {

            }

            @Override
            public void sendCancelMessage() {

            }

            @Override
            public void sendRetryMessage(int retryNo) {

            }
        });
    }

    /**
     * Same AsyncHttpClient flow as downloadCacheImageById, but it saves to downloadPath as the id
     * with ".jpg". The list and table batch methods call it, and so does DownloadImageByIDThread.
     */
    public void downloadImageById(final String imageid) {
        String imageURI = getDownloadImageURL(imageid);
        Log.i(TAG, imageURI);
        int timeOut = 30000;
        System.setProperty("sun.net.client.defaultConnectTimeout",
                String.valueOf(timeOut));
        System.setProperty("sun.net.client.defaultReadTimeout",
                String.valueOf(timeOut));
        AsyncHttpClient client = new AsyncHttpClient(true, 80, 443);
        client.setTimeout(timeOut);
        client.get(imageURI, new ResponseHandlerInterface() {

            @Override
            public void setUseSynchronousMode(boolean value) {

            }

            @Override
            public void setRequestURI(URI requestURI) {

            }

            @Override
            public void setRequestHeaders(Header[] requestHeaders) {

            }

            @Override
            public void sendSuccessMessage(int statusCode, Header[] headers,
                                           byte[] responseBody) {

            }

            @Override
            public void sendStartMessage() {

            }

            @Override
            public void sendResponseMessage(HttpResponse response) {
                InputStream is;
                File file = null;
                try {
                    is = response.getEntity().getContent();
                    // downloadPath comes first and the id follows directly, with no separator
                    // added in between.
                    file = new File(downloadPath + imageid + ".jpg");
                    String type = response.getEntity().getContentType()
                            .toString();
                    long length = response.getEntity().getContentLength();
                    Log.i(TAG, "imageid: " + imageid + " type:" + type
                            + " length:" + length);
                    if (type.contains("text/html")) {
                        file.delete();
                    } else if (response.getStatusLine().getStatusCode() == 200) {
                        File parent = file.getParentFile();
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs();
                        }
                        FileOutputStream fos = new FileOutputStream(file);
                        byte[] buff = StreamTool.input2byte(is);
                        fos.write(buff);
                        fos.close();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    // Removes a partly written ".jpg" after an I/O failure, so a later pass sees
                    // no file.
                    if (file != null) {
                        file.delete();
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void sendProgressMessage(int bytesWritten, int bytesTotal) {

            }

            @Override
            public void sendFinishMessage() {

            }

            @Override
            public void sendFailureMessage(int statusCode, Header[] headers,
                                           byte[] responseBody, Throwable error) {

            }

            @Override
            public URI getRequestURI() {
                return null;
            }

            @Override
            public Header[] getRequestHeaders() {
                return null;
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance,
                                              HttpResponse response) {

            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance,
                                             HttpResponse response) {

            }

            @Override
            public void sendCancelMessage() {

            }

            @Override
            public void sendRetryMessage(int retryNo) {

            }
        });
    }

    /**
     * Same AsyncHttpClient flow, but it saves as the id with ".png" under downloadPath.
     * DownloadPNGImageByIDThread calls it from downloadARImages. That method's existence check
     * uses Variable.imagedownloadPath, so the check and the save point at the same file only when
     * downloadPath equals that value.
     */
    public void downloadPNGImageById(final String imageid) {
        String imageURI = getDownloadImageURL(imageid);
        int timeOut = 30000;
        System.setProperty("sun.net.client.defaultConnectTimeout",
                String.valueOf(timeOut));
        System.setProperty("sun.net.client.defaultReadTimeout",
                String.valueOf(timeOut));
        AsyncHttpClient client = new AsyncHttpClient(true, 80, 443);
        client.setTimeout(timeOut);
        client.get(imageURI, new ResponseHandlerInterface() {

            @Override
            public void setUseSynchronousMode(boolean value) {

            }

            @Override
            public void setRequestURI(URI requestURI) {

            }

            @Override
            public void setRequestHeaders(Header[] requestHeaders) {

            }

            @Override
            public void sendSuccessMessage(int statusCode, Header[] headers,
                                           byte[] responseBody) {

            }

            @Override
            public void sendStartMessage() {

            }

            @Override
            public void sendResponseMessage(HttpResponse response) {
                InputStream is;
                File file = null;
                try {
                    is = response.getEntity().getContent();
                    file = new File(downloadPath + imageid + ".png");

                    String type = response.getEntity().getContentType()
                            .toString();
                    long length = response.getEntity().getContentLength();
                    Log.i(TAG, "imageid: " + imageid + " type:" + type
                            + " length:" + length);
                    // The HTML check comes before the status check, so an HTML body deletes the
                    // file whatever the status code.
                    if (type.contains("text/html")) {
                        file.delete();
                    } else if (response.getStatusLine().getStatusCode() == 200) {
                        File parent = file.getParentFile();
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs();
                        }

                        FileOutputStream fos = new FileOutputStream(file);
                        byte[] buff = StreamTool.input2byte(is);
                        fos.write(buff);
                        fos.close();
                    }

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    // A failed write leaves no partial PNG, so downloadARImages will try this id
                    // again on its next run.
                    if (file != null) {
                        file.delete();
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void sendProgressMessage(int bytesWritten, int bytesTotal) {

            }

            @Override
            public void sendFinishMessage() {

            }

            @Override
            public void sendFailureMessage(int statusCode, Header[] headers,
                                           byte[] responseBody, Throwable error) {

            }

            @Override
            public URI getRequestURI() {
                return null;
            }

            @Override
            public Header[] getRequestHeaders() {
                return null;
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance,
                                              HttpResponse response) {

            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance,
                                             HttpResponse response) {

            }

            @Override
            public void sendCancelMessage() {

            }

            @Override
            public void sendRetryMessage(int retryNo) {

            }
        });
    }

    /**
     * Fetches a barcode image for the given id and saves it under downloadPath as "bar", then the
     * id, then ".png". The arguments go to getBarCodeImage in the same server, token, id order
     * used by downloadAndShowBarCodeImage.
     */
    public void downloadBarCodeImageById(final String imageid) {
        new Thread() {
            public void run() {
                super.run();
                SharedPreferences sp = context.getSharedPreferences("sp", context.MODE_PRIVATE);
                String token = sp.getString("token", "");
                String imageURI = URLSet.getBarCodeImage(server, token, imageid);
                Log.i(TAG, "imageURI:" + imageURI);

                HttpGet httpGet = new HttpGet(imageURI);
                HttpClient httpClient = MyHttpClient.getNewHttpClient();
                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    Log.i(TAG, "response code:" + httpResponse.getStatusLine().getStatusCode());
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        Log.i(TAG, "image downloading...");
                        File file = new File(downloadPath + "bar" + imageid + ".png");
                        InputStream is = httpResponse.getEntity().getContent();
                        String type = httpResponse.getEntity().getContentType().toString();
                        long length = httpResponse.getEntity().getContentLength();
                        Log.i(TAG, "type:" + type + " length:" + length);
                        if (type.contains("text/html")) {
                            file.delete();
                        } else {
                            File parent = file.getParentFile();
                            if (parent != null && !parent.exists()) {
                                parent.mkdirs();
                            }

                            FileOutputStream fos = new FileOutputStream(file);
                            byte[] buff = StreamTool.input2byte(is);
                            fos.write(buff);
                            fos.close();
                            is.close();
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Downloads the archive to downloadPath as "image.zip", then calls unZip on the same
     * background thread.
     */
    public void downloadImageZip() {
        new Thread() {
            public void run() {
                SharedPreferences sp = context.getSharedPreferences("sp", context.MODE_PRIVATE);
                String token = sp.getString("token", "");
                String imageZipUrl = URLSet.getimagezip(server, token);
                Log.i(TAG, "download imageZip URl:" + imageZipUrl);
                HttpGet httpGet = new HttpGet(imageZipUrl);
                HttpClient httpClient = MyHttpClient.getNewHttpClient();
                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        Log.i(TAG, "start downloading imagezip");
                        // The archive always has the same name, so each download replaces the last
                        // one.
                        File file = new File(downloadPath + "image.zip");
                        File parent = file.getParentFile();
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs();
                        }
                        InputStream is = httpResponse.getEntity().getContent();
                        FileOutputStream fos = new FileOutputStream(file);
                        byte[] buff = StreamTool.input2byte(is);
                        fos.write(buff);
                        fos.close();
                        is.close();
                        // Runs only after the output stream is closed, so ZipFile opens the
                        // complete archive. It is skipped for any status other than 200.
                        unZip();
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Each id starts its own asynchronous request at once, with no limit or order, and the method
     * returns before any of them finish. An empty list does nothing.
     */
    public void downloadUpdateImages(List<String> imageIDList) {
        for (int i = 0; i < imageIDList.size(); i++) {
            downloadImageById(imageIDList.get(i));
        }
    }

    /**
     * moveToFirst on an empty cursor leaves isAfterLast true, so an empty table skips the loop.
     * getColumnIndexOrThrow throws IllegalArgumentException if the column is missing.
     */
    private void downloadAllProductImages() {
        SQLiteDatabase db = MyDatabase.getInstance(context);
        String sql = "select * from product";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String imageid = c.getString(c.getColumnIndexOrThrow("imageid"));
            downloadImageById(imageid);
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Unlike the full-size walk, each product row here starts a separate new Thread through
     * downloadImageThById.
     */
    private void downloadAllProductThImages() {
        SQLiteDatabase db = MyDatabase.getInstance(context);
        String sql = "select * from product";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String imageid = c.getString(c.getColumnIndexOrThrow("imageid"));
            downloadImageThById(imageid);
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Place rows store their image under icon_imageid rather than imageid.
     */
    private void downloadAllPlaceImages() {
        SQLiteDatabase db = MyDatabase.getInstance(context);
        String sql = "select * from place";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();

        while (!c.isAfterLast()) {
            String imageid = c.getString(c.getColumnIndexOrThrow("icon_imageid"));
            downloadImageById(imageid);
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Treasure rows store their image under showimageid. One log line is written per row.
     */
    private void downloadAllTreasureImages() {
        SQLiteDatabase db = MyDatabase.getInstance(context);
        String sql = "select * from treasure";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();

        while (!c.isAfterLast()) {
            Log.i(TAG, "downloading treasure image");
            String imageid = c.getString(c.getColumnIndexOrThrow("showimageid"));
            downloadImageById(imageid);
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Same loop as downloadUpdateImages: one asynchronous request per id, all started at once.
     */
    public void downloadImageByIdList(List<String> imageids) {

        for (int i = 0; i < imageids.size(); i++) {
            downloadImageById(imageids.get(i));
        }

    }

    private void downloadAllSocialImages() {
        SQLiteDatabase db = MyDatabase.getInstance(context);
        String sql = "select * from social";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String imageid = c.getString(c.getColumnIndexOrThrow("imageid"));
            downloadImageById(imageid);
            c.moveToNext();
        }
        c.close();
    }

    /**
     * downloadAllImagesByIds already begins with downloadAllProductImages, so the next call makes
     * every product image request a second time.
     */
    public void downloadAllImages() {
        downloadAllImagesByIds();
        downloadAllProductImages();
        downloadAllSocialImages();
    }

    /**
     * Image rows go through a one-thread executor. Each task only queues an AsyncHttpClient
     * request and returns, so the pool spaces out submissions but the downloads themselves still
     * overlap.
     */
    private void downloadAllImagesByIds() {
        downloadAllProductImages();
        SQLiteDatabase db = MyDatabase.getInstance(context);
        String sql = "select * from image";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        ExecutorService pool = Executors.newFixedThreadPool(1);
        while (!c.isAfterLast()) {
            String imageid = c.getString(c.getColumnIndexOrThrow("imageid"));
            // The Thread subclass is passed as a plain Runnable. The pool thread calls its run(),
            // and the Thread object itself is never started.
            pool.execute(new DownloadImageByIDThread(imageid));
            c.moveToNext();
        }
        c.close();
        // shutdown lets the queued tasks finish and then frees the pool thread. Nothing waits on
        // it, so this method returns before the tasks have run.
        pool.shutdown();
    }

    /**
     * Only lists the archive: each file entry's name is printed and nothing is extracted. Errors
     * opening the archive are printed and ignored.
     */
    private void unZip() {
        try {
            ZipFile zipFile = new ZipFile(downloadPath + "image.zip");
            Enumeration<?> e = zipFile.entries();

            while (e.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) e.nextElement();
                if (!ze.isDirectory()) {
                    // Turns the name back into ISO-8859-1 bytes and reads those bytes as GB2312.
                    // This recovers Chinese names whose GB2312 bytes were read as Latin-1.
                    System.out.println(new String(ze.getName().getBytes("ISO-8859-1"), "GB2312"));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * At present the first-run set is only the AR images.
     */
    public void downloadInitImages() {
        downloadARImages();
    }

    /**
     * Selects image rows whose image_type starts with "tagimage", or is exactly "showimage", and
     * queues PNG downloads only for ids that have no file yet.
     */
    public void downloadARImages() {
        Log.i(TAG, "download ar images");
        SQLiteDatabase db = MyDatabase.getInstance(context);
        String sql = "SELECT * FROM image where image_type like 'tagimage%' or image_type='showimage'";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        ExecutorService pool = Executors.newFixedThreadPool(1);
        while (!c.isAfterLast()) {
            String imageid = c.getString(c.getColumnIndexOrThrow("imageid"));
            // Built like getPathByImageid, with Variable.imagedownloadPath rather than this
            // instance's downloadPath.
            String path = Variable.imagedownloadPath + imageid + ".png";
            File file = new File(path);
            // skip images that are already on disk
            if (file.exists()) {
                // The cursor has to move before continue. Without this step the loop would read
                // the same row forever.
                c.moveToNext();
                continue;
            }
            pool.execute(new DownloadPNGImageByIDThread(imageid));
            c.moveToNext();
        }
        c.close();
        // Queued tasks still run after shutdown. The method returns without waiting for them.
        pool.shutdown();
    }

    /**
     * Same pattern as the image table walk, applied to banner rows through the one-thread pool.
     */
    private void downloadBanners() {
        SQLiteDatabase db = MyDatabase.getInstance(context);
        String sql = "select * from banner";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        ExecutorService pool = Executors.newFixedThreadPool(1);
        while (!c.isAfterLast()) {
            String imageid = c.getString(c.getColumnIndexOrThrow("imageid"));
            pool.execute(new DownloadImageByIDThread(imageid));
            c.moveToNext();
        }
        c.close();
        pool.shutdown();
    }

    /**
     * Queues a full-size download for every mapslice row, with one pool thread submitting the
     * requests in row order.
     */
    public void downloadAllMapSliceImages() {
        SQLiteDatabase db = MyDatabase.getInstance(context);
        String sql = "select * from mapslice";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        ExecutorService pool = Executors.newFixedThreadPool(1);
        while (!c.isAfterLast()) {
            String imageid = c.getString(c.getColumnIndexOrThrow("imageid"));
            pool.execute(new DownloadImageByIDThread(imageid));
            c.moveToNext();
        }
        c.close();
        pool.shutdown();
    }

    public void downloadLowLevelImages() {
        SQLiteDatabase db = MyDatabase.getInstance(context);
        // Only slices with level 4 or above are selected.
        String sql = "select * from mapslice where level>3";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        ExecutorService pool = Executors.newFixedThreadPool(1);
        while (!c.isAfterLast()) {
            String imageid = c.getString(c.getColumnIndexOrThrow("imageid"));
            pool.execute(new DownloadImageByIDThread(imageid));
            c.moveToNext();
        }
        c.close();
        pool.shutdown();
    }

    /**
     * Map rows keep their image under map_imageid.
     */
    private void downloadMapswholeScreen() {
        SQLiteDatabase db = MyDatabase.getInstance(context);
        String sql = "select * from map";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        ExecutorService pool = Executors.newFixedThreadPool(1);
        while (!c.isAfterLast()) {
            String imageid = c.getString(c.getColumnIndexOrThrow("map_imageid"));
            pool.execute(new DownloadImageByIDThread(imageid));
            c.moveToNext();
        }
        c.close();
        pool.shutdown();
    }

    private void downloadSmallImages() {
        SQLiteDatabase db = MyDatabase.getInstance(context);
        String sql = "select * from image";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // Reads map_imageid from the image table. If that table has no such column,
            // getColumnIndexOrThrow throws IllegalArgumentException before any download starts.
            String imageid = c.getString(c.getColumnIndexOrThrow("map_imageid"));
            downloadImageThById(imageid);
            c.moveToNext();
        }
        c.close();
    }

    /**
     * An inner class, so each task holds its ImageUtils and uses that instance's downloadPath and
     * server. It extends Thread but is run through an executor.
     */
    class DownloadPNGImageByIDThread extends Thread {
        String imageid;

        public DownloadPNGImageByIDThread(String imageid) {
            this.imageid = imageid;
        }

        @Override
        public void run() {
            downloadPNGImageById(imageid);
            // Printed right after the request is queued, not after the download finishes.
            System.out.println(Thread.currentThread().getName() + "正在执行。。。");
            // This Thread was built with no Runnable target, so the base run() does nothing.
            super.run();
        }

    }

    /**
     * The full-size ".jpg" task that the pooled table walks use. Like the PNG task, it holds its
     * ImageUtils instance.
     */
    class DownloadImageByIDThread extends Thread {
        String imageid;

        public DownloadImageByIDThread(String imageid) {
            this.imageid = imageid;
        }

        @Override
        public void run() {
            // Only queues the AsyncHttpClient request. The pool thread is free again right after.
            downloadImageById(imageid);
            System.out.println(Thread.currentThread().getName() + "正在执行。。。");
            super.run();
        }

    }
}
