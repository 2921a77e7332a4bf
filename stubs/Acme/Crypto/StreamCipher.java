// Stand-in for the ACME Java crypto classes (not served): a byte-wise stream cipher.
package Acme.Crypto;

public abstract class StreamCipher {
    /** Encrypts or decrypts (the same operation) len bytes of buf from off, in place. */
    public abstract void crypt(byte[] buf, int off, int len);
}
