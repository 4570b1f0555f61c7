// Stand-in for the ad service library's Ad (com.google.ads): no ads are served here.
package com.google.ads;

public interface Ad {
}
