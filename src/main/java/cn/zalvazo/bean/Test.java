package cn.zalvazo.bean;

import android.test.AndroidTestCase;

import cn.zalvazo.ble.ZalvazoBleUtils;

public class Test extends AndroidTestCase {
    private static final String TAG = "Test";

    /**
     * Stores a pairing built from random byte fields and prints the JSON text that append saved.
     */
    public void test1() {
        String addr = "13:42:51:67:73";
        String name = "13:42:51:67:73";
        byte[] IDM = ZalvazoBleUtils.getRandomBytes(6);
        byte[] IDD = ZalvazoBleUtils.getRandomBytes(6);
        byte[] KEYs = ZalvazoBleUtils.getRandomBytes(25);
        byte[] PIN = ZalvazoBleUtils.getRandomBytes(4);
        byte[] userID = ZalvazoBleUtils.getRandomBytes(4);

        SensePairdMikey miKey = new SensePairdMikey(addr, name, IDM, IDD, KEYs, PIN, userID);
        String append = SensePairdMikey.append(getContext(), miKey);
        System.out.println("序列化：" + append);
    }

    /**
     * Reads every stored pairing, which also prunes listed addresses that have no JSON.
     */
    public void test2() {
        SensePairdMikey.deserialize(getContext());
    }

}
