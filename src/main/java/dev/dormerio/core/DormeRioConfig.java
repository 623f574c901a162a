/*
 * Holds the mutable settings for death effects: a master switch, the selected animation, one
 * settings group for each of the four animations, lightning strike options, detection and
 * performance limits, and a list of excluded servers. Code writes the public fields directly, and
 * normalize() brings them back into range, masks colors, fills null enums and rebuilds the server
 * list. copyFrom() and excludeServer() both end by calling normalize(). Each animation has its own
 * lightning toggle, read and written through lightningEnabledFor and setLightningEnabledFor, and
 * server addresses are compared only through the keys that serverKey produces.
 */
package dev.dormerio.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public final class DormeRioConfig {
    /**
     * Packed as 0xRRGGBB with no alpha byte, which is the form normalize() leaves every color
     * field in.
     */
    public static final int DEFAULT_COLOR = 0xFF8FD8;

    public enum Quality {LOW, MEDIUM, HIGH}

    public enum Animation {DISINTEGRATION, BUTTERFLY_RELEASE, SUPERNOVA, ABDUCTION}

    public enum Detection {GENEROUS, STRICT}

    public boolean enabled = true;
    public Animation animation = Animation.DISINTEGRATION;
    public int color = DEFAULT_COLOR;
    public float durationSeconds = 2.5f;
    /**
     * Fraction of durationSeconds after which fragments begin to fade; FragmentMotion.sample eases
     * alpha from 1 at this point to 0 at the end, so 0.45 of 2.5 s keeps full opacity for the
     * first 1.125 s.
     */
    public float fadeStart = 0.45f;
    public int fragments = 768;
    public float fragmentSize = 0.02f;
    public float upwardSpeed = 0.9f;
    public float spread = 0.65f;
    public float glow = 0.65f;
    public boolean trails = true;
    public boolean lightningEnabled = true;
    /**
     * When true, EffectTimeline gives the strike the selected animation's color and ignores
     * lightningColor.
     */
    public boolean lightningUseParticleColor = true;
    public int lightningColor = DEFAULT_COLOR;
    public float lightningDurationSeconds = 0.15f;
    public float lightningHeight = 6f;
    public float lightningThickness = 0.08f;
    public float lightningGlow = 0.65f;
    public boolean lightningSound = true;
    public float lightningSoundVolume = 0.5f;

    /**
     * Every animation except DISINTEGRATION has its own lightning toggle; lightningEnabled serves
     * DISINTEGRATION, as lightningEnabledFor shows.
     */
    public boolean butterflyLightningEnabled = false;
    public int butterflyColor = DEFAULT_COLOR;
    public float butterflySize = 0.16f;
    public float butterflyOpacity = 0.8f;
    public float butterflyGlow = 0.5f;
    public boolean butterflyTrails = false;
    public float butterflyDurationSeconds = 2.5f;
    public int butterflyCount = 16;
    public float butterflyFadeSeconds = 0.6f;
    public float butterflyRise = 1.25f;
    public float butterflySpread = 0.8f;

    public boolean supernovaLightningEnabled = true;
    public int supernovaColor = DEFAULT_COLOR;
    public float supernovaSparkSize = 0.02f;
    public float supernovaGlow = 0.65f;
    public boolean supernovaRing = true;
    public float supernovaDurationSeconds = 2f;
    public int supernovaFragments = 1024;
    public float supernovaDistance = 4f;
    public float supernovaFadeSeconds = 0.6f;
    public boolean supernovaSound = true;
    public float supernovaSoundVolume = 0.5f;

    public boolean abductionLightningEnabled = true;
    public int abductionColor = DEFAULT_COLOR;
    public float abductionWidth = 3f;
    public float abductionBeamOpacity = 0.25f;
    public float abductionGlow = 0.5f;
    public float abductionDurationSeconds = 3.5f;
    public float abductionHeight = 3.5f;
    public float abductionFlightDistance = 3f;
    public boolean abductionSound = true;
    public float abductionSoundVolume = 0.5f;

    public Quality quality = Quality.HIGH;
    public Detection detection = Detection.GENEROUS;
    public boolean allNearbyDeaths = false;
    public float recentHitSeconds = 5f;
    public int maxEffects = 8;
    public float maxDistance = 64f;
    /**
     * After normalize() this holds unique keys from serverKey, in first-seen order, with at most
     * 256 entries.
     */
    public List<String> excludedServers = new ArrayList<>();

    /**
     * Repairs every field in place and returns this for chaining: numbers are clamped, non-finite
     * floats take their defaults, null enums take their defaults and the server list is rebuilt.
     */
    public DormeRioConfig normalize() {
        // Dropping the top byte removes any alpha, so 0xFFFF8FD8 becomes 0xFF8FD8.
        color &= 0x00FFFFFF;
        lightningColor &= 0x00FFFFFF;
        butterflyColor &= 0x00FFFFFF;
        supernovaColor &= 0x00FFFFFF;
        abductionColor &= 0x00FFFFFF;
        // Float fields go through the private clamp, so NaN or infinity takes the listed default:
        // NaN becomes 2.5, 10 becomes 6 and 0.1 becomes 0.4.
        durationSeconds = clamp(durationSeconds, 0.4f, 6f, 2.5f);
        fadeStart = clamp(fadeStart, 0.05f, 0.9f, 0.45f);
        // An int cannot be NaN, so int fields use Math.clamp directly; 5000 fragments become 1024.
        fragments = Math.clamp(fragments, 32, 1024);
        fragmentSize = clamp(fragmentSize, 0.015f, 0.2f, 0.02f);
        upwardSpeed = clamp(upwardSpeed, 0f, 3f, 0.9f);
        spread = clamp(spread, 0f, 2f, 0.65f);
        glow = clamp(glow, 0f, 1f, 0.65f);
        lightningDurationSeconds = clamp(lightningDurationSeconds, 0.05f, 0.5f, 0.15f);
        lightningHeight = clamp(lightningHeight, 2f, 32f, 6f);
        lightningThickness = clamp(lightningThickness, 0.02f, 0.2f, 0.08f);
        lightningGlow = clamp(lightningGlow, 0f, 1f, 0.65f);
        lightningSoundVolume = clamp(lightningSoundVolume, 0f, 1f, 0.5f);
        butterflySize = clamp(butterflySize, 0.12f, 0.35f, 0.16f);
        butterflyOpacity = clamp(butterflyOpacity, 0.5f, 1f, 0.8f);
        butterflyGlow = clamp(butterflyGlow, 0f, 1f, 0.5f);
        butterflyDurationSeconds = clamp(butterflyDurationSeconds, 2f, 6f, 2.5f);
        butterflyCount = Math.clamp(butterflyCount, 8, 64);
        butterflyFadeSeconds = clamp(butterflyFadeSeconds, 0.2f, 1f, 0.6f);
        butterflyRise = clamp(butterflyRise, 0.5f, 3f, 1.25f);
        butterflySpread = clamp(butterflySpread, 0.2f, 2f, 0.8f);
        supernovaSparkSize = clamp(supernovaSparkSize, 0.015f, 0.08f, 0.02f);
        supernovaGlow = clamp(supernovaGlow, 0f, 1f, 0.65f);
        // The default equals the lower bound here, so a non-finite value and a too-small value
        // both end at 2.
        supernovaDurationSeconds = clamp(supernovaDurationSeconds, 2f, 6f, 2f);
        supernovaFragments = Math.clamp(supernovaFragments, 128, 1024);
        supernovaDistance = clamp(supernovaDistance, 1f, 8f, 4f);
        supernovaFadeSeconds = clamp(supernovaFadeSeconds, 0.2f, 1f, 0.6f);
        supernovaSoundVolume = clamp(supernovaSoundVolume, 0f, 1f, 0.5f);
        abductionWidth = clamp(abductionWidth, 2f, 4f, 3f);
        abductionBeamOpacity = clamp(abductionBeamOpacity, 0.1f, 0.5f, 0.25f);
        abductionGlow = clamp(abductionGlow, 0f, 1f, 0.5f);
        abductionDurationSeconds = clamp(abductionDurationSeconds, 2.5f, 6f, 3.5f);
        abductionHeight = clamp(abductionHeight, 2.5f, 6f, 3.5f);
        abductionFlightDistance = clamp(abductionFlightDistance, 1f, 6f, 3f);
        abductionSoundVolume = clamp(abductionSoundVolume, 0f, 1f, 0.5f);
        recentHitSeconds = clamp(recentHitSeconds, 0.5f, 10f, 5f);
        maxEffects = Math.clamp(maxEffects, 1, 16);
        maxDistance = clamp(maxDistance, 8f, 128f, 64f);
        if (quality == null) quality = Quality.HIGH;
        if (animation == null) animation = Animation.DISINTEGRATION;
        if (detection == null) detection = Detection.GENEROUS;
        // A LinkedHashSet drops repeated keys and keeps first-seen order, so "Host" and
        // "host:25565" collapse into the single entry "host".
        LinkedHashSet<String> servers = new LinkedHashSet<>();
        if (excludedServers != null) {
            for (String value : excludedServers) {
                String key = serverKey(value);
                // Null, blank and over-long entries map to the empty key and are skipped.
                if (!key.isEmpty()) servers.add(key);
                // Stops at 256 distinct keys, so later entries are discarded, including a key that
                // excludeServer has just appended.
                if (servers.size() == 256) break;
            }
        }
        // The list is always replaced by a fresh ArrayList, so a null or immutable list becomes a
        // mutable one.
        excludedServers = new ArrayList<>(servers);
        return this;
    }

    public DormeRioConfig copy() {
        DormeRioConfig result = new DormeRioConfig();
        result.copyFrom(this);
        return result;
    }

    /**
     * Overwrites every field with the source's values and then normalizes this config; the source
     * is not changed. The server list is copied into a new list, so later edits to either config
     * do not reach the other, and a null source list becomes empty.
     */
    public void copyFrom(DormeRioConfig source) {
        enabled = source.enabled;
        animation = source.animation;
        color = source.color;
        durationSeconds = source.durationSeconds;
        fadeStart = source.fadeStart;
        fragments = source.fragments;
        fragmentSize = source.fragmentSize;
        upwardSpeed = source.upwardSpeed;
        spread = source.spread;
        glow = source.glow;
        trails = source.trails;
        lightningEnabled = source.lightningEnabled;
        lightningUseParticleColor = source.lightningUseParticleColor;
        lightningColor = source.lightningColor;
        lightningDurationSeconds = source.lightningDurationSeconds;
        lightningHeight = source.lightningHeight;
        lightningThickness = source.lightningThickness;
        lightningGlow = source.lightningGlow;
        lightningSound = source.lightningSound;
        lightningSoundVolume = source.lightningSoundVolume;
        butterflyLightningEnabled = source.butterflyLightningEnabled;
        butterflyColor = source.butterflyColor;
        butterflySize = source.butterflySize;
        butterflyOpacity = source.butterflyOpacity;
        butterflyGlow = source.butterflyGlow;
        butterflyTrails = source.butterflyTrails;
        butterflyDurationSeconds = source.butterflyDurationSeconds;
        butterflyCount = source.butterflyCount;
        butterflyFadeSeconds = source.butterflyFadeSeconds;
        butterflyRise = source.butterflyRise;
        butterflySpread = source.butterflySpread;
        supernovaLightningEnabled = source.supernovaLightningEnabled;
        supernovaColor = source.supernovaColor;
        supernovaSparkSize = source.supernovaSparkSize;
        supernovaGlow = source.supernovaGlow;
        supernovaRing = source.supernovaRing;
        supernovaDurationSeconds = source.supernovaDurationSeconds;
        supernovaFragments = source.supernovaFragments;
        supernovaDistance = source.supernovaDistance;
        supernovaFadeSeconds = source.supernovaFadeSeconds;
        supernovaSound = source.supernovaSound;
        supernovaSoundVolume = source.supernovaSoundVolume;
        abductionLightningEnabled = source.abductionLightningEnabled;
        abductionColor = source.abductionColor;
        abductionWidth = source.abductionWidth;
        abductionBeamOpacity = source.abductionBeamOpacity;
        abductionGlow = source.abductionGlow;
        abductionDurationSeconds = source.abductionDurationSeconds;
        abductionHeight = source.abductionHeight;
        abductionFlightDistance = source.abductionFlightDistance;
        abductionSound = source.abductionSound;
        abductionSoundVolume = source.abductionSoundVolume;
        quality = source.quality;
        detection = source.detection;
        allNearbyDeaths = source.allNearbyDeaths;
        recentHitSeconds = source.recentHitSeconds;
        maxEffects = source.maxEffects;
        maxDistance = source.maxDistance;
        excludedServers = source.excludedServers == null ? new ArrayList<>() : new ArrayList<>(source.excludedServers);
        normalize();
    }

    /**
     * DISINTEGRATION and null both read lightningEnabled.
     */
    public boolean lightningEnabledFor(Animation selected) {
        if (selected == Animation.BUTTERFLY_RELEASE) return butterflyLightningEnabled;
        if (selected == Animation.SUPERNOVA) return supernovaLightningEnabled;
        if (selected == Animation.ABDUCTION) return abductionLightningEnabled;
        return lightningEnabled;
    }

    /**
     * Writes the same field that lightningEnabledFor reads for each animation, and null writes
     * lightningEnabled.
     */
    public void setLightningEnabledFor(Animation selected, boolean value) {
        if (selected == Animation.BUTTERFLY_RELEASE) butterflyLightningEnabled = value;
        else if (selected == Animation.SUPERNOVA) supernovaLightningEnabled = value;
        else if (selected == Animation.ABDUCTION) abductionLightningEnabled = value;
        else lightningEnabled = value;
    }

    /**
     * Matches by normalized key, so "HOST:25565" counts as excluded when "host" is stored; a null
     * or empty key never matches.
     */
    public boolean isServerExcluded(String address) {
        String key = serverKey(address);
        return !key.isEmpty() && excludedServers != null && excludedServers.contains(key);
    }

    /**
     * Appends the key if it is new and then normalizes the whole config. That also clamps every
     * other field, and it drops the new key when 256 keys are already stored.
     */
    public void excludeServer(String address) {
        String key = serverKey(address);
        if (!key.isEmpty()) {
            if (excludedServers == null) {
                excludedServers = new ArrayList<>();
            }
            if (!excludedServers.contains(key)) {
                excludedServers.add(key);
            }
        }
        normalize();
    }

    /**
     * Strips surrounding whitespace, lowercases with the root locale so the result does not depend
     * on the default locale, and removes a trailing ":25565", so " Host:25565" becomes "host".
     * Null input, or a key longer than 255 characters, yields the empty string, which callers
     * treat as no key.
     */
    public static String serverKey(String address) {
        if (address == null) return "";
        String key = address.strip().toLowerCase(Locale.ROOT);
        if (key.endsWith(":25565")) key = key.substring(0, key.length() - 6);
        return key.length() <= 255 ? key : "";
    }

    /**
     * Math.clamp returns NaN for a NaN value, so any non-finite input takes the fallback;
     * infinities take the fallback as well and are not pinned to a bound.
     */
    private static float clamp(float value, float min, float max, float fallback) {
        return Float.isFinite(value) ? Math.clamp(value, min, max) : fallback;
    }
}
