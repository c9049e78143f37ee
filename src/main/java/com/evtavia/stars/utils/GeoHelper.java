package com.evtavia.stars.utils;

import android.content.Intent;
import android.net.Uri;

import com.evtavia.stars.entities.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Location messages: a body of the form "geo:lat,lon".
 */
public final class GeoHelper {

    private static final Pattern GEO_URI = Pattern.compile("geo:(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)");

    private GeoHelper() {
    }

    public static boolean isGeoUri(String body) {
        return body != null && GEO_URI.matcher(body).matches();
    }

    /**
     * The geo URI itself first, then the same place on a web map for devices without a maps app.
     */
    public static Iterable<Intent> createGeoIntentsFromMessage(Message message) {
        List<Intent> intents = new ArrayList<>();
        String body = message.getBody();
        String[] latLon = body.substring("geo:".length()).split(",");
        intents.add(new Intent(Intent.ACTION_VIEW, Uri.parse(body)));
        intents.add(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/?mlat=" + latLon[0]
                + "&mlon=" + latLon[1] + "#map=16/" + latLon[0] + "/" + latLon[1])));
        return intents;
    }
}
