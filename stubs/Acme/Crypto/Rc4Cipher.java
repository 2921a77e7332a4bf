// Stand-in for the ACME Java crypto classes (not served): RC4. The text key is spread over a
// 256-byte key (char i's low byte XORed into byte i % 256) before the usual RC4 key schedule.
package Acme.Crypto;

public class Rc4Cipher extends StreamCipher {
    private final int[] stan = new int[256];
    private int x;
    private int y;

    public Rc4Cipher(String key) {
        byte[] klucz = new byte[256];
        for (int i = 0; i < key.length(); i++) {
            klucz[i % 256] ^= (byte) key.charAt(i);
        }
        for (int i = 0; i < 256; i++) {
            stan[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + stan[i] + (klucz[i] & 0xff)) & 0xff;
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
