/*
 * Guards the app at run time and wraps a fixed-key AES helper for strings. Loading the class fails
 * if a debugger is attached. Each encrypt or decrypt call first ends the process when the app is
 * marked debuggable or when the SHA-1 digest of its first signing certificate is not among the
 * accepted Base64 values. Only after those checks does the call reach AesCipher, which encrypts to
 * uppercase hex split by dashes and decrypts that form back. warmUp with enabled true runs just
 * the checks.
 */
package com.prilaren.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AppGuard {

    /**
     * Base64 SHA-1 digests a signing certificate must match; compared as exact strings, so the
     * trimmed form from computeSignatureHash is required.
     */
    private static final Collection<String> VALID_SIGNATURES = new ArrayList<String>(10);

    static {

        VALID_SIGNATURES.add("eNKBXU2Mb8D89sxLHKEbThXrz/8=");

        VALID_SIGNATURES.add("CLPtLXy6JBLxX7PJN5DjX5v/Pso=");

        VALID_SIGNATURES.add("A4RgKS4lGIlYgirtEr57toC+bQ8=");

        //反调试
        if (Debug.isDebuggerConnected()) {
            // Throwing from the static initializer fails class initialization, so the first use of
            // AppGuard throws ExceptionInInitializerError and later uses NoClassDefFoundError.
            throw new RuntimeException();
        }

    }

    /**
     * 检测debuggable和签名，不通过则结束进程
     */
    private static void enforceIntegrity(Context context) {
        // Debuggable check first; either check ends the process instead of returning, and a null
        // context skips both.
        killIfDebuggable(context);
        checkSignature(context);
    }

    /**
     * 检测程序是不是debuggable
     */
    private static void killIfDebuggable(Context context) {
        if (context != null) {
            Context application = context.getApplicationContext();
            if ((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                // System.exit follows killProcess in case execution continues past it.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }
    }

    /**
     * 检测程序的签名
     */
    private static void checkSignature(Context context) {
        if (context != null) {
            String svrSignature = computeSignatureHash(context);
            // A null hash, from a failed package lookup or a missing algorithm, is never in the
            // list, so it also ends the process.
            if (!VALID_SIGNATURES.contains(svrSignature)) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }
    }

    /**
     * 计算签名
     */
    private static String computeSignatureHash(Context context) {
        String sig = null;
        if (context != null) {
            Context application = context.getApplicationContext();
            try {
                PackageInfo pkgInfo = application.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                MessageDigest digest = MessageDigest.getInstance("SHA");
                // Only the first entry of the signatures array is hashed; "SHA" selects SHA-1 in
                // the Java providers.
                digest.update(pkgInfo.signatures[0].toByteArray());
                // Base64.DEFAULT ends its output with a newline; trim drops it so the string can
                // match the stored values.
                sig = Base64.encodeToString(digest.digest(), Base64.DEFAULT).trim();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            }
        }

        return sig;
    }

    /**
     * 预热，触发完整性检查
     */
    public static void warmUp(Context context, boolean enabled) {
        // Null text makes encrypt and decrypt run the checks and return null without touching
        // AesCipher.
        if (enabled) {
            encrypt(context, null);
            decrypt(context, null);
        }
    }

    /**
     * 将给的字符串加密
     */
    public static String encrypt(Context context, String plainText) {
        String enc = null;
        enforceIntegrity(context);
        if (plainText != null) {
            enc = AesCipher.getInstance().encrypt(plainText);
        }
        return enc;
    }

    /**
     * 将给的字符串解密
     */
    public static String decrypt(Context context, String message) {
        String dec = null;
        enforceIntegrity(context);
        if (message != null) {
            dec = AesCipher.getInstance().decrypt(message);
        }
        return dec;
    }


    /////////////////////////////////////////////////////////////////////
    protected static class AesCipher {

        /**
         * Created on first getInstance and reused; one Cipher object serves both directions, so
         * each call inits it again before use.
         */
        private static AesCipher instance;

        private SecretKeySpec key;
        private Cipher cipher;
        private String charset;

        private AesCipher() {
            charset = "UTF-8";
        }

        /**
         * Splits hex into two-character groups joined by dashes, so "A1B2C3" becomes "A1-B2-C3":
         * the loop stops once two or fewer chars remain and the last pair is appended after it.
         * Input needs at least two chars; encrypt always passes at least one 16-byte block, i.e.
         * 32 hex chars.
         */
        private String insertDashes(String text) {
            String result = null;
            if (text != null) {
                StringBuilder builder = new StringBuilder();
                int i = 0;
                for (; i + 2 < text.length(); i += 2) {
                    builder.append(text.substring(i, i + 2));
                    builder.append("-");
                }
                builder.append(text.substring(text.length() - 2, text.length()));
                result = builder.toString();
            }
            return result;
        }

        public static AesCipher getInstance() {
            if (instance == null) {
                instance = new AesCipher();
                // The key string's UTF-8 bytes become the AES key, so their length must be 16, 24
                // or 32 or cipher init fails inside encrypt and decrypt.
                instance.setup("AES", "KEY_PLACEHOLDER_", "UTF-8");
            }
            return instance;
        }

        private void setup(String algorithm, String key, String charset) {
            initCipher(algorithm, key, charset);
        }

        private String toHex(byte[] content) {
            String hex = null;
            if (content != null) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < content.length; ++i) {
                    // & 0xFF reads the byte as 0 to 255, so (byte) -1 gives "ff" rather than
                    // "ffffffff"; single digits get a leading zero, so 10 becomes "0A".
                    String s = Integer.toHexString(content[i] & 0xFF);
                    if (1 == s.length()) {
                        s = "0" + s;
                    }
                    builder.append(s.toUpperCase(Locale.ENGLISH));
                }
                hex = builder.toString();
            }
            return hex;
        }

        /**
         * Joins the pieces between dashes, so "A1-B2-C3" becomes "A1B2C3"; text without a dash is
         * returned as is.
         */
        private String removeDashes(String text) {
            String removedDashes = null;
            if (text != null) {
                if (-1 != text.indexOf("-")) {
                    StringBuilder builder = new StringBuilder();
                    String[] parts = text.split("-");
                    for (int i = 0; i < parts.length; ++i) {
                        builder.append(parts[i]);
                    }
                    removedDashes = builder.toString();
                } else {
                    removedDashes = text;
                }
            }

            return removedDashes;
        }

        /**
         * Reads pairs of hex digits as high and low nibble, so "FF" is 15*16+15 = 255, stored as
         * byte -1; an empty string gives null, which makes doFinal throw and decrypt return its
         * input.
         */
        private byte[] fromHex(String hex) {
            byte[] result = null;
            if (0 != hex.length()) {
                result = new byte[hex.length() / 2];
                for (int i = 0; i < hex.length() / 2; i++) {
                    result[i] = (byte) (Integer.parseInt(hex.substring(i * 2, i * 2 + 1), 16) * 16 + Integer.parseInt(hex.substring(i * 2 + 1, i * 2 + 2), 16));
                }
            }
            return result;
        }

        /**
         * Any failure here is only printed, leaving key or cipher null; encrypt and decrypt then
         * fail inside their try and return their input unchanged.
         */
        private void initCipher(String algorithm, String key, String charset) {
            try {
                if ("AES".equalsIgnoreCase(algorithm)) {
                    this.key = new SecretKeySpec(key.getBytes(this.charset), "AES");
                    this.cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                } else {
                    this.key = new SecretKeySpec(key.getBytes(this.charset), "AES");
                    this.cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the input unchanged when it is null or when any step throws, such as bad hex, a
         * wrong key or bad padding.
         */
        public String decrypt(String text) {
            String clearText = text;
            if (text != null) {
                try {
                    byte[] original = fromHex(removeDashes(text));
                    this.cipher.init(Cipher.DECRYPT_MODE, this.key);
                    byte[] deciphered = this.cipher.doFinal(original);
                    clearText = new String(deciphered, this.charset);
                } catch (Exception e) {
                }
            }
            return clearText;
        }

        /**
         * Encrypts the UTF-8 bytes with AES/ECB/PKCS5Padding and returns dashed uppercase hex; on
         * any exception the plaintext comes back unchanged.
         */
        public String encrypt(String text) {
            String clearText = text;
            if (text != null) {
                try {
                    byte[] original = text.getBytes(this.charset);
                    this.cipher.init(Cipher.ENCRYPT_MODE, this.key);
                    byte[] deciphered = this.cipher.doFinal(original);
                    clearText = insertDashes(toHex(deciphered));
                } catch (Exception e) {
                }
            }
            return clearText;
        }

    }
}
