package lib.sdk.tk;

import java.security.MessageDigest;

public class HashUtils
{
    /**
     * SHA-1 of the text, as lower-case hex ("" if the digest is unavailable).
     */
    public static String hash(String text)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();
            for (byte b : bytes)
            {
                hexString.append(String.format("%02x", b & 0xff));
            }
            return hexString.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
}
