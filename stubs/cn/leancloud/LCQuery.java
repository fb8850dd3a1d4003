// Stand-in for the storage SDK's query: finds and counts stored objects of one class in memory.
package cn.leancloud;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public class LCQuery<T extends LCObject> {
    private final String className;
    private final Set<String> includes = new HashSet<>();
    private final List<Predicate<LCObject>> conditions = new ArrayList<>();
    private int skip;
    /**
     * With no limit set, every match is returned, whereas the SDK's queries default to 100
     * results.
     */
    private int limit = Integer.MAX_VALUE;

    public LCQuery(String className) {
        this.className = className;
    }

    /** include: the pointer in this field comes back as the whole object. */
    public LCQuery<T> Z(String key) {
        includes.add(key);
        return this;
    }

    /** equal-to; objects compare by id. */
    public LCQuery<T> C0(String key, Object value) {
        // A plain id string also matches a pointer with that id here; the cloud matches a pointer
        // field only against a pointer.
        return where(o -> Objects.equals(idOf(o.get(key)), idOf(value)));
    }

    LCQuery<T> where(Predicate<LCObject> condition) {
        conditions.add(condition);
        return this;
    }

    public LCQuery<T> s0(int skip) {
        this.skip = skip;
        return this;
    }

    public LCQuery<T> m0(int limit) {
        this.limit = limit;
        return this;
    }

    /** find */
    public Observable<List<T>> x() {
        return Observable.fromCallable(this::find);
    }

    /** count */
    public Observable<Integer> p() {
        return Observable.fromCallable(() -> matches().size());
    }

    @SuppressWarnings("unchecked")
    List<T> find() {
        List<LCObject> matches = matches();
        List<T> results = new ArrayList<>();
        for (LCObject record : matches.subList(Math.min(skip, matches.size()),
                (int) Math.min(matches.size(), (long) skip + limit))) {
            LCObject result = LCObject.copy(record, record.getClass());
            for (String key : includes) {
                if (result.get(key) instanceof LCObject) {
                    LCObject pointer = (LCObject) result.get(key);
                    LCObject full = LCObject.stored(pointer.className, pointer.objectId);
                    if (full != null) {
                        result.put(key, LCObject.copy(full, full.getClass()));
                    }
                }
            }
            results.add((T) result);
        }
        return results;
    }

    private List<LCObject> matches() {
        LCUser user = LCUser.getCurrentUser();
        List<LCObject> matches = new ArrayList<>();
        for (LCObject record : LCObject.table(className).values()) {
            boolean readable = record.acl == null || (user != null && record.acl.readers.contains(user.objectId));
            if (readable && conditions.stream().allMatch(c -> c.test(record))) {
                matches.add(record);
            }
        }
        return matches;
    }

    private static Object idOf(Object value) {
        return value instanceof LCObject ? ((LCObject) value).objectId : value;
    }
}
