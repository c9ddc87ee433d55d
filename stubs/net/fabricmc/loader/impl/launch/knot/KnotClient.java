// Stand-in for the Fabric loader's client launcher: it reads the mod's fabric.mod.json, runs its
// preLaunch and client entry points, and then the game loop. Nothing else of the loader.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.class_310;

public final class KnotClient {
    public static void main(String[] args) throws Exception {
        start(true).run();
        System.exit(0);
    }

    /** Loads the mod and makes the client, with a window or (for tests) without one. */
    public static class_310 start(boolean windowed) throws Exception {
        JsonObject entrypoints;
        try (Reader reader = new InputStreamReader(KnotClient.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (JsonElement name : entrypoints.getAsJsonArray("preLaunch")) ((PreLaunchEntrypoint) create(name)).onPreLaunch();
        class_310 client = new class_310(windowed);
        for (JsonElement name : entrypoints.getAsJsonArray("client")) ((ClientModInitializer) create(name)).onInitializeClient();
        return client;
    }

    private static Object create(JsonElement className) throws Exception {
        return Class.forName(className.getAsString()).getDeclaredConstructor().newInstance();
    }
}
