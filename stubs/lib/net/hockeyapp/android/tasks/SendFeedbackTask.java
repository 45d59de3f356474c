// Stand-in for net.hockeyapp.android.tasks.SendFeedbackTask (HockeyApp SDK; the service is gone and
// its SDK is not in the build): sends the feedback as a multipart/form-data POST to the url given
// (fields name, email, subject, text, token; attachments as file parts attachment0.., read through
// the ContentResolver), or with isFetchMessages GETs the url. The result map holds the HTTP status
// and response body; onPostExecute hands them to the handler in a Bundle. A 2xx upload empties the
// feedback files cache folder (cache/HockeyApp). I/O errors are thrown from doInBackground.
package net.hockeyapp.android.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import net.hockeyapp.android.utils.HockeyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class SendFeedbackTask extends AsyncTask<Void, Void, HashMap<String, String>> {

    public static final String BUNDLE_FEEDBACK_STATUS = "feedback_status";
    public static final String BUNDLE_FEEDBACK_RESPONSE = "feedback_response";

    private static final String FEEDBACK_FILES_DIR = "HockeyApp";
    private static final String STATUS = "status";
    private static final String RESPONSE = "response";

    private final Context context;
    private final String urlString;
    private final String name;
    private final String email;
    private final String subject;
    private final String text;
    private final List<Uri> attachments;
    private final String token;
    private final Handler handler;
    private final boolean isFetchMessages;

    public SendFeedbackTask(Context context, String urlString, String name, String email, String subject,
                            String text, List<Uri> attachments, String token, Handler handler,
                            boolean isFetchMessages) {
        this.context = context.getApplicationContext();
        this.urlString = urlString;
        this.name = name;
        this.email = email;
        this.subject = subject;
        this.text = text;
        this.attachments = attachments;
        this.token = token;
        this.handler = handler;
        this.isFetchMessages = isFetchMessages;
    }

    @Override
    protected HashMap<String, String> doInBackground(Void... args) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
            // Both requests go to urlString as given, so the token travels only as a form field;
            // the SDK's task appends the token to the url for a fetch and for a follow-up message,
            // which it sends as PUT.
            if (!isFetchMessages) {
                post(connection);
            }
            int status = connection.getResponseCode();
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            HashMap<String, String> result = new HashMap<>();
            result.put(STATUS, String.valueOf(status));
            result.put(RESPONSE, body == null ? "" : new String(readAll(body), StandardCharsets.UTF_8));
            connection.disconnect();
            HockeyLog.log(Log.DEBUG, (isFetchMessages ? "GET " : "POST ") + urlString + " -> " + status);
            if (!isFetchMessages && status / 100 == 2) {
                File[] files = new File(context.getCacheDir(), FEEDBACK_FILES_DIR).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    file.delete();
                }
            }
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void post(HttpURLConnection connection) throws IOException {
        String boundary = UUID.randomUUID().toString();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(0);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            String[][] fields = {{"name", name}, {"email", email}, {"subject", subject}, {"text", text}, {"token", token}};
            for (String[] field : fields) {
                if (field[1] != null) {
                    part(out, boundary, "form-data; name=\"" + field[0] + "\"", null);
                    out.write(field[1].getBytes(StandardCharsets.UTF_8));
                }
            }
            for (int i = 0; attachments != null && i < attachments.size(); i++) {
                Uri uri = attachments.get(i);
                part(out, boundary, "form-data; name=\"attachment" + i + "\"; filename=\""
                        + uri.getLastPathSegment() + "\"", "application/octet-stream");
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    if (in == null) {
                        throw new IOException("Cannot open " + uri);
                    }
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Starts a part: the delimiter (ending the part before) and its headers. */
    private static void part(OutputStream out, String boundary, String disposition, String type) throws IOException {
        String headers = "\r\n--" + boundary + "\r\nContent-Disposition: " + disposition + "\r\n"
                + (type == null ? "" : "Content-Type: " + type + "\r\n") + "\r\n";
        out.write(headers.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    @Override
    protected void onPostExecute(HashMap<String, String> result) {
        if (handler == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_FEEDBACK_STATUS, result == null ? null : result.get(STATUS));
        bundle.putString(BUNDLE_FEEDBACK_RESPONSE, result == null ? null : result.get(RESPONSE));
        Message message = new Message();
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
