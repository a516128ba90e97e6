/*
 * Picks the light shows out of the services, so ServiceMapper can map each of their trigger
 * symbols to its light show.
 */
package com.selrodor.live.utils.content.mapper;

import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.lightshow.LightShow;

import java.util.List;

public final class LightShowMapper extends ServiceMapper<LightShow> {
    @Override
    protected List<LightShow> select(CUEServices services) {
        return services.getLightShows();
    }
}
