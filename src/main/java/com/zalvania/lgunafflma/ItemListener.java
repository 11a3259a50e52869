/*
 * Callback that receives a track URL together with its new cache state.
 */
package com.zalvania.lgunafflma;

import com.zalvania.lgunafflma.CacheItem.CacheState;

public interface ItemListener {
    void onItemStatus(String url, CacheState status);
}
