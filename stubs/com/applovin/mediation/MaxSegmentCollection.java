// Stand-in for the AppLovin SDK (MAX), not the SDK: the real one cannot be had here as a usable jar.
package com.applovin.mediation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MaxSegmentCollection {
    private final List<MaxSegment> segments;

    private MaxSegmentCollection(List<MaxSegment> segments) {
        this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<MaxSegment> getSegments() {
        return segments;
    }

    public static class Builder {
        private final List<MaxSegment> segments = new ArrayList<>();

        private Builder() {
        }

        public Builder addSegment(MaxSegment segment) {
            segments.add(segment);
            return this;
        }

        public MaxSegmentCollection build() {
            return new MaxSegmentCollection(segments);
        }
    }
}
