package com.bralara.common.location;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

/**
 * Location helpers.
 */
public class PbLocationUtils {
    private PbLocationUtils() {
    }

    /**
     * @return "latitude,longitude", e.g. "51.5,-0.12", as map links take it.
     */
    @NonNull
    public static String toLatLongString(@NonNull LatLng latLng) {
        return latLng.latitude + "," + latLng.longitude;
    }
}
