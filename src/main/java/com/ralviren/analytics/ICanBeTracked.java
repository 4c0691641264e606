/*
 * Supplies the Context that Analytics uses to obtain a tracker.
 */
package com.ralviren.analytics;

import android.content.Context;

public interface ICanBeTracked {
    Context getContext();
}
