package com.selrodor.live.utils.content.mapper;

import androidx.annotation.Nullable;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETrigger;
import com.selrodor.live.model.CUETriggerable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each trigger symbol of one type of service to the service that owns it.
 */
public abstract class ServiceMapper<T extends CUETriggerable> {

    protected abstract List<T> select(CUEServices services);

    /**
     * Null when the data has no service of this type. The first service that names a symbol keeps
     * it.
     */
    @Nullable
    public Map<String, T> map(@Nullable CUEData data) {
        CUEServices services = data == null ? null : data.getServices();
        List<T> list = services == null ? null : select(services);
        if (list == null || list.isEmpty()) {
            return null;
        }
        Map<String, T> map = new HashMap<>();
        for (T service : list) {
            CUETrigger[] triggers = service.getService().getTriggers();
            if (triggers == null) {
                continue;
            }
            for (CUETrigger trigger : triggers) {
                map.putIfAbsent(trigger.getSymbol(), service);
            }
        }
        return map;
    }
}
