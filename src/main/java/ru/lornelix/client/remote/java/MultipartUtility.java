/*
 * Builds a multipart/form-data POST over a connection opened in the constructor. Each addFormField
 * or addFilePart call writes one part straight into the request body, in call order, and finish()
 * writes the closing boundary, checks the status and returns the body. Text goes through the
 * PrintWriter, while file bytes go to the raw outputStream beneath it, so the writer is flushed
 * before each raw write to keep the headers ahead of the data. finish() must come last, because it
 * closes the stream and disconnects.
 */
package ru.lornelix.client.remote.java;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import ru.lornelix.client.remote.RemoteException;
import ru.lornelix.client.remote.UploadProgressListener;

/**
 * A multipart/form-data POST with a Bearer token: add fields and files, then finish() for the
 * answer.
 */
public class MultipartUtility {
    private static final String TAG = "TI24_MULTIPART";
    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    public MultipartUtility(String requestURL, String charset, String accessToken) throws IOException {
        this.charset = charset;
        // The boundary only has to be absent from the parts; the current time in milliseconds
        // gives a new one for each request.
        boundary = "===" + System.currentTimeMillis() + "===";

        httpConn = HttpHandler.setUpHttpsConnection(requestURL);
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        // Streams the body as it is written, so the reported progress follows the network.
        httpConn.setChunkedStreamingMode(4096);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        httpConn.setRequestProperty("Authorization", "Bearer " + accessToken);
        // Getting the output stream opens the connection, so all headers must be set above this
        // line.
        outputStream = httpConn.getOutputStream();
        // Autoflush is on, but it fires only for println, printf and format, not for append; hence
        // the explicit flush calls.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        // Each part opens with --boundary, then its headers, a blank line and the value, each
        // ending in CRLF.
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        addFilePart(fieldName, null, uploadFile);
    }

    /**
     * Reports the share of the file written so far, in percent; the listener may be null.
     */
    public void addFilePart(String fieldName, UploadProgressListener listener, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // Guessed from the file name's extension; a null result falls back to
        // application/octet-stream below.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: ").append(contentType == null ? "application/octet-stream" : contentType).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // Flushed so the part headers reach the stream before the raw file bytes written below.
        writer.flush();

        long total = uploadFile.length();
        long sent = 0;
        int lastPercent = -1;
        try (InputStream inputStream = new FileInputStream(uploadFile)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                sent += bytesRead;
                // Example: a 10000-byte file read in 4096-byte blocks reports 40, 81 and 100. An
                // empty file never enters the loop, so total is never used as a zero divisor here.
                int percent = (int) (sent * 100 / total);
                if (listener != null && percent != lastPercent) {
                    listener.upload(percent);
                }
                // The listener is told only when the whole percent changes.
                lastPercent = percent;
            }
        } catch (IOException e) {
            httpConn.disconnect(); // An unread file leaves the POST open: close it
            throw e;
        }
        outputStream.flush();

        // The CRLF after the file bytes ends the part before the next boundary.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Closes the body and returns the server's answer. A refused request raises RemoteException as
     * HttpHandler.checkStatusError does.
     */
    public String finish() throws IOException, RemoteException {
        // --boundary-- marks the end of the body; closing the writer also closes the underlying
        // stream, which ends the chunked upload.
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        writer.close();

        try {
            HttpHandler.checkStatusError(httpConn);
            String response = HttpHandler.readStream(httpConn.getInputStream());
            Log.d(TAG, "finish: " + httpConn.getResponseCode());
            return response;
        } finally {
            // Disconnects whether the status check and the read succeed or throw.
            httpConn.disconnect();
        }
    }
}
