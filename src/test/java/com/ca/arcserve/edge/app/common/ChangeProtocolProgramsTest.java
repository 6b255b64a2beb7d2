/*
 * Runs each command-line program in its own JVM against a newly generated install folder, then
 * checks the files it changed. Each program gets the sample's registry folder as windows.registry,
 * and a PATH led by the stubs folder, so commands it runs by name are looked up there first.
 * Samples with agents start two agent processes on free ports, one plain and one with a keystore,
 * whose output files record the calls they receive. The HTTPS run is made once and shared through
 * static fields.
 */
package com.ca.arcserve.edge.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the programs as users do, on sample installs made by stubs/sample-install.sh, with the agent stand-ins.
public class ChangeProtocolProgramsTest
{
    /**
     * A class rule, so one temporary folder serves every test and is deleted after all of them;
     * each sample is a new subfolder.
     */
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();
    private static final List<Process> agents = new ArrayList<Process>();
    /**
     * Filled once by runEdgeChangeProtocolOnce; these are static so the result outlives the
     * separate instance JUnit creates for each test.
     */
    private static File httpsSample;
    private static String httpsOutput;

    @AfterClass
    public static void stopAgents()
    {
        agents.forEach(Process::destroy);
    }

    @Test
    public void edgeChangeProtocolSwitchesToHttpsAndNotifiesAgents() throws Exception
    {
        runEdgeChangeProtocolOnce();
        assertTrue(httpsOutput, httpsOutput.contains("The protocol was changed to HTTPS successfully."));
        assertSwitchedTo(httpsSample, "https", "true", "on");
        assertAgentsGot(httpsSample, 2);
        assertFalse(install(httpsSample, "Configuration\\ConsoleMessageServiceSettings.xml").exists());
    }

    @Test
    public void edgeChangeProtocolHttpSwitchesBackToHttp() throws Exception
    {
        File sample = sample(true);
        // The sample is switched to HTTPS first so the HTTP program has a change to undo; each
        // agent then holds both calls.
        run(sample, "EdgeChangeProtocol", 0);
        String output = run(sample, "EdgeChangeProtocolHttp", 0);
        assertTrue(output, output.contains("The protocol was changed to HTTP successfully."));
        assertSwitchedTo(sample, "http", "false", "off");
        assertAgentsGot(sample, 1);
    }

    @Test
    public void edgeChangeProtocolForGatewayAlignsTomcatPortWithRegistry() throws Exception
    {
        File sample = sample(false);
        String output = run(sample, "EdgeChangeProtocolForGateway", 0);
        assertTrue(output, output.contains("The protocol was changed to HTTPS successfully."));
        String url = registry(sample, "WebServer\\URL");
        assertTrue(url, url.startsWith("https://"));
        String serverXml = read(sample, "TOMCAT\\conf\\server.xml");
        assertTrue(serverXml, serverXml.matches("(?s).*<Connector [^>]*port=\"" + url.split(":")[2] + "\".*"));
    }

    @Test
    public void eachFailedNotificationIsReportedAndTheOthersGoOn() throws Exception
    {
        runEdgeChangeProtocolOnce();
        // The shared run must report each failure and still reach both listening agents, so one
        // failed notification does not stop the rest.
        String agent = "Failed to notify the agent %s, managed by Central Management, of the protocol change.";
        assertTrue(httpsOutput, httpsOutput.contains(String.format(agent, "unknown-protocol-agent")));
        assertTrue(httpsOutput, httpsOutput.contains(String.format(agent, "localhost")));
        assertTrue(httpsOutput, httpsOutput.contains("Failed to notify the agents managed by Virtual Conversion Manager"));
        assertFalse(httpsOutput, httpsOutput.contains("vSphere Manager"));
        assertAgentsGot(httpsSample, 2);
    }

    @Test
    public void missingInstallPathEndsWithErrorExit() throws Exception
    {
        File sample = sample(false);
        // Removing the Path value makes reading the install path fail, and the program must then
        // end with status 1.
        Files.delete(new File(sample, "registry/SOFTWARE/Console/Path").toPath());
        String output = run(sample, "EdgeChangeProtocol", 1);
        assertTrue(output, output.contains("Failed to change the protocol. See Logs\\ChangeProtocol.log"));
    }

    /**
     * synchronized with a null check, so the first caller runs the program and later callers reuse
     * its sample and output.
     */
    private static synchronized void runEdgeChangeProtocolOnce() throws Exception
    {
        if (httpsSample == null)
        {
            httpsSample = sample(true);
            httpsOutput = run(httpsSample, "EdgeChangeProtocol", 0);
        }
    }

