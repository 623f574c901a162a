package dev.dormerio.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/** The config file, config/dormerio.json, as every Minecraft version's client reads it at start. */
public final class ConfigFile {
    /**
     * Pretty printing keeps the file readable for hand edits.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ConfigFile() {}

    /**
     * Reads the config and writes it back normalized, so every key shows with its value. A missing
     * file gives the defaults; a broken one gives the defaults too and is left as it is, so the
     * user's edits are not lost.
     */
    public static DormeRioConfig load(Path file) {
        DormeRioConfig config = new DormeRioConfig();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                // Gson returns null for an empty file, and the defaults are then kept.
                DormeRioConfig read = GSON.fromJson(reader, DormeRioConfig.class);
                if (read != null) {
                    config = read;
                }
            } catch (IOException | JsonParseException e) {
                System.err.println("[DormeRio] Cannot read " + file + ", using the defaults: " + e.getMessage());
                // Returning before the write leaves the broken file untouched.
                return config.normalize();
            }
        }
        config.normalize();
        try {
            // Creates the config directory on first run.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException e) {
            System.err.println("[DormeRio] Cannot write " + file + ": " + e.getMessage());
        }
        return config;
    }
}
