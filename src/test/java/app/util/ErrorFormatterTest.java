package app.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ErrorFormatterTest {

    // Lens pose and calibration arrays stay inside one column of the captures CSV
    @Test
    public void formatsAnArrayAsOneCsvColumn() {
        assertEquals("[0.5|-1.0|2.25]", ErrorFormatter.formatValue(new float[] {0.5f, -1f, 2.25f}));
        assertEquals("null", ErrorFormatter.formatValue(null));
    }
}
