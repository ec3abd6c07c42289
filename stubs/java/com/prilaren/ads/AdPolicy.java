// Stand-in for the maker's ad policy setting of its ad service.
package com.prilaren.ads;

public enum AdPolicy {
    DEFAULT
}
