/*
 * Downloads one remote file into the app's files directory on a new thread.
 * DownloadFileInBackground sets the shared status to WAITING before starting the thread, and the
 * thread replaces it with DownloadFile's result. Callers therefore poll GetRemoteDownloadStatus
 * until it leaves WAITING. Before any download the status reads FAILED.
 */
package com.rentavia.AX_DSP;

import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Fetches a file from the vehicle-list FTP server (host, port and login in res/values/ftp.xml)
 * into the app files directory on its own thread.
 */
public class FtpHandler
{
    enum REMOTE_DOWNLOAD_STATUS
    {
        REMOTE_DOWNLOAD_WAITING,
        REMOTE_DOWNLOAD_SUCCESS,
        REMOTE_DOWNLOAD_NO_CONNECTION,
        REMOTE_DOWNLOAD_LOGIN_FAILED,
        REMOTE_DOWNLOAD_FAILED
    }

    private MainActivity mainActivity;
    /**
     * volatile, so a polling thread sees the value the download thread writes.
     */
    private volatile REMOTE_DOWNLOAD_STATUS download_status = REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_FAILED;

    FtpHandler(MainActivity activity)
    {
        mainActivity = activity;
    }

    public void DownloadFileInBackground(final String remote_name, final String local_name)
    {
        // Set on the caller's thread before the new thread starts, so a poll right after this call
        // sees WAITING and not an older result.
        download_status = REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_WAITING;
        new Thread(new Runnable() {
            public void run() {
                download_status = DownloadFile(remote_name, local_name);
            }
        }).start();
    }

    public REMOTE_DOWNLOAD_STATUS GetRemoteDownloadStatus()
    {
        return download_status;
    }

    private REMOTE_DOWNLOAD_STATUS DownloadFile(String remote_name, String local_name)
    {
        // One timeout value covers connecting, control replies and data reads.
        int timeout = mainActivity.getResources().getInteger(R.integer.ftp_timeout_ms);
        FTPClient ftp = new FTPClient();
        ftp.setConnectTimeout(timeout);
        ftp.setDefaultTimeout(timeout);
        ftp.setDataTimeout(timeout);
        try
        {
            ftp.connect(mainActivity.getString(R.string.ftp_host), mainActivity.getResources().getInteger(R.integer.ftp_port));
            // A non-positive reply to the connect counts as no connection.
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
            {
                return REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_NO_CONNECTION;
            }
            if (!ftp.login(mainActivity.getString(R.string.ftp_user), mainActivity.getString(R.string.ftp_password)))
            {
                return REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_LOGIN_FAILED;
            }
            // In passive mode the client opens the data connection, and binary type transfers the
            // file's bytes unchanged.
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);

            // Opening the stream creates or empties the local file before the transfer, so a
            // failed transfer can leave it short or empty. The stream is closed before logout.
            File local_file = new File(mainActivity.getFilesDir(), local_name);
            boolean ok;
            try (OutputStream out = new FileOutputStream(local_file))
            {
                ok = ftp.retrieveFile(remote_name, out);
            }
            ftp.logout();
            return ok ? REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_SUCCESS : REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_FAILED;
        }
        catch (Exception e)
        {
            Log.e("FtpHandler", "Download of " + remote_name + " failed: " + e);
            // Any exception, including a local file error, is reported as NO_CONNECTION.
            return REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_NO_CONNECTION;
        }
        finally
        {
            try
            {
                // Runs on every path, early returns included, so the connection is closed whatever
                // the result.
                if (ftp.isConnected())
                {
                    ftp.disconnect();
                }
            }
            catch (Exception e)
            {
                Log.e("FtpHandler", "Disconnect failed: " + e);
            }
        }
    }
}
