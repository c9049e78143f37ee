// Stand-in for android-transcoder, which no registry here serves: only the members the app calls.
package net.ypresto.androidtranscoder.format;

public final class MediaFormatStrategyPresets {

    private MediaFormatStrategyPresets() {
    }

    /** 720p video at the given bit rate in bit/s. */
    public static MediaFormatStrategy createAndroid720pStrategy(final int bitrate) {
        return new MediaFormatStrategy() {
            @Override
            public String toString() {
                return "720p@" + bitrate;
            }
        };
    }
}
