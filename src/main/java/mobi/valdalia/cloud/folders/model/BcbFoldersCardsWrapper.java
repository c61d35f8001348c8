/*
 * Serializable subclass of BcbFoldersCards that adds only a fixed serialVersionUID.
 */
package mobi.valdalia.cloud.folders.model;

import java.io.Serializable;

public class BcbFoldersCardsWrapper extends BcbFoldersCards implements Serializable {

    private static final long	serialVersionUID	= -1295925315;
}
