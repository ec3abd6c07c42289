// Stand-in for the maker's distribution channel setting of its ad and feedback services.
package com.prilaren.feedback;

public enum VersionChannel {
    VERSION_GP
}