    private static File sample(boolean withAgents) throws Exception
    {
        File sample = folder.newFolder();
        String httpPort = freePort(), httpsPort = freePort();
        // The script must succeed; it receives the folder and both ports, the same ports the
        // agents below listen on.
        assertEquals(0, new ProcessBuilder("bash", "stubs/sample-install.sh", sample.getPath(), httpPort, httpsPort)
                .inheritIO().start().waitFor());
        if (withAgents)
        {
            startAgent(new File(sample, "http.out"), httpPort);
            startAgent(new File(sample, "https.out"), httpsPort, sample + "/agent.keystore", "changeit");
        }
        return sample;
    }

    private static String freePort() throws Exception
    {
        // Binding port 0 lets the system pick a free port; the socket is closed before the port
        // number is returned.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return String.valueOf(socket.getLocalPort());
        }
    }

    private static void startAgent(File output, String... args) throws Exception
    {
        List<String> command = java("com.ca.arcflash.webservice.foredge.D2DAgentStub");
        command.addAll(List.of(args));
        agents.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start());
        // Polls the output file every 100 ms, at most 300 times (about 30 s), for the word
        // listening; a timeout does not fail the test here.
        for (int i = 0; i < 300 && !Files.readString(output.toPath()).contains("listening"); i++)
            Thread.sleep(100);
    }

    private static List<String> java(String mainClass, String... options)
    {
        // Uses this JVM's own java binary, puts options before -cp and the main class last, and
        // joins the class path with the Unix separator ':'.
        List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java"));
        command.addAll(List.of(options));
        command.addAll(List.of("-cp", "target/classes:target/lib/*", mainClass));
        return command;
    }

    private static String run(File sample, String program, int exitCode) throws Exception
    {
        ProcessBuilder builder = new ProcessBuilder(java("com.ca.arcserve.edge.app.common." + program,
                "-Dwindows.registry=" + sample + "/registry")).redirectErrorStream(true);
        builder.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
        builder.environment().put("NET_SERVICES", sample + "/services");
        Process process = builder.start();
        // All output is read before waitFor, so a program that writes a lot cannot block on a full
        // pipe; the output also serves as the assertion message.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, exitCode, process.waitFor());
        return output;
    }

    /**
     * Checks each place the switch touches: server.xml attributes, keystoreFile only for https,
     * both registry URLs, both .url shortcuts, the httpd.conf proxy lines and files for both
     * services.
     */
    private static void assertSwitchedTo(File sample, String scheme, String ssl, String sslProxyEngine) throws Exception
    {
        String serverXml = read(sample, "TOMCAT\\conf\\server.xml");
        assertTrue(serverXml, serverXml.contains("scheme=\"" + scheme + "\"") && serverXml.contains("SSLEnabled=\"" + ssl + "\"")
                && serverXml.contains("secure=\"" + ssl + "\""));
        assertEquals(serverXml, scheme.equals("https"), serverXml.contains("keystoreFile="));
        for (String key : new String[] { "WebServer\\URL", "IdentityServer\\URL" })
            assertTrue(key, registry(sample, key).startsWith(scheme + "://"));
        for (String shortcut : new String[] { "TOMCAT\\CM.url", "TOMCAT\\VCM.url" })
            assertTrue(shortcut, read(sample, shortcut).contains("URL=" + scheme + "://"));
        String httpdConf = read(sample, "Apache\\conf\\httpd.conf");
        assertTrue(httpdConf, httpdConf.contains("SSLProxyEngine " + sslProxyEngine) && httpdConf.contains("ProxyPass /console " + scheme + "://")
                && httpdConf.contains("ProxyPassReverse /console " + scheme + "://"));
        assertTrue(new File(sample, "services/CAARCAppSvc").exists() && new File(sample, "services/ArcserveUDPPS").exists());
    }

    private static void assertAgentsGot(File sample, int protocol) throws Exception
    {
        // The expected line holds the local host name in lower case, the CentralManagement UUID,
        // the type name and the protocol (1 for HTTP, 2 for HTTPS).
        String call = "edgeChangeToProtocol " + InetAddress.getLocalHost().getHostName().toLowerCase() + " "
                + registry(sample, "CentralManagement\\UUID") + " CentralManagement " + protocol;
        for (String agent : new String[] { "http.out", "https.out" })
            assertTrue(agent, Files.readString(new File(sample, agent).toPath()).contains(call));
    }

    private static String registry(File sample, String value) throws Exception
    {
        return Files.readString(new File(sample, "registry/SOFTWARE/Console/" + value.replace('\\', '/')).toPath());
    }

    private static File install(File sample, String name)
    {
        // On a Unix file system backslashes are ordinary name characters, so
        // TOMCAT\conf\server.xml is one file in the install folder, behind a leading backslash
        // like the one getInstallPath appends.
        return new File(sample, "install/\\" + name);
    }

    private static String read(File sample, String name) throws Exception
    {
        return Files.readString(install(sample, name).toPath());
    }
}
