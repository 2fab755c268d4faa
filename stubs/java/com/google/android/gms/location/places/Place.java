// Stand-in for com.google.android.gms.location.places.Place from play-services-places, which is not
// served here. Only the members SendTextAction calls; LatLng is the real one from play-services-maps.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    CharSequence getAddress();

    LatLng getLatLng();
}
