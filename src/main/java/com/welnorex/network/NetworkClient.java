/*
 * Runs HTTP checks on background threads: a GET probe of a connectivity page, an encoded
 * launch-parameter POST to a primary server with a backup fallback, and a POST that ignores its
 * result. Both checkUrl overloads return true only for a 200 response and catch every exception.
 * Each public method starts a new Thread per call. The launch check reports through static fields
 * in ScreenConfig, and the connectivity check reports through the Handler as a message with what
 * 2.
 */
package com.welnorex.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welnorex.result.ResultWebChromActivity;
import com.welnorex.utills.DeviceInfo;
import com.welnorex.utills.GenParamEncoder;
import com.welnorex.utills.ScreenConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkClient {
    Context context;
    /**
     * Null when the one-argument constructor is used, and then connectivity results are not
     * delivered.
     */
    Handler handler;

    public NetworkClient(Context context) {
        this.context = context;
        handler = null;
    }

    public NetworkClient(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Probes a URL and returns true only for HTTP 200. Any exception yields false. The connection
     * is always disconnected in finally.
     */
    private boolean checkUrl(String path) {
        boolean isOk = false;
        // each call has its own connection, so checks on other threads leave it alone
        URL url = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();
            if (connection != null) {
                try {
                    // Only the connect timeout is set, so reading the response is bound by the
                    // platform's default read timeout.
                    connection.setConnectTimeout(ScreenConfig.connectTimeout);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                        isOk = true;
                } catch(IOException e) {
                    e.printStackTrace();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return isOk;
    }

    /**
     * Works like the one-argument probe, but a non-null data string is first sent as a POST body.
     * With null data it makes a plain request.
     */
    private boolean checkUrl(String path, String data) {
        boolean isOk = false;
        URL url = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();
            if (connection != null) {
                try {
                    connection.setConnectTimeout(ScreenConfig.connectTimeout);
                    if (data != null) {
                        // Output and method must be set before getOutputStream, because the
                        // connection cannot be reconfigured once writing starts.
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        connection.setFixedLengthStreamingMode(data.length());
                        PrintWriter out = new PrintWriter(connection.getOutputStream(), true);
                        out.print(data);
                        // Closing the writer ends the body before getResponseCode waits for the
                        // reply.
                        out.close();
                    }

                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                        isOk = true;
                } catch(IOException e) {
                    e.printStackTrace();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return isOk;
    }

    public void checkAppExecute() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs only while both states are 0. Once either server has answered 200 and its
                // state is 2, later calls send nothing.
                if ((ScreenConfig.appExecuteState == 0) && (ScreenConfig.appExecuteBackupState == 0)) {
                    String strParam = "type=0&version=04.03.04&app_gubun=3&lang=" + DeviceInfo.getInstance(context).getLanguage();
                    // The parameters are encoded once, and the same encoded string is sent to both
                    // servers.
                    String strParam2 = GenParamEncoder.encryptParam(context, strParam);
                    // Try the primary server first, then fall back to the backup server
                    boolean result = checkUrl("https://www.service-primary.example/appExecute.asp", strParam2);
                    if (result == true) {
                        ScreenConfig.appExecuteState = 2;
                    } else {
                        // A primary failure sets its state to 0, then the backup is tried. The
                        // backup's outcome goes only to appExecuteBackupState.
                        ScreenConfig.appExecuteState = 0;
                        result = checkUrl("https://www.service-backup.example/appExecute.asp", strParam2);
                        if (result == true) {
                            ScreenConfig.appExecuteBackupState = 2;
                        } else {
                            ScreenConfig.appExecuteBackupState = 0;
                        }
                    }
                }
            }
        });
        thread.start();
    }

    public void checkConnectivityAsync(final String strUrl) {
        Thread thread = new Thread(new Runnable() {
            // Holds 1 or 0 for the message's arg1 and belongs to this one Runnable.
            int connected = 0;
            @Override
            public void run() {
                // strUrl is not probed. It only rides along in message.obj for the receiver.
                boolean ret = checkUrl("https://www.service-primary.example/check_connectivity.html");
                if (ret)
                    connected = 1;
                else
                    connected = 0;

                // A message is sent only when context is a ResultWebChromActivity and a handler
                // was given. Otherwise the result is dropped.
                if (context instanceof ResultWebChromActivity) {
                    if (handler != null) {
                        // For example, a 200 from the probe gives a message with what 2, arg1 1
                        // and obj set to strUrl. Any failure gives arg1 0.
                        Message message = new Message();
                        message.what = 2;
                        message.arg1 = connected;
                        message.obj = strUrl;
                        handler.sendMessage(message);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Posts data to url on a new thread, or makes a plain request when data is null. The outcome
     * is discarded.
     */
    public void postAsync(final String url, final String data) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                checkUrl(url, data);
            }
        });

        thread.start();
    }

}
