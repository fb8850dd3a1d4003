// Stand-in for the storage SDK's access control list: the users that may read and write an object.
package cn.leancloud;

import java.util.HashSet;
import java.util.Set;

public class LCACL {
    final Set<String> readers = new HashSet<>();
    final Set<String> writers = new HashSet<>();

    public void m(LCUser user, boolean allowed) {
        grant(readers, user, allowed);
    }

    public void q(LCUser user, boolean allowed) {
        grant(writers, user, allowed);
    }

    private static void grant(Set<String> users, LCUser user, boolean allowed) {
        if (allowed) {
            users.add(user.getObjectId());
        } else {
            users.remove(user.getObjectId());
        }
    }
}
