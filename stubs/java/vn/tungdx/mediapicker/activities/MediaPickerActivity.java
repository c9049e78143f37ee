// Stand-in for tungdx MediaPicker, which no registry here serves: only the members the app calls.
// Instead of its own gallery screen, this opens the system content picker for photos or videos;
// the picker's result intent is then read back into MediaItems.
package vn.tungdx.mediapicker.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;

public final class MediaPickerActivity {

    private MediaPickerActivity() {
    }

    public static void open(Activity activity, int requestCode, MediaOptions options) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(options.isVideo() ? "video/*" : "image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options.isMultiple());
        activity.startActivityForResult(intent, requestCode);
    }

    /** The picked items, or null when the result holds none. */
    public static List<MediaItem> getMediaItemSelected(Intent data) {
        if (data == null) {
            return null;
        }
        List<MediaItem> items = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    items.add(new MediaItem(clip.getItemAt(i).getUri()));
                }
            }
        } else if (data.getData() != null) {
            items.add(new MediaItem(data.getData()));
        }
        return items.isEmpty() ? null : items;
    }
}
