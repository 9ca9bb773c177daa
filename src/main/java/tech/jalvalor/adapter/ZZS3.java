package tech.jalvalor.adapter;

/**
 * Adapter "3": its name for the report tag that AdNameAppender builds.
 */
public final class ZZS3 {
    public String getName() {
        return "3";
    }
}
