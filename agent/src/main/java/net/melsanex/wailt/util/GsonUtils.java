package net.melsanex.wailt.util;

import com.google.gson.Gson;

/**
 * The Gson instance of the web layer: websocket packets and HTTP responses.
 */
public class GsonUtils {

    /**
     * Default settings: compact output, and null fields are left out.
     */
    public static final Gson GSON = new Gson();
}
