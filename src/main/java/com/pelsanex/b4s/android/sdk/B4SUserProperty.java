package com.pelsanex.b4s.android.sdk;

/**
 * Typed values a user property can hold.
 */
public class B4SUserProperty {

    public enum Gender {
        Male, Female
    }
}
