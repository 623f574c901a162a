package dev.dormerio;

/** Added to every entity render state: whether the entity is hidden behind a death effect. */
public interface HiddenState {
    /**
     * The dormerio$ prefix keeps these names apart from the game's own render state methods.
     */
    boolean dormerio$isHidden();

    void dormerio$setHidden(boolean value);
}
