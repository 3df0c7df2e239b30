/*
 * Entry point that loads settings and starts the server, blocking while it runs.
 */
package com.weldenor.gdserver;

public class Main
{

    public static void main(String[] args) throws Exception
    {
        Settings settings = new Settings();
        GDServer server = new GDServer(settings);
        server.start();

    }

}
