/*
 * Builds a text message with typed properties and header fields, then parses selectors and matches
 * them against it. The tests cover numeric promotion, string and boolean comparison, LIKE,
 * BETWEEN, IN and IS NULL, and unknown results for a missing property. They also cover canonical
 * strings with equality, and syntax that must be rejected.
 */
package com.dorbevel.server.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.jms.InvalidSelectorException;
import javax.jms.Message;

import org.junit.Test;

/** The JMS 1.1 selector rules the server applies to consumers, subscribers and browsers. */
public class MessageSelectorTest
{
  /**
   * n is an int 3 and s a short 2; price 2.5 is not an integer. code holds a literal underscore
   * and percent for the ESCAPE cases.
   */
  static Message message() throws Exception
  {
    Message m = new DorbevelTextMessage("body");
    m.setIntProperty("n", 3);
    m.setShortProperty("s", (short) 2);
    m.setDoubleProperty("price", 2.5);
    m.setStringProperty("color", "red");
    m.setStringProperty("code", "a_b%");
    m.setBooleanProperty("flag", true);
    m.setJMSPriority(7);
    m.setJMSType("order");
    return m;
  }

  /** Asserts for each selector whether it selects the message. */
  static void selects(boolean expected, String... selectors) throws Exception
  {
    // Each call builds a new message, so no selector can see state left by another.
    Message m = message();
    for (String s : selectors)
      assertEquals(s, expected, MessageSelector.getSelector(s).matches(m));
  }

  @Test
  public void comparisonsAndArithmeticFollowNumericPromotion() throws Exception
  {
    // Worked numbers: n = 3.0 holds because the int is compared as a number; n / 2 = 1 shows 3 / 2
    // truncates to 1; price * 2 gives 5.0. JMSDeliveryMode is never set yet reads PERSISTENT. A
    // boolean property alone, flag, selects as a whole expression.
    selects(true, "n = 3", "n = 3.0", "s < n", "price > 2", "n * 2 + 1 = 7", "n / 2 = 1", "-n < 0", "price * 2 = 5",
      "color = 'red'", "color <> 'blue'", "flag = TRUE", "JMSPriority >= 7", "JMSType = 'order'", "JMSDeliveryMode = 'PERSISTENT'",
      "(n = 1 OR n = 3) AND NOT color = 'blue'", "n = 3 and color = 'red'", "flag");
    // Comparing a number with a string is false rather than an error. Strings allow only = and <>,
    // so color < 'z' fails. Division by zero does not match. Names are case-sensitive, so Color is
    // a missing property.
    selects(false, "n = '3'", "color = 3", "color < 'z'", "n / 0 = 0", "flag = FALSE", "Color = 'red'");
  }

  @Test
  public void likeBetweenInAndIsNull() throws Exception
  {
    // The Java literal "\\" is one backslash, so 'a\_b\%' matches a_b% character for character.
    // '_e_' needs exactly three characters.
    selects(true, "color LIKE 'r%'", "color LIKE '_e_'", "code LIKE 'a\\_b\\%' ESCAPE '\\'", "code LIKE 'a!_%' ESCAPE '!'",
      "n BETWEEN 3 AND 4", "price NOT BETWEEN 3 AND 4", "color IN ('green', 'red')", "color NOT IN ('blue')",
      "missing IS NULL", "color IS NOT NULL");
    // Without a wildcard, LIKE must match the whole string. The pattern is case-sensitive. LIKE on
    // the int n is false.
    selects(false, "color LIKE 'r'", "color LIKE 'R%'", "code LIKE 'a!_c%' ESCAPE '!'", "n BETWEEN 4 AND 9",
      "color IN ('blue')", "color IS NULL", "n LIKE '3'");
  }

  @Test
  public void aMissingPropertyIsUnknownNotFalse() throws Exception
  {
    // Any comparison with a missing property is unknown, and NOT of unknown is still unknown, so
    // none of these selects.
    selects(false, "missing > 1", "NOT (missing > 1)", "missing + 1 = 1", "missing BETWEEN 0 AND 9", "NOT missing BETWEEN 0 AND 9",
      "missing IN ('a')", "missing NOT IN ('a')", "missing NOT LIKE 'a%'", "missing = 1 AND n = 3");
    // OR with a true operand is true. n = 4 is false, so the AND is false whatever missing gives,
    // and NOT makes it true.
    selects(true, "missing = 1 OR n = 3", "NOT (missing = 1 AND n = 4)", "missing IS NULL OR missing > 1");
  }

  @Test
  public void canonicalFormsDecideEquality() throws Exception
  {
    MessageSelector a = MessageSelector.getSelector("color='red' and n>1");
    // The canonical form wraps each comparison and the whole in parentheses, upper-cases AND and
    // puts spaces around operators.
    assertEquals("((color = 'red') AND (n > 1))", a.getCanonicalString());
    assertEquals(a, MessageSelector.getSelector("(color = 'red') AND (n > 1)"));
    // The doubled quote stays doubled, and like and escape are written in upper case.
    assertEquals("(name LIKE 'it''s%' ESCAPE '!')", MessageSelector.getSelector("name like 'it''s%' escape '!'").getCanonicalString());
    // An empty selector matches every message.
    assertEquals(true, MessageSelector.getSelector("").matches(message()));
  }

  @Test
  public void badSelectorsAreRejected() throws Exception
  {
    // Examples: n + 1 is arithmetic without a comparison; the left side of LIKE must be an
    // identifier; ESCAPE takes one character; comparing with NULL must use IS NULL.
    for (String s : new String[] { "color = ", "n + 1", "'a' LIKE 'a'", "code LIKE 'a' ESCAPE 'ab'", "n NOT 3",
      "color IN ()", "color = 'red", "n = 1 2", "n # 1", "NOT 3", "n BETWEEN 1", "x = NULL" })
    {
      try
      {
        MessageSelector.getSelector(s);
        fail(s);
      }
      catch (InvalidSelectorException e)
      {
      }
    }
  }
}
