/*
 * Checked exception carrying a public message and numeric error code; getMessage returns the field
 * rather than Throwable's own message, and toString prefixes a fixed label.
 */
package unnamed;

public class ProtocolException extends java.lang.Exception
{
  public String message;
  public int errorCode;

  public ProtocolException ()
  {
    this.message = null;
    this.errorCode = 0;
  }

  public ProtocolException (String msg, int c)
  {
    this.message = msg;
    this.errorCode = c;
  }

  public String getMessage ()
  {
    return message;
  }

  public int getErrorCode ()
  {
    return errorCode;
  }

  public String toString ()
  {
    StringBuffer s = new StringBuffer ("hob.htlc.JHLTCexception: ");
    s.append (message).append (" Error code: ").append (errorCode);
    return s.toString ();
  }
}
