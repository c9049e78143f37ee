/*
 * Enumerates five attachment kinds, from photo capture and gallery picks to video and audio.
 */
package com.evtavia.stars.utils;

public enum AttachmentType {
    TAKE_PHOTO,
    GALLERY,
    VIDEO_GALLERY,
    VIDEO_CAM,
    AUDIO
}
