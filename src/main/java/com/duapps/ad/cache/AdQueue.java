/*
 * Keeps loaded interstitial ads in a synchronized list that works as a stack, so the most recently
 * pushed ad is handed out first. countValid both counts live ads and removes expired ones, so
 * calling it also prunes the queue.
 */
package com.duapps.ad.cache;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AdQueue {
    private final List<FbInterstitialAd> items = Collections.synchronizedList(new LinkedList<FbInterstitialAd>());
    
    public int countValid() {
        int count = 0;
        final Iterator<FbInterstitialAd> iterator;
        synchronized (items) {
            iterator = items.iterator();
            while (iterator.hasNext()) {
                final FbInterstitialAd ad = iterator.next();
                if (ad.isValid()) {
                    ++count;
                } else {
                    // Expired ads are dropped here through the iterator, which is safe only
                    // because the whole walk holds the list's lock.
                    iterator.remove();
                }
            }
        }
        return count;
    }
    
    public void push(FbInterstitialAd ad) {
        // An ad already held is not added twice; new ads go to index 0, where pop reads.
        if (!items.contains(ad)) {
            // 保证在第一个位置
            synchronized (items) {
                items.add(0, ad);
            }
        }
    }
    
    public FbInterstitialAd pop() {
        synchronized (items) {
            // Returns null on an empty queue; validity is not checked here, so callers must filter
            // expired ads themselves.
            return items.isEmpty() ? null : items.remove(0);
        }
    }
}
