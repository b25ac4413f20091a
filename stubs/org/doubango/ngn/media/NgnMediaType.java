/* Stand-in for Doubango's media types. */
package org.doubango.ngn.media;

public enum NgnMediaType {
	Audio, Video, AudioVideo
}
