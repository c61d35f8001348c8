/*
 * Serializable campaign content: an activity string plus two Language blocks, pl and en, each
 * carrying title, message and weburl text.
 */
package mobi.valdalia.galtato.model;

import java.io.Serializable;

public final class Campaign implements Serializable {

  public String activity;

  public Language pl = new Language();

  public Language en = new Language();

  public final class Language implements Serializable {

    public String title;
    public String message;
    public String weburl;
  }


}
