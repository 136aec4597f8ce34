/*
 * Sends one file, with optional text fields, to a URL as a multipart/form-data POST over
 * HttpURLConnection and reports the outcome to a listener. The call blocks until the response has
 * been read, so MainActivity runs it on a thread of its own, away from the main thread.
 */
package fenbetro.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP helpers of the library.
 */
public class HttpUtils {
	private static final String LINE_END = "\r\n";
	private static final String TWO_HYPHENS = "--";
	
	/**
	 * Sends a multipart/form-data POST of the params and the file at filePath to url. The
	 * progress, when given, hears the percentage of the file sent. The listener hears
	 * (true, response body) on HTTP 200 and (false, the reason) otherwise.
	 */
	public static void HttpFileUpload(String url, String filePath, Map<String, String> params,
			ProgressStatusInterface progress, AsyncCompleteListener listener) {
		// The boundary mixes in the current time; it marks where each part starts and, with two
		// trailing hyphens, where the body ends.
		String boundary = "*****" + System.currentTimeMillis() + "*****";
		try {
			File file = new File(filePath);
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// Each field is its own part: boundary line, Content-Disposition header, blank line,
			// UTF-8 value, line end.
			for (Map.Entry<String, String> param : params.entrySet()) {
				dos.writeBytes(TWO_HYPHENS + boundary + LINE_END);
				dos.writeBytes("Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END + LINE_END);
				dos.write(param.getValue().getBytes("UTF-8"));
				dos.writeBytes(LINE_END);
			}
			dos.writeBytes(TWO_HYPHENS + boundary + LINE_END);
			dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + file.getName() + "\"" + LINE_END);
			dos.writeBytes("Content-Type: application/octet-stream" + LINE_END + LINE_END);
			
			FileInputStream fileInputStream = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			long total = file.length();
			long sent = 0;
			int read;
			// Progress is the share sent so far: a 2500-byte file in 1024-byte reads reports 40,
			// 81 and 100.
			while ((read = fileInputStream.read(buffer)) > 0) {
				dos.write(buffer, 0, read);
				sent += read;
				if (progress != null) {
					progress.setProgress((int) (sent * 100 / total));
				}
			}
			fileInputStream.close();
			// The leading line end closes the file part before the final boundary.
			dos.writeBytes(LINE_END + TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
			dos.flush();
			dos.close();
			
			// getResponseCode waits for the server's reply; anything but 200 ends the call with a
			// failure text such as HTTP 404 and its reason.
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				listener.onComplete(false, "HTTP " + status + " " + conn.getResponseMessage());
				return;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((read = is.read(buffer)) > 0) {
				body.write(buffer, 0, read);
			}
			is.close();
			listener.onComplete(true, body.toString("UTF-8"));
		} catch (Exception e) {
			// Any exception on the way, such as a refused connection, becomes a failure carrying
			// its text.
			listener.onComplete(false, e.toString());
		}
	}
}
