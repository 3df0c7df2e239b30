/*
 * Holds the loaded settings and, on start, logs the version and hands the settings to a new
 * WebServer.
 */
package com.weldenor.gdserver;

import com.weldenor.gdserver.util.Version;

import org.apache.log4j.Logger;

public class GDServer
{

    private static Logger logger = Logger.getLogger(GDServer.class);

    public static final Version VERSION = new Version(3, 1, 6);

    private Settings settings;
    WebServer server;

    public GDServer(Settings settings)
    {
        this.settings = settings;
    }

    public void start()throws Exception
    {
        logger.info("Starting CommServer " + VERSION);
        server = new WebServer(settings);
        // Does not return until Jetty stops, because WebServer.start joins the server.
        server.start();
    }

}
