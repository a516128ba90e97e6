/*
 * Picks the selfie cams out of the services, so ServiceMapper can map each of their trigger
 * symbols to its selfie cam.
 */
package com.selrodor.live.utils.content.mapper;

import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.selfiecam.SelfieCam;

import java.util.List;

public final class SelfieCamMapper extends ServiceMapper<SelfieCam> {
    @Override
    protected List<SelfieCam> select(CUEServices services) {
        return services.getSelfieCams();
    }
}
