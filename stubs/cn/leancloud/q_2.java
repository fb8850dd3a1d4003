// Stand-in: the storage SDK's shrunk name for its query class.
package cn.leancloud;

public class q_2<T extends LCObject> extends LCQuery<T> {
    public q_2(String className) {
        super(className);
    }
}
