/*
 * Holds a device, a session and a key ID in process-wide static fields.
 */
package com.gardevik.gmpp.view;

import cn.zalvazo.app.SenseKeyDev;

import com.valtador.encrypt.Session;

public class signTokenMng {
	public static SenseKeyDev dev;

    public static Session session;

    public static byte[] keyID;
}
