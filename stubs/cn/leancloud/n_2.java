// Stand-in: the storage SDK's shrunk name for its object class.
package cn.leancloud;

public class n_2 extends LCObject {
    public n_2(String className) {
        super(className);
    }
}
