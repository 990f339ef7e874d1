package com.hp.storage.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * This class is a convenient wrapper for encrypting and decrypting data.
 * It operates in 2 modes: with a key or without.  If a key is specified
 * then the class will create a simple password-based symmetric encryption
 * cipher to encrypt the data.  If a key is not specified then the class
 * does nothing and the resulting data is just the plain text.
 */
public class Crypt
{
    private byte[] m_oldKey = null;
    private byte[] m_key = null;
    private int m_keyLn;
    private int m_keyIdx;

    /*****************************************************************************
     * M A I N
     * This method is here solely for testing.  It does not take any command line
     * arguments.  It encrypts a salted sample string, writes it percent encoded
     * to a file, reads it back, decodes and decrypts it, and prints the plain
     * text before and after.
     *
     * @param args a String[] of the arguments to this app.  These are ignored.
     ******************************************************************************/
    public static void main(String args[])
    {
        String bstore = "c.tmp";

        try
        {
            String pt = "Mary had a little lamb...";
            String key = "Sample.Key";
            String salt = "aaef";
            System.out.println("Plain text before: \"" + pt + "\"");

            Crypt c = new Crypt(key);
            String es = c.encrypt(salt + pt);

            PrintWriter out = new PrintWriter(new FileWriter(bstore));
            out.println(encode(es));
            out.close();
            BufferedReader in = new BufferedReader(new FileReader(bstore));
            es = decode(in.readLine());
            in.close();

            c.resetKey();
            pt = c.encrypt(es);
            pt = pt.substring(salt.length());
            System.out.println("Plain text after : \"" + pt + "\"");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /*****************************************************************************
     * Constructor.  Creates an instance using the given key phrase.  A null or
     * empty key phrase leaves the data unencrypted.
     ******************************************************************************/
    public Crypt(String key)
    {
        setKey(key);
    } /* Crypt */

    /*****************************************************************************
     * resetKey.
     * This method restores the working key from the original key phrase and
     * starts again at its first byte.  Since encrypting modifies the working
     * key, it must be reset before decrypting data encrypted with the same key.
     ******************************************************************************/
    public void resetKey()
    {
        m_keyIdx = 0;
        // Without a key there is nothing to restore.
        if(m_oldKey == null)
            return;
        m_key = new byte[m_keyLn];
        for(int i = 0; i < m_keyLn; i++)
            m_key[i] = m_oldKey[i];

    } /* resetKey */

    /*****************************************************************************
     * encrypt(byte).
     *
     * This method is the algorithm.  It takes in a single byte and encrypts it.
     *
     * The byte is XORed with the current key byte and with the first key byte
     * multiplied by the current index.  The current key byte is then advanced by
     * adding the next key byte (or the first one at the end of the key), never
     * left at zero, and the index moves on, wrapping at the end of the key.
     *
     * Applying the same steps with a freshly reset key decrypts the data.
     *
     * @param c the byte to encrypt
     * @return byte the encrypted byte
     ******************************************************************************/
    public byte encrypt(byte c)
    {
        if(m_key == null)
            return c;

        c ^= (m_key[m_keyIdx] ^ (m_key[0] * m_keyIdx));
        m_key[m_keyIdx] += (m_keyIdx < (m_keyLn - 1)) ? m_key[m_keyIdx+1] : m_key[0];
        if(m_key[m_keyIdx] == 0)
            ++m_key[m_keyIdx];
        if(++m_keyIdx >= m_keyLn)
            m_keyIdx = 0;

        return c;
    } /* encrypt(byte) */

    /******************************************************************************
     * encrypt(byte[], offset, length)
     *
     * This method takes in a byte array and encrypts it in-place.  We pass in
     * the start offset and the number of bytes to be encrypted.
     *
     * @param buf the data to encrypt
     * @param offset the offset into the array to start encrypting
     * @param length the number of bytes to encrypt
     ******************************************************************************/
    public void encrypt(byte[] buf, int offset, int length)
    {
        for(int i = 0; i < length; i++)
            buf[i+offset] = encrypt(buf[i+offset]);
    } /* encrypt(byte[], offset, length) */

    /******************************************************************************
     * encrypt(String)
     *
     * Convenience method for when we have a string to encrypt.  Only the low
     * byte of each character is used.
     * 
     * @param target the String to encrypt
     * @return String retuns a string with the characters encrypted
     ******************************************************************************/
    public String encrypt(String target)
    {
        // Set up the string buffer for later.
        StringBuffer s = new StringBuffer(target.length());

        // Iterate across the String to encode using the same
        // technique as for byte[] above.
        for (int i = 0; i < target.length(); i++)
            s.append((char)encrypt((byte)target.charAt(i)));

        // Return the string to the caller.
        return s.toString();
    } /* encrypt(String) */

    /******************************************************************************
     * encode()
     *
     * Take a string and percent encode it.  We do not encode using the standard
     * HTML encoding and we do not assume any particular unicode models.  Only the
     * low byte of each character is used.  Letters and digits are kept as they
     * are; every other character, including '%', is encoded as a percentage with
     * 2 hex characters.
     * @param raw the string to encode
     * @return String.  The encoded string.
     ******************************************************************************/
    public static String encode(String raw)
    {
        if(raw == null)
            return null;

        StringBuffer s = new StringBuffer(3 * raw.length());
        for (int i = 0; i < raw.length(); i++)
        {
            char ch = (char) (raw.charAt(i) & 0xFF);

            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9'))
                s.append(ch);
            else
            {
                int n = ch;
                s.append('%');
                s.append(Integer.toHexString((n >> 4) & 0x0F));
                s.append(Integer.toHexString(n & 0x0F));
            }
        }

        return s.toString();
    } /* encode */

    /******************************************************************************
     * decode()
     *
     * Take a string and percent decode it.  We do not decode using the standard
     * HTML decoding and we do not assume any particular unicode models.  Each '%'
     * followed by 2 hex characters is turned back into the character with that
     * value; all other characters are kept as they are.
     * @param codedString the string to decode
     * @return String.  The decoded string.
     ******************************************************************************/
    public static String decode(String codedString)
    {
        if(codedString == null)
            return null;

        StringBuffer s = new StringBuffer(codedString.length());
        for (int i = 0; i < codedString.length(); i++)
        {
            char ch = codedString.charAt(i);
            switch (ch)
            {
                case '%':
                    int n = Character.digit(codedString.charAt(++i), 16);
                    n = (n << 4) + Character.digit(codedString.charAt(++i), 16);
                    s.append( (char) n);
                    break;

                default:
                    s.append(ch);
            }
        }

        return s.toString();
    } /* decode */

    /******************************************************************************
     * setKey(String)
     *
     * This method creates a new key based on the passed in string.
     *
     * @param key the String that is to be the basis of our password
     ******************************************************************************/
    private void setKey(String key)
    {
        m_key = null;
        if(key == null || key.length() == 0)
            return;

        m_keyLn = key.length();
        m_oldKey = new byte[m_keyLn];
        try { m_oldKey = key.getBytes(); }
        catch(Exception e)
        {
            System.err.println("Crypt.setKey: " + e); 
            e.printStackTrace(); 
        }

        // Now invoke resetKey() to set up our working buffer
        // then return to the caller.
        resetKey();

    } /* setKey */

} /* com.hp.storage.util.Crypt */
