// Stand-in for Splunk Mint: the level of a logged event.
package com.splunk.mint;

public enum MintLogLevel {
    Debug
}
