/*
 * Subclass of CardTemplate that adds only a fixed serialization version id.
 */
package mobi.valdalia.model;

public class CardTemplateWrapper extends CardTemplate {

    private static final long serialVersionUID = -290321333409251834L;
}
