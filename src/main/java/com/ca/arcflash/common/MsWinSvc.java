/*
 * Starts and stops Windows services through the net command, waiting for it to finish and turning
 * a nonzero exit code into an Exception that names the command.
 */
package com.ca.arcflash.common;

public class MsWinSvc
{
    public static void startServiceByNet(String name) throws Exception
    {
        net("start", name);
    }

    public static void stopServiceByNet(String name) throws Exception
    {
        net("stop", name, "/Y");
    }

    private static void net(String... args) throws Exception
    {
        String command = "net " + String.join(" ", args);
        Process process = Runtime.getRuntime().exec(command);
        int exitCode = process.waitFor();
        if (exitCode != 0)
            throw new Exception(command + " failed with exit code " + exitCode);
    }
}
