/*
 * Public-key RSA helpers using PKCS#1 v1.5 padding, with Base64 text on both sides. encrypt and
 * decrypt both get their key from generatePublicKey, which accepts a bare Base64 X.509 key or one
 * wrapped in PEM BEGIN/END lines, and then process data in fixed-size blocks. Both methods catch
 * every exception and return null instead of throwing.
 */
package com.qihoo360.accounts.common2;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public final class RsaCipher {
    public final static byte[] PUBLIC_KEY = {
            0x00
    };

    /**
     * 采用RSA算法用公钥加密字符串
     *
     * @param plaintext
     *          明文
     * @param key
     *          公钥（有换行符的或者没有换行符的都行）
     * @return Base64编码的密文，失败返回null
     */
    public static String encrypt(String plaintext, String key) {
        String encrypted = null;
        try {
            PublicKey publicKey = generatePublicKey("RSA", key);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey); // 公钥加密
            byte[] pBytes = plaintext.getBytes("UTF-8");
            // Plaintext is split into 117-byte chunks and each chunk yields a 128-byte block, so
            // the output size is the chunk count times 128. For example, 250 UTF-8 bytes give
            // chunks of 117, 117 and 16, which makes 3 blocks and 384 bytes. Empty input gives a
            // zero-length array and the loop never runs.
            byte[] allBytes = new byte[((pBytes.length % 117) == 0 ? pBytes.length / 117 : pBytes.length / 117 + 1) * 128];
            for (int offset = 0; offset < pBytes.length; offset += 117) {
                byte[] temp;
                if (offset + 117 > pBytes.length) {
                    temp = new byte[pBytes.length - offset];
                } else {
                    temp = new byte[117];
                }
                System.arraycopy(pBytes, offset, temp, 0, temp.length);
                byte[] cbytes = cipher.doFinal(temp);
                // Block n is written at offset n*128, which keeps the blocks in plaintext order so
                // decrypt can split them again at the same boundaries.
                System.arraycopy(cbytes, 0, allBytes, (offset / 117) * 128, cbytes.length);
            }
            encrypted = Base64.encodeToString(allBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * RSA 公钥解密Base64字符串
     *
     * @param seed
     *          加密串
     * @param key
     *          公钥（有换行符的或者没有换行符的都行）
     * @return 明文，失败返回null
     */
    public static String decrypt(String seed, String key) {
        String clear = null;
        try {
            PublicKey publicKey = generatePublicKey("RSA", key);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            byte[] encryptedBytes = Base64.decode(seed, 3);
            InputStream is = new ByteArrayInputStream(encryptedBytes);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads the decoded ciphertext 128 bytes at a time to match encrypt's block size. A
            // short final read is copied into an exact-length array so doFinal sees only the bytes
            // actually read.
            byte[] temp = new byte[128];
            int position = -1;
            while ((position = is.read(temp)) != -1) {
                byte[] tt = null;
                if(temp.length != position) {
                    tt = new byte[position];
                    for(int i=0; i<position; i++) {
                        tt[i] = temp[i];
                    }
                }else {
                    tt = temp;
                }
                byte[] dbytes = null;
                dbytes = cipher.doFinal(tt);
                bos.write(dbytes);
            }
            // clear is set only after every block decrypts. Because the catch below is empty, any
            // failing block makes the method return null silently.
            clear = new String(bos.toByteArray(),"utf-8");
        } catch (Exception e) {
        }
        return clear;
    }

    public static PublicKey generatePublicKey(String algorithm, String pKey) throws Exception {
        String publicKey = pKey;
        // 去掉PEM格式的首尾行
        if (publicKey != null && publicKey.contains("-BEGIN")) {
            // Keeps the text after the first newline and before the final "-END", then cuts at the
            // last newline to drop the leftover dashes of that marker. A header line, two body
            // lines and a footer line therefore reduce to the two body lines.
            String temp = publicKey.substring(publicKey.indexOf("\n") + 1, publicKey.lastIndexOf("-END"));
            publicKey = temp.substring(0, temp.lastIndexOf("\n")).trim();
        }
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        PublicKey generatePublic = keyFactory.generatePublic(keySpec);
        return generatePublic;
    }
}
