// Stands in for the Amazon Mobile Ads SDK's AdProperties.
package com.amazon.device.ads;

public class AdProperties {
}
