// Stand-in for the ad SDK (not to be had here): an ad that never loads.
package com.facebook.ads;

public interface Ad {
}
