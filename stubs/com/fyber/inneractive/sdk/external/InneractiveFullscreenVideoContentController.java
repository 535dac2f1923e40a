// Stand-in for Fyber's video content controller (com.fyber.inneractive.sdk.external
// .InneractiveFullscreenVideoContentController); the defaults are used.
package com.fyber.inneractive.sdk.external;

public class InneractiveFullscreenVideoContentController {
}
