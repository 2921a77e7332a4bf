// Stand-in for the ACME Java crypto classes (not served): RC4 keyed with the text's UTF-8 bytes.
package Acme.Crypto;

import java.nio.charset.StandardCharsets;

public class Rc4Cipher extends StreamCipher {
    private final int[] stan = new int[256];
    private int x;
    private int y;

    public Rc4Cipher(String key) {
        byte[] klucz = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < 256; i++) {
            stan[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + stan[i] + (klucz[i % klucz.length] & 0xff)) & 0xff;
            int t = stan[i];
            stan[i] = stan[j];
            stan[j] = t;
        }
    }

    @Override
    public synchronized void crypt(byte[] buf, int off, int len) {
        for (int k = off; k < off + len; k++) {
            x = (x + 1) & 0xff;
            y = (y + stan[x]) & 0xff;
            int t = stan[x];
            stan[x] = stan[y];
            stan[y] = t;
            buf[k] ^= (byte) stan[(stan[x] + stan[y]) & 0xff];
        }
    }
}
