/*
 * An empty Serializable type with no fields or methods.
 */
package mobi.valdalia.cloud.model;

import java.io.Serializable;

public class DeviceCardAssociation implements Serializable {
}
