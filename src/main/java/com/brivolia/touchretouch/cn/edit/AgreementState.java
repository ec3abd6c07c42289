package com.brivolia.touchretouch.cn.edit;

/**
 * Process-wide flags about the start-up agreement.
 */
public class AgreementState {
    /**
     * Set when SplashActivity hands over to MainActivity.
     */
    public static boolean launchedFromSplash;
}
