/*
 * Receives the list of items making up the next page.
 */
package com.evririo.android.library.widget;

import java.util.List;

public interface EndlessAdapterInterface<T> {
	
	void getItemsNextPage(List<T> items);

}
