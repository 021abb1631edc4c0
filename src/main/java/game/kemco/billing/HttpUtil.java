package game.kemco.billing;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {

	/**
	 * The system property billing.server (e.g. http://127.0.0.1:8080) takes the place of the
	 * scheme and host of the library's server URLs; unset, the URL stays as it is.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("billing.server");
		return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
	}

	// POSTの本文 (key=value&key=value, UTF-8でURLエンコード)
	public static String encodePostParam(Map<String, String> params)
			throws UnsupportedEncodingException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		return body.toString();
	}
}
