/*
 * Picks the upn containers out of the services, so ServiceMapper can map each of their trigger
 * symbols to its container.
 */
package com.selrodor.live.utils.content.mapper;

import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.upn.CUEUpnContainer;

import java.util.List;

public final class UpnMapper extends ServiceMapper<CUEUpnContainer> {
    @Override
    protected List<CUEUpnContainer> select(CUEServices services) {
        return services.getUpns();
    }
}
