// Stand-in: the storage SDK's shrunk name for its user class.
package cn.leancloud;

public class z_2 extends LCUser {
}
