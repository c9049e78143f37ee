// Stand-in for tungdx MediaPicker, which no registry here serves: only the members the app calls.
package vn.tungdx.mediapicker;

public final class MediaOptions {
    private final boolean video;
    private final boolean multiple;

    private MediaOptions(Builder builder) {
        this.video = builder.video;
        this.multiple = builder.multiple;
    }

    /** For the picker stand-in: whether videos rather than photos are picked. */
    public boolean isVideo() {
        return video;
    }

    /** For the picker stand-in: whether several items may be picked. */
    public boolean isMultiple() {
        return multiple;
    }

    public static final class Builder {
        private boolean video;
        private boolean multiple;

        public Builder() {
        }

        public Builder selectPhoto() {
            video = false;
            return this;
        }

        public Builder selectVideo() {
            video = true;
            return this;
        }

        public Builder canSelectMultiPhoto(boolean multiple) {
            this.multiple = multiple;
            return this;
        }

        public MediaOptions build() {
            return new MediaOptions(this);
        }
    }
}
