/*
 * Response subtype for campaign details that adds no fields of its own.
 */
package mobi.valdalia.galtato.model;

import com.evririo.android.library.network.Response;

public class CampaignDetailsResponse extends Response {
}
