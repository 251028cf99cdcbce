/*
 * Sends usage logs as form-encoded POSTs with basic authentication, one request at a time. sendLog
 * starts a chain only when none is running, and each request runs on a new thread. After success
 * or failure that thread moves the chain on to the next log at the head of the shared list until
 * the list is empty. The list and currentHandlingLog are shared between callers and worker threads
 * and are changed under the Logger lock.
 */
package com.pelnetia.connect.core;

import android.net.Uri;
import android.util.Base64;

import com.pelnetia.connect.Config;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Logger {
    private Log currentHandlingLog;
    private List<Log> logs;

    public synchronized void sendLog(Log l) {
        if (Util.isDebugMode(Util.DebugPoint.Do_not_send_log)) {
            Logs.log("DEBUG MODE: Ignoring log send.");
            return;
        }
        // The pool is loaded into memory and its file deleted before sending; any log that fails
        // again is re-pooled one at a time by handleSendError. While a send is running, the log
        // joins its list and is sent after the ones before it.
        boolean sending = logs != null && logs.size() > 0;
        // logs stays non-empty from the first append until the last response, so this flag is true
        // while a chain of requests is running.
        if (!sending) {
            logs = getPooledLogs();
            Logs.log("Saved logs:%d", logs.size());
            clearPooledLogs();
        }
        logs.add(l);
        if (!sending) sendNextLog();
    }

    private void sendNextLog() {
        if (logs.size() == 0) {
            Logs.log("Complete sending all logs.");
            return;
        }
        Logs.log("send next log");
        // The head stays in the list until its request ends, which keeps sending true for
        // concurrent sendLog calls.
        currentHandlingLog = logs.get(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                final Uri.Builder builder = new Uri.Builder();
                builder.appendQueryParameter("deviceId", currentHandlingLog.getDeviceId());
                builder.appendQueryParameter("date", currentHandlingLog.getDateTime());
                // actionId is "0" for AppLaunch and "1" for ContentViewed.
                builder.appendQueryParameter("actionId", (currentHandlingLog.getActionType() == Log.ActionType.AppLaunch) ? "0" : "1");
                builder.appendQueryParameter("sex", currentHandlingLog.getUserProfile().getSex());
                builder.appendQueryParameter("age", currentHandlingLog.getUserProfile().getAge());
                builder.appendQueryParameter("area", currentHandlingLog.getUserProfile().getArea());
                builder.appendQueryParameter("pass", Config.ASC_LOG_PASS_PHRASE);
                if (currentHandlingLog.getActionType() == Log.ActionType.ContentViewed) {
                    builder.appendQueryParameter("channelId", currentHandlingLog.getChannelId());
                    builder.appendQueryParameter("contentId", currentHandlingLog.getContentId());
                }
                try {
                    URL url = new URL(Config.ASC_LOG_SERVER_URL);
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((Config.ASC_BASIC_AUTH_USER + ':' + Config.ASC_BASIC_AUTH_PASSWORD).getBytes(), Base64.NO_WRAP));
                    con.connect();
                    OutputStream out = null;
                    try {
                        out = con.getOutputStream();
                        // getEncodedQuery yields "a=1&b=2" without a leading "?", which is exactly
                        // the form body.
                        out.write(builder.build().getEncodedQuery().getBytes("UTF-8"));
                        out.flush();
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    } finally {
                        if (out != null) {
                            out.close();
                        }
                    }
                    int status = con.getResponseCode();
                    // A log counts as sent only with HTTP 200 and a JSON body whose "result" is
                    // "OK"; anything else, including unparseable JSON, re-pools it.
                    if (status != HttpURLConnection.HTTP_OK) {
                        handleSendError();
                        return;
                    }
                    InputStream in = null;
                    try {
                        in = new BufferedInputStream(con.getInputStream());
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        int b = in.read();
                        while (b != -1) {
                            bos.write((byte) b);
                            b = in.read();
                        }
                        String resultStr = bos.toString("UTF-8");
                        JSONObject resultJson = new JSONObject(resultStr);
                        String result = resultJson.getString("result");
                        if ("OK".equals(result)) {
                            // Removing the sent head and starting the next request under the lock
                            // keeps sendLog from seeing the list between the two steps.
                            synchronized (Logger.this) {
                                logs.remove(0);
                                sendNextLog();
                            }
                        } else {

                            handleSendError();
                        }

                    } catch (Exception exception) {
                        handleSendError();
                    } finally {
                        if (in != null) {
                            in.close();
                        }

                    }
                } catch (Exception exception) {
                    handleSendError();
                } finally {
                    if (con != null) con.disconnect();
                }
            }
        }).start();
    }

    public synchronized void handleSendError() {
        Logs.log("Error at sending log.");
        // The failed log goes to the pooled file, not back into memory, so it is retried only when
        // a later sendLog starts a new chain.
        addLogToBePooled(currentHandlingLog);
        // The size check guards an empty list; the chain continues with the next log either way.
        if (logs.size() > 0) logs.remove(0);
        sendNextLog();
    }

    public void addLogToBePooled(Log l) {
        final String fullPath = Util.getResourceDirectoryPath() + "/" + Config.ASC_POOLED_LOG_ARRAY;
        // Read, append, write back: the whole pooled list is rewritten on each failure.
        List<Log> list = getPooledLogs();
        list.add(l);
        Util.saveObjectToLocal(list, fullPath);
        Logs.log("Saving log to local.");
    }

    public List<Log> getPooledLogs() {
        final String fullPath = Util.getResourceDirectoryPath() + "/" + Config.ASC_POOLED_LOG_ARRAY;
        Object obj = Util.loadObjectFromLocal(fullPath);
        if (obj == null) {
            return new ArrayList<Log>();
        }
        // The cast checks only that the stored object is a List; elements are not checked, and a
        // non-List object yields an empty list.
        try {
            return (List<Log>) obj;
        } catch (ClassCastException exception) {
            return new ArrayList<Log>();
        }
    }

    public void clearPooledLogs() {
        final String fullPath = Util.getResourceDirectoryPath() + "/" + Config.ASC_POOLED_LOG_ARRAY;
        File file = new File(fullPath);
        // Only the file is removed; a list returned earlier by getPooledLogs is unaffected.
        if (file.exists()) file.delete();
    }
}
