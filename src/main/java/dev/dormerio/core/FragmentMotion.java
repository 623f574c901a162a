/*
 * Turns a per-fragment seed and an age into an offset, alpha, scale and color mix for a fragment
 * that spirals outward and rises. seed() draws five values from one hash chain, and sample()
 * evaluates them against the config's durationSeconds, fadeStart, spread and upwardSpeed. blendRgb
 * mixes packed colors.
 */
package dev.dormerio.core;

public final class FragmentMotion {
    private static final float ANTICIPATION_SECONDS = 0.05f;
    private static final float RELEASE_STAGGER_SECONDS = 0.04f;
    private static final float ACCELERATION_SECONDS = 0.1f;

    private FragmentMotion() {}

    public record Vec3(double x, double y, double z) {
        public Vec3 add(Vec3 other) {
            return new Vec3(x + other.x, y + other.y, z + other.z);
        }

        public Vec3 scale(double factor) {
            return new Vec3(x * factor, y * factor, z * factor);
        }
    }

    public record Seed(float releaseDelaySeconds, float phase, float horizontal, float rise, float size) {
    }

    public record Sample(Vec3 offset, float alpha, float scale, float colorMix) {
    }

    /**
     * Each mix call advances the hash and feeds one value: delay in [0.05, 0.09), phase in [0,
     * 2π), horizontal in [0.25, 1), rise in [0.65, 1.35) and size in [0.7, 1.3). The same inputs
     * always give the same seed.
     */
    public static Seed seed(long effectSeed, int fragmentIndex) {
        long bits = mix(effectSeed + fragmentIndex * 0x9E3779B97F4A7C15L);
        float delay = ANTICIPATION_SECONDS + unit(bits) * RELEASE_STAGGER_SECONDS;
        bits = mix(bits);
        float phase = unit(bits) * (float) (Math.PI * 2.0);
        bits = mix(bits);
        float horizontal = 0.25f + unit(bits) * 0.75f;
        bits = mix(bits);
        float rise = 0.65f + unit(bits) * 0.7f;
        bits = mix(bits);
        float size = 0.7f + unit(bits) * 0.6f;
        return new Seed(delay, phase, horizontal, rise, size);
    }

    public static Sample sample(Seed seed, float ageSeconds, DormeRioConfig config) {
        // Timing uses durationSeconds whichever animation is selected, and the 0.01 floor keeps
        // the divisions finite.
        float duration = Math.max(0.01f, config.durationSeconds);
        float progress = Math.clamp(ageSeconds / duration, 0f, 1f);
        float remaining = Math.max(0f, duration - seed.releaseDelaySeconds);
        // Movement starts after the seed's release delay and stops at the end of the duration:
        // with duration 2.5, delay 0.07 and age 1.0, elapsed is 0.93 and local is about 0.38.
        float elapsed = Math.clamp(ageSeconds - seed.releaseDelaySeconds, 0f, remaining);
        float local = elapsed / Math.max(0.01f, remaining);
        // Eases movement in over the first 0.1 s after release, so a fragment does not jump
        // straight to full speed.
        float release = smooth(0f, ACCELERATION_SECONDS, elapsed);
        double radius = config.spread * seed.horizontal * elapsed * 0.32 * release;
        double angle = seed.phase + elapsed * (0.9 + seed.horizontal * 0.65);
        // Subtracting the start direction, scaled by 1 − local, keeps the offset near zero just
        // after release; at local 1 the fragment sits on its plain circle.
        double x = (Math.cos(angle) - Math.cos(seed.phase) * (1f - local)) * radius;
        double z = (Math.sin(angle) - Math.sin(seed.phase) * (1f - local)) * radius;
        double y = config.upwardSpeed * seed.rise * elapsed * release * (0.4 + 0.35 * local);
        // Fully opaque until progress reaches fadeStart, then eased down to 0 by the end of the
        // duration.
        float alpha = 1f - smooth(config.fadeStart, 1f, progress);
        // Shrinks to zero between 30% and 100% of the fragment's own time, while the seed's size
        // factor blends in as release ramps up.
        float scale = (1f - smooth(0.3f, 1f, local)) * (1f + (seed.size - 1f) * release);
        float colorMix = smooth(0.015f, 0.6f, local);
        return new Sample(new Vec3(x, y, z), alpha, scale, colorMix);
    }

    /**
     * Mixes each 8-bit channel linearly and drops alpha: black and 0xFF8FD8 at 0.5 give 0x80486C.
     */
    public static int blendRgb(int original, int glow, float amount) {
        float t = Math.clamp(amount, 0f, 1f);
        int red = Math.round(((original >>> 16) & 0xFF) * (1f - t) + ((glow >>> 16) & 0xFF) * t);
        int green = Math.round(((original >>> 8) & 0xFF) * (1f - t) + ((glow >>> 8) & 0xFF) * t);
        int blue = Math.round((original & 0xFF) * (1f - t) + (glow & 0xFF) * t);
        return (red << 16) | (green << 8) | blue;
    }

    private static float smooth(float start, float end, float value) {
        // Smoothstep over [start, end]; the 0.0001 floor avoids dividing by zero when the bounds
        // meet.
        float t = Math.clamp((value - start) / Math.max(0.0001f, end - start), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Scrambles all 64 bits so that nearby inputs give unrelated outputs.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    private static float unit(long value) {
        // Keeps the top 24 bits and divides by 2^24, giving a value in [0, 1) that a float holds
        // exactly.
        return (value >>> 40) / 16_777_216f;
    }
}
