// Stands in for the Amazon Mobile Ads SDK's AdError.
package com.amazon.device.ads;

public class AdError {
}
