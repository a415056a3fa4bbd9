package com.dravovik.client;

import com.dravovik.network.GuideConfigPayload;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/** Holds the server's guide config; starts as an empty default until a sync arrives. */
public final class ClientGuideConfig
{
    private ClientGuideConfig() {}

    private static volatile GuideConfigPayload current = new GuideConfigPayload(
            new LinkedHashMap<>(), 3, 3, new LinkedHashMap<>(), new LinkedHashMap<>(),
            new LinkedHashSet<>(), new LinkedHashMap<>());

    /** Accepts a freshly synced config. */
    public static void accept(GuideConfigPayload config)
    {
        current = config;
    }

    public static GuideConfigPayload get()
    {
        return current;
    }

    /** The configured Cube health multiplier, falling back to 0.85 when unset. */
    public static double cubeHealthFactor()
    {
        double factor = current.v("cubeHealthX");
        return factor > 0 ? factor : 0.85;
    }
}
