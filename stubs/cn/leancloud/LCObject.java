// Stand-in for the cloud storage SDK's object class: the cloud's data is kept in memory, per process.
package cn.leancloud;

import io.reactivex.Observable;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Saving here never reaches a server. The id is made locally from a random UUID cut to 24 hex
 * characters, where the SDK takes the id the server returns. No createdAt or updatedAt is ever
 * set.
 */
public class LCObject {
    /** className → objectId → stored copy, shared with {@link StubServer}. */
    static final Map<String, Map<String, LCObject>> STORE = new LinkedHashMap<>();

    final String className;
    String objectId;
    final Map<String, Object> data = new LinkedHashMap<>();
    LCACL acl;

    public LCObject(String className) {
        this.className = className;
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public int getInt(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public double getDouble(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public LCFile getLCFile(String key) {
        return (LCFile) get(key);
    }

    public String getObjectId() {
        return objectId;
    }

    public void setACL(LCACL acl) {
        this.acl = acl;
    }

    public Observable<? extends LCObject> saveInBackground() {
        return Observable.fromCallable(() -> {
            save();
            return this;
        });
    }

    /** Saves unsaved objects in fields first, then stores a copy with pointers in their place. */
    void save() throws Exception {
        LCObject record = copy(this, getClass());
        for (Map.Entry<String, Object> field : data.entrySet()) {
            if (field.getValue() instanceof LCObject) {
                LCObject value = (LCObject) field.getValue();
                if (value.objectId == null) {
                    value.save();
                }
                record.data.put(field.getKey(), pointer(value));
            }
        }
        synchronized (STORE) {
            if (objectId == null) {
                objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
            }
            record.objectId = objectId;
            STORE.computeIfAbsent(className, k -> new LinkedHashMap<>()).put(objectId, record);
        }
    }

    void delete() {
        synchronized (STORE) {
            STORE.getOrDefault(className, new LinkedHashMap<>()).remove(objectId);
        }
    }

    static Map<String, LCObject> table(String className) {
        synchronized (STORE) {
            return new LinkedHashMap<>(STORE.getOrDefault(className, new LinkedHashMap<>()));
        }
    }

    static LCObject stored(String className, String objectId) {
        synchronized (STORE) {
            return STORE.getOrDefault(className, new LinkedHashMap<>()).get(objectId);
        }
    }

    static LCObject pointer(LCObject object) {
        LCObject pointer = newInstance(object.getClass());
        pointer.objectId = object.objectId;
        return pointer;
    }

    public static <T extends LCObject> T createWithoutData(Class<T> clazz, String objectId) throws e_2 {
        if (objectId == null || objectId.isEmpty()) {
            throw new e_2(104, "Missing objectId.");
        }
        T object = newInstance(clazz);
        object.objectId = objectId;
        return object;
    }

    public static <T extends LCObject> T cast(LCObject object, Class<T> clazz) {
        return object == null ? null : copy(object, clazz);
    }

    static <T extends LCObject> T copy(LCObject object, Class<T> clazz) {
        T copy = newInstance(clazz);
        copy.objectId = object.objectId;
        copy.data.putAll(object.data);
        copy.acl = object.acl;
        return copy;
    }

    static <T extends LCObject> T newInstance(Class<T> clazz) {
        try {
            java.lang.reflect.Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
