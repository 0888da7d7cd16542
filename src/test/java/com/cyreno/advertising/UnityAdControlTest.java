package com.cyreno.advertising;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnityAdControlTest extends AdControlHarness {

    @Test
    public void startUpReadsTheAdParams() {
        startAdControl("mwx2", false);
        assertEquals("hello", adControl.getAdparamString("greeting", "none"));
        assertEquals(12, adControl.getAdparamInt("levels", 0));
        assertEquals("3", adControl.getAdparamString("lives", "none")); // a JSON number
        assertTrue(adControl.getAdparamBool("sale", false));
        // Array params come back wrapped in an object under "arraydata".
        assertEquals("{\"arraydata\":[\"small\",\"large\"]}", adControl.getAdparamArray("packs", ""));
        assertEquals(AdControl2.VERSION, adControl.getVersion());
    }

    @Test
    public void paramsThatDoNotParseGiveWayToTheDefaultFile() throws Exception {
        // The default file is written before the control is built, so it is already there when the
        // fetched params fail to parse.
        try (OutputStream out = activity.openFileOutput(AdParams2.DEFAULT_FILE_NAME, 0)) {
            out.write("{\"Params\": {\"greeting\": \"local\"}}".getBytes());
        }
        // the server answers this path with an empty body
        adControl = new UnityAdControl(activity, new RecordingListener(), server.httpUrl("/empty.json"), false, false, false, "2022.3");
        // adParamsReady still fires when the params come from the default file.
        await("adParamsReady");
        assertEquals("local", adControl.getAdparamString("greeting", "none"));
    }
}
