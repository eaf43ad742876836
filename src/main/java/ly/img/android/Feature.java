package ly.img.android;

/**
 * Features that a license can grant, identified by their name in the license file.
 */
public enum Feature {
    /**
     * Each constant's string is the exact name matched against the license file's feature list, so
     * renaming a string changes which licenses grant the feature.
     */
    TRIM("trim"),
    TEXT("text"),
    AUDIO("audio"),
    BRUSH("brush"),
    FOCUS("focus"),
    FRAME("frame"),
    MAGIC("magic"),
    EXPORT("export"),
    CAMERA("camera"),
    FILTER("filter"),
    STICKER("sticker"),
    LIBRARY("library"),
    OVERLAY("overlay"),
    TRANSFORM("transform"),
    WHITE_LABEL("whitelabel"),
    ADJUSTMENTS("adjustment"),
    TEXT_DESIGN("textdesign"),
    COMPOSITION("composition"),
    VIDEO_LIBRARY("videolibrary"),
    ALLOW_CUSTOM_ASSET("customassets"),
    NO_EXPORT_TRACKING("noexporttracking");


    String name;

    Feature(String name) {
        this.name = name;
    }

    /**
     * Returns the feature with the given license name, or null if there is none.
     */
    static Feature parse(String match) {
        // This is a linear scan over all constants. Matching is case-sensitive, and an unknown
        // name yields null rather than an exception.
        for (Feature f : Feature.values()) {
            if (f.name.equals(match)) {
                return f;
            }
        }
        return null;
    }
}
