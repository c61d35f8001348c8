/*
 * Checks SQLQuery's [:name] placeholders: strings bound as quoted literals, booleans bound as 1,
 * and NULL.
 */
package com.evririo.android.library.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLQueryTest {

    @Test
    public void bindsNamedParametersAsQuotedLiterals() {
        SQLQuery query = new SQLQuery("SELECT * FROM contacts WHERE surname = [:surname] AND owner = [:owner] AND card_id = [:cardId]");
        // The apostrophe is doubled, and the [:owner] inside the bound text stays as plain text
        // instead of being replaced.
        query.setStringValue("surname", "O'Brien [:owner]");
        query.setBooleanValue("owner", true);
        // Binding the same name a second time changes nothing.
        query.setStringValue("surname", "ignored: the first value bound wins");
        assertEquals("SELECT * FROM contacts WHERE surname = 'O''Brien [:owner]' AND owner = 1 AND card_id = [:cardId]", query.getQuery());

        // Clears all bindings, so the earlier placeholders come back unreplaced.
        query.resetParams();
        query.setNullValue("cardId");
        assertEquals("SELECT * FROM contacts WHERE surname = [:surname] AND owner = [:owner] AND card_id = NULL", query.getQuery());
    }
}
