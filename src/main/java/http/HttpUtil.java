package http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import making.mf.com.build.net.NetworkClient;

public class HttpUtil {

	/**
	 * 同步 GET 请求 url?httpArg，返回结果原文，失败返回 null
	 */
	public static String request(String httpUrl, String httpArg) {
		HttpURLConnection connection = null;
		try {
			String url = httpUrl;
			if (httpArg != null && httpArg.length() > 0) {
				// Uses & when the URL already has a query, so "a?x=1" plus "y=2" gives
				// "a?x=1&y=2".
				url = url + (url.indexOf('?') >= 0 ? "&" : "?") + httpArg;
			}
			// Goes through rewriteUrl, so the momo.server override applies here too.
			connection = (HttpURLConnection) new URL(NetworkClient.rewriteUrl(url)).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			// A non-2xx status returns null, the same as a network or read failure.
			if (connection.getResponseCode() / 100 != 2) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
