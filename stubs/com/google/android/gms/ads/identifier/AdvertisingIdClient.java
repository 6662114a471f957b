/*
 * Stand-in for the advertising id of Google Play services, which the host has no service for:
 * a random UUID-shaped id, made once per process.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static final class Info {
        public String getId() {
            return ID;
        }
    }
}
