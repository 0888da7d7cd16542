package com.cyreno.advertising;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityAdControlTest extends AdControlHarness {

    @Test
    public void startUpReadsTheAdParams() {
        startAdControl("mwx2", false);
        assertEquals("hello", adControl.getAdparamString("greeting", "none"));
        assertEquals(12, adControl.getAdparamInt("levels", 0));
        assertEquals("3", adControl.getAdparamString("lives", "none")); // a JSON number
        assertTrue(adControl.getAdparamBool("sale", false));
        assertEquals("{\"arraydata\":[\"small\",\"large\"]}", adControl.getAdparamArray("packs", ""));
        assertEquals(AdControl2.VERSION, adControl.getVersion());
    }
}
