package com.obrorio.android.reward;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.event.EventConfig;
import com.obrorio.android.flow.FlowFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Stores the announced, issued and ignored completion ids.
 */
public final class CompletionIdStore extends EventConfig {
    private static final String ANNOUNCED_KEY = "completion_ids_announced";
    private static final String ISSUED_KEY = "completion_ids_issued";
    private static final String IGNORED_KEY = "completion_ids_ignored";

    public CompletionIdStore(JsonInterface json, FlowFactory factory) {
        super(json, factory);
    }

    @Override
    public CompletionIdStore copy() {
        // The copy keeps this store's flow factory; its data is whatever storage.fromJson returns for
        // a null object.
        return new CompletionIdStore(this.storage.fromJson(null), this.getFlowFactory());
    }

    @Override
    public JSONObject toJsonObject() {
        // Always null.
        return null;
    }

    public Set getAnnounced() {
        // A missing key gives an empty set; duplicate ids collapse.
        return toSet(storage.getArray(ANNOUNCED_KEY, new Long[0], Long.class));
    }

    public void addAnnounced(long id) {
        // putObject appends the id to the stored array.
        storage.putObject(ANNOUNCED_KEY, Long.valueOf(id));
    }

    public Set getIssued() {
        return toSet(storage.getArray(ISSUED_KEY, new Long[0], Long.class));
    }

    public void removeIssued(Long issued) {
        storage.putArray(ISSUED_KEY, withoutId(issued, getIssued()));
    }

    public void removeIgnored(Long ignored) {
        storage.putArray(IGNORED_KEY, withoutId(ignored, getIgnored()));
    }

    // copy of the ids without the given one
    private static Long[] withoutId(Long id, Set ids) {
        ArrayList list = new ArrayList(ids);
        // id is a Long, so remove(Object) is chosen, not removal by index. Since the ids come from
        // a Set, at most one entry goes.
        list.remove(id);
        return (Long[])list.toArray(new Long[list.size()]);
    }

    public void addIssued(long id) {
        // putObject appends the id to the stored array.
        storage.putObject(ISSUED_KEY, Long.valueOf(id));
    }

    public Set getIgnored() {
        return toSet(storage.getArray(IGNORED_KEY, new Long[0], Long.class));
    }

    private static Set toSet(Object[] objects) {
        Set result = new HashSet();
        for (Object o : objects)
            result.add(o);
        return result;
    }

    public void addIgnored(long id) {
        storage.putObject(IGNORED_KEY, Long.valueOf(id));
    }
}
