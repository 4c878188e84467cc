/*
 * Sends either an image or an audio file to a URL as a single-part multipart/form-data POST and
 * returns the response body as one string. uploadImage first shrinks and JPEG-encodes the bitmap
 * through compressBitmap, while uploadAudio streams a file from disk. Both write the opening
 * boundary, the part headers, the payload and the closing boundary in that order, then read the
 * reply. Any exception makes either method return null.
 */
package com.raltavel.natives.aim.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUploader {
	/**
	 * Tag for every AppLog debug line here; nothing is written while AppLog is switched off.
	 */
	private static final String TAG = "HttpUpload";

	/**
	 * bitmap is used before the try block, so a null bitmap throws NullPointerException to the
	 * caller instead of returning null.
	 */
	public static String uploadImage(String actionUrl, String filename,
			Bitmap bitmap, float maxHeight, float maxWidth, String sessionId) {
		AppLog.debug(TAG, "actionUrl>>" + actionUrl);
		AppLog.debug(TAG, "fileName>>" + filename);
		AppLog.debug(TAG, "bitmap>>" + bitmap.toString());
		
		String resultString = null;
		HttpURLConnection con = null;
		
		try {
			URL url = new URL(actionUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			// The session id travels as a request header named sessionId, not as a form field.
			con.setRequestProperty("sessionId", sessionId);
			con.setRequestProperty("Connection", "keep-alive");
			// This boundary must match, byte for byte, the one written in the opening and closing
			// delimiters below, or the server cannot find the part.
			con.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + "----AndroidFormBoundary564656259aefd");

			con.connect();
			AppLog.debug(TAG, "con.connect();");

			DataOutputStream ds = new DataOutputStream(con.getOutputStream());

			StringBuilder sb = new StringBuilder();
			sb.append("--");
			sb.append("----AndroidFormBoundary564656259aefd");
			sb.append("\r\n");

			
			// The closing delimiter starts with CRLF to end the payload and finishes with two
			// trailing dashes, which mark the last part.
			StringBuilder eb = new StringBuilder();
			eb.append("\r\n--");
			eb.append("----AndroidFormBoundary564656259aefd");
			eb.append("--\r\n");
			
			ds.write(sb.toString().getBytes());
			AppLog.debug(TAG, "0>>");
			ds.write(("Content-Disposition: form-data; name=\"pic\"; filename=\""
					+ filename + "\"\r\n").getBytes());
			AppLog.debug(TAG, "1>>");
			// The blank line made by the double CRLF ends the part headers; raw JPEG bytes follow
			// at once.
			ds.write("Content-Type: image/jpeg\r\n\r\n".getBytes());
			AppLog.debug(TAG, "2>>");

			// Read the Compressed image.
			ByteArrayOutputStream baos = compressBitmap(bitmap, maxWidth, maxHeight);
			AppLog.debug(TAG, "aa>>");
			// The whole encoded image is already in memory; it is copied into the request in
			// 1024-byte chunks.
			InputStream is = new ByteArrayInputStream(baos.toByteArray());

			int length = -1;
			byte[] buffer = new byte[1024];

			while ((length = is.read(buffer)) != -1) {
				ds.write(buffer, 0, length);
			}

			AppLog.debug(TAG, "3>>");

			ds.write(eb.toString().getBytes());
			is.close();

			ds.flush();
			AppLog.debug(TAG, "4>>");

			// getInputStream sends the request and waits for the reply; an HTTP error status makes
			// it throw, which leads to the null return.
			AppLog.debug(TAG, "con>>"+ con.getInputStream().toString());
			BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));

			StringBuilder response = new StringBuilder();
			AppLog.debug(TAG, "6>>");

			String line;

			// readLine drops line terminators, so a multi-line reply is joined with no separators.
			while ((line = rd.readLine()) != null) {
				response.append(line);
			}
			
			resultString = response.toString();
			
			AppLog.debug(TAG, "7>>");

			rd.close();

			ds.close();
			AppLog.debug(TAG, "8>>");

			

		} catch (Exception e) {
			// Reached on a malformed URL, an I/O failure or an error status; the connection is
			// disconnected and null is returned.
			e.printStackTrace();
			AppLog.debug(TAG, "e>>" + e.toString());
			if (con != null) {
				con.disconnect();
			}
			return null;
		}
		return resultString;
	}

	private static ByteArrayOutputStream compressBitmap(
			Bitmap bitmap, float maxWidth, float maxHeight) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// This is the largest factor that fits both bounds. For example, a 2000x1000 bitmap with
		// max 800x800 gives min(0.4, 0.8) = 0.4, which yields 800x400.
		float scale = Math.min(maxWidth / bitmap.getWidth(), maxHeight
						/ bitmap.getHeight());

		// A scale of 1 or more means the bitmap already fits, so it is encoded unchanged and never
		// enlarged.
		if (scale >= 1) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
		} else {
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			// The matrix is applied to the full source rectangle, and true turns on filtering for
			// the downscale.
			Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap
					.getWidth(), bitmap.getHeight(), matrix, true);
			try {
				// A failure here is only printed, so the upload goes on with whatever bytes
				// reached baos.
				resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return baos;
	}
	 
	    /**
         * android上传文件到服务器
         * @param actionUrl 请求的url
         * @param filename 需要上传的文件路径
         * @param sessionId 会话id
         * @return 返回响应的内容，失败时返回null
         */
        public static String uploadAudio(String actionUrl, String filename,
                                     String sessionId) {
            	AppLog.debug(TAG, "actionUrl>>" + actionUrl);
            	AppLog.debug(TAG, "fileName>>" + filename);
            String resultString = null;
            HttpURLConnection con = null;

            try {
                URL url = new URL(actionUrl);
                con = (HttpURLConnection) url.openConnection();
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);
                con.setRequestMethod("POST");
                con.setRequestProperty("sessionId", sessionId);
                con.setRequestProperty("Connection", "keep-alive");
                con.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + "----AndroidFormBoundary564656259aefd");

                con.connect();
                AppLog.debug(TAG, "con.connect();");

                DataOutputStream ds = new DataOutputStream(con.getOutputStream());

                StringBuilder sb = new StringBuilder();
                sb.append("--");
                sb.append("----AndroidFormBoundary564656259aefd");
                sb.append("\r\n");


                StringBuilder eb = new StringBuilder();
                eb.append("\r\n--");
                eb.append("----AndroidFormBoundary564656259aefd");
                eb.append("--\r\n");

                ds.write(sb.toString().getBytes());
                AppLog.debug(TAG, "0>>");
                // The part is named audio and always labelled audio/mp3. The full path given in
                // filename is also sent as the part's filename.
                ds.write(("Content-Disposition: form-data; name=\"audio\"; filename=\""
                        + filename + "\"\r\n").getBytes());
                AppLog.debug(TAG, "1>>");
                ds.write("Content-Type: audio/mp3\r\n\r\n".getBytes());
                AppLog.debug(TAG, "2>>");

                AppLog.debug(TAG, "aa>>");
                int length = -1;
                byte[] buffer = new byte[1024];

                // try-with-resources closes the file even if a write fails; a missing file throws
                // here and ends in the null return.
                try (InputStream is = new FileInputStream(new File(filename))) {
                    while ((length = is.read(buffer)) != -1) {
                        ds.write(buffer, 0, length);
                    }
                }

                AppLog.debug(TAG, "3>>");

                ds.write(eb.toString().getBytes());

                ds.flush();
                AppLog.debug(TAG, "4>>");

                AppLog.debug(TAG, "con>>"+ con.getInputStream().toString());
                BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));

                StringBuilder response = new StringBuilder();
                AppLog.debug(TAG, "6>>");

                String line;

                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }

                resultString = response.toString();

                AppLog.debug(TAG, "7>>");

                rd.close();

                ds.close();
                AppLog.debug(TAG, "8>>");



            } catch (Exception e) {
                e.printStackTrace();
                AppLog.debug(TAG, "e>>" + e.toString());
                if (con != null) {
                    con.disconnect();
                }
                return null;
            }
            return resultString;
        }
	 
}
