// Stand-in for the Google consent SDK's ad technology provider entry (com.google.ads.consent.AdProvider); the project
// reads none of its members.
package com.google.ads.consent;

public class AdProvider {
}
