/*
 * Response carrying a numeric code and a list of Value entries, each a group of string fields
 * describing one sent push with its campaign, sender and sent time. Both classes override toString
 * to print every field.
 */
package mobi.valdalia.galtato.model;

import com.evririo.android.library.network.Response;

import java.util.List;

public class PushHistoryResponse extends Response {

  public int code;

  /**
   * Stays null until assigned; string concatenation in toString then prints value=null rather than
   * throwing.
   */
  public List<Value> value;

  @Override
  public String toString() {
    return "PushHistoryResponse{" +
        "code=" + code +
        ", value=" + value +
        '}';
  }

  public static class Value {

    public String campaign;
    public String title;
    public String msg;
    public String alert;
    public String sender;
    public String campaign_title;
    public String sent;

    @Override
    public String toString() {
      return "Value{" +
          "campaign='" + campaign + '\'' +
          ", title='" + title + '\'' +
          ", msg='" + msg + '\'' +
          ", alert='" + alert + '\'' +
          ", sender='" + sender + '\'' +
          ", campaign_title='" + campaign_title + '\'' +
          ", sent='" + sent + '\'' +
          '}';
    }
  }


}
