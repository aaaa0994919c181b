package com.Dorvadex.Shared.licensing;

/**
 * How an app is sold: Trial runs free for a trial period and then needs the licence.
 */
public enum LicenseType {
    Trial
}
