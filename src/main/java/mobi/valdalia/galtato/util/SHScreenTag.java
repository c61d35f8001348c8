package mobi.valdalia.galtato.util;

/**
 * Screen that can present a campaign, identified by its screen name.
 */

public interface SHScreenTag {

  /**
   * Unique screen name of activity. Must be unique to present campaign in target activity
   */
  String getScreenName();
}
