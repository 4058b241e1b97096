// Stand-in for the old JDK encoder com.sun.image.codec.jpeg, which current JDKs no longer ship:
// holds the quality that JPEGImageEncoder hands on to javax.imageio.
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

	float quality = 0.75f;

	/**
	 * forceBaseline is ignored here, unlike the JDK class, which limits quantization tables to
	 * baseline values.
	 */
	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}
}
