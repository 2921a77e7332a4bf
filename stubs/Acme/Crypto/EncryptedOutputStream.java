// Stand-in for the ACME Java crypto classes (not served): encrypts what it writes with a stream cipher.
package Acme.Crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EncryptedOutputStream extends FilterOutputStream {
    private final StreamCipher szyfr;

    public EncryptedOutputStream(StreamCipher cipher, OutputStream out) {
        super(out);
        szyfr = cipher;
    }

    @Override
    public void write(int b) throws IOException {
        byte[] jeden = {(byte) b};
        szyfr.crypt(jeden, 0, 1);
        out.write(jeden[0]);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        byte[] kopia = new byte[len];
        System.arraycopy(b, off, kopia, 0, len);
        szyfr.crypt(kopia, 0, len);
        out.write(kopia, 0, len);
    }
}
