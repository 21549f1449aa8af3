/*
 * Receives ad outcomes; InternalAd calls onFinish(false) when no ad can be played.
 */
package com.ixmedor.internalad;

public interface InternalAdCallback {
    public void onFinish(boolean isReward);
    public void onClick();
}
