package ixmeria.museum.belmerix.net.cn.https;

import android.content.Context;

import ixmeria.museum.belmerix.net.cn.Conf;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the content server. HTTPS certificates are checked by TrustAllManager, that is by
 * the platform's trust store. Failures are printed, never thrown, except by GetInputStream.
 */
public class MyHttpClient {
	private static final String API = "/tess/api/ips.php";
	private final CloseableHttpClient httpClient;

	public MyHttpClient() {
		httpClient = getNewHttpClient();
	}

	/**
	 * A new client with Conf.TIMEOUT for connecting, reading and waiting for a pooled connection.
	 * Connections go through Connector: httpclient's own socket factories can't be used, because
	 * the platform's older org.apache.http.conn.ssl classes shadow the ones they need.
	 */
	public static CloseableHttpClient getNewHttpClient() {
		SSLContext sslContext;
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new TrustAllManager(null) }, null);
		} catch (Exception e) {
			throw new IllegalStateException("no TLS", e);
		}
		PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", new Connector(null))
						.register("https", new Connector(sslContext.getSocketFactory())).build());
		manager.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(Conf.TIMEOUT).build());
		RequestConfig config = RequestConfig.custom().setConnectTimeout(Conf.TIMEOUT)
				.setSocketTimeout(Conf.TIMEOUT).setConnectionRequestTimeout(Conf.TIMEOUT).build();
		return HttpClients.custom().setConnectionManager(manager).setDefaultRequestConfig(config).build();
	}

	public String GetResponse(String url, Context cxt) {
		return GetResponse(url, cxt, "GET");
	}

	/**
	 * GETs the url and returns the body, or null when it fails or the answer is not HTTP 200.
	 * method only names the call in the log.
	 */
	public String GetResponse(String url, Context cxt, String method) {
		try {
			HttpResponse response = httpClient.execute(new HttpGet(url));
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			int status = response.getStatusLine().getStatusCode();
			if (status == 200)
				return body;
			System.out.println(method + ": HTTP " + status);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * GETs the url; the caller reads getEntity().getContent(). Anything but HTTP 200 throws, so no
	 * error page is saved as a file.
	 */
	public HttpResponse GetInputStream(String url) throws IOException {
		HttpResponse response = httpClient.execute(new HttpGet(url));
		int status = response.getStatusLine().getStatusCode();
		if (status != 200) {
			EntityUtils.consume(response.getEntity());
			throw new IOException("HTTP " + status);
		}
		return response;
	}

	/**
	 * Sends server/tess/api/ips.php?sign&token=..&data=<data> (server may already end with
	 * /tess/api/ips.php; data may be null) and returns the answer's status: "0" when stored, "-1"
	 * when there was no answer.
	 */
	public String uploadStatue(String server, JSONArray data, String token, String sign) {
		String url = server.endsWith(API) ? server : server + API;
		try {
			url += "?" + sign + "&token=" + URLEncoder.encode(token, "UTF-8");
			if (data != null)
				url += "&data=" + URLEncoder.encode(data.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "-1";
		}
		return status(GetResponse(url, null, sign));
	}

	/**
	 * POSTs the picture at filePath to url?submitphoto with strs = {created, placeid, token} and
	 * returns the answer's status: "0" when stored, "-1" when there was no answer.
	 */
	public String uploadPic(String url, String filePath, String[] strs) {
		try {
			HttpPost post = new HttpPost(url + "?submitphoto&created=" + URLEncoder.encode(strs[0], "UTF-8")
					+ "&placeid=" + URLEncoder.encode(strs[1], "UTF-8")
					+ "&token=" + URLEncoder.encode(strs[2], "UTF-8"));
			post.setEntity(new FileEntity(new File(filePath), ContentType.create("image/png")));
			HttpResponse response = httpClient.execute(post);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() == 200)
				return status(body);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "-1";
	}

	public void close() {
		try {
			httpClient.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Connects for HTTP, and with tls for HTTPS, checking that the certificate names the host. A
	 * timeout or a refused connection comes out as an InterruptedIOException: for a timeout
	 * httpclient would build its ConnectTimeoutException through a constructor that the
	 * platform's own, older class of that name lacks.
	 */
	private static class Connector implements LayeredConnectionSocketFactory {
		private final SSLSocketFactory tls;

		Connector(SSLSocketFactory tls) {
			this.tls = tls;
		}

		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
				InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
				throws IOException {
			Socket sock = socket != null ? socket : createSocket(context);
			try {
				if (localAddress != null)
					sock.bind(localAddress);
				sock.connect(remoteAddress, connectTimeout);
				if (tls == null)
					return sock;
				return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
			} catch (IOException e) {
				sock.close();
				if (!(e instanceof SocketTimeoutException || e instanceof ConnectException))
					throw e;
				InterruptedIOException failed = new InterruptedIOException(host + ": " + e.getMessage());
				failed.initCause(e);
				throw failed;
			}
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			SSLSocket ssl = (SSLSocket) tls.createSocket(socket, target, port, true);
			ssl.startHandshake();
			if (!new DefaultHostnameVerifier().verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("certificate does not name " + target);
			}
			return ssl;
		}
	}

	private static String status(String body) {
		if (body != null) {
			try {
				return new JSONObject(body).getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "-1";
	}
}
