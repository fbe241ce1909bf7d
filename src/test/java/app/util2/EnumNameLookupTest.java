/*
 * Checks that a lookup by name matches only the exact, case-sensitive name of a constant, and
 * returns null for a wrong-cased or null name.
 */
package app.util2;

import static org.junit.Assert.*;

import org.junit.Test;

public class EnumNameLookupTest {

    @Test
    public void findsAConstantByItsExactName() {
        assertSame(Rotation.UNKNOWN, EnumNameLookup.findByName(Rotation.class, "UNKNOWN"));
        assertNull(EnumNameLookup.findByName(Rotation.class, "unknown"));
        assertNull(EnumNameLookup.findByName(Rotation.class, null));
    }
}
