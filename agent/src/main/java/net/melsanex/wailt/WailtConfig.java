/*
 * Holds the agent's settings as one process-wide instance, read from and written to a JSON5 file
 * through Jankson, with each field's @Comment text written next to it. loadConfig must run first:
 * it parses the file or falls back to defaults, records the path, publishes the instance and then
 * saves it straight back. instance() and save() both rely on that shared static state, and
 * instance() throws until a load has happened. Each nested class becomes a nested object in the
 * file.
 */
package net.melsanex.wailt;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.melsanex.wailt.repack.blue.endless.jankson.Comment;
import net.melsanex.wailt.repack.blue.endless.jankson.JsonGrammar;
import net.melsanex.wailt.repack.blue.endless.jankson.api.SyntaxError;
import net.melsanex.wailt.util.JanksonUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Fields stay non-final so that Jankson can assign the values it reads from the file.
 */
@SuppressWarnings ("FieldMayBeFinal")
public class WailtConfig {

    @Nullable
    private static WailtConfig INSTANCE;
    @Nullable
    private static Path filePath;

    // Only loadConfig constructs an instance directly, so there is a single published
    // configuration.
    private WailtConfig() {//Hide ctor
    }

    // Throws IllegalStateException if it is called before loadConfig has published an instance.
    public static WailtConfig instance() {
        if (INSTANCE == null) throw new IllegalStateException("Config not loaded.");
        return INSTANCE;
    }

    public static void save() {
        assert INSTANCE != null;
        assert filePath != null;
        try {
            // toAbsolutePath gives a bare file name a parent directory, because getParent would
            // return null for it. createDirectories does nothing when the directory already
            // exists.
            Files.createDirectories(filePath.toAbsolutePath().getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(filePath)) {
                // The JSON5 grammar lets the @Comment texts appear in the written file.
                writer.append(JanksonUtils.JANKSON.toJson(INSTANCE).toJson(JsonGrammar.JSON5));
                writer.flush();
            }
        } catch (IOException ex) {
            // The IOException is wrapped as unchecked, so a failed write surfaces in loadConfig's
            // caller.
            throw new RuntimeException("Failed to save config file to: " + filePath.toAbsolutePath(), ex);
        }
    }

    public static void loadConfig(Path file) {
        WailtConfig config;
        if (Files.exists(file)) {
            try (InputStream reader = Files.newInputStream(file)) {
                config = JanksonUtils.JANKSON.fromJson(JanksonUtils.JANKSON.load(reader), WailtConfig.class);
            } catch (IOException | SyntaxError ex) {
                throw new RuntimeException("Failed to load config file.", ex);
            }
        } else {
            config = new WailtConfig();
        }
        // Both fields must be set before save, which asserts that neither is null.
        filePath = file;
        INSTANCE = config;
        // Writing back at once creates a missing file with the default values.
        save();
    }

    @Comment ("The interval in milliseconds to send updates via the web-socket.\n" +
            "Default: 1000")
    public long updateInterval = 1000L;

    @Comment ("The local address to bind to.\n" +
            "Default: 0.0.0.0")
    public String bindAddress = "0.0.0.0";

    @Comment ("The port to bind to.\n" +
            "Default: 14001")
    public int bindPort = 14001;

    @Comment (
            "The path to the PEM formatted SSL Certificate.\n" +
                    "When both this element and 'sslPrivateKey' are specified. SSL will be enabled.\n" +
                    "For LetsEncrypt based usages, specify your 'fullchain.pem' file from certbot.\n" +
                    "Default: null")
    @Nullable
    public Path sslCertificate = null;

    @Comment (
            "The path to the PEM formatted SSL Private Key.\n" +
                    "When both this element and 'sslCertificate' are specified. SSL will be enabled.\n" +
                    "For LetsEncrypt based usages, specify your 'privkey.pem' file from certbot.\n" +
                    "Default: null")
    @Nullable
    public Path sslPrivateKey = null;

    @Comment ("Set this to a password/string/token/whatever to enable websocket/http authentication.\n" +
            "Default: null")
    @Nullable
    public String accessToken = null;

    @Comment ("Configure Overall profiler settings.")
    public Profilers profilers = new Profilers();

    // Holds web hook settings, nested under this field's name like profilers.
    @Comment ("Configure web hooks.")
    public WebHooks webHooks = new WebHooks();

    public static class Profilers {

        @Comment ("Configure entity profiler settings.")
        public Entity entity = new Entity();

        @Comment ("Configure block entity profiler settings.")
        public BlockEntity blockEntity = new BlockEntity();

    }

    public static class WebHooks {

        @Comment ("The URL to PUT the server started event to, as JSON.\n" +
                "Default: null")
        @Nullable
        public String serverStarted = null;
    }

    public static class BlockEntity {

        @Comment ("Indicate how many chunks to return when grouping by chunk.\n" +
                "Default: 20")
        public int maxGroupByChunk = 20;
    }

    public static class Entity {

        @Comment ("Indicate how many entity types to return when grouping by entity type.\n" +
                "Default: 20")
        public int maxGroupByType = 20;

        @Comment ("Indicate how many chunks to return when grouping by chunk.\n" +
                "Default: 20")
        public int maxGroupByChunk = 20;
    }
}
