package com.rentavia.AX_DSP;

/*
 * Stand-in for the vehicle-list server (not part of the app): an Apache FtpServer on this machine
 * at the host, port and login of the app's setting (res/values/ftp.xml), serving the files in
 * stubs/ftp/ (a vehicle_types.xml newer than the one the app ships).
 */

import android.content.Context;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;

public class VehicleListServer
{
    private static FtpServer server;

    /** Starts serving, unless it already is. */
    public static synchronized void Start(Context app)
    {
        if (server != null)
        {
            return;
        }
        try
        {
            ListenerFactory listener = new ListenerFactory();
            listener.setServerAddress(app.getString(R.string.ftp_host));
            listener.setPort(app.getResources().getInteger(R.integer.ftp_port));
            FtpServerFactory factory = new FtpServerFactory();
            factory.addListener("default", listener.createListener());
            BaseUser user = new BaseUser();
            user.setName(app.getString(R.string.ftp_user));
            user.setPassword(app.getString(R.string.ftp_password));
            user.setHomeDirectory(new File("stubs/ftp").getAbsolutePath());
            factory.getUserManager().save(user);
            server = factory.createServer();
            server.start();
            System.out.println("[FTP] serving " + user.getHomeDirectory() + " at " + listener.getServerAddress() + ":" + listener.getPort());
        }
        catch (Exception e)
        {
            System.out.println("[FTP] not started: " + e);
            server = null;
        }
    }

    public static synchronized void Stop()
    {
        if (server != null)
        {
            server.stop();
            server = null;
        }
    }
}
