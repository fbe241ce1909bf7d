package json;

import static org.junit.Assert.*;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonFieldsTest {

    @Test
    public void writesArraysAndFloatsAndSkipsWhatJsonCannotHold() {
        JSONObject json = new JSONObject();
        JsonFields.putValue(json, "modes", new int[] {0, 1});
        JsonFields.putList(json, "ids", Arrays.asList("0", "2"));
        JsonFields.putValue(json, "distortion", null);
        JsonFields.putFloat(json, "fps", 29.97f);
        JsonFields.putDouble(json, "range", Double.NaN);
        assertEquals("{\"modes\":[0,1],\"ids\":[\"0\",\"2\"],\"distortion\":null,\"fps\":29.97}", json.toString());
    }
}
