/*
 * Serializable subclass of DeviceCardAssociation that adds only a serialVersionUID.
 */
package mobi.valdalia.cloud.model;

import java.io.Serializable;

public class DeviceCardAssociationWrapper extends DeviceCardAssociation implements Serializable {

    private static final long	serialVersionUID	= -106484136;


}
