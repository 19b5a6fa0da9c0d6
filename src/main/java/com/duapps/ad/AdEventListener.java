package com.duapps.ad;

/**
 * Listener type that an ad can be given for its display events. The ads here send none, so it
 * declares no callback.
 */
public interface AdEventListener {
}
