/*
 * Builds and caches square avatar bitmaps for contacts, conversations, group chats, accounts and
 * plain names. Each get looks up a prefixed string key in an LruCache. That cache is either the
 * service's shared one or a local one. On a miss, get tries a photo URI or a stored avatar through
 * FileBackend. Otherwise it draws a coloured circle with a first letter using drawTile. Every key
 * builder records the requested size in the sizes list, so the clear methods can remove the key
 * for each size seen as well as any key matching the item's prefix.
 */
package com.evtavia.stars.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.LruCache;

import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Bookmark;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.ListItem;
import com.evtavia.stars.entities.MucOptions;
import com.evtavia.stars.persistance.FileBackend;
import com.evtavia.stars.utils.UIHelper;
import com.brivania.common.Logger;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AvatarService {

    /**
     * Every distinct size ever passed to a key builder, so the clear methods can rebuild and
     * remove each size's key; it only grows and is guarded by its own lock.
     */
    private final ArrayList<Integer> sizes = new ArrayList<>();
    private FileBackend fileBackend;
    /**
     * Holds either the service's shared cache or a local one from init, keyed by the prefixed
     * strings that the key methods build.
     */
    private LruCache<String, Bitmap> mBitmapCache;

    public AvatarService(Context mContext, FileBackend fileBackend, StarsConnect starsConnectService) {
        this.fileBackend = fileBackend;

        // With a service, its cache is shared, so avatars built here are seen by other users of
        // that cache; if the service hands back null, getBitmapCache creates a local one on first
        // use.
        if (starsConnectService != null)
            this.mBitmapCache = starsConnectService.getBitmapCache();
        else
            init();
    }

    /**
     * Draws a filled circle of tileColor with the upper-cased first character in light text sized
     * at 80% of the tile width. The circle's centre and radius both come from bottom / 2, so it
     * sits at the canvas origin and callers pass left and top as 0; for size 96 the radius is 48
     * and the text size 76.8.
     */
    public static void drawTile(Canvas canvas, String letter, int tileColor, int left, int top, int right, int bottom) {
        letter = letter.toUpperCase(Locale.getDefault());
        Paint tilePaint = new Paint(), textPaint = new Paint();
        tilePaint.setColor(tileColor);
        tilePaint.setAntiAlias(true);
        tilePaint.setFilterBitmap(true);
        tilePaint.setDither(true);
        textPaint.setAntiAlias(true);
        textPaint.setFilterBitmap(true);
        textPaint.setDither(true);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xfffafafa);
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setTextSize((float) ((right - left) * 0.8));
        Rect rect = new Rect();

        // Integer division happens before the float cast, so an odd bottom such as 97 gives a
        // radius of 48.
        float radius = (float) (bottom / 2);

        canvas.drawCircle(radius, radius, radius, tilePaint);
        // Only the first character is measured, so letter must hold at least one character;
        // callers substitute "X" for empty names.
        textPaint.getTextBounds(letter, 0, 1, rect);
        float width = textPaint.measureText(letter);
        // Subtracting half the measured width centres the glyph across; adding half its bound
        // height to the vertical centre drops the baseline so the glyph's body sits on the middle.
        canvas.drawText(letter, ((float) ((left + right) / 2)) - (width / 2.0f),
                ((float) ((top + bottom) / 2)) + ((float) (rect.height() / 2)), textPaint);


    }

    private void init() {
        // Memory is taken in kilobytes and sizeOf also reports kilobytes, so the budget is one
        // eighth of the heap limit; a 256 MiB limit gives 262144 / 8 = 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mBitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String s, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public LruCache<String, Bitmap> getBitmapCache() {
        if (mBitmapCache == null) {
            init();
        }
        return mBitmapCache;
    }

    public FileBackend getFileBackend() {
        return fileBackend;
    }

    /**
     * Tries a profile photo URI cropped to a square, then the stored avatar, then a letter tile
     * from the display name, and caches whichever succeeds; the letter-tile fallback always
     * returns a bitmap, so the put never gets a null.
     */
    private Bitmap get(final Contact contact, final int size, boolean cachedOnly) {

        final String KEY = key(contact, size);
        Bitmap avatar = getBitmapCache().get(KEY);
        if (avatar == null) {
            if (contact.getProfilePhoto() != null) {
                avatar = getFileBackend().cropCenterSquare(Uri.parse(contact.getProfilePhoto()), size);
            }
            if (avatar == null && contact.getAvatar() != null) {
                avatar = getFileBackend().getAvatar(contact.getAvatar(), size);
            }
            if (avatar == null) {
                avatar = get(contact.getDisplayName(), size, false);
            }
            getBitmapCache().put(KEY, avatar);

        }
        return avatar;
    }

    /**
     * Removes every cached entry whose key starts with this contact's account and contact prefix,
     * iterating a snapshot copy so removals do not disturb the loop.
     */
    public void clear(final Contact contact) {

        String accountJid = contact.getAccount().getJid().toBareJid() + "_";
        String contactJid = contact.getJid() + "_";
        String startKey = "contact_" + accountJid + contactJid;
        Map<String, Bitmap> maps = getBitmapCache().snapshot();
        Set<String> set = maps.keySet();
        for (String key : set) {
            if (key.startsWith(startKey)) {
                getBitmapCache().remove(key);
                Logger.e("clear", "Clearing image from cache size, key=" + key);
            }
        }
        Logger.e("clear", "Clearing image from cache size=" + sizes.size());
        // Empties the whole shared cache, so every avatar of every item is rebuilt on its next
        // request.
        getBitmapCache().evictAll();

        // Each size in the list is already present, so key never adds to the list while it is
        // iterated; the lock is reentrant, so the nested synchronized block in key does not block.
        synchronized (this.sizes) {
            for (final Integer size : this.sizes) {
                Logger.e("clear", "Clearing image from cache=" + size);
                getBitmapCache().remove(key(contact, size));
            }
        }
    }

    /**
     * Builds "contact_<bare account JID>_<contact JID>_<size>", the form the prefix match in clear
     * relies on, and records the size as a side effect.
     */
    private String key(final Contact contact, final int size) {
        synchronized (this.sizes) {
            if (!sizes.contains(size))
                sizes.add(size);
        }
        String accountJid = contact.getAccount().getJid().toBareJid() + "_";
        String contactJid = contact.getJid() + "_";
        return "contact_" + accountJid + contactJid + String.valueOf(size);
    }

    public Bitmap get(final ListItem item, final int size) {
        return get(item, size, false);
    }

    /**
     * Contacts use their photo or avatar, bookmarks with an open conversation use that
     * conversation's avatar, and anything else gets a letter tile from its display name.
     */
    public Bitmap get(final ListItem item, final int size, boolean cachedOnly) {
        if (item instanceof Contact) {
            return get((Contact) item, size, cachedOnly);
        } else if (item instanceof Bookmark) {
            final Bookmark bookmark = (Bookmark) item;
            if (bookmark.getConversation() != null) {
                return get(bookmark.getConversation(), size, cachedOnly);
            } else {
                return get(item.getDisplayName(), size, cachedOnly);
            }
        } else {
            return get(item.getDisplayName(), size, cachedOnly);
        }
    }

    public Bitmap get(final Conversation conversation, final int size) {
        return get(conversation, size, false);
    }

    /**
     * In single mode a push-notification conversation shows the user's own profile contact and any
     * other shows its contact; every other mode takes the group-chat path.
     */
    public Bitmap get(final Conversation conversation, final int size, boolean cachedOnly) {
        // mode 0: single-user conversation
        if (conversation.getMode() == Conversation.MODE_SINGLE) {

            if (conversation.isPushNotification()) {
                return get(conversation.getMyProfileContact(), size, cachedOnly);
            } else {
                return get(conversation.getContact(), size, cachedOnly);
            }

        } else {
            return get(conversation.getMucOptions(), size, cachedOnly);
        }
    }

    public void clear(final Conversation conversation) {
        if (conversation.getMode() == Conversation.MODE_SINGLE) {
            clear(conversation.getContact());
        } else {
            clear(conversation.getMucOptions());
        }
    }

    /**
     * On a miss without cachedOnly, uses the conversation's "avatar" attribute as an image URI and
     * caches the cropped result; with no attribute or a failed crop it draws a letter tile from
     * the conversation name. With cachedOnly set, a miss returns null.
     */
    private Bitmap get(final MucOptions mucOptions, final int size, boolean cachedOnly) {
        final String KEY = key(mucOptions, size);
        Bitmap avatar = getBitmapCache().get(KEY);
        if (avatar == null && !cachedOnly) {


            Conversation conversation = mucOptions.getConversation();
            String avatarAttribute = conversation.getAttribute("avatar");
            if (avatarAttribute != null) {

                Bitmap croppedBitmap = getFileBackend().cropCenterSquare(Uri.parse(avatarAttribute), size);
                if (croppedBitmap != null) {
                    getBitmapCache().put(KEY, croppedBitmap);
                    return croppedBitmap;
                }
            }

            final ArrayList<MucOptions.User> users = new ArrayList<>(mucOptions.getUsers());
            final int count = users.size();
            avatar = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(avatar);
            // Clearing to transparent keeps the area outside the drawn circle see-through.
            avatar.eraseColor(0x00000000);
            String displayName = mucOptions.getConversation().getName();
            // Empty names fall back to "X" because drawTile reads one character.
            String letter = displayName.isEmpty() ? "X" : displayName.substring(0, 1);
            final int color = UIHelper.getColorForName(displayName);
            drawTile(c, letter, color, 0, 0, size, size);

            getBitmapCache().put(KEY, avatar);

        }

        return avatar;
    }

    /**
     * Removes keys starting with "conversation_" plus the conversation UUID, then also the exact
     * key for each recorded size.
     */
    public void clear(final MucOptions options) {

        String conversationUuid = options.getConversation().getUuid();
        String startKey = "conversation_" + conversationUuid;
        Map<String, Bitmap> maps = getBitmapCache().snapshot();
        Set<String> set = maps.keySet();
        for (String key : set) {
            if (key.startsWith(startKey)) {
                getBitmapCache().remove(key);
                Logger.e("clear", "Clearing image from account cache size, key=" + key);
            }
        }

        synchronized (this.sizes) {
            for (final Integer size : this.sizes) {
                getBitmapCache().remove(key(options, size));
            }
        }

    }

    /**
     * Builds "conversation_<uuid>_<size>" and records the size.
     */
    private String key(final MucOptions options, final int size) {
        synchronized (this.sizes) {
            if (!sizes.contains(size))
                sizes.add(size);
        }
        String conversationUuid = options.getConversation().getUuid() + "_";
        return "conversation_" + conversationUuid + String.valueOf(size);
    }

    /**
     * Has no cachedOnly mode; on a miss it uses the account's stored avatar, else a letter tile
     * from the bare JID, and caches the result.
     */
    public Bitmap get(final Account account, final int size) {
        final String KEY = key(account, size);
        Bitmap avatar = getBitmapCache().get(KEY);
        if (avatar != null) {
            return avatar;
        }
        avatar = getFileBackend().getAvatar(account.getAvatar(), size);
        if (avatar == null) {
            avatar = get(account.getJid().toBareJid().toString(), size, false);
        }
        getBitmapCache().put(KEY, avatar);
        return avatar;
    }

    /**
     * The prefix includes the underscore after the UUID, so only keys of this exact account match.
     */
    public void clear(final Account account) {

        String accountUuid = account.getUuid() + "_";
        String startKey = "account_" + accountUuid;
        Map<String, Bitmap> maps = getBitmapCache().snapshot();
        Set<String> set = maps.keySet();
        for (String key : set) {
            if (key.startsWith(startKey)) {
                getBitmapCache().remove(key);
                Logger.e("clear", "Clearing image from account cache size, key=" + key);
            }
        }

        synchronized (this.sizes) {
            for (final Integer size : this.sizes) {
                getBitmapCache().remove(key(account, size));
            }
        }

    }

    private String key(final Account account, final int size) {
        synchronized (this.sizes) {
            if (!sizes.contains(size))
                sizes.add(size);
        }
        String accountUuid = account.getUuid() + "_";
        return "account_" + accountUuid + String.valueOf(size);
    }

    public Bitmap get(final String prefix, final int size) {
        return get(prefix, size, false);
    }

    /**
     * With cachedOnly a miss returns null without drawing. The letter comes from the trimmed name,
     * but the colour and key use prefix as given, so " abc" and "abc" share a letter yet are
     * cached separately.
     */
    public Bitmap get(final String prefix, final int size, boolean cachedOnly) {
        final String KEY = key(prefix, size);
        Bitmap avatar = getBitmapCache().get(KEY);
        if (avatar == null && !cachedOnly) {
            avatar = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(avatar);
            String name = prefix.trim();

            String letter = name.isEmpty() ? "X" : name.substring(0, 1);
            final int color = UIHelper.getColorForName(prefix);
            drawTile(c, letter, color, 0, 0, size, size);

            getBitmapCache().put(KEY, avatar);
        }
        return avatar;
    }

    /**
     * Builds "generic_<prefix>_<size>"; prefix "abc" with size 48 gives "generic_abc_48".
     */
    private String key(final String prefix, final int size) {
        synchronized (this.sizes) {
            if (!sizes.contains(size))
                sizes.add(size);
        }
        return "generic_" + prefix + "_" + String.valueOf(size);
    }


}
