/*
 * Derives the timing and color of one effect from the config's selected animation: an optional
 * lightning strike plays first, then the animation runs, and fragment time starts when the strike
 * ends.
 */
package dev.dormerio.core;

public final class EffectTimeline {
    private EffectTimeline() {}

    public static boolean lightningEnabled(DormeRioConfig config) {
        return config.lightningEnabledFor(config.animation);
    }

    public static float strikeDuration(DormeRioConfig config) {
        return lightningEnabled(config) ? config.lightningDurationSeconds : 0f;
    }

    /**
     * Strike time plus the selected animation's own duration; with the defaults, DISINTEGRATION
     * with lightning on gives 0.15 + 2.5 = 2.65 s.
     */
    public static float totalDuration(DormeRioConfig config) {
        float strikeDuration = strikeDuration(config);
        float durationSeconds = switch (config.animation) {
            case DISINTEGRATION -> config.durationSeconds;
            case BUTTERFLY_RELEASE -> config.butterflyDurationSeconds;
            case SUPERNOVA -> config.supernovaDurationSeconds;
            case ABDUCTION -> config.abductionDurationSeconds;
        };
        return strikeDuration + durationSeconds;
    }

    /**
     * Measures age from the end of the strike and holds it at zero during the strike: with a 0.15
     * s strike, age 1.15 gives 1.0 and age 0.1 gives 0.
     */
    public static float fragmentAge(float age, DormeRioConfig config) {
        return Math.max(0f, age - strikeDuration(config));
    }

    public static int effectiveLightningColor(DormeRioConfig config) {
        return config.lightningUseParticleColor ? effectiveColor(config) : config.lightningColor;
    }

    public static int effectiveColor(DormeRioConfig config) {
        return switch (config.animation) {
            case DISINTEGRATION -> config.color;
            case BUTTERFLY_RELEASE -> config.butterflyColor;
            case SUPERNOVA -> config.supernovaColor;
            case ABDUCTION -> config.abductionColor;
        };
    }
}
