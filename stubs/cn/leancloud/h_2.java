// Stand-in for the storage SDK's friend request: sender "user", target "friend" and a status flag.
package cn.leancloud;

public class h_2 extends LCObject {
    public static final int STATUS_PENDING = 0x01;
    public static final int STATUS_ACCEPTED = 0x02;
    public static final int STATUS_DECLINED = 0x04;

    public h_2() {
        super("_FriendshipRequest");
    }
}
