/*
 * Gives each test a StandInServer that serves a temporary copy of the test server files, and
 * writes the stored config that points the SDK at it. The constructor copies the classpath files
 * under /server into a new temp directory and starts the server on that root. read and write let
 * tests edit served files while the server runs, and startApp writes the stored config before the
 * SDK starts so that it reads it on start.
 */
package com.obrorio.android;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.server.StandInServer;

/** The stand-in server on a temporary copy of the test server files, and the app's stored config. */
final class StandIn implements AutoCloseable {
    /**
     * Only these files are copied; tests add others, such as videos or endcap.json, directly under
     * root.
     */
    private static final String[] FILES = {"default_config.json", "app_config.json"};

    /**
     * The directory the server serves, which tests may write into.
     */
    final File root;
    final StandInServer server;

    StandIn() throws IOException {
        root = Files.createTempDirectory("stand-in").toFile();
        for (String name : FILES) {
            try (InputStream in = StandIn.class.getResourceAsStream("/server/" + name)) {
                Files.copy(in, new File(root, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Port 0 is handed to StandInServer.start; tests always ask the server for its host
        // afterwards instead of assuming a port.
        server = StandInServer.start(root, 0);
    }

    /** Replaces a served file. */
    void write(String name, String content) throws IOException {
        // Writes the content as UTF-8 and replaces the whole file. The server keeps serving the
        // same root, so a later request gets the new content.
        Files.write(new File(root, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** A served file, as the SDK gets it. */
    String read(String name) throws IOException {
        // The @HTTP@ and @UDP@ tokens in the files become this server's HTTP and beacon hosts.
        // Text from read that is written back therefore holds real hosts, which stay the same for
        // the server's life.
        return new String(Files.readAllBytes(new File(root, name).toPath()), StandardCharsets.UTF_8)
                .replace("@HTTP@", server.getHttpHost()).replace("@UDP@", server.getBeaconHost());
    }

    /** The config the app keeps under its files dir: it names default_config on the stand-in. */
    void storeConfig(Context context) throws IOException {
        // The stored config lives under the activity's files dir in config/; StateTest expects
        // reset(true) to remove this directory.
        File dir = new File(context.getFilesDir(), "config");
        dir.mkdirs();
        // The config sets ttl_default_config to 60 and gives only the default_config URL, pointing
        // at this server with app and user url_info.
        String json = "{\"ttl_default_config\": 60, \"urls\": {\"default_config\": {\"url\": \"http://"
                + server.getHttpHost() + "/default_config.json\", \"url_info\": [\"app\", \"user\"]}}}";
        Files.write(new File(dir, "default_config.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** An app activity whose stored config names the stand-in, with the SDK started in it. */
    Activity startApp() throws IOException {
        Activity activity = SdkTestSupport.newActivity();
        // The config has to be stored before initApp, or the SDK would start without an address
        // for its config.
        storeConfig(activity);
        Obrorio.initApp(activity, "key");
        return activity;
    }

    @Override
    public void close() {
        // Only the server is closed; the files in root are left where they are.
        server.close();
    }
}
