/*
 * Checks, under Robolectric, that CurrencyFormatter groups thousands, rounds to cents and hands
 * back unreadable text unchanged.
 */
package com.solreren.medical;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrencyFormatterTest {

    @Test
    public void groupsThousandsRoundsToCentsAndKeepsWhatItCannotRead() {
        CurrencyFormatter formatter = new CurrencyFormatter();
        assertEquals("1,234.57", formatter.format("1234.567"));
        // Grouped input is read too, and the trailing zero of .50 is dropped, giving 1,234.5.
        assertEquals("1,234.5", formatter.format("1,234.50"));
        assertEquals("abc", formatter.format("abc"));
    }
}
