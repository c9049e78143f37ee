// Stand-in for android-transcoder, which no registry here serves: only the members the app calls.
package net.ypresto.androidtranscoder.format;

/** The output format a transcode aims at. */
public interface MediaFormatStrategy {
}
