package com.meldalia.client;

/*
 * Written to the copy flag file; when this value changes, the bundled files are extracted again.
 */
public class GameBuildInfo {
    /**
     * Compared as one whole string, so any edit here triggers a fresh copy.
     */
    public static final String BUILD_INFO = "custom build from user admin // brand is SampleBrand brandId is 47638 appId is cl.rst.game";
}
