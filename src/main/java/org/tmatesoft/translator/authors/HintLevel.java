package org.tmatesoft.translator.authors;

/**
 * How strongly the hints of a path agree, from no evidence to certainty. Used as the shelf
 * probability of a path: the higher, the more the path looks like short-lived work of its own.
 */
public enum HintLevel {
    NONE(0, 1.0f),
    DEFAULT(0, 1.0f),
    LOW(1, 0.9f),
    MEDIUM(2, 0.8f),
    /**
     * A single author, which counts as much as MEDIUM.
     */
    UNIQUE(2, 0.8f),
    HIGH(3, 0.4f),
    CERTAIN(4, 0.1f);

    /**
     * Level from which WeightRule weighs a first change by the level's own weight.
     */
    public static final HintLevel THRESHOLD = MEDIUM;

    private final int value;
    private final float weight;

    HintLevel(int value, float weight) {
        this.value = value;
        this.weight = weight;
    }

    public int getValue() {
        return value;
    }

    public int level() {
        return value;
    }

    /**
     * Factor applied to branch weights found through a change of this level.
     */
    public float weight() {
        return weight;
    }

    /**
     * The first level with the given value, capped at CERTAIN.
     */
    public static HintLevel ofValue(int value) {
        if (value >= CERTAIN.value) {
            return CERTAIN;
        }
        for (HintLevel level : values()) {
            if (level.value >= value) {
                return level;
            }
        }
        return NONE;
    }
}
