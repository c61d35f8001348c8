// Stand-in for Estimote: what an authenticated beacon connection reports (the app reads none of it).
package com.estimote.sdk.cloud.model;

public class BeaconInfo {
}
