// Stand-in for the document database API: native API, the credential store: items encrypted with AES under named keys.
package com.ibm.domino.napi.c;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lotus.domino.local.NoteData;
import lotus.domino.local.Session;

import com.ibm.domino.napi.NException;

/**
 * An encrypted item holds "keyName:" and the base64 of IV and AES-GCM cipher text. A key is a file
 * <keyName>.key (16 random bytes) in the data directory, made on first use.
 */
public class NotesCredentialStore {
	private NotesCredentialStore() {
	}

	/** The credential store database: notes.ini CredentialStore, else credstore.nsf. */
	public static String getCredentialStoreName(String appId, String serviceId, int flags) throws NException {
		String name = Session.environment("CredentialStore");
		return name.length() > 0 ? name : "credstore.nsf";
	}

	private static SecretKeySpec key(String keyName, boolean create) throws NException {
		File f = new File(lotus.domino.local.DbStore.dataDir(), keyName.replaceAll("[^A-Za-z0-9_.-]", "_") + ".key");
		try {
			if (!f.isFile()) {
				if (!create) {
					throw new NException(4000, "No key " + keyName);
				}
				KeyGenerator g = KeyGenerator.getInstance("AES");
				g.init(128);
				Files.write(f.toPath(), g.generateKey().getEncoded());
			}
			return new SecretKeySpec(Files.readAllBytes(f.toPath()), "AES");
		} catch (IOException e) {
			throw new NException(e, "Cannot read key " + keyName + ": " + e.getMessage(), null);
		} catch (GeneralSecurityException e) {
			throw new NException(e, e.getMessage(), null);
		}
	}

	public static void bulkEncryptField(long hNote, String appTag, String serviceTag, String itemName, byte[] value, String keyName) throws NException {
		try {
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, key(keyName, true), new GCMParameterSpec(128, iv));
			c.updateAAD((appTag + "|" + serviceTag).getBytes("UTF-8"));
			byte[] enc = c.doFinal(value);
			byte[] all = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(enc, 0, all, iv.length, enc.length);
			NoteData n = NoteHandle.get(hNote).note;
			n.remove(itemName);
			NoteData.ItemData i = new NoteData.ItemData(itemName, lotus.domino.Item.TEXT);
			i.values.add(keyName + ":" + appTag + "|" + serviceTag + ":" + Base64.getEncoder().encodeToString(all));
			i.summary = false;
			n.items.add(i);
		} catch (GeneralSecurityException e) {
			throw new NException(e, "Cannot encrypt " + itemName + ": " + e.getMessage(), null);
		} catch (IOException e) {
			throw new NException(e, e.getMessage(), null);
		}
	}

	public static byte[] bulkDecryptField(long hNote, String itemName) throws NException {
		String v = NoteHandle.get(hNote).note.text(itemName);
		int a = v.indexOf(':');
		int b = v.indexOf(':', a + 1);
		if (a < 0 || b < 0) {
			throw new NException(4000, "Item " + itemName + " is not encrypted");
		}
		try {
			byte[] all = Base64.getDecoder().decode(v.substring(b + 1));
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.DECRYPT_MODE, key(v.substring(0, a), false), new GCMParameterSpec(128, all, 0, 12));
			c.updateAAD(v.substring(a + 1, b).getBytes("UTF-8"));
			return c.doFinal(all, 12, all.length - 12);
		} catch (GeneralSecurityException e) {
			throw new NException(e, "Cannot decrypt " + itemName + ": " + e.getMessage(), null);
		} catch (IOException e) {
			throw new NException(e, e.getMessage(), null);
		}
	}
}
