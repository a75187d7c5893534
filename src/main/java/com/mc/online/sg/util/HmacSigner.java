/*
 * Computes an HMAC-SHA1 of the message under the key, both as UTF-8 bytes, and returns it
 * Base64-encoded with the trailing line break of Base64.DEFAULT trimmed off. Returns null if the
 * Mac cannot be created or initialised.
 */
package com.mc.online.sg.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {
	public static String hmacSha1Base64(String message, String key){
		String rtn = null;
		SecretKeySpec signKey = new SecretKeySpec(key.getBytes(Charset.forName("UTF-8")), "HmacSHA1");
		try
		{
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signKey);
			byte[] rawHmac = mac.doFinal(message.getBytes(Charset.forName("UTF-8")));
			rtn = Base64.encodeToString(rawHmac, Base64.DEFAULT).trim();
		} catch(NoSuchAlgorithmException e){
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		
		return rtn;
	}
}
