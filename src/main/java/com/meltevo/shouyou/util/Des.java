package com.meltevo.shouyou.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** DES with Constant.key; the output is lower-case hex, so it travels unescaped in a body or URL. */
public class Des {

	public static String encode(String str) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(Constant.key.getBytes("UTF-8"))));
		return Common.toHex(cipher.doFinal(str.getBytes("UTF-8")));
	}
}
