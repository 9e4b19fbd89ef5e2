/*
 * Sends a multipart/form-data POST that carries files. The constructor opens the connection, sets
 * headers and opens the request body at once. addFile then appends one file part per call, and
 * readResponse closes the body with the final boundary and reads the reply. Calls must follow that
 * order, and readResponse can run only once because it closes the writer. writer and outputStream
 * feed the same body, so each is flushed before the other writes.
 */
package app.base;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class MultipartUploader {

    private final String boundary;
    private OutputStream outputStream;
    private PrintWriter writer;
    private String charset;
    private HttpURLConnection connection;

    /**
     * Caller headers are set after the defaults, so a map entry can replace User-Agent or
     * Content-Type; keys and values are cast to String. All properties must be set before
     * getOutputStream connects, and doOutput turns the request into a POST.
     */
    public MultipartUploader (String url, String charset, Map headers) throws IOException {
        this.charset = charset;
        // creates a unique boundary from a random UUID
        boundary = UUID.randomUUID().toString();
        URL u = new URL(url);
        connection = (HttpURLConnection)u.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("User-Agent", "AuroraNotifier 1.0");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (headers != null && headers.size() > 0) {
            Iterator iterator = headers.keySet().iterator();
            String key;

            while (iterator.hasNext()) {
                key = (String) iterator.next();
                connection.setRequestProperty(key, (String) headers.get(key));
            }
        }

        this.outputStream = connection.getOutputStream();
        this.writer = new PrintWriter(new OutputStreamWriter(this.outputStream, charset), true);
    }

    /**
     * Writes a part header, then the raw file bytes in 4096-byte chunks, then a CRLF that ends the
     * part. The writer is flushed before the bytes because append does not trigger PrintWriter's
     * autoflush.
     */
    public void addFile (String name, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();

        writer.append("--" + this.boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name +
                "\"; filename=\"" + fileName + "\"")
                .append("\r\n");
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName))
                .append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        writer.flush();

        try (FileInputStream inputStream = new FileInputStream(uploadFile)) {
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        }

        writer.append("\r\n");
        writer.flush();
    }

    /**
     * Only HTTP 200 counts as success: the body is read in full and decoded with the constructor's
     * charset. Any other status, 201 included, raises an IOException carrying the code.
     */
    public String readResponse () throws IOException {
        String data = null;

        writer.flush();
        writer.append("--" + this.boundary + "--").append("\r\n");
        writer.close();

        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int chunkSize = 0;
            while ((chunkSize = connection.getInputStream().read(buffer)) != -1) {
                response.write(buffer, 0, chunkSize);
            }

            data = response.toString(this.charset);
            connection.disconnect();
        } else {
            throw new IOException("Server returned non-OK status: " + status);
        }

        return data;
    }
}
