// Stand-in for the storage SDK's exception, carrying the cloud's error code.
package cn.leancloud;

public class e_2 extends Exception {
    private final int code;

    public e_2(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
