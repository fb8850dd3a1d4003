// Stand-in for the storage SDK's followee record: one user following another.
package cn.leancloud;

public class g_2 extends LCObject {
    public g_2() {
        super("_Followee");
    }

    /** The followee. */
    public LCUser a() {
        return (LCUser) get("followee");
    }
}
