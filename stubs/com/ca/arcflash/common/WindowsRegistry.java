// Stand-in for the Windows registry: a folder tree whose root is the system property windows.registry.
// Key A\B is the folder A/B, a value is a file in it holding its text; a missing key or value throws.
package com.ca.arcflash.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class WindowsRegistry
{
    private final List<File> openKeys = new ArrayList<File>();

    public int openKey(String key) throws FileNotFoundException
    {
        File folder = new File(System.getProperty("windows.registry"), key.replace('\\', '/'));
        if (!folder.isDirectory())
            throw new FileNotFoundException("No registry key " + key);
        openKeys.add(folder);
        return openKeys.size() - 1;
    }

    public String getValue(int handle, String name) throws IOException
    {
        File value = new File(openKeys.get(handle), name);
        if (!value.isFile())
            throw new FileNotFoundException("No registry value " + name + " under " + openKeys.get(handle));
        return Files.readString(value.toPath(), StandardCharsets.UTF_8);
    }

    public void setValue(int handle, String name, String value) throws IOException
    {
        Files.writeString(new File(openKeys.get(handle), name).toPath(), value, StandardCharsets.UTF_8);
    }

    public void closeKey(int handle)
    {
        openKeys.set(handle, null);
    }
}
