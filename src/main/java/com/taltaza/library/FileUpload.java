/*
 * Uploads one file in the background. It reads the whole file into memory, POSTs the raw bytes to
 * a fixed URL in 1024-byte slices, and logs each progress percentage on the UI thread. It returns
 * true only when every step finishes without an exception.
 */
package com.taltaza.library;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUpload extends AsyncTask<File, Integer, Boolean> {
	
	@Override
	protected Boolean doInBackground(File... params) {
		try {
			Log.i("TENTANDO", ":)");
			File arquivo = params[0];
			FileInputStream inputStream = new FileInputStream(arquivo);
			
			
			byte[] buffer = new byte[(int) arquivo.length()];
			
			inputStream.read(buffer);
			inputStream.close();
			
			URL url = new URL("https://www.uploadify.com/uploadify/uploadify.php");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			
			OutputStream os = conn.getOutputStream();
			
			// write the file in chunks, reporting progress before each one
			int chunkSize = 1024;
			for (int i = 0; i < buffer.length; i += chunkSize) {
				// With a 2500-byte file, i takes 0, 1024 and 2048, giving 0, 40 and 81; the last
				// slice is 452 bytes long.
				int progresso = (int)(((float)i / (float)buffer.length) * 100);
				
				publishProgress(progresso);
				
				if (buffer.length - i >= chunkSize) {
					os.write(buffer, i, chunkSize);
					
				} else {
					os.write(buffer, i, buffer.length - i);
				}
			}
			// The loop reports only the start of each slice, so 100 is sent here; an empty file
			// reports only this.
			publishProgress(100);
			
			os.flush();
			os.close();
			// Asking for the response makes an HTTP error throw, which sends control to the catch.
			InputStream is = conn.getInputStream();
			is.close();
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Only a failed upload gets here, so onPostExecute receives false.
		return false;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		
		Log.i("PROGRESSO", "" + values[0]);
	}
	
	@Override
	protected void onPostExecute(Boolean aBoolean) {
		super.onPostExecute(aBoolean);
	}
}
