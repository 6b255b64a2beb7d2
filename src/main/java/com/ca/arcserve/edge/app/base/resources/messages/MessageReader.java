package com.ca.arcserve.edge.app.base.resources.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.util.Properties;

public class MessageReader
{
    // each method of the interface answers the property of its name in <interface name>.properties beside it
    public static <T> T loadMessages(Class<T> type)
    {
        Properties messages = new Properties();
        try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".properties"))
        {
            messages.load(in);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> messages.getProperty(method.getName())));
    }
}
