package com.google.android.gms.common.api;

/** Plain stand-in of a Google Play services API that a client is built with (here only Plus.API). */
public final class Api {
}
