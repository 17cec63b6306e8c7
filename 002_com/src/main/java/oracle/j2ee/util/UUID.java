package oracle.j2ee.util;

import java.security.SecureRandom;

/**
 * A random 128-bit id, shown as 32 hex digits, from one shared SecureRandom. Its seeding can be
 * slow, so the server creates it at start (createSecureRandom) rather than on first use.
 */
public class UUID
{
  private static SecureRandom random;
  private final byte[] bytes = new byte[16];

  public UUID()
  {
    createSecureRandom().nextBytes(bytes);
  }

  public static synchronized SecureRandom createSecureRandom()
  {
    if (random == null)
    {
      random = new SecureRandom();
      // Draws once so the seeding cost is paid here, at creation, not on the first id.
      random.nextInt();
    }
    return random;
  }

  public String toString()
  {
    StringBuffer text = new StringBuffer(32);
    for (int i = 0; i < bytes.length; i++)
      text.append(Character.forDigit(bytes[i] >> 4 & 0xf, 16)).append(Character.forDigit(bytes[i] & 0xf, 16));
    return text.toString();
  }
}
