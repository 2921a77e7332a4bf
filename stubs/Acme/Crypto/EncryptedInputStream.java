// Stand-in for the ACME Java crypto classes (not served): decrypts what it reads with a stream cipher.
package Acme.Crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EncryptedInputStream extends FilterInputStream {
    private final StreamCipher szyfr;

    public EncryptedInputStream(StreamCipher cipher, InputStream in) {
        super(in);
        szyfr = cipher;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b == -1) return -1;
        byte[] jeden = {(byte) b};
        szyfr.crypt(jeden, 0, 1);
        return jeden[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) szyfr.crypt(b, off, n);
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        byte[] tmp = new byte[(int) Math.min(n, 4096)];
        long razem = 0;
        while (razem < n) {
            int r = read(tmp, 0, (int) Math.min(tmp.length, n - razem));
            if (r <= 0) break;
            razem += r;
        }
        return razem;
    }
}
