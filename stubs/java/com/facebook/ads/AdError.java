// Stand-in for the ad SDK (not to be had here): the error every load reports.
package com.facebook.ads;

public class AdError {
}
