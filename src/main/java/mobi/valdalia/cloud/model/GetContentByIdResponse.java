/*
 * Response carrying a single content item looked up by ID; getContent returns null until
 * setContent is called.
 */
package mobi.valdalia.cloud.model;

import com.evririo.android.library.network.Response;

public class GetContentByIdResponse extends Response {
    private ContentWrapper content;

    public void setContent(ContentWrapper content) {
        this.content = content;
    }

    public ContentWrapper getContent() {
        return content;
    }
}
